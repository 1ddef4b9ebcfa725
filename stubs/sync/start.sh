#!/usr/bin/env bash
# Stand-in for the user's sync database server (a CouchDB-style server the app replicates with):
# pouchdb-server from the npm registry, in memory. Installs it into stubs/sync/ if missing, starts it
# on 127.0.0.1:PORT, creates the database DB with the app's replication filters (replicationFilters:
# get_collections, get_everything_but_deleted), prints "ready URL" and runs until stopped.
# Usage: start.sh [PORT] [DB]   (the app's database URL is then http://127.0.0.1:PORT/DB)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-5984}
db=${2:-userdb}
url=http://127.0.0.1:$port
if [ ! -x "$here/node_modules/.bin/pouchdb-server" ]; then
  # one install at a time: runs started together share this folder
  (flock 9 && cd "$here" && { [ -x node_modules/.bin/pouchdb-server ] || npm ci --ignore-scripts --no-audit --no-fund --loglevel=error; }) 9<"$0" >&2
fi
work=$(mktemp -d)   # pouchdb-server writes its config.json and log.txt into the current folder
cd "$work"
"$here/node_modules/.bin/pouchdb-server" --in-memory --host 127.0.0.1 --port "$port" --no-stdout-logs >&2 &
server=$!
trap 'kill $server 2>/dev/null; rm -rf "$work"' EXIT
trap 'exit 0' TERM INT
for _ in $(seq 100); do curl -sf "$url/" >/dev/null && break; sleep 0.2; done
curl -sf -X PUT "$url/$db" >/dev/null
curl -sf -X PUT "$url/$db/_design/replicationFilters" -H 'Content-Type: application/json' -d '{
  "filters": {
    "get_collections": "function (doc) { return doc._id.indexOf(\"collection-\") === 0; }",
    "get_everything_but_deleted": "function (doc) { return !doc._deleted; }"
  }
}' >/dev/null
echo "ready $url/$db"
wait $server
