// Stand-in for the citation services the app exports to, which can't be had here:
// - Zotero: OAuth 1.0a sign-in (www.zotero.org/oauth/request, /authorize, /access) and the web API v3
//   (api.zotero.org: POST /users/{id}/items, and the attachment file upload: authorize, upload, register);
// - EndNote web services (services.myendnoteweb.com): userstore authenticate and referencestore
//   createReference over Thrift binary on HTTP, and the file upload (/enwservices/api/1.0/create/);
// - RefWorks (www.refworks.com): the import that the app's RefWorks dialog posts
//   (/express/ExpressImport.asp, form field ImportData in RefWorks tagged format).
// It keeps what it receives in memory and checks the tokens and keys it issued. Plain Node.js, no packages.
//
// Start: node stubs/citations/server.js [--port 8443]      (binds 127.0.0.1:8443 unless told otherwise)
// The app reaches it as an HTTPS proxy, by settings of the JVM, not of the code:
//   -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8443
//   -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// A CONNECT to one of the four hosts gets TLS with the stand-ins' certificate (stubs/tls, stand-in use
// only); other hosts go on to the proxy in env NEXT_PROXY (host:port, e.g. the API stand-in), else are
// refused.
// Accounts: Zotero reader / reader-pass (user id 475425); EndNote reader@example.org / reader-pass.
// The consumer key and secret, dev key and secret are the app's placeholders (env ZOTERO_CONSUMER_KEY,
// ZOTERO_CONSUMER_SECRET, ENDNOTE_DEV_KEY, ENDNOTE_SECRET change them).
// Test hooks (plain http to the port): GET /_stub/zotero, /_stub/endnote, /_stub/refworks (what arrived), LOG=1 logs requests.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { answerConnect } = require('../tls/proxy');

const env = process.env;
const arg = (name) => { const i = process.argv.indexOf(name); return i > 0 ? process.argv[i + 1] : undefined; };
const PORT = Number(arg('--port') || env.PORT || 8443);
const HOSTS = ['www.zotero.org', 'api.zotero.org', 'services.myendnoteweb.com', 'www.refworks.com'];
const ZOTERO_CONSUMERS = { [env.ZOTERO_CONSUMER_KEY || 'ZOTERO_CONSUMER_KEY']: env.ZOTERO_CONSUMER_SECRET || 'ZOTERO_CONSUMER_SECRET' };
const ZOTERO_USERS = { reader: { password: 'reader-pass', userID: 475425 } };
const ENDNOTE_DEV = { key: env.ENDNOTE_DEV_KEY || 'YOUR_ENDNOTE_DEV_KEY', secret: env.ENDNOTE_SECRET || 'YOUR_ENDNOTE_SECRET' };
const ENDNOTE_USERS = { 'reader@example.org': 'reader-pass' };

const randomKey = (n, alphabet = 'abcdefghijklmnopqrstuvwxyz0123456789') =>
  Array.from(crypto.randomBytes(n), (b) => alphabet[b % alphabet.length]).join('');
const md5 = (buf) => crypto.createHash('md5').update(buf).digest('hex');
const log = (...a) => { if (env.LOG) console.log(...a); };

function send(res, status, body, type = 'text/plain; charset=utf-8', headers = {}) {
  res.writeHead(status, { 'Content-Type': type, ...headers });
  res.end(body);
}
const sendJson = (res, status, value) => send(res, status, JSON.stringify(value, null, 1), 'application/json');
const escapeHtml = (s) => String(s).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[c]);

// ---- OAuth 1.0a (HMAC-SHA1, parameters in the Authorization header, as scribe sends them) ----

const oauthEncode = (s) => encodeURIComponent(s).replace(/[!'()*]/g, (c) => '%' + c.charCodeAt(0).toString(16).toUpperCase());

function oauthParams(req) {
  const header = req.headers.authorization || '';
  if (!header.startsWith('OAuth ')) return null;
  const params = {};
  for (const m of header.slice(6).matchAll(/([\w.~%-]+)="([^"]*)"/g)) params[decodeURIComponent(m[1])] = decodeURIComponent(m[2]);
  return params;
}

// True when the request carries a valid signature by the consumer (and the token's secret).
function signatureValid(req, url, form, params, tokenSecret) {
  const consumerSecret = ZOTERO_CONSUMERS[params.oauth_consumer_key];
  if (consumerSecret === undefined || params.oauth_signature_method !== 'HMAC-SHA1') return false;
  const all = [];
  for (const [k, v] of Object.entries(params)) if (k !== 'oauth_signature' && k !== 'realm') all.push([k, v]);
  for (const [k, v] of url.searchParams) all.push([k, v]);
  for (const [k, v] of form) all.push([k, v]);
  const normalized = all.map(([k, v]) => [oauthEncode(k), oauthEncode(v)]).sort((a, b) => (a[0] === b[0] ? (a[1] < b[1] ? -1 : 1) : (a[0] < b[0] ? -1 : 1)))
    .map(([k, v]) => k + '=' + v).join('&');
  const base = [req.method, oauthEncode(`https://${url.hostname}${url.pathname}`), oauthEncode(normalized)].join('&');
  const expected = crypto.createHmac('sha1', oauthEncode(consumerSecret) + '&' + oauthEncode(tokenSecret || '')).update(base).digest('base64');
  return expected === params.oauth_signature;
}

// ---- Zotero ----

const zotero = { requestTokens: new Map(), keys: new Map(), libraries: new Map(), uploads: new Map() };
const zoteroLibrary = (userID) => {
  if (!zotero.libraries.has(userID)) zotero.libraries.set(userID, { version: 0, items: new Map() });
  return zotero.libraries.get(userID);
};
const ITEM_KEY_ALPHABET = '23456789ABCDEFGHIJKLMNPQRSTUVWXYZ';

function authorizePage(query, error) {
  const hidden = ['oauth_token', 'library_access', 'notes_access', 'write_access']
    .filter((k) => query.get(k) !== null).map((k) => `<input type="hidden" name="${k}" value="${escapeHtml(query.get(k))}">`).join('');
  return `<!DOCTYPE html><html><head><title>Zotero: authorize application</title></head><body>
<h1>An application would like to connect to your Zotero account</h1>
<p>Access: library ${query.get('library_access') === '1' ? 'read' : 'none'}${query.get('write_access') === '1' ? ', write' : ''}</p>
${error ? `<p class="error">${escapeHtml(error)}</p>` : ''}
<form method="POST" action="/oauth/authorize">${hidden}
<input name="username" placeholder="Username"><input name="password" type="password" placeholder="Password">
<button type="submit">Accept</button></form></body></html>`;
}

function zoteroOAuth(req, res, url, body) {
  const form = req.method === 'POST' && /urlencoded/.test(req.headers['content-type'] || '') ? new URLSearchParams(body.toString()) : new URLSearchParams();
  if (url.pathname === '/oauth/request' && req.method === 'POST') {
    const params = oauthParams(req);
    if (!params || !signatureValid(req, url, form, params, '')) return send(res, 401, 'Invalid signature');
    const token = randomKey(20);
    zotero.requestTokens.set(token, { secret: randomKey(20), consumer: params.oauth_consumer_key, callback: params.oauth_callback || 'oob' });
    return send(res, 200, `oauth_token=${token}&oauth_token_secret=${zotero.requestTokens.get(token).secret}&oauth_callback_confirmed=true`, 'application/x-www-form-urlencoded');
  }
  if (url.pathname === '/oauth/authorize') {
    const query = req.method === 'POST' ? form : url.searchParams;
    const pending = zotero.requestTokens.get(query.get('oauth_token'));
    if (!pending || pending.verifier) return send(res, 400, 'Invalid or used request token');
    if (req.method === 'GET') return send(res, 200, authorizePage(query), 'text/html; charset=utf-8');
    const user = ZOTERO_USERS[form.get('username')];
    if (!user || user.password !== form.get('password')) return send(res, 401, authorizePage(query, 'Wrong username or password'), 'text/html; charset=utf-8');
    Object.assign(pending, { verifier: randomKey(16), username: form.get('username'), userID: user.userID,
      library: query.get('library_access') === '1', write: query.get('write_access') === '1' });
    const location = `${pending.callback}${pending.callback.includes('?') ? '&' : '?'}oauth_token=${query.get('oauth_token')}&oauth_verifier=${pending.verifier}`;
    return send(res, 302, '', 'text/plain', { Location: location });
  }
  if (url.pathname === '/oauth/access' && req.method === 'POST') {
    const params = oauthParams(req);
    const pending = params && zotero.requestTokens.get(params.oauth_token);
    if (!pending || !signatureValid(req, url, form, params, pending.secret) || pending.consumer !== params.oauth_consumer_key) return send(res, 401, 'Invalid signature or token');
    if (!pending.verifier || pending.verifier !== params.oauth_verifier) return send(res, 401, 'Invalid verifier');
    zotero.requestTokens.delete(params.oauth_token);
    const apiKey = randomKey(24, 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789');
    zotero.keys.set(apiKey, { userID: pending.userID, username: pending.username, library: pending.library, write: pending.write });
    return send(res, 200, `oauth_token=${apiKey}&oauth_token_secret=${apiKey}&userID=${pending.userID}&username=${encodeURIComponent(pending.username)}`, 'application/x-www-form-urlencoded');
  }
  return send(res, 404, 'Not found');
}

function zoteroApi(req, res, url, body) {
  const upload = url.pathname.match(/^\/_upload\/(\w+)$/);
  if (upload && req.method === 'POST') return zoteroFileUpload(res, upload[1], body);
  const m = url.pathname.match(/^\/users\/(\d+)\/items(?:\/([A-Z0-9]{8})\/file)?$/);
  if (!m) return send(res, 404, 'Not found');
  const authorization = req.headers.authorization || '';
  const key = zotero.keys.get(req.headers['zotero-api-key'] || url.searchParams.get('key') || (authorization.startsWith('Bearer ') ? authorization.slice(7) : ''));
  if (!key) return send(res, 403, 'Invalid key');
  if (String(key.userID) !== m[1] || !key.library) return send(res, 403, 'Forbidden');
  if (req.method !== 'POST') return send(res, 405, 'Method not allowed');
  if (!key.write) return send(res, 403, 'Write access denied');
  const library = zoteroLibrary(key.userID);
  return m[2] ? zoteroFile(req, res, url, body, library, m[2]) : zoteroCreateItems(res, body, library);
}

function zoteroCreateItems(res, body, library) {
  let items;
  try { items = JSON.parse(body.toString()); } catch (e) { return send(res, 400, 'Invalid JSON'); }
  if (!Array.isArray(items)) return send(res, 400, 'Uploaded data must be a JSON array');
  if (items.length > 50) return send(res, 413, 'Only 50 objects can be saved in a single request');
  const result = { successful: {}, success: {}, unchanged: {}, failed: {} };
  items.forEach((data, i) => {
    if (!data || typeof data.itemType !== 'string') return (result.failed[i] = { code: 400, message: "'itemType' property not provided" });
    if (data.itemType === 'attachment') {
      const parent = library.items.get(data.parentItem);
      if (!parent || parent.itemType === 'attachment') return (result.failed[i] = { code: 400, message: `Parent item ${data.parentItem} doesn't exist` });
      if (!['imported_file', 'imported_url', 'linked_url', 'linked_file'].includes(data.linkMode)) return (result.failed[i] = { code: 400, message: "'linkMode' property not valid" });
    }
    let itemKey;
    do itemKey = randomKey(8, ITEM_KEY_ALPHABET); while (library.items.has(itemKey));
    library.version += 1;
    const stored = { ...data, key: itemKey, version: library.version, dateAdded: new Date().toISOString() };
    library.items.set(itemKey, stored);
    result.successful[i] = { key: itemKey, version: library.version, data: stored };
    result.success[i] = itemKey;
  });
  log('zotero items', JSON.stringify(result.success), JSON.stringify(result.failed));
  return sendJson(res, 200, result);
}

function zoteroFile(req, res, url, body, library, itemKey) {
  const item = library.items.get(itemKey);
  if (!item) return send(res, 404, 'Not found');
  if (item.itemType !== 'attachment' || item.linkMode !== 'imported_file') return send(res, 400, 'Item is not a stored-file attachment');
  if (req.headers['if-none-match'] !== '*' && !req.headers['if-match']) return send(res, 428, 'If-Match/If-None-Match header not provided');
  const form = new URLSearchParams(body.toString());
  if (form.has('upload')) {
    const pending = zotero.uploads.get(form.get('upload'));
    if (!pending || pending.itemKey !== itemKey) return send(res, 400, 'Upload key not found');
    if (!pending.received) return send(res, 400, 'File not uploaded');
    zotero.uploads.delete(form.get('upload'));
    item.file = { filename: pending.filename, md5: pending.md5, filesize: pending.filesize, mtime: pending.mtime };
    item.md5 = pending.md5; item.filename = pending.filename; item.mtime = Number(pending.mtime);
    library.version += 1;
    return send(res, 204, '');
  }
  const [fileMd5, filename, filesize, mtime] = ['md5', 'filename', 'filesize', 'mtime'].map((k) => form.get(k));
  if (!/^[0-9a-f]{32}$/.test(fileMd5 || '') || !filename || !/^\d+$/.test(filesize || '') || !/^\d+$/.test(mtime || '')) {
    return send(res, 400, 'md5, filename, filesize and mtime are required');
  }
  if (item.file && item.file.md5 === fileMd5) return sendJson(res, 200, { exists: 1 });
  const uploadKey = randomKey(32, '0123456789abcdef');
  const boundary = '---------------------------' + randomKey(16, '0123456789');
  const prefix = `--${boundary}\r\nContent-Disposition: form-data; name="key"\r\n\r\n${uploadKey}\r\n--${boundary}\r\nContent-Disposition: form-data; name="file"\r\n\r\n`;
  const suffix = `\r\n--${boundary}--`;
  zotero.uploads.set(uploadKey, { itemKey, md5: fileMd5, filename, filesize: Number(filesize), mtime, prefix, suffix, received: false });
  return sendJson(res, 200, { url: `https://${url.hostname}/_upload/${uploadKey}`, contentType: `multipart/form-data; boundary=${boundary}`, prefix, suffix, uploadKey });
}

// The storage side of the upload: the body must be exactly prefix + file + suffix, and the file must
// have the size and MD5 that the upload was authorized for.
function zoteroFileUpload(res, uploadKey, body) {
  const pending = zotero.uploads.get(uploadKey);
  if (!pending) return send(res, 403, 'Upload key not found');
  const prefix = Buffer.from(pending.prefix), suffix = Buffer.from(pending.suffix);
  if (!body.subarray(0, prefix.length).equals(prefix) || !body.subarray(body.length - suffix.length).equals(suffix)) return send(res, 400, 'Malformed upload');
  const file = body.subarray(prefix.length, body.length - suffix.length);
  if (file.length !== pending.filesize || md5(file) !== pending.md5) return send(res, 400, 'The file does not match its size or MD5');
  pending.received = true;
  return send(res, 201, '');
}

// ---- Thrift binary protocol (strict messages), read into and written from a generic tree ----

const T = { STOP: 0, BOOL: 2, BYTE: 3, DOUBLE: 4, I16: 6, I32: 8, I64: 10, STRING: 11, STRUCT: 12, MAP: 13, SET: 14, LIST: 15 };

function thriftReader(buf) {
  let pos = 0;
  const r = {
    i8: () => buf.readInt8(pos++),
    i16: () => { const v = buf.readInt16BE(pos); pos += 2; return v; },
    i32: () => { const v = buf.readInt32BE(pos); pos += 4; return v; },
    i64: () => { const v = buf.readBigInt64BE(pos); pos += 8; return v; },
    binary: () => { const n = r.i32(); const v = buf.subarray(pos, pos + n); pos += n; return v; },
    value(type) {
      switch (type) {
        case T.BOOL: return r.i8() !== 0;
        case T.BYTE: return r.i8();
        case T.DOUBLE: { const v = buf.readDoubleBE(pos); pos += 8; return v; }
        case T.I16: return r.i16();
        case T.I32: return r.i32();
        case T.I64: return r.i64();
        case T.STRING: return r.binary().toString('utf8');
        case T.STRUCT: return r.struct();
        case T.MAP: { const kt = r.i8(), vt = r.i8(), n = r.i32(); const entries = []; for (let i = 0; i < n; i++) entries.push([r.value(kt), r.value(vt)]); return { kt, vt, entries }; }
        case T.SET: case T.LIST: { const et = r.i8(), n = r.i32(); const items = []; for (let i = 0; i < n; i++) items.push(r.value(et)); return { et, items }; }
        default: throw new Error('Unknown Thrift type ' + type);
      }
    },
    struct() {
      const fields = new Map();
      for (;;) { const type = r.i8(); if (type === T.STOP) return fields; const id = r.i16(); fields.set(id, { type, value: r.value(type) }); }
    },
    message() {
      const version = r.i32();
      if ((version & 0xffff0000) !== (0x80010000 | 0)) throw new Error('Not a strict Thrift binary message');
      const name = r.binary().toString('utf8');
      const seqid = r.i32();
      return { type: version & 0xff, name, seqid, args: r.struct() };
    },
  };
  return r;
}

function thriftWriter() {
  const chunks = [];
  const fixed = (n, write) => { const b = Buffer.alloc(n); write(b); chunks.push(b); };
  const w = {
    i8: (v) => fixed(1, (b) => b.writeInt8(v)),
    i16: (v) => fixed(2, (b) => b.writeInt16BE(v)),
    i32: (v) => fixed(4, (b) => b.writeInt32BE(v)),
    string: (v) => { const b = Buffer.from(v, 'utf8'); w.i32(b.length); chunks.push(b); },
    value(type, v) {
      switch (type) {
        case T.BOOL: return w.i8(v ? 1 : 0);
        case T.BYTE: return w.i8(v);
        case T.DOUBLE: return fixed(8, (b) => b.writeDoubleBE(v));
        case T.I16: return w.i16(v);
        case T.I32: return w.i32(v);
        case T.I64: return fixed(8, (b) => b.writeBigInt64BE(BigInt(v)));
        case T.STRING: return w.string(v);
        case T.STRUCT: return w.struct(v);
        case T.MAP: w.i8(v.kt); w.i8(v.vt); w.i32(v.entries.length); return v.entries.forEach(([k, x]) => { w.value(v.kt, k); w.value(v.vt, x); });
        default: w.i8(v.et); w.i32(v.items.length); return v.items.forEach((x) => w.value(v.et, x));
      }
    },
    struct(fields) {
      for (const [id, f] of fields) { w.i8(f.type); w.i16(id); w.value(f.type, f.value); }
      w.i8(T.STOP);
    },
    message(type, name, seqid, resultFields) { w.i32((0x80010000 | type) | 0); w.string(name); w.i32(seqid); w.struct(resultFields); return Buffer.concat(chunks); },
  };
  return w;
}

const REPLY = 2, EXCEPTION = 3;
const thriftReply = (call, fields) => thriftWriter().message(REPLY, call.name, call.seqid, fields);
// A TApplicationException (message 1, type 2) answers a call the stand-in does not know.
const thriftAppException = (call, message, type) =>
  thriftWriter().message(EXCEPTION, call.name, call.seqid, new Map([[1, { type: T.STRING, value: message }], [2, { type: T.I32, value: type }]]));
const str = (fields, id) => (fields.get(id) && fields.get(id).type === T.STRING ? fields.get(id).value : undefined);

// ---- EndNote ----

// Field ids of the SDK's structs: Reference (given), ReferenceBiblioContent, AuthenticationResult.
const REFERENCE = { guid: 1, biblioContent: 2, updateSequenceNum: 4, created: 9, updated: 10, fileResources: 11, id: 13 };
const BIBLIO_NAMES = { 1: 'referenceType', 2: 'title', 3: 'authors', 4: 'year', 5: 'secondaryTitle', 6: 'volume', 7: 'number',
  8: 'pages', 9: 'date', 10: 'isbn', 11: 'electronicResourceNumber', 12: 'url', 13: 'notes' };
const AUTH_RESULT_TOKEN = 1;
const AUTH_EXCEPTION_FIELD = 1; // createReference_result's AuthenticationTokenException

const endnote = { tokens: new Map(), references: new Map(), nextId: 1 };

// A readable copy of a biblio content struct: named fields, lists as arrays.
function readableBiblio(fields) {
  const out = {};
  for (const [id, f] of fields) out[BIBLIO_NAMES[id] || `field${id}`] = f.type === T.LIST ? f.value.items : f.value;
  return out;
}

function endnoteThrift(req, res, url, body, store) {
  let call;
  try { call = thriftReader(body).message(); } catch (e) { return send(res, 400, 'Bad Thrift message: ' + e.message); }
  const reply = (buf) => send(res, 200, buf, 'application/x-thrift');
  if (store === 'userstore' && call.name === 'authenticate') {
    const [username, password, devKey, secret] = [1, 2, 3, 4].map((id) => str(call.args, id));
    if (devKey !== ENDNOTE_DEV.key || secret !== ENDNOTE_DEV.secret) return reply(thriftAppException(call, 'Invalid developer key', 6));
    if (ENDNOTE_USERS[username] === undefined || ENDNOTE_USERS[username] !== password) return reply(thriftAppException(call, 'Invalid user name or password', 6));
    const token = randomKey(40, '0123456789abcdef');
    endnote.tokens.set(token, { username, issued: new Date().toISOString() });
    log('endnote sign-in', username);
    return reply(thriftReply(call, new Map([[0, { type: T.STRUCT, value: new Map([[AUTH_RESULT_TOKEN, { type: T.STRING, value: token }]]) }]])));
  }
  if (store === 'referencestore' && call.name === 'createReference') {
    const user = endnote.tokens.get(url.searchParams.get('authToken') || '');
    if (!user) {
      const exception = new Map([[1, { type: T.STRING, value: 'Authentication token is not valid' }]]);
      return reply(thriftReply(call, new Map([[AUTH_EXCEPTION_FIELD, { type: T.STRUCT, value: exception }]])));
    }
    const arg = call.args.get(1);
    if (!arg || arg.type !== T.STRUCT) return reply(thriftAppException(call, 'createReference needs a Reference', 7));
    const reference = arg.value;
    const guid = crypto.randomUUID();
    const now = new Date().toISOString();
    reference.set(REFERENCE.guid, { type: T.STRING, value: guid });
    reference.set(REFERENCE.id, { type: T.I32, value: endnote.nextId++ });
    reference.set(REFERENCE.updateSequenceNum, { type: T.I64, value: endnote.nextId });
    reference.set(REFERENCE.created, { type: T.STRING, value: now });
    reference.set(REFERENCE.updated, { type: T.STRING, value: now });
    const biblio = reference.get(REFERENCE.biblioContent);
    endnote.references.set(guid, { user: user.username, guid, created: now,
      biblioContent: biblio ? biblio.value.items.map(readableBiblio) : [], files: [] });
    log('endnote reference', guid);
    return reply(thriftReply(call, new Map([[0, { type: T.STRUCT, value: new Map([...reference].sort((a, b) => a[0] - b[0])) }]])));
  }
  return reply(thriftAppException(call, `Unknown method ${call.name}`, 1));
}

// The multipart parts of a form body: [{ name, filename, data }].
function multipartParts(req, body) {
  const m = (req.headers['content-type'] || '').match(/boundary=(?:"([^"]+)"|([^;]+))/);
  if (!m) return null;
  const delimiter = Buffer.from('--' + (m[1] || m[2]));
  const parts = [];
  let start = body.indexOf(delimiter);
  while (start >= 0) {
    const next = body.indexOf(delimiter, start + delimiter.length);
    if (next < 0) break;
    const part = body.subarray(start + delimiter.length + 2, next - 2); // after CRLF, before CRLF
    const headerEnd = part.indexOf('\r\n\r\n');
    if (headerEnd >= 0) {
      const headers = part.subarray(0, headerEnd).toString();
      const name = (headers.match(/name="([^"]*)"/) || [])[1];
      const filename = (headers.match(/filename="([^"]*)"/) || [])[1];
      parts.push({ name, filename, data: part.subarray(headerEnd + 4) });
    }
    start = next;
  }
  return parts;
}

function endnoteUpload(req, res, url, body) {
  const user = endnote.tokens.get(url.searchParams.get('authToken') || '');
  if (!user) return send(res, 401, 'Authentication token is not valid');
  const reference = endnote.references.get(url.searchParams.get('referenceGuid') || '');
  if (!reference || reference.user !== user.username) return send(res, 404, 'No such reference');
  const parts = multipartParts(req, body);
  const file = parts && parts.find((p) => p.name === 'uploadedfile' && p.filename !== undefined);
  if (!file) return send(res, 400, 'No uploaded file');
  reference.files.push({ type: url.searchParams.get('type'), name: url.searchParams.get('name'), filename: file.filename,
    size: file.data.length, md5: md5(file.data), pdf: file.data.subarray(0, 5).toString() === '%PDF-' });
  return send(res, 200, 'OK');
}

// ---- RefWorks ----

// The import is RefWorks tagged format: one "TAG value" a line, each reference starting with its RT
// line. It must come as the app's dialog sends it (tagged format filter, UTF-8 encoding 65001); on
// success the site goes on to its references page, whose r parameter the dialog watches for.
const refworks = { imports: [] };
const REFWORKS_REFERENCES_PAGE = `/refworks2/default.aspx?r=${encodeURIComponent('references|MainLayout::init')}`;

function refworksImport(req, res, url, body) {
  const query = url.searchParams;
  if (!query.get('vendor') || query.get('filter') !== 'RefWorks Tagged Format' || query.get('encoding') !== '65001') {
    return send(res, 400, 'Unknown vendor, import filter or encoding');
  }
  const data = /urlencoded/.test(req.headers['content-type'] || '') ? new URLSearchParams(body.toString()).get('ImportData') : null;
  const references = [];
  for (const line of (data || '').split(/\r?\n/).filter((l) => l.trim())) {
    const m = line.match(/^([A-Z][A-Z0-9]) (.*)$/);
    if (!m) return send(res, 400, `Not a tagged line: ${line}`);
    if (m[1] === 'RT') references.push({});
    else if (!references.length) return send(res, 400, 'A reference must start with its RT line');
    const reference = references[references.length - 1];
    (reference[m[1]] = reference[m[1]] || []).push(m[2]);
  }
  if (!references.length) return send(res, 400, 'No references in ImportData');
  refworks.imports.push({ vendor: query.get('vendor'), receivedAt: new Date().toISOString(), references });
  log('refworks import', references.length);
  return send(res, 302, '', 'text/plain', { Location: `https://${url.hostname}${REFWORKS_REFERENCES_PAGE}` });
}

function refworksReferences(res) {
  const titles = refworks.imports.flatMap((i) => i.references.map((r) => `<li>${escapeHtml((r.T1 || [''])[0])}</li>`));
  return send(res, 200, `<!DOCTYPE html><html><head><title>RefWorks: references</title></head><body><h1>References</h1><ul>${titles.join('')}</ul></body></html>`,
    'text/html; charset=utf-8');
}

// ---- routing ----

function handle(req, res, host) {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const body = Buffer.concat(chunks);
    const url = new URL(req.url, `https://${host}`);
    log(req.method, host, req.url);
    try {
      if (host === 'www.zotero.org' && url.pathname.startsWith('/oauth/')) return zoteroOAuth(req, res, url, body);
      if (host === 'api.zotero.org') return zoteroApi(req, res, url, body);
      if (host === 'services.myendnoteweb.com') {
        const thrift = url.pathname.match(/^\/enwservices\/api\/1\.0\/(userstore|referencestore)$/);
        if (thrift && req.method === 'POST') return endnoteThrift(req, res, url, body, thrift[1]);
        if (url.pathname === '/enwservices/api/1.0/create/' && req.method === 'POST') return endnoteUpload(req, res, url, body);
      }
      if (host === 'www.refworks.com' && url.pathname === '/express/ExpressImport.asp' && req.method === 'POST') return refworksImport(req, res, url, body);
      if (host === 'www.refworks.com' && url.pathname === '/refworks2/default.aspx') return refworksReferences(res);
      if (host === 'stub' && url.pathname === '/_stub/zotero') {
        return sendJson(res, 200, [...zotero.libraries].map(([userID, lib]) => ({ userID, version: lib.version, items: [...lib.items.values()] })));
      }
      if (host === 'stub' && url.pathname === '/_stub/endnote') return sendJson(res, 200, [...endnote.references.values()]);
      if (host === 'stub' && url.pathname === '/_stub/refworks') return sendJson(res, 200, refworks.imports);
      return send(res, 404, 'Not found');
    } catch (e) {
      console.error(e);
      return send(res, 500, 'Stand-in error: ' + e.message);
    }
  });
}

const proxy = http.createServer((req, res) => handle(req, res, 'stub'));
answerConnect(proxy, HOSTS, (req, res) => handle(req, res, (req.headers.host || '').replace(/:\d+$/, '').toLowerCase()));
proxy.listen(PORT, env.HOST || '127.0.0.1', () => console.log(`citation services stand-in: proxy on ${env.HOST || '127.0.0.1'}:${PORT}`));
