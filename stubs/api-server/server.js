// Stands in for the app's own API, image, blog (FAQ) and share-page server (plus the YouTube pages the upload job fetches).
'use strict';
const http = require('http'), url = require('url'), crypto = require('crypto'), fs = require('fs'), path = require('path'), zlib = require('zlib');

const PAGE = 10, SESSION_MS = 30 * 86400e3;
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const iso = (t = Date.now()) => new Date(t).toISOString();
const hex = (n) => crypto.randomBytes(n).toString('hex');

// ---- state (memory only) ----
const S = { users: new Map(), sessions: new Map(), sso: new Map(), devices: new Map(), celebs: new Map(), articles: new Map(),
  comments: new Map(), news: new Map(), images: new Map(), follows: [], likes: [], agreements: [], stats: [], celebRequests: [], seq: {} };
const nid = (k) => String(S.seq[k] = (S.seq[k] || 0) + 1);

function E(status, description) { return Object.assign(new Error(description), { status }); }

// ---- images: generated solid PNGs, uploads kept as sent ----
const CRC = Array.from({ length: 256 }, (_, n) => { for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1; return n >>> 0; });
function chunk(type, data) {
  const td = Buffer.concat([Buffer.from(type), data]), out = Buffer.alloc(td.length + 8);
  let c = ~0; for (const x of td) c = CRC[(c ^ x) & 255] ^ (c >>> 8);
  out.writeUInt32BE(data.length, 0); td.copy(out, 4); out.writeUInt32BE((~c) >>> 0, td.length + 4);
  return out;
}
function png(w, h, color) {
  const row = Buffer.alloc(1 + 3 * w), rgb = Buffer.from(color, 'hex');
  for (let i = 0; i < w; i++) rgb.copy(row, 1 + 3 * i);
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}
const colorOf = (s) => crypto.createHash('md5').update(s).digest('hex').slice(0, 6);
function genImage(file, color, w, h) {
  S.images.set(file, { color, w, h });
  return { fileName: '/images/' + file, contentType: 'image/png', imageWidth: w, imageHeight: h };
}
function sniff(b) { // -> {type, ext, w, h} or null
  if (b.length > 24 && b.readUInt32BE(0) === 0x89504e47) return { type: 'image/png', ext: 'png', w: b.readUInt32BE(16), h: b.readUInt32BE(20) };
  if (b.length > 10 && b.toString('latin1', 0, 4) === 'GIF8') return { type: 'image/gif', ext: 'gif', w: b.readUInt16LE(6), h: b.readUInt16LE(8) };
  if (b.length > 4 && b[0] === 0xff && b[1] === 0xd8) {
    for (let i = 2; i + 9 < b.length;) {
      if (b[i] !== 0xff) { i++; continue; }
      const m = b[i + 1];
      if (m >= 0xc0 && m <= 0xcf && m !== 0xc4 && m !== 0xc8 && m !== 0xcc) return { type: 'image/jpeg', ext: 'jpg', w: b.readUInt16BE(i + 7), h: b.readUInt16BE(i + 5) };
      i += m === 0xff ? 1 : m === 0xd8 || m === 0x01 || (m >= 0xd0 && m <= 0xd7) ? 2 : 2 + b.readUInt16BE(i + 2);
    }
  }
  return null;
}
function storeImage(buf) {
  const t = sniff(buf);
  if (!t || !t.w || !t.h) throw E(400, 'The file is not a PNG, JPEG or GIF image.');
  const file = hex(8) + '.' + t.ext;
  S.images.set(file, { buf, type: t.type });
  const m = { fileName: '/images/' + file, contentType: t.type, imageWidth: t.w, imageHeight: t.h };
  return Object.assign({}, m, { preview: m });
}
function ytMedia(vid, title, at) {
  const preview = genImage('yt-' + vid + '.png', colorOf(vid), 480, 360);
  return { fileName: 'youtube://video/' + vid, contentType: 'video/youtube', imageWidth: 480, imageHeight: 360, preview,
    meta: { type: 'video/youtube', videoId: vid, title, description: '', duration: 0, publishedAt: at } };
}

// ---- seed ----
S.eula = seed.eula;
const official = { id: nid('user'), nickname: seed.officialAuthor, message: null, image: null, perms: [], official: true, createdAt: iso() };
S.users.set(official.id, official);
for (const c of seed.celebs) {
  const img = (i) => genImage(i.file, i.color, i.w, i.h);
  S.celebs.set(c.id, { id: c.id, name: c.name, description: c.description, categoryIds: c.categoryIds,
    profileImages: [img(c.profileImage)], coverImages: [img(c.coverImage)] });
  for (const o of c.official) {
    const id = nid('article');
    const media = o.youtube ? ytMedia(o.youtube, o.title, o.createdAt) : Object.assign(img(o.image), { preview: img(o.image) });
    S.articles.set(id, { id, authorId: official.id, celebId: c.id, content: o.content, media, accountType: o.accountType,
      sources: [{ id: nid('source'), accountType: o.accountType, sourceId: o.sourceId, screenName: o.screenName, articleId: +id,
        link: o.link || null, profileImage: c.profileImage && '/images/' + c.profileImage.file }], createdAt: o.createdAt });
  }
}

// ---- derived values ----
const byId = (m, id, what) => { const v = m.get(String(id)); if (!v) throw E(404, what + ' not found.'); return v; };
const desc = (a, b) => b.id - a.id;
const articlesWhere = (f) => [...S.articles.values()].filter(f).sort(desc);
const countLikes = (aid) => S.likes.filter((l) => l.aid === aid).length;
const countComments = (aid) => [...S.comments.values()].filter((c) => c.aid === aid).length;
const isFollowing = (uid, cid) => S.follows.some((f) => f.uid === uid && f.cid === cid);
const realUsers = () => [...S.users.values()].filter((u) => !u.official).length;

function U(u) {
  return { id: u.id, nickname: u.nickname, message: u.message, profileImage: u.image,
    postingCount: articlesWhere((a) => a.authorId === u.id && a.accountType === 0).length,
    likeCount: S.likes.filter((l) => l.uid === u.id).length,
    newsCount: [...S.news.values()].filter((n) => n.to === u.id && !n.read).length };
}
function celebScore(cid) {
  const arts = [...S.articles.values()].filter((a) => a.celebId === cid);
  return 10 * S.follows.filter((f) => f.cid === cid).length + 5 * arts.filter((a) => a.accountType === 0).length +
    arts.reduce((s, a) => s + countLikes(a.id) + countComments(a.id), 0);
}
// Global celeb ranking; a new order is a new ranking, and updown is the move since the one before it.
S.rank = { key: null, rank: null, prev: null, at: iso() };
function ranks(ctx) {
  if (ctx.ranks) return ctx.ranks;
  const score = {}, rank = {};
  const order = [...S.celebs.keys()].map((id) => (score[id] = celebScore(id), id)).sort((a, b) => score[b] - score[a] || a - b);
  order.forEach((id, i) => (rank[id] = i + 1));
  const key = order.join(',');
  if (key !== S.rank.key) S.rank = { key, rank, prev: S.rank.rank, at: iso() };
  return (ctx.ranks = { score, rank, order, updown: (id) => (S.rank.prev ? S.rank.prev[id] - rank[id] : 0) });
}
// Fan score of a user for a celeb: 10 per upload, 2 per like, 3 per comment on the celeb's articles.
function fanScore(uid, cid) {
  const arts = [...S.articles.values()].filter((a) => a.celebId === cid), ids = new Set(arts.map((a) => a.id));
  return 10 * arts.filter((a) => a.authorId === uid && a.accountType === 0).length +
    2 * S.likes.filter((l) => l.uid === uid && ids.has(l.aid)).length +
    3 * [...S.comments.values()].filter((c) => c.uid === uid && ids.has(c.aid)).length;
}
function fans(ctx, cid) {
  ctx.fans = ctx.fans || {};
  if (ctx.fans[cid]) return ctx.fans[cid];
  const list = S.follows.filter((f) => f.cid === cid).map((f) => ({ u: S.users.get(f.uid), score: fanScore(f.uid, cid), seq: f.seq }))
    .sort((a, b) => b.score - a.score || a.seq - b.seq);
  list.forEach((f, i) => (f.rank = i + 1));
  return (ctx.fans[cid] = list);
}
const RU = (f) => Object.assign(U(f.u), { score: f.score, rank: f.rank });
const NOBODY = { id: '-1', nickname: '-', message: null, profileImage: null, postingCount: 0, likeCount: 0, newsCount: 0, score: 0, rank: -1 };
function myRanking(ctx, cid) {
  if (!ctx.me) return NOBODY;
  const f = fans(ctx, cid).find((x) => x.u.id === ctx.me.id);
  return f ? RU(f) : Object.assign(U(ctx.me), { score: fanScore(ctx.me.id, cid), rank: -1 });
}
function C(c, ctx) {
  const r = ranks(ctx), top = fans(ctx, c.id)[0], mine = myRanking(ctx, c.id);
  return { id: c.id, name: c.name, description: c.description, profileImages: c.profileImages, coverImages: c.coverImages,
    score: r.score[c.id], rank: r.rank[c.id], updown: r.updown(c.id), myrank: mine.rank,
    isFollowing: !!ctx.me && isFollowing(ctx.me.id, c.id), numFollowers: fans(ctx, c.id).length,
    numPhotos: articlesWhere((a) => a.celebId === c.id && a.accountType === 0).length, numUsers: realUsers(),
    firstRanker: top ? RU(top) : NOBODY, myRanking: mine };
}
function A(a, ctx) {
  const abs = (p) => (p && p[0] === '/' ? ctx.origin + p : p);
  return { id: a.id, author: U(S.users.get(a.authorId)), celeb: C(S.celebs.get(a.celebId), ctx), media: a.media, preview: a.media.preview,
    content: a.content, mediaSources: a.sources.map((s) => Object.assign({}, s, { profileImage: abs(s.profileImage) })),
    likesCount: countLikes(a.id), commentsCount: countComments(a.id), doesLike: !!ctx.me && S.likes.some((l) => l.aid === a.id && l.uid === ctx.me.id),
    accountType: a.accountType, createdAt: a.createdAt, updatedAt: a.createdAt };
}
const CM = (c) => ({ id: c.id, articleId: c.aid, writer: U(S.users.get(c.uid)), comment: c.text, createdAt: c.createdAt });
function N(n, ctx) {
  const from = S.users.get(n.from), nick = (from && from.nickname) || 'Someone';
  return { id: n.id, lastActionUser: from ? U(from) : null, objectType: n.type, objectId: +n.aid, article: A(S.articles.get(n.aid), ctx),
    comment: n.cid ? CM(S.comments.get(n.cid)) : null, isChecked: n.read, createdAt: n.createdAt,
    message: '{' + nick + '} ' + (n.type === 1 ? 'liked your photo.' : 'commented on your photo.') };
}

// List page as MPListableAdapter reads it. key(item) falls along the list; next = older (smaller keys), prev = newer.
function page(ctx, items, key, map, extra) {
  const q = ctx.q;
  let sel, more = false;
  if (q.next !== undefined) { const rest = items.filter((i) => key(i) < +q.next); sel = rest.slice(0, PAGE); more = rest.length > PAGE; }
  else if (q.prev !== undefined) sel = items.filter((i) => key(i) > +q.prev).slice(-PAGE);
  else { sel = items.slice(0, PAGE); more = items.length > PAGE; }
  const o = Object.assign({ list: sel.map(map) }, extra);
  if (sel.length) o.prev_key = String(key(sel[0]));
  if (more) o.next_key = String(key(sel[sel.length - 1]));
  if (q.count) o.count = items.length;
  return o;
}
const byPos = (items) => items.map((v, i) => ({ v, k: -(i + 1) }));
const pagePos = (ctx, items, map, extra) => page(ctx, byPos(items), (x) => x.k, (x) => map(x.v), extra);
const pageArticles = (ctx, f) => page(ctx, articlesWhere(f), (a) => +a.id, (a) => A(a, ctx));

// ---- mutations ----
function removeArticle(aid) {
  S.articles.delete(aid);
  S.likes = S.likes.filter((l) => l.aid !== aid);
  for (const [id, c] of S.comments) if (c.aid === aid) S.comments.delete(id);
  for (const [id, n] of S.news) if (n.aid === aid) S.news.delete(id);
}
function setFollow(uid, cid, on) {
  const has = isFollowing(uid, cid);
  if (on && !has) S.follows.push({ uid, cid, seq: +nid('follow'), at: iso() });
  if (!on && has) S.follows = S.follows.filter((f) => !(f.uid === uid && f.cid === cid));
}
function notify(to, from, type, aid, cid) {
  if (to === from) return;
  const id = nid('news');
  S.news.set(id, { id, to, from, type, aid, cid, read: false, createdAt: iso() });
}
function login(ctx, u, method) {
  const tok = hex(16);
  S.sessions.set(tok, { uid: u.id, exp: Date.now() + SESSION_MS });
  ctx.headers['Set-Cookie'] = 'sid=' + tok + '; Path=/; Max-Age=' + SESSION_MS / 1000 + '; HttpOnly';
  return method === undefined ? null : { user: U(u), loginMethod: method, permissions: u.perms, missingNickname: !u.nickname,
    missingCelebList: !S.follows.some((f) => f.uid === u.id), configuration: seed.configuration };
}
function newUser(fields) {
  const u = Object.assign({ id: nid('user'), nickname: null, message: null, image: null, perms: [], createdAt: iso() }, fields);
  S.users.set(u.id, u);
  return u;
}
// The sign-in stand-ins' tokens name their account ("fb-<id>-...", "wb-<id>-..."), as the real services
// let a server look a token's account up; the account, not the token, is the key.
const ssoKey = (mode, tok) => { const m = /^[a-z]+-(\d+)-/.exec(tok || ''); return m && mode + ':' + m[1]; };
const sameNick = (a, b) => !!a && !!b && a.toLowerCase() === b.toLowerCase();
const userParam = (ctx, id) => (id === '0' ? ctx.me : byId(S.users, id, 'User'));
const ownsOrAdmin = (ctx, uid) => ctx.me.id === uid || ctx.me.perms.includes('admin');

// ---- routes: [method, path, handler, open (no session needed)] ----
const routes = [
  ['POST', '/api/login', (ctx) => {
    const mode = ctx.p('mode') || 'basic';
    if (mode === 'basic') {
      const un = ctx.p('un') || '', u = [...S.users.values()].find((x) => sameNick(x.email, un) || sameNick(x.nickname, un));
      if (!u || u.password !== ctx.p('pw')) throw E(400, 'Wrong email or password.');
      return login(ctx, u, mode);
    }
    if (mode !== 'facebook' && mode !== 'weibo') throw E(400, 'Unknown login mode.');
    const key = ssoKey(mode, ctx.p('accessToken'));
    if (!key) throw E(400, 'The ' + mode + ' sign-in was not accepted. Please try again.');
    let u = S.users.get(S.sso.get(key));
    if (!u) { u = newUser({}); S.sso.set(key, u.id); }
    return login(ctx, u, mode);
  }, true],
  ['POST', '/api/user', (ctx) => {
    const email = (ctx.p('username') || '').trim(), pw = ctx.p('password') || '';
    if (!email || !pw) throw E(400, 'Email and password are required.');
    if ([...S.users.values()].some((u) => sameNick(u.email, email))) throw E(400, 'This email is already registered.');
    const u = newUser({ email, password: pw, perms: seed.admins.includes(email) ? ['admin'] : [] });
    login(ctx, u);
    return { ok: 1, data: U(u) };
  }, true],
  ['DELETE', '/api/user', (ctx) => {
    const uid = ctx.me.id;
    for (const a of [...S.articles.values()]) if (a.authorId === uid) removeArticle(a.id);
    S.likes = S.likes.filter((l) => l.uid !== uid);
    S.follows = S.follows.filter((f) => f.uid !== uid);
    for (const m of [S.comments, S.news]) for (const [id, x] of m) if (x.uid === uid || x.to === uid || x.from === uid) m.delete(id);
    for (const m of [S.sessions, S.sso]) for (const [k, v] of m) if ((v.uid || v) === uid) m.delete(k);
    for (const d of S.devices.values()) if (d.uid === uid) d.uid = null;
    S.users.delete(uid);
    return { ok: 1 };
  }],
  ['POST', '/api/user/profile', (ctx) => {
    const u = ctx.me, nick = ctx.p('nickname'), file = ctx.files.profileImages;
    if (nick !== undefined) {
      if (!nick.trim()) throw E(400, 'Please enter a nickname.');
      if ([...S.users.values()].some((x) => x !== u && sameNick(x.nickname, nick.trim()))) throw E(400, '"' + nick.trim() + '" is already taken.');
      u.nickname = nick.trim();
    }
    if (ctx.p('message') !== undefined) u.message = ctx.p('message');
    if (file) { const m = storeImage(file.buf); delete m.preview; u.image = m; }
    return { ok: 1, data: U(u) };
  }],
  ['GET', '/api/username/:name/availability', (ctx) => {
    const name = ctx.m[0], taken = [...S.users.values()].some((u) => u !== ctx.me && sameNick(u.nickname, name.trim()));
    return { ok: name.trim() && !taken ? 1 : 0, username: name, errorMessage: !name.trim() ? 'Please enter a nickname.' : taken ? '"' + name + '" is already taken.' : '' };
  }, true],
  ['POST', '/api/device', (ctx) => {
    const d = { id: hex(8) };
    S.devices.set(d.id, d);
    return device(ctx, d);
  }, true],
  ['POST', '/api/device/:id', (ctx) => device(ctx, byId(S.devices, ctx.m[0], 'Device')), true],
  ['POST', '/api/logout', (ctx) => {
    if (ctx.token) S.sessions.delete(ctx.token);
    const d = S.devices.get(ctx.p('deviceId') || '');
    if (d) d.uid = null;
    return { ok: 1 };
  }, true],
  ['POST', '/api/user/facebook', (ctx) => {
    const key = ssoKey('facebook', ctx.p('accessToken'));
    if (!key) throw E(400, 'No Facebook token given.');
    S.sso.set(key, ctx.me.id);
    return { ok: 1 };
  }],
  ['GET', '/api/legal/eula', () => S.eula, true],
  ['POST', '/api/legal/eula/agreement', (ctx) => {
    if (ctx.p('eulaId') !== S.eula.id) throw E(400, 'Please read and agree to the latest terms.');
    S.agreements.push({ uid: ctx.me.id, eulaId: S.eula.id, at: iso() });
    return { ok: 1 };
  }],
  ['GET', '/api/user/photos/timeline', (ctx) => pageArticles(ctx, (a) => isFollowing(ctx.me.id, a.celebId))],
  ['GET', '/api/user/:id', (ctx) => U(userParam(ctx, ctx.m[0]))],
  ['GET', '/api/user/:id/celebs', (ctx) => {
    const uid = userParam(ctx, ctx.m[0]).id, list = S.follows.filter((f) => f.uid === uid).sort((a, b) => b.seq - a.seq);
    return { list: list.map((f) => C(S.celebs.get(f.cid), ctx)), count: list.length };
  }],
  ['GET', '/api/user/:id/photos/upload', (ctx) => { const uid = userParam(ctx, ctx.m[0]).id; return pageArticles(ctx, (a) => a.authorId === uid); }],
  ['GET', '/api/user/:id/photos/like', (ctx) => {
    const uid = userParam(ctx, ctx.m[0]).id, list = S.likes.filter((l) => l.uid === uid).sort((a, b) => b.seq - a.seq);
    return page(ctx, list, (l) => l.seq, (l) => A(S.articles.get(l.aid), ctx));
  }],
  ['GET', '/api/celebs', (ctx) => pagePos(ctx, [...S.celebs.values()], (c) => C(c, ctx))],
  ['POST', '/api/celebs/follower', (ctx) => {
    const keys = Object.keys(ctx.fields).filter((k) => /^(celebs|celebIds|celebId|celeb|ids)(\[\])?$/.test(k));
    if (!keys.length) throw E(400, 'No celebs given.');
    const ids = new Set([].concat(...keys.map((k) => ctx.fields[k])).join(',').split(/[\s,\[\]"]+/).filter(Boolean));
    for (const id of ids) byId(S.celebs, id, 'Celeb');
    for (const cid of S.celebs.keys()) setFollow(ctx.me.id, cid, ids.has(cid));
    return { ok: 1, following: [...ids] };
  }],
  ['GET', '/api/celeb/:id', (ctx) => C(byId(S.celebs, ctx.m[0], 'Celeb'), ctx)],
  ['POST', '/api/celeb/:id/follower', (ctx) => follow(ctx, true)],
  ['DELETE', '/api/celeb/:id/follower', (ctx) => follow(ctx, false)],
  ['GET', '/api/celeb/:id/followers', (ctx) => {
    const cid = byId(S.celebs, ctx.m[0], 'Celeb').id;
    return page(ctx, S.follows.filter((f) => f.cid === cid).sort((a, b) => b.seq - a.seq), (f) => f.seq, (f) => U(S.users.get(f.uid)));
  }],
  ['GET', '/api/celeb/:id/follower/ranking', (ctx) => {
    const cid = byId(S.celebs, ctx.m[0], 'Celeb').id, list = fans(ctx, cid);
    return page(ctx, list, (f) => -f.rank, RU, { numUsers: list.length, myRanking: myRanking(ctx, cid) });
  }],
  ['GET', '/api/ranking/celeb/:cat', (ctx) => {
    const cat = seed.categories.find((c) => c.id === ctx.m[0]);
    if (!cat) throw E(404, 'Category not found.');
    const list = ranks(ctx).order.map((id) => S.celebs.get(id)).filter((c) => cat.id === 'recommend' || c.categoryIds.includes(cat.id));
    return pagePos(ctx, list, (c) => C(c, ctx), { updatedAt: S.rank.at, category: cat });
  }],
  ['GET', '/api/categories', () => ({ list: seed.categories })],
  ['POST', '/api/req/celeb', (ctx) => { S.celebRequests.push({ uid: ctx.me.id, params: ctx.fields, at: iso() }); return { ok: 1 }; }],
  ['GET', '/api/celeb/:id/photos', (ctx) => { const cid = byId(S.celebs, ctx.m[0], 'Celeb').id; return pageArticles(ctx, (a) => a.celebId === cid && a.accountType === 0); }],
  ['GET', '/api/celeb/:id/photos/official', (ctx) => { const cid = byId(S.celebs, ctx.m[0], 'Celeb').id; return pageArticles(ctx, (a) => a.celebId === cid && a.accountType !== 0); }],
  ['POST', '/api/celeb/:id/photo', (ctx) => {
    const c = byId(S.celebs, ctx.m[0], 'Celeb'), file = ctx.files.attachments, link = ctx.p('attachLink'), at = iso();
    let media;
    if (file) media = storeImage(file.buf);
    else if (link) {
      const v = /^youtube:\/\/video\/([\w-]+)$/.exec(link) || /^https?:\/\/.*[?&]v=([\w-]+)/.exec(link);
      if (!v) throw E(400, 'Only YouTube links can be posted.');
      media = ytMedia(v[1], 'YouTube video ' + v[1], at);
    } else throw E(400, 'Nothing to upload.');
    const id = nid('article');
    S.articles.set(id, { id, authorId: ctx.me.id, celebId: c.id, content: ctx.p('content') || '', media, accountType: 0, sources: [], createdAt: at });
    return { ok: 1, data: A(S.articles.get(id), ctx) };
  }],
  ['GET', '/api/article/:id', (ctx) => A(byId(S.articles, ctx.m[0], 'Photo'), ctx)],
  ['DELETE', '/api/article/:id', (ctx) => {
    const a = byId(S.articles, ctx.m[0], 'Photo');
    if (!ownsOrAdmin(ctx, a.authorId)) throw E(400, 'You can only delete your own photos.');
    removeArticle(a.id);
    return { ok: 1 };
  }],
  ['POST', '/api/article/:id/like', (ctx) => like(ctx, true)],
  ['DELETE', '/api/article/:id/like', (ctx) => like(ctx, false)],
  ['GET', '/api/article/:id/comment/list', (ctx) => {
    const aid = byId(S.articles, ctx.m[0], 'Photo').id;
    return page(ctx, [...S.comments.values()].filter((c) => c.aid === aid).sort(desc), (c) => +c.id, CM);
  }],
  ['POST', '/api/article/:id/comment', (ctx) => {
    const a = byId(S.articles, ctx.m[0], 'Photo'), text = (ctx.p('comment') || '').trim();
    if (!text) throw E(400, 'Please write a comment.');
    const id = nid('comment');
    S.comments.set(id, { id, aid: a.id, uid: ctx.me.id, text, createdAt: iso() });
    notify(a.authorId, ctx.me.id, 2, a.id, id);
    return { ok: 1, data: CM(S.comments.get(id)) };
  }],
  ['DELETE', '/api/comment/:id', (ctx) => {
    const c = byId(S.comments, ctx.m[0], 'Comment');
    if (!ownsOrAdmin(ctx, c.uid) && S.articles.get(c.aid).authorId !== ctx.me.id) throw E(400, 'You can only delete your own comments.');
    S.comments.delete(c.id);
    for (const [id, n] of S.news) if (n.cid === c.id) S.news.delete(id);
    return { ok: 1 };
  }],
  ['GET', '/api/news', (ctx) => page(ctx, [...S.news.values()].filter((n) => n.to === ctx.me.id).sort(desc), (n) => +n.id, (n) => N(n, ctx))],
  ['POST', '/api/news/:id/read', (ctx) => {
    const n = byId(S.news, ctx.m[0], 'News');
    if (n.to !== ctx.me.id) throw E(404, 'News not found.');
    n.read = true;
    return { ok: 1 };
  }],
  ['POST', '/api/stat', (ctx) => { S.stats.push({ uid: ctx.me && ctx.me.id, params: ctx.fields, at: iso() }); return { ok: 1 }; }, true],
].map(([method, p, fn, open]) => ({ method, re: new RegExp('^' + p.replace(/:\w+/g, '([^/]+)') + '$'), fn, open }));

function device(ctx, d) {
  for (const k of ['platform', 'version', 'note', 'userSetting', 'lang', 'token']) if (ctx.p(k) !== undefined) d[k] = ctx.p(k);
  if (ctx.me) d.uid = ctx.me.id;
  return { id: d.id };
}
function follow(ctx, on) {
  const c = byId(S.celebs, ctx.m[0], 'Celeb');
  setFollow(ctx.me.id, c.id, on);
  return { following: on, numFollowers: S.follows.filter((f) => f.cid === c.id).length };
}
function like(ctx, on) {
  const a = byId(S.articles, ctx.m[0], 'Photo'), uid = ctx.me.id, has = S.likes.some((l) => l.aid === a.id && l.uid === uid);
  if (on && !has) { S.likes.push({ uid, aid: a.id, seq: +nid('like'), at: iso() }); notify(a.authorId, uid, 1, a.id, null); }
  if (!on && has) {
    S.likes = S.likes.filter((l) => !(l.aid === a.id && l.uid === uid));
    for (const [id, n] of S.news) if (n.type === 1 && n.aid === a.id && n.from === uid) S.news.delete(id);
  }
  return { doesLike: on, likesCount: countLikes(a.id) };
}

// ---- request bodies: urlencoded, multipart, JSON, plus the query string ----
function parseBody(req, buf, q) {
  const fields = {}, files = {}, add = (k, v) => (fields[k] = fields[k] || []).push(v);
  for (const k of Object.keys(q)) [].concat(q[k]).forEach((v) => add(k, v));
  const ct = req.headers['content-type'] || '', bd = /boundary="?([^";]+)"?/i.exec(ct);
  if (/multipart\/form-data/i.test(ct) && bd) {
    const sep = Buffer.from('--' + bd[1]);
    for (let pos = buf.indexOf(sep); pos >= 0;) {
      const start = pos + sep.length + 2, next = buf.indexOf(sep, start);
      if (next < 0) break;
      const part = buf.subarray(start, next - 2), he = part.indexOf('\r\n\r\n'), head = part.subarray(0, he).toString();
      const name = /;\s*name="([^"]*)"/i.exec(head), fn = /filename="([^"]*)"/i.exec(head), body = part.subarray(he + 4);
      if (name) fn ? (files[name[1]] = { filename: fn[1], buf: body }) : add(name[1], body.toString('utf8'));
      pos = next;
    }
  } else if (/json/i.test(ct) && buf.length) {
    const o = JSON.parse(buf.toString('utf8'));
    for (const k of Object.keys(o)) add(k, Array.isArray(o[k]) ? o[k].join(',') : String(o[k]));
  } else if (buf.length) {
    for (const [k, v] of new URLSearchParams(buf.toString('utf8'))) add(k, v);
  }
  return { fields, files };
}
function session(req) {
  const raw = req.headers.cookie || '', cands = [raw.trim()];
  for (const c of raw.split(';')) { const t = c.trim(); cands.push(t, t.slice(t.indexOf('=') + 1)); }
  for (const tok of cands) {
    const s = S.sessions.get(tok);
    if (s && s.exp < Date.now()) S.sessions.delete(tok);
    else if (s && S.users.has(s.uid)) return { token: tok, me: S.users.get(s.uid) };
  }
  return { token: null, me: null };
}

// ---- non-API pages and files ----
const esc = (s) => String(s == null ? '' : s).replace(/[&<>"]/g, (c) => '&#' + c.charCodeAt(0) + ';');
const html = (title, body) => '<!DOCTYPE html><html><head><meta charset="utf-8"><title>' + esc(title) + '</title></head><body>' + body + '</body></html>';
function other(req, res, u) {
  const send = (status, type, body, extra) => {
    res.writeHead(status, Object.assign({ 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) }, extra));
    res.end(body);
  };
  let m;
  if ((m = /^\/images\/(?:w(200|400|800)\/)?([^/]+)$/.exec(u.pathname))) {
    const img = S.images.get(decodeURIComponent(m[2]));
    if (!img) return send(404, 'text/plain', 'not found');
    if (img.buf) return send(200, img.type, img.buf);
    const w = m[1] ? Math.min(img.w, +m[1]) : img.w, cache = img.cache = img.cache || {};
    return send(200, 'image/png', cache[w] = cache[w] || png(w, Math.max(1, Math.round(img.h * w / img.w)), img.color));
  }
  if ((m = /^\/vi\/([^/]+)\/[^/]+\.jpg$/.exec(u.pathname))) return send(200, 'image/png', png(480, 360, colorOf(m[1])));
  if (u.pathname === '/redirect' && u.query.to) return send(302, 'text/plain', '', { Location: u.query.to });
  if (u.pathname === '/watch' && u.query.v) return send(200, 'text/html; charset=utf-8', html('Video ' + u.query.v, '<h1>Video ' + esc(u.query.v) + '</h1>'));
  if (u.pathname === '/pages/embedfaqs') return send(200, 'text/html; charset=utf-8', html('FAQ', '<h1>FAQ</h1><h2>How do I follow a star?</h2>' +
    '<p>Open the star\'s profile and tap Follow.</p><p><a href="/pages/contact">Contact us</a> &middot; <a href="http://example.com/help">More help</a></p>'));
  if (u.pathname === '/pages/contact') return send(200, 'text/html; charset=utf-8', html('Contact', '<h1>Contact</h1><p>help@example.com</p>'));
  if ((m = /^\/article\/([^/]+)$/.exec(u.pathname))) {
    const a = S.articles.get(m[1]);
    if (!a) return send(404, 'text/html; charset=utf-8', html('Not found', '<p>This photo was deleted.</p>'));
    const c = S.celebs.get(a.celebId);
    return send(200, 'text/html; charset=utf-8', html(c.name, '<h1>' + esc(c.name) + '</h1><img src="' + esc(a.media.preview.fileName) + '" alt=""><p>' + esc(a.content) + '</p>'));
  }
  send(404, 'text/plain', 'not found');
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const u = url.parse(req.url, true);
    if (!u.pathname.startsWith('/api/')) return other(req, res, u);
    const ctx = { headers: { 'Content-Type': 'application/json; charset=utf-8', 'Cache-Control': 'no-store' }, q: u.query, origin: 'http://' + req.headers.host };
    let status = 200, out;
    try {
      const pathName = u.pathname.replace(/\/+$/, '') || '/', r = routes.find((x) => x.method === req.method && x.re.test(pathName));
      if (!r) throw E(404, 'Not found.');
      ctx.m = r.re.exec(pathName).slice(1).map(decodeURIComponent);
      Object.assign(ctx, session(req), parseBody(req, Buffer.concat(chunks), u.query));
      ctx.p = (k) => (ctx.fields[k] ? ctx.fields[k][0] : undefined);
      if (!r.open && !ctx.me) throw E(403, 'Your session has expired. Please log in again.');
      out = r.fn(ctx);
    } catch (e) {
      status = e.status || 500;
      if (!e.status) console.error(e);
      out = { ok: 0, code: status, description: e.message };
    }
    const body = JSON.stringify(out);
    res.writeHead(status, Object.assign(ctx.headers, { 'Content-Length': Buffer.byteLength(body) }));
    res.end(body);
  });
});
server.listen(+(process.argv[2] || 0), '127.0.0.1', () => console.log('listening ' + server.address().port));
