#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into AAR_DIR (into AAR_DIR/NAME/) and its classes into CLASSES_DIR.
# Usage: aars.sh AAR_DIR CLASSES_DIR
set -euo pipefail
aar_dir=$1 classes=$2
mkdir -p "$classes"
for aar in "$aar_dir"/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] || continue
  (cd "$classes" && jar xf "$dir/classes.jar")
done
# stubs/ holds the Couchbase Lite storage engine that runs on a JVM: the compiler writes it, not the AAR
rm -f "$classes"/com/couchbase/lite/android/AndroidSQLiteStorageEngine.class "$classes"/com/couchbase/lite/android/AndroidSQLiteStorageEngine\$*.class
