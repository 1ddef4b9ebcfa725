// Stand-in for the app's API server, which can't be had. It serves the v2 API the app calls
// (libraries, taxonomy, journals, issues, articles, tokens, crawl steps, IP checks, notification
// status, client compatibility, demo sign-up, analytics events), the sign-in gateway, the problem
// and success report receivers, the update-info file, cover images, article pages and PDFs.
// Every answer is computed from the files in data/ and the request; none is canned.
//
// Start: node stubs/api/server.js [--port N]      (binds 127.0.0.1:8080 unless told otherwise)
// Env: PORT, HOST, PUBLIC_BASE_URL (base URL written into links; default http://<Host header>),
//      SYNC_URL (user database URL handed out at sign-in; default http://127.0.0.1:5984/userdb),
//      TOKEN_TTL_SECONDS (API tokens, default 3600), USER_TOKEN_TTL_SECONDS (sign-in tokens,
//      default 30 days), PAGE_SIZE (articles per page, default 4), FEATURE_FLAGS (pipe-separated,
//      replaces data/service.json's), MIN_APP_VERSION_INT, LATEST_APP_VERSION_INT, LOG=1,
//      NEXT_PROXY (host:port: where a CONNECT to a host this one doesn't serve goes, e.g. the citation
//      services stand-in at 127.0.0.1:8443), CLIENT_ADDRESS (an IPv4 address that every request is taken
//      as coming from, for the libraries' IP ranges, e.g. 203.0.113.7 inside library 201's; default the
//      request's own address; POST /_stub/client-address?address=A changes it while the stand-in runs,
//      an empty address going back to the request's own).
// The port is also the BPS libraries' tunneling proxy (their tunnelingProxy is {base}): a request for an
// absolute URI needs Proxy-Authorization: Basic base64(TOKEN:<BPS token of a live pairing>), else 407,
// and is then served as from inside the paired library's network.
// The fixed outside hosts that the app's code names for analytics events, problem and success reports,
// update info and cover images (FIXED_HOSTS below) reach it by settings of the JVM, not of the code:
// the port is also an HTTPS proxy that answers a CONNECT to them with TLS (stubs/tls/proxy.js):
//   -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8080
//   -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// Test hooks: GET /_stub/events, /_stub/reports, /_stub/signups, /_stub/proxied; POST /_stub/expire-tokens, /_stub/reset.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');
const { answerConnect } = require('../tls/proxy');

const env = process.env;
const DATA_DIR = path.join(__dirname, 'data');
const readData = (name) => fs.readFileSync(path.join(DATA_DIR, name), 'utf8');
const LIBRARIES = JSON.parse(readData('libraries.json')).libraries;
const JOURNALS = JSON.parse(readData('journals.json')).journals;
const SUBJECTS = JSON.parse(readData('subjects.json'));
const SERVICE = JSON.parse(readData('service.json'));
const CRAWL_STEPS_XML = readData('crawlsteps.xml');

const TOKEN_TTL_MS = Number(env.TOKEN_TTL_SECONDS || 3600) * 1000;
const USER_TOKEN_TTL_MS = Number(env.USER_TOKEN_TTL_SECONDS || 30 * 24 * 3600) * 1000;
const PAGE_SIZE = Math.max(1, Number(env.PAGE_SIZE || 4));
const SYNC_URL = env.SYNC_URL || 'http://127.0.0.1:5984/userdb';
const APP_CALLBACK_PREFIX = 'http://dorvotro/';
const FIXED_HOSTS = ['analytics.vendor.example', 'staging-analytics.vendor.example', 'reports.example', 'updates.example',
  'assets.covers.example', 'assets.publisher.example'];

// ---- the data model, indexed once ----

const librariesById = new Map(LIBRARIES.map((library) => [library.id, library]));
const journalsById = new Map();
const issuesById = new Map();
const articlesById = new Map();
const articlesBySyncId = new Map();

function addArticle(id, journal, issue, row, date) {
  const [title, authors, startPage = '', endPage = '', extra = {}] = row;
  const article = { id, syncId: `sync-${id}`, journal, issue, title, authors, startPage, endPage, date, ...extra };
  articlesById.set(id, article);
  articlesBySyncId.set(article.syncId, article);
  return article;
}

for (const journal of JOURNALS) {
  journalsById.set(journal.id, journal);
  journal.issueList = journal.issues.map((row) => {
    const issue = { ...row, id: journal.id * 100 + row.n, journal };
    issue.title = row.title || `Volume ${row.volume}, Issue ${row.number}`;
    issue.articleList = row.articles.map((a, i) => addArticle(issue.id * 100 + i + 1, journal, issue, a, row.date));
    issuesById.set(issue.id, issue);
    return issue;
  }).sort((a, b) => b.date.localeCompare(a.date));
  const inPressId = journal.id * 100 + 99;
  journal.inPressList = (journal.inPress || []).map((a, i) => addArticle(inPressId * 100 + i + 1, journal, null, [a[0], a[1]], a[2]));
}

const holding = (library, journalId) => library.holdings[String(journalId)];

function issueAccess(library, issue) {
  const from = (holding(library, issue.journal.id) || {}).from || '';
  return {
    embargoed: Boolean(issue.journal.embargoedAfter && issue.date > issue.journal.embargoedAfter),
    withinSubscription: !(from && issue.date < from),
    from,
  };
}

function contentAvailable(library, article, ip) {
  if (article.journal.openAccess) return true;
  if (!library || !holding(library, article.journal.id)) return false;
  if (library.ipRanges && !inRanges(ip, library.ipRanges)) return false;
  if (!article.issue) return !article.journal.accessedThroughAggregator;
  const access = issueAccess(library, article.issue);
  return !access.embargoed && access.withinSubscription;
}

// ---- JSON resources ----

const withBase = (value, base) => JSON.parse(JSON.stringify(value).split('{base}').join(base));

function pick(attributes, fields) {
  if (!fields) return attributes;
  return Object.fromEntries(fields.filter((f) => f in attributes).map((f) => [f, attributes[f]]));
}

function simplify(title) {
  return title.toLowerCase().replace(/\B&\B/g, 'and').normalize('NFD').replace(/[\u0300-\u036f]/g, '')
    .replace(/^(the|a|an) /, '');
}

function libraryResource(library, base, fields) {
  return { id: library.id, type: 'libraries', attributes: pick(withBase(library.attributes, base), fields) };
}

function journalResource(journal, base, fields) {
  const attributes = {
    title: journal.title,
    simplifiedTitle: simplify(journal.title),
    issn: journal.issn || '',
    eissn: journal.eissn || '',
    coverURL: `${base}/images/covers/${journal.issn}.png`,
    scimagoRank: journal.scimagoRank,
    embargoDescription: journal.embargoDescription || '',
    proxyRequired: false,
    accessedThroughAggregator: Boolean(journal.accessedThroughAggregator),
    articlesInPressAvailabilityMessage: journal.articlesInPressAvailabilityMessage || '',
    openAccess: Boolean(journal.openAccess),
  };
  return { id: journal.id, type: 'journals', attributes: pick(attributes, fields) };
}

function issueResource(issue, library) {
  const access = issueAccess(library, issue);
  return {
    id: issue.id,
    type: 'issues',
    journal: issue.journal.id,
    attributes: {
      title: issue.title,
      volume: issue.volume,
      number: issue.number,
      date: issue.date,
      embargoed: access.embargoed,
      suppressed: false,
      isValidIssue: true,
      withinSubscription: access.withinSubscription,
      availabilityMessage: access.withinSubscription ? '' : `${library.attributes.name} holds this journal from ${access.from} on.`,
    },
    relationships: { journal: { data: { id: issue.journal.id, type: 'journals' } } },
  };
}

function articleResource(article, library, base) {
  const lib = `?lib=${library.id}`;
  const notice = `${base}/notices/${article.id}`;
  const relationships = { journal: { data: { id: article.journal.id, type: 'journals' } } };
  if (article.issue) relationships.issue = { data: { id: article.issue.id, type: 'issues' } };
  return {
    id: article.id,
    type: 'articles',
    attributes: {
      syncId: article.syncId,
      title: article.title,
      date: article.date,
      authors: article.authors,
      startPage: article.startPage,
      endPage: article.endPage,
      abstract: article.abstract || '',
      doi: `10.5555/stub.${article.id}`,
      openAccess: Boolean(article.journal.openAccess),
      inPress: !article.issue,
      permalink: `${base}/articles/${article.id}`,
      contentLocation: `${base}/content/articles/${article.id}${lib}`,
      fullTextFile: article.journal.openAccess ? `${base}/content/pdf/${article.id}.pdf${lib}` : '',
      ILLURL: library.attributes.supportsILL ? `${base}/ill/${library.id}?article=${article.id}` : '',
      retractionNoticeUrl: article.retracted ? notice : '',
      expressionOfConcernNoticeUrl: article.concern ? notice : '',
    },
    relationships,
  };
}

function taxonomyNode(node, library) {
  const out = { id: node.id, title: node.title };
  if (node.children) {
    const children = node.children.map((child) => taxonomyNode(child, library)).filter(Boolean);
    if (!children.length) return null;
    out.children = children;
  } else {
    const ids = (node.journal_ids || []).filter((id) => holding(library, id));
    if (!ids.length) return null;
    out.journal_ids = ids;
  }
  return out;
}

// ---- cursors, tokens, IP ranges ----

const encodeCursor = (scope, offset) => Buffer.from(JSON.stringify({ scope, offset })).toString('base64url');

function decodeCursor(raw) {
  try {
    return JSON.parse(Buffer.from(raw, 'base64url').toString('utf8'));
  } catch (e) {
    return null;
  }
}

function page(ctx, items, scope) {
  let offset = 0;
  const raw = ctx.query.get('cursor');
  if (raw) {
    const cursor = decodeCursor(raw);
    if (!cursor || cursor.scope !== scope || !Number.isInteger(cursor.offset) || cursor.offset < 0) {
      return ctx.send(400, apiError(400, 'Invalid cursor'));
    }
    offset = cursor.offset;
  }
  const next = offset + PAGE_SIZE < items.length ? encodeCursor(scope, offset + PAGE_SIZE) : '';
  ctx.send(200, {
    data: items.slice(offset, offset + PAGE_SIZE).map((a) => articleResource(a, ctx.library, ctx.base)),
    meta: { cursor: { next } },
  });
}

const apiTokens = new Map(); // id -> { libraryId, userId, expiresAt }
const userTokens = new Map(); // user token -> { userId, expiresAt }
const isoSeconds = (ms) => new Date(ms).toISOString().replace(/\.\d{3}Z$/, 'Z');
const newId = () => crypto.randomBytes(16).toString('hex');

function issueApiToken(libraryId, userId, bps = false) {
  const token = { id: newId(), libraryId, userId, bps, expiresAt: Date.now() + TOKEN_TTL_MS };
  apiTokens.set(token.id, token);
  return token;
}

function userForToken(raw) {
  const entry = raw ? userTokens.get(raw) : null;
  if (!entry || entry.expiresAt <= Date.now()) return null;
  return SERVICE.users.find((u) => u.id === entry.userId) || null;
}

// A member paired inside a BPS library's network keeps remote access while the pairing's token lives.
const pairingOf = (library, user) => user && [...apiTokens.values()]
  .find((t) => t.bps && t.libraryId === library.id && t.userId === user.id && t.expiresAt > Date.now());

const userLink = (user) => ({ id: user.id, email: user.email, couchdbDatabaseLocation: SYNC_URL });

function ipToInt(ip) {
  const m = /^(\d+)\.(\d+)\.(\d+)\.(\d+)$/.exec(ip || '');
  return m ? ((m[1] << 24) >>> 0) + (m[2] << 16) + (m[3] << 8) + Number(m[4]) : null;
}

function inRanges(ip, ranges) {
  const n = ipToInt(ip);
  return n !== null && ranges.some((range) => {
    const [start, bits = '32'] = range.split('/');
    const mask = Number(bits) === 0 ? 0 : (~0 << (32 - Number(bits))) >>> 0;
    return ((n & mask) >>> 0) === ((ipToInt(start) & mask) >>> 0);
  });
}

const apiError = (status, title, extra = {}) => ({ errors: [{ status: String(status), title, ...extra }] });

// Checks ?access_token=<token>[|<user token>]. The token must be known, unexpired and, when the
// path names a library, issued for it. Answers 401 otherwise.
function authorize(ctx, pathLibraryId) {
  const [tokenId, userToken] = (ctx.query.get('access_token') || '').split('|');
  const token = apiTokens.get(tokenId);
  let problem = '';
  if (!tokenId) problem = 'access_token is missing';
  else if (!token) problem = 'access_token is unknown';
  else if (token.expiresAt <= Date.now()) problem = 'access_token has expired';
  else if (pathLibraryId !== undefined && token.libraryId !== pathLibraryId) problem = 'access_token was issued for another library';
  if (problem) {
    ctx.send(401, apiError(401, 'Unauthorized', { detail: problem }));
    return false;
  }
  ctx.token = token;
  ctx.library = librariesById.get(token.libraryId);
  ctx.user = userForToken(userToken) || SERVICE.users.find((u) => u.id === token.userId) || null;
  return true;
}

// ---- placeholder images and PDFs ----

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});

function crc32(buffer) {
  let c = 0xffffffff;
  for (const byte of buffer) c = CRC_TABLE[(c ^ byte) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}

function pngChunk(type, data) {
  const body = Buffer.concat([Buffer.from(type, 'latin1'), data]);
  const out = Buffer.alloc(body.length + 8);
  out.writeUInt32BE(data.length, 0);
  body.copy(out, 4);
  out.writeUInt32BE(crc32(body), body.length + 4);
  return out;
}

// One solid light disc on a dark background, both coloured from the key.
const pngCache = new Map();
function placeholderPng(key, width, height) {
  if (pngCache.has(key)) return pngCache.get(key);
  const hash = crypto.createHash('md5').update(key).digest();
  const dark = [0, 1, 2].map((i) => 30 + (hash[i] % 90));
  const light = dark.map((v) => v + 120);
  const radius = Math.min(width, height) * 0.3;
  const raw = Buffer.alloc((width * 3 + 1) * height);
  for (let y = 0; y < height; y++) {
    for (let x = 0; x < width; x++) {
      const inside = (x - width / 2) ** 2 + (y - height / 2) ** 2 <= radius ** 2;
      (inside ? light : dark).forEach((v, i) => { raw[y * (width * 3 + 1) + 1 + x * 3 + i] = v; });
    }
  }
  const header = Buffer.alloc(13);
  header.writeUInt32BE(width, 0);
  header.writeUInt32BE(height, 4);
  header[8] = 8; // bit depth
  header[9] = 2; // RGB
  const png = Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), pngChunk('IHDR', header),
    pngChunk('IDAT', zlib.deflateSync(raw)), pngChunk('IEND', Buffer.alloc(0))]);
  pngCache.set(key, png);
  return png;
}

function articlePdf(article) {
  const pdfText = (s) => String(s).replace(/[^\x20-\x7e]/g, '?').replace(/([\\()])/g, '\\$1');
  const where = article.issue ? `${article.issue.title} (${article.issue.date}), pp. ${article.startPage}-${article.endPage}` : 'Article in press';
  const lines = [[16, article.title], [11, article.authors], [11, `${article.journal.title}, ${where}`],
    [11, `doi:10.5555/stub.${article.id}`], [10, article.abstract || 'Full text of this article.']];
  const stream = lines.map(([size, text], i) => `BT /F1 ${size} Tf 56 ${740 - i * 24} Td (${pdfText(text)}) Tj ET`).join('\n');
  const objects = [
    '<< /Type /Catalog /Pages 2 0 R >>',
    '<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
    '<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>',
    `<< /Length ${stream.length} >>\nstream\n${stream}\nendstream`,
    '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>',
  ];
  let out = '%PDF-1.4\n';
  const offsets = objects.map((object, i) => {
    const offset = out.length;
    out += `${i + 1} 0 obj\n${object}\nendobj\n`;
    return offset;
  });
  const xref = out.length;
  out += `xref\n0 ${objects.length + 1}\n0000000000 65535 f \n`;
  out += offsets.map((o) => `${String(o).padStart(10, '0')} 00000 n \n`).join('');
  out += `trailer\n<< /Size ${objects.length + 1} /Root 1 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
  return Buffer.from(out, 'latin1');
}

// ---- HTML pages ----

const esc = (s) => String(s).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);
const htmlPage = (title, body) => `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${esc(title)}</title>`
  + `<meta name="viewport" content="width=device-width"></head><body>${body}</body></html>`;

function unavailablePage(ctx, article) {
  ctx.send(403, htmlPage('Not available', `<div id="stub-content-unavailable"><h1>Not available</h1>`
    + `<p>${esc(article.title)} is not available to you from here.</p></div>`));
}

function gatewayForm(ctx, fields, message) {
  const hidden = ['callback', 'failure', 'library-id', 'device-id', 'check-bps', 'user-token']
    .filter((k) => fields[k]).map((k) => `<input type="hidden" name="${k}" value="${esc(fields[k])}">`).join('');
  const cancel = fields.failure ? `<p><a href="${esc(fields.failure)}">Cancel</a></p>` : '';
  ctx.send(message ? 401 : 200, htmlPage('Sign in', `<h1>Sign in</h1>${message ? `<p id="stub-gateway-login-failed">${esc(message)}</p>` : ''}`
    + `<form id="stub-gateway-login-form" method="post" action="/auth/login">${hidden}`
    + '<p><label>Email <input name="email" type="email"></label></p>'
    + '<p><label>Password <input name="password" type="password"></label></p>'
    + `<p><button type="submit">Sign in</button></p></form>${cancel}`));
}

// ---- recorded traffic ----

const recorded = { events: [], problemReports: [], successReports: [], signups: [], proxied: [] };
const notificationStatus = new Map(); // user id -> digest status
const proxySessions = new Map(); // cookie value -> library id
let lastReportId = 0;

function cookies(req) {
  return Object.fromEntries((req.headers.cookie || '').split(';').map((c) => c.trim().split('=')).filter((p) => p[0]));
}

const listParam = (query, name) => (query.has(name) ? query.get(name).split(',').filter(Boolean) : null);

function jsonBody(ctx) {
  try {
    const body = ctx.rawBody ? JSON.parse(ctx.rawBody) : {};
    if (body && typeof body === 'object') return body;
  } catch (e) { /* answered below */ }
  ctx.send(400, apiError(400, 'Body is not a JSON object'));
  return null;
}

const formBody = (ctx) => Object.fromEntries(new URLSearchParams(ctx.rawBody));

// ---- handlers ----

const handlers = {
  listLibraries(ctx) {
    const ids = listParam(ctx.query, 'filter[id]');
    const active = ctx.query.get('filter[subscriptions.android.active]');
    const fields = listParam(ctx.query, 'fields[libraries]');
    const libraries = LIBRARIES
      .filter((l) => !ids || ids.includes(String(l.id)))
      .filter((l) => active === null || String(((l.attributes.subscriptions || {}).android || {}).active !== false) === active);
    ctx.send(200, { data: libraries.map((l) => libraryResource(l, ctx.base, fields)) });
  },

  library(ctx) {
    ctx.send(200, { data: libraryResource(ctx.library, ctx.base) });
  },

  taxonomy(ctx) {
    const root = taxonomyNode({ title: SUBJECTS.title, children: SUBJECTS.children }, ctx.library);
    ctx.send(200, { data: { id: ctx.library.id, type: 'journalTaxonomy', attributes: root || { title: SUBJECTS.title, children: [] } } });
  },

  libraryJournals(ctx) {
    const fields = listParam(ctx.query, 'fields[journals]');
    const journals = JOURNALS.filter((j) => holding(ctx.library, j.id));
    ctx.send(200, { data: journals.map((j) => journalResource(j, ctx.base, fields)) });
  },

  journals(ctx) {
    const ids = listParam(ctx.query, 'filter[id]');
    const journals = JOURNALS.filter((j) => holding(ctx.library, j.id) && (!ids || ids.includes(String(j.id))));
    ctx.send(200, { data: journals.map((j) => journalResource(j, ctx.base, listParam(ctx.query, 'fields[journals]'))) });
  },

  issues(ctx, journal) {
    ctx.send(200, { issues: journal.issueList.map((i) => issueResource(i, ctx.library)) });
  },

  currentIssue(ctx, journal) {
    ctx.send(200, { issues: journal.issueList.slice(0, 1).map((i) => issueResource(i, ctx.library)) });
  },

  articlesInPress(ctx, journal) {
    page(ctx, journal.inPressList, `aip:${journal.id}`);
  },

  issueArticles(ctx) {
    const issue = issuesById.get(Number(ctx.params[1]));
    if (!issue || !holding(ctx.library, issue.journal.id)) return ctx.send(404, apiError(404, 'No such issue in this library'));
    page(ctx, issue.articleList, `issue:${issue.id}`);
  },

  articles(ctx) {
    const ids = (listParam(ctx.query, 'filter[syncId]') || []).map((id) => id.replace(/^article-/, ''));
    const found = ids.map((id) => articlesBySyncId.get(id)).filter((a) => a && holding(ctx.library, a.journal.id));
    const include = listParam(ctx.query, 'include') || [];
    const included = [];
    if (include.includes('journal')) {
      for (const j of new Set(found.map((a) => a.journal))) included.push(journalResource(j, ctx.base));
    }
    if (include.includes('issue')) {
      for (const i of new Set(found.map((a) => a.issue).filter(Boolean))) included.push(issueResource(i, ctx.library));
    }
    ctx.send(200, { data: found.map((a) => articleResource(a, ctx.library, ctx.base)), included });
  },

  crawlSteps(ctx) {
    const lib = String(ctx.library.id);
    const steps = [...CRAWL_STEPS_XML.matchAll(/<CrawlStep(?:\s+libraries="([^"]*)")?>([\s\S]*?)<\/CrawlStep>/g)]
      .filter((m) => !m[1] || m[1].split(',').includes(lib))
      .map((m) => `  <CrawlStep>${m[2].split('{lib}').join(lib)}</CrawlStep>\n`);
    ctx.send(200, `<?xml version="1.0" encoding="UTF-8"?>\n<CrawlSteps>\n${steps.join('')}</CrawlSteps>\n`, 'application/xml; charset=utf-8');
  },

  checkIp(ctx) {
    ctx.send(200, { requestIp: ctx.ip, ipWithinRanges: inRanges(ctx.ip, ctx.library.ipRanges || []) });
  },

  apiTokens(ctx) {
    const body = jsonBody(ctx);
    if (!body) return;
    if (body.existingToken !== undefined) {
      const user = userForToken(body.existingToken);
      if (!user) return ctx.send(401, apiError(401, 'Unknown or expired user token'));
      const expiresAt = userTokens.get(body.existingToken).expiresAt;
      return ctx.send(200, { 'api-tokens': [{ id: body.existingToken, type: 'api-tokens', expires_at: isoSeconds(expiresAt), links: { user: userLink(user) } }] });
    }
    const library = librariesById.get(Number(body.libraryId));
    if (!library) return ctx.send(404, apiError(404, 'Unknown library'));
    const user = body.userToken ? userForToken(body.userToken) : null;
    if (library.ipRanges && !inRanges(ctx.ip, library.ipRanges) && !pairingOf(library, user)) {
      return ctx.send(403, apiError(403, 'Outside the library IP range', { ipRangeError: { requestIp: ctx.ip } }));
    }
    if (body.userToken && !user) return ctx.send(401, apiError(401, 'Unknown or expired user token'));
    if (!user && library.attributes.ssoEnabled) {
      return ctx.send(403, apiError(403, 'Sign-in required', { ssoGateway: gatewayUrl(ctx.base, library.id, body.success, body.failure) }));
    }
    if (!user && library.attributes.bpsLibrary) return ctx.send(403, apiError(403, 'Sign-in required', { bpsGateway: true }));
    const token = issueApiToken(library.id, user ? user.id : null);
    const entry = { id: token.id, type: 'api-tokens', expires_at: isoSeconds(token.expiresAt), links: { apiToken: { id: token.id } } };
    if (user) entry.links.user = userLink(user);
    ctx.send(200, { 'api-tokens': [entry] });
  },

  bpsTokens(ctx) {
    const body = jsonBody(ctx);
    if (!body) return;
    const library = librariesById.get(Number(body.libraryId));
    if (!library) return ctx.send(404, apiError(404, 'Unknown library'));
    const user = userForToken(body.userToken);
    if (!user) return ctx.send(401, apiError(401, 'Unknown or expired user token'));
    if (!library.attributes.bpsLibrary) return ctx.send(403, apiError(403, 'This library does not issue BPS tokens'));
    const inside = !library.ipRanges || inRanges(ctx.ip, library.ipRanges);
    const pairing = inside ? null : pairingOf(library, user);
    if (!inside && !pairing) return ctx.send(403, apiError(403, 'Pairing needs the library network'));
    if (!(library.bpsMembers || []).includes(user.id)) return ctx.send(403, apiError(403, 'This account is not one of the library\'s members'));
    // Outside the network a paired member's pairing goes on as it is.
    const token = pairing || issueApiToken(library.id, user.id, true);
    ctx.send(200, { 'bps-tokens': [{ id: token.id, type: 'bps-tokens', expires_at: isoSeconds(token.expiresAt), links: { user: userLink(user) } }] });
  },

  ssoLogin(ctx) {
    const body = jsonBody(ctx);
    if (!body) return;
    const library = librariesById.get(Number(body.libraryId));
    if (!library || !library.attributes.ssoEnabled) return ctx.send(404, apiError(404, 'This library has no single sign-on'));
    ctx.send(200, { ssoGateway: gatewayUrl(ctx.base, library.id, body.success, body.failure) });
  },

  notificationStatus(ctx) {
    if (!ctx.user) return ctx.send(403, apiError(403, 'A signed-in user is required'));
    if (ctx.req.method === 'POST') {
      const body = jsonBody(ctx);
      if (!body) return;
      if (!['off', 'daily', 'weekly'].includes(body.digestEmailStatus)) return ctx.send(400, apiError(400, 'digestEmailStatus must be off, daily or weekly'));
      notificationStatus.set(ctx.user.id, body.digestEmailStatus);
    }
    const status = notificationStatus.get(ctx.user.id) || ctx.user.digestEmailStatus || 'off';
    ctx.send(200, { digestEmailStatus: status });
  },

  clientCompatibility(ctx) {
    const settings = SERVICE.clientCompatibility;
    const minimum = Number(env.MIN_APP_VERSION_INT || settings.minIntegerVersion);
    const version = ctx.query.get('integer_version');
    const platform = ctx.query.get('platform');
    const isCompatible = (!version || Number(version) >= minimum) && (!platform || platform === 'android');
    const flags = env.FEATURE_FLAGS !== undefined ? env.FEATURE_FLAGS : settings.featureFlags.join('|');
    ctx.send(200, { data: [{ id: version || 'unknown', type: 'client-compatibility', attributes: {
      isCompatible, message: isCompatible ? '' : settings.message, featureFlags: isCompatible ? flags : '' } }] });
  },

  demoUserSignup(ctx) {
    const body = jsonBody(ctx);
    if (!body) return;
    if (!body.name || !/^[^@\s]+@[^@\s]+$/.test(body.email || '')) return ctx.send(400, apiError(400, 'A name and a valid email are required'));
    recorded.signups.push({ receivedAt: new Date().toISOString(), ...body });
    ctx.send(200, {});
  },

  events(ctx) {
    const body = jsonBody(ctx);
    if (!body) return;
    if (!Array.isArray(body.events)) return ctx.send(400, apiError(400, 'events must be an array'));
    const receivedAt = new Date().toISOString();
    for (const event of body.events) recorded.events.push({ receivedAt, clientToken: body.token, ...event });
    ctx.send(200, { received: body.events.length });
  },

  reportProblem(ctx) {
    const report = { reportID: ++lastReportId, receivedAt: new Date().toISOString(), query: Object.fromEntries(ctx.query), data: formBody(ctx) };
    recorded.problemReports.push(report);
    ctx.send(200, { reportID: report.reportID });
  },

  reportSuccess(ctx) {
    recorded.successReports.push({ receivedAt: new Date().toISOString(), query: Object.fromEntries(ctx.query) });
    ctx.send(200, { ok: true });
  },

  latestVersion(ctx) {
    const latest = SERVICE.latestVersion;
    ctx.send(200, { appVersionInt: Number(env.LATEST_APP_VERSION_INT || latest.appVersionInt), releaseNotes: latest.releaseNotes });
  },

  cover(ctx) {
    ctx.send(200, placeholderPng(`cover:${ctx.params[0]}`, 120, 160), 'image/png');
  },

  logo(ctx) {
    if (!librariesById.has(Number(ctx.params[0]))) return ctx.send(404, 'No such library', 'text/plain');
    ctx.send(200, placeholderPng(`logo:${ctx.params[0]}`, 96, 96), 'image/png');
  },

  content(ctx) {
    const article = articlesById.get(Number(ctx.params[0]));
    if (!article) return ctx.send(404, htmlPage('Not found', '<h1>Not found</h1>'));
    const library = librariesById.get(Number(ctx.query.get('lib')));
    if (library && library.patrons && !article.journal.openAccess && proxySessions.get(cookies(ctx.req)[`stubproxy${library.id}`]) !== library.id) {
      return ctx.redirect(`/proxy/${library.id}/login?url=${encodeURIComponent(ctx.base + ctx.req.url)}`);
    }
    if (!contentAvailable(library, article, ctx.ip)) return unavailablePage(ctx, article);
    if (ctx.params[1]) {
      return ctx.send(200, articlePdf(article), 'application/pdf', { 'Content-Disposition': `inline; filename="${article.syncId}.pdf"` });
    }
    const pdfUrl = `${ctx.base}/content/pdf/${article.id}.pdf${library ? `?lib=${library.id}` : ''}`;
    const where = article.issue ? `${article.issue.title}, ${article.issue.date}` : 'Article in press';
    ctx.send(200, htmlPage(article.title, `<article id="stub-article"><p>${esc(article.journal.title)} &middot; ${esc(where)}</p>`
      + `<h1>${esc(article.title)}</h1><p>${esc(article.authors)}</p><p>${esc(article.abstract || '')}</p>`
      + `<p><a class="pdf-link" href="${esc(pdfUrl)}">Download PDF</a></p></article>`));
  },

  permalink(ctx) {
    if (!articlesById.has(Number(ctx.params[0]))) return ctx.send(404, htmlPage('Not found', '<h1>Not found</h1>'));
    ctx.redirect(`/content/articles/${ctx.params[0]}`);
  },

  notice(ctx) {
    const article = articlesById.get(Number(ctx.params[0]));
    if (!article || !(article.retracted || article.concern)) return ctx.send(404, htmlPage('Not found', '<h1>Not found</h1>'));
    const kind = article.retracted ? 'Retraction notice' : 'Expression of concern';
    ctx.send(200, htmlPage(kind, `<h1>${kind}</h1><p>Issued ${esc(article.retracted || article.concern)} for `
      + `&ldquo;${esc(article.title)}&rdquo; (${esc(article.journal.title)}).</p>`));
  },

  ill(ctx) {
    const library = librariesById.get(Number(ctx.params[0]));
    const article = articlesById.get(Number(ctx.query.get('article')));
    if (!library || !article) return ctx.send(404, htmlPage('Not found', '<h1>Not found</h1>'));
    ctx.send(200, htmlPage('Interlibrary loan', `<h1>Interlibrary loan at ${esc(library.attributes.name)}</h1>`
      + `<p>${esc(library.attributes.illDescription || '')}</p><p>Requested: ${esc(article.title)}</p>`));
  },

  info(ctx) {
    const library = librariesById.get(Number(ctx.params[0]));
    if (!library) return ctx.send(404, htmlPage('Not found', '<h1>Not found</h1>'));
    ctx.send(200, htmlPage(library.attributes.name, `<h1>${esc(library.attributes.name)}</h1><p>Information page of this library.</p>`));
  },

  proxyLogin(ctx) {
    const library = librariesById.get(Number(ctx.params[0]));
    if (!library || !library.patrons) return ctx.send(404, htmlPage('Not found', '<h1>Not found</h1>'));
    const url = ctx.query.get('url') || '';
    ctx.send(200, htmlPage('Library sign-in', `<h1>${esc(library.attributes.name)}</h1>`
      + `<form id="stub-proxy-login-form" method="get" action="/proxy/${library.id}/authenticate">`
      + `<input type="hidden" name="url" value="${esc(url)}">`
      + `<p><label>${esc(library.attributes.authName1)} <input name="user"></label></p>`
      + `<p><label>${esc(library.attributes.authName2)} <input name="pass" type="password"></label></p>`
      + '<p><button type="submit">Sign in</button></p></form>'));
  },

  proxyAuthenticate(ctx) {
    const library = librariesById.get(Number(ctx.params[0]));
    if (!library || !library.patrons) return ctx.send(404, htmlPage('Not found', '<h1>Not found</h1>'));
    if (ctx.req.method === 'HEAD') return ctx.send(200, '', 'text/html; charset=utf-8');
    const ok = library.patrons.some((p) => p.card === ctx.query.get('user') && p.pin === ctx.query.get('pass'));
    if (!ok) {
      return ctx.send(401, htmlPage('Sign-in failed', '<h1 id="stub-proxy-login-failed">Sign-in failed</h1>'
        + '<p>The library card number or PIN is wrong.</p>'));
    }
    const session = newId();
    proxySessions.set(session, library.id);
    const target = ctx.query.get('url') || '/';
    ctx.redirect(target.startsWith(ctx.base) || target.startsWith('/') ? target : '/', { 'Set-Cookie': `stubproxy${library.id}=${session}; Path=/; HttpOnly` });
  },

  gateway(ctx) {
    const fields = { ...Object.fromEntries(ctx.query), ...(ctx.req.method === 'POST' ? formBody(ctx) : {}) };
    const callback = fields.callback || `${APP_CALLBACK_PREFIX}auth`;
    if (!callback.startsWith(APP_CALLBACK_PREFIX)) return ctx.send(400, htmlPage('Bad request', '<h1>callback must be the app\'s own address</h1>'));
    if (!fields.email && !fields.password) return gatewayForm(ctx, fields, '');
    const user = SERVICE.users.find((u) => u.email === fields.email && u.password === fields.password);
    if (!user) return gatewayForm(ctx, fields, 'The email or password is wrong.');
    const userToken = newId();
    userTokens.set(userToken, { userId: user.id, expiresAt: Date.now() + USER_TOKEN_TTL_MS });
    const answer = new URLSearchParams({ email: user.email, 'user-id': String(user.id), 'couch-url': SYNC_URL, 'api-token': userToken });
    const library = librariesById.get(Number(fields['library-id']));
    if (library && !(library.ipRanges && !inRanges(ctx.ip, library.ipRanges))) {
      const pairs = library.attributes.bpsLibrary && (library.bpsMembers || []).includes(user.id);
      const token = issueApiToken(library.id, user.id, pairs);
      answer.set('token', token.id);
      if (pairs) {
        answer.set('bps-token', token.id);
        answer.set('bps-expires-at', isoSeconds(token.expiresAt));
      }
    }
    ctx.redirect(`${callback}${callback.includes('?') ? '&' : '?'}${answer}`);
  },

  stubRecorded(ctx) {
    const which = ctx.params[0];
    const body = which === 'reports' ? { problem: recorded.problemReports, success: recorded.successReports } : { [which]: recorded[which] };
    ctx.send(200, body);
  },

  stubExpireTokens(ctx) {
    for (const token of apiTokens.values()) token.expiresAt = 0;
    ctx.send(200, { expired: apiTokens.size });
  },

  stubClientAddress(ctx) {
    clientAddress = ctx.query.get('address') || '';
    ctx.send(200, { clientAddress });
  },

  stubReset(ctx) {
    for (const list of Object.values(recorded)) list.length = 0;
    [apiTokens, userTokens, notificationStatus, proxySessions].forEach((m) => m.clear());
    ctx.send(200, { reset: true });
  },
};

function gatewayUrl(base, libraryId, success = '/auth', failure = '/gateway_failure') {
  const query = new URLSearchParams({ callback: APP_CALLBACK_PREFIX + success.replace(/^\//, ''),
    failure: APP_CALLBACK_PREFIX + failure.replace(/^\//, ''), 'library-id': String(libraryId) });
  return `${base}/auth/login?${query}`;
}

// ---- routing ----

// [methods, path pattern, handler, token rule]: 'library' = token for the library in the path,
// 'journal' = that and the journal in the path must be held, 'any' = any valid token.
const ROUTES = [
  ['GET', /^\/v2\/libraries$/, handlers.listLibraries],
  ['GET', /^\/v2\/libraries\/(\d+)$/, handlers.library, 'library'],
  ['GET', /^\/v2\/libraries\/(\d+)\/journalTaxonomy$/, handlers.taxonomy, 'library'],
  ['GET', /^\/v2\/libraries\/(\d+)\/journals$/, handlers.libraryJournals, 'library'],
  ['GET', /^\/v2\/libraries\/(\d+)\/journals\/(\d+)\/issues$/, handlers.issues, 'journal'],
  ['GET', /^\/v2\/libraries\/(\d+)\/journals\/(\d+)\/issues\/current$/, handlers.currentIssue, 'journal'],
  ['GET', /^\/v2\/libraries\/(\d+)\/journals\/(\d+)\/articles-in-press$/, handlers.articlesInPress, 'journal'],
  ['GET', /^\/v2\/libraries\/(\d+)\/issues\/(\d+)\/articles$/, handlers.issueArticles, 'library'],
  ['GET', /^\/v2\/libraries\/(\d+)\/crawlsteps$/, handlers.crawlSteps, 'library'],
  ['POST', /^\/v2\/libraries\/(\d+)\/check-ip$/, handlers.checkIp, 'library'],
  ['GET', /^\/v2\/journals$/, handlers.journals, 'any'],
  ['GET', /^\/v2\/articles$/, handlers.articles, 'any'],
  ['POST', /^\/v2\/api-tokens$/, handlers.apiTokens],
  ['POST', /^\/v2\/bps-tokens$/, handlers.bpsTokens],
  ['POST', /^\/v2\/sso\/login$/, handlers.ssoLogin, 'any'],
  ['GET POST', /^\/v2\/users\/notification-status$/, handlers.notificationStatus, 'any'],
  ['GET', /^\/v2\/client-compatibility$/, handlers.clientCompatibility],
  ['POST', /^\/v2\/demo-user-signup$/, handlers.demoUserSignup],
  ['POST', /^\/(?:v2\/)?events$/, handlers.events],
  ['POST', /^\/admin\/reportProblem\/?$/, handlers.reportProblem],
  ['GET', /^\/admin\/reportSuccess\/?$/, handlers.reportSuccess],
  ['GET', /^\/latest_version_info\.json$/, handlers.latestVersion],
  ['GET', /^\/images\/covers\/([\w.-]+)\.png$/, handlers.cover],
  ['GET', /^\/images\/logos\/(\d+)\.png$/, handlers.logo],
  ['GET', /^\/content\/(?:articles\/(\d+)|pdf\/(\d+)\.pdf)$/, (ctx) => handlers.content(Object.assign(ctx, { params: [ctx.params[0] || ctx.params[1], ctx.params[1]] }))],
  ['GET', /^\/articles\/(\d+)$/, handlers.permalink],
  ['GET', /^\/notices\/(\d+)$/, handlers.notice],
  ['GET', /^\/ill\/(\d+)$/, handlers.ill],
  ['GET', /^\/info\/(\d+)(?:\/.*)?$/, handlers.info],
  ['GET', /^\/proxy\/(\d+)\/login$/, handlers.proxyLogin],
  ['GET', /^\/proxy\/(\d+)\/authenticate$/, handlers.proxyAuthenticate],
  ['GET POST', /^\/auth\/login$/, handlers.gateway],
  ['GET', /^\/_stub\/(events|reports|signups|proxied)$/, handlers.stubRecorded],
  ['POST', /^\/_stub\/client-address$/, handlers.stubClientAddress],
  ['POST', /^\/_stub\/expire-tokens$/, handlers.stubExpireTokens],
  ['POST', /^\/_stub\/reset$/, handlers.stubReset],
];

function route(ctx) {
  const method = ctx.req.method === 'HEAD' ? 'GET' : ctx.req.method;
  for (const [methods, pattern, handler, rule] of ROUTES) {
    const match = pattern.exec(ctx.url.pathname);
    if (!match || !methods.split(' ').includes(method)) continue;
    ctx.params = match.slice(1);
    if (rule === 'library' || rule === 'journal') {
      const library = librariesById.get(Number(ctx.params[0]));
      if (!library) return ctx.send(404, apiError(404, 'Unknown library'));
      if (!authorize(ctx, library.id)) return undefined;
      if (rule === 'journal') {
        const journal = journalsById.get(Number(ctx.params[1]));
        if (!journal || !holding(library, journal.id)) return ctx.send(404, apiError(404, 'No such journal in this library'));
        return handler(ctx, journal);
      }
    } else if (rule === 'any' && !authorize(ctx)) {
      return undefined;
    }
    return handler(ctx);
  }
  return ctx.url.pathname.startsWith('/v2/') ? ctx.send(404, apiError(404, 'Not found')) : ctx.send(404, 'Not found', 'text/plain');
}

let clientAddress = env.CLIENT_ADDRESS || '';

// A request for an absolute URI comes through the tunneling proxy: with a live pairing's BPS token it
// is served as from inside that library's network; without one it gets the proxy's challenge.
function throughProxy(ctx) {
  const [scheme, credentials = ''] = (ctx.req.headers['proxy-authorization'] || '').split(' ');
  const [name, tokenId] = Buffer.from(credentials, 'base64').toString().split(':');
  const token = scheme === 'Basic' && name === 'TOKEN' ? apiTokens.get(tokenId) : null;
  if (!token || !token.bps || token.expiresAt <= Date.now()) {
    ctx.send(407, htmlPage('Proxy sign-in needed', '<h1>Proxy sign-in needed</h1>'), undefined, { 'Proxy-Authenticate': 'Basic realm="BPS"' });
    return false;
  }
  ctx.ip = (librariesById.get(token.libraryId).ipRanges || [ctx.ip])[0].split('/')[0];
  recorded.proxied.push({ receivedAt: new Date().toISOString(), url: ctx.req.url, libraryId: token.libraryId, userId: token.userId });
  return true;
}

function handle(req, res) {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://stub.invalid');
    const ctx = {
      req,
      url,
      query: url.searchParams,
      rawBody: Buffer.concat(chunks).toString('utf8'),
      base: (env.PUBLIC_BASE_URL || `${req.socket.encrypted ? 'https' : 'http'}://${req.headers.host || '127.0.0.1'}`).replace(/\/$/, ''),
      ip: clientAddress || (req.socket.remoteAddress || '').replace(/^::ffff:/, ''),
      send(status, body, type, headers = {}) {
        const isBuffer = Buffer.isBuffer(body);
        const payload = isBuffer || typeof body === 'string' ? body : JSON.stringify(body);
        res.writeHead(status, { 'Content-Type': type || (isBuffer || typeof body === 'string' ? 'text/html; charset=utf-8' : 'application/json; charset=utf-8'),
          'Content-Length': Buffer.byteLength(payload), ...headers });
        res.end(req.method === 'HEAD' ? undefined : payload);
      },
      redirect(location, headers = {}) {
        res.writeHead(302, { Location: location, 'Content-Length': 0, ...headers });
        res.end();
      },
    };
    if (env.LOG) console.log(`${req.method} ${req.url}`);
    try {
      if (!/^https?:\/\//.test(req.url) || throughProxy(ctx)) route(ctx);
    } catch (e) {
      console.error(e);
      if (!res.headersSent) ctx.send(500, apiError(500, 'Stand-in server error', { detail: String(e.message) }));
    }
  });
}

function start(port = Number(env.PORT || 8080), host = env.HOST || '127.0.0.1') {
  const server = http.createServer(handle);
  answerConnect(server, FIXED_HOSTS, handle);
  return new Promise((resolve, reject) => {
    server.once('error', reject);
    server.listen(port, host, () => resolve(server));
  });
}

module.exports = { start };

if (require.main === module) {
  const portFlag = process.argv.indexOf('--port');
  const port = portFlag > 0 ? Number(process.argv[portFlag + 1]) : undefined;
  start(port).then((server) => {
    const { address, port: bound } = server.address();
    console.log(`API stand-in listening on http://${address}:${bound}`);
  }, (e) => {
    console.error(`API stand-in could not start: ${e.message}`);
    process.exit(1);
  });
}
