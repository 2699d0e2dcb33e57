// Stand-in for the Nomify app's REST backend, for development and tests: plain Node.js 20 with no
// dependencies, all data held in memory and seeded from backend/seed.js (one company, three users).
//   node stubs/server.js   -> listens on 127.0.0.1:$PORT (default 8089)
// API paths end in ".json" (e.g. GET /feed.json, PUT /holiday/5/approve.json) and need
// "Authorization: Bearer <access_token>" from POST /oauth/token. Params are read from the query
// string, a form-urlencoded body or a JSON body alike. Errors are 4xx JSON lists of statuses, as
// the app's ResponseStatus reads them: [{"body": "...", "type": "error"}]; token errors are
// {"error": "invalid_token" | "expired_token", "error_description": "..."}.
// Uploaded files and images are served at /files/<name>, calendar feeds at /calendar/<key>/<tag>.ics.
// Users made by pre-register, quick-register or a users import have no password of their own:
// they sign in with DEFAULT_INVITE_PASSWORD (default "changeme1") until they change it.
// Test control only: POST /__reset reseeds the store and revokes every token; GET /__state dumps it.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { seed, files: seedFiles } = require('./backend/seed');

const PORT = Number(process.env.PORT) || 8089;
const CLIENT_ID = process.env.CLIENT_ID || 'nomify-android';
const CLIENT_SECRET = process.env.CLIENT_SECRET || 'nomify-stub-secret';
const TOKEN_TTL = Number(process.env.TOKEN_TTL) || 3600;
const INVITE_PASSWORD = process.env.DEFAULT_INVITE_PASSWORD || 'changeme1';
const DAY = 86400000;

let store, files, tokens, refreshTokens, host;
function reset() {
  store = seed();
  files = seedFiles();
  tokens = new Map();        // access token -> { userId (null for an app token), refresh, expires }
  refreshTokens = new Map(); // refresh token -> { userId, access }
}
reset();

// ---------------------------------------------------------------- helpers

class Fail extends Error {
  constructor(status, message, body) { super(message); this.status = status; this.body = body; }
}
const fail = (status, message) => { throw new Fail(status, message); };
const tokenFail = (status, error, description) => { throw new Fail(status, description, { error, error_description: description }); };

const has = (p, k) => p[k] !== undefined && p[k] !== null && p[k] !== 'null';
const bool = (v) => v === true || v === 1 || v === '1' || v === 'true';
const str = (v) => (v === undefined || v === null ? null : String(v).trim());
function num(v, what = 'value') {
  const n = Number(v);
  if (v === '' || v === null || v === undefined || !Number.isFinite(n)) fail(422, `${what} must be a number`);
  return n;
}
function need(p, ...keys) {
  for (const k of keys) if (!has(p, k) || String(p[k]).trim() === '') fail(422, `${k} is required`);
}
const round = (n) => Math.round(n * 100) / 100;
const nextId = () => String(++store.seq);
const now = () => new Date().toISOString();
const today = () => now().slice(0, 10);
const addDays = (d, n) => new Date(Date.parse(d) + n * DAY).toISOString().slice(0, 10);
function isoTime(v, what = 'date') {
  const t = Date.parse(v);
  if (Number.isNaN(t)) fail(422, `${what} is not a valid date`);
  return new Date(t).toISOString();
}
function localDate(v, what = 'date') {
  const s = String(v || '').slice(0, 10);
  if (!/^\d{4}-\d{2}-\d{2}$/.test(s) || Number.isNaN(Date.parse(s))) fail(422, `${what} must be a date (yyyy-mm-dd)`);
  return s;
}
const validEmail = (e) => /^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(e || '');
const list = (v) => (v === undefined || v === null || v === '' ? [] : [].concat(v).map(String));

function byId(table, id) {
  return id === undefined || id === null ? null : store[table].find((r) => r.id === String(id)) || null;
}
function find(table, id, what) {
  return byId(table, id) || fail(404, `${what} not found`);
}
function remove(table, pred) { store[table] = store[table].filter((r) => !pred(r)); }
const userByEmail = (email) => store.users.find((u) => u.email && u.email.toLowerCase() === String(email).toLowerCase());

// Flattens nested objects into dotted keys, so {"feed": {"is_active": 1}} and "feed.is_active=1" agree.
function flatten(obj, prefix = '', out = {}) {
  for (const [k, v] of Object.entries(obj)) {
    if (v && typeof v === 'object' && !Array.isArray(v)) flatten(v, `${prefix}${k}.`, out);
    else out[prefix + k] = v;
  }
  return out;
}

// Saves base64 content (optionally a data: URI) as a served file; returns its name.
function saveFile(base64, ext, type) {
  const data = Buffer.from(String(base64).replace(/^data:[^,]*,/, '').replace(/ /g, '+'), 'base64');
  if (!data.length) fail(422, 'The file is empty or not base64');
  const name = `${crypto.randomBytes(6).toString('hex')}.${ext}`;
  files[name] = { type, data };
  return name;
}
const saveImage = (b64) => (b64 ? `/files/${saveFile(b64, 'jpg', 'image/jpeg')}` : null);
function sniff(buf) {
  const head = buf.subarray(0, 8).toString('latin1');
  if (head.startsWith('%PDF')) return ['pdf', 'application/pdf'];
  if (head.startsWith('\x89PNG')) return ['png', 'image/png'];
  if (head.startsWith('\xff\xd8')) return ['jpg', 'image/jpeg'];
  if (head.startsWith('PK')) return ['docx', 'application/vnd.openxmlformats-officedocument.wordprocessingml.document'];
  return ['txt', 'text/plain'];
}

function notify(userId, title, description, resourceId, route, authorId) {
  store.notifications.push({ id: nextId(), userId, resourceId: String(resourceId), title, description, time: now(),
    authorId: authorId || null, isRead: false, route });
}
// Privacy settings (PUT config by any user) are kept per user and override the company config for them.
const PRIVACY = /^(notifications\.permissions\.(mobile|email)|profile\.permissions\.announcebirthday|stars\.permissions\.onlyme)$/;
const configAt = (key) => key.split('.').reduce((o, k) => o[k], store.config);
const pref = (u, key) => u.privacy[key] ?? configAt(key);
const fullName = (u) => `${u.firstname} ${u.lastname}`.trim() || u.email;
const admins = () => store.users.filter((u) => u.isAdmin && u.isActive);

// ---------------------------------------------------------------- permissions

const requireAdmin = (me) => { if (!me.isAdmin) fail(403, 'Only a company admin can do that'); };
const manages = (me, u) => me.isAdmin || u.approvers.includes(me.id);
function requireManages(me, u) { if (u.id !== me.id && !manages(me, u)) fail(403, 'You do not manage this user'); }
function feature(name) { if (!store.config[name].is_active) fail(403, `${name} is turned off for this company`); }
function visible(item, me) {
  const owner = item.authorId || item.hostId;
  return me.isAdmin || owner === me.id || (!item.departments.length && !item.users.length) ||
    item.users.includes(me.id) || item.departments.includes(me.departmentId);
}
function canContent(me, item, kind, action) {
  const own = (item.authorId || item.hostId) === me.id;
  if (!(me.isAdmin || (own && me.permissions[kind][action]))) fail(403, `You may not ${action} this ${kind.slice(0, -1)}`);
}

// ---------------------------------------------------------------- JSON views (only the app's model keys)

const starsOf = (uid) => store.stars.filter((s) => s.toId === uid);
const points = (u) => 10 * starsOf(u.id).length + 25 * store.nominations.filter((n) => n.recipientId === u.id).length;

function userJson(u, me) {
  if (!u) return null;
  const dept = byId('departments', u.departmentId);
  return {
    id: u.id, firstname: u.firstname, lastname: u.lastname,
    department: dept && { id: dept.id, name: dept.name }, avatar: byId('avatars', u.avatarId),
    stars: starsOf(u.id).length, points: points(u),
    is_starred: !!me && store.stars.some((s) => s.fromId === me.id && s.toId === u.id),
    is_admin: u.isAdmin, is_manager: u.isManager, is_active: u.isActive,
    my_approvee: !!me && u.approvers.includes(me.id),
    email: u.email, phone: u.phone, date_start: u.dateStart, date_end: u.dateEnd, dob: u.dob,
    location: u.locationId ? { id: u.locationId } : null, status: byId('statuses', u.statusId),
  };
}
const userOf = (id, me) => userJson(byId('users', id), me);
const messageJson = (m, me) => ({ id: m.id, user: { id: m.userId }, message: m.message, date: { created: m.created }, full_user: userOf(m.userId, me) });
function conversationJson(c, me) {
  const ids = [...new Set(c.messages.map((m) => m.userId))];
  return { id: c.id, users: ids.map((id) => userOf(id, me)).filter(Boolean), messages: c.messages.map((m) => messageJson(m, me)) };
}
function documentJson(d) {
  const f = files[d.file];
  const size = f ? (f.data.length < 1024 ? `${f.data.length} B` : `${Math.round(f.data.length / 1024)} KB`) : null;
  return { id: d.id, resource_id: d.resourceId, name: d.name, file: f ? `/files/${d.file}` : null, size,
    is_published: d.isPublished, ext: d.ext, import_simulation: d.importSummary ? { message: d.importSummary } : null };
}
const docsOf = (rid) => store.documents.filter((d) => d.kind === 'document' && d.resourceId === rid).map(documentJson);
const commentsOf = (cid) => (byId('conversations', cid) || { messages: [] }).messages.length;
function postJson(p, me, category = null) {
  return {
    id: p.id, title: p.title, body: p.body, date: { created: p.created, updated: p.updated }, author: userOf(p.authorId, me),
    category, author_is_company: p.authorIsCompany, is_priority: p.isPriority, image: p.image, action: p.action,
    action_complete: p.actions.some((a) => a.userId === me.id), documents: docsOf(p.id),
    conversation: p.conversationId ? { id: p.conversationId } : null,
    stats: { actions: p.actions.length, comments: commentsOf(p.conversationId) },
  };
}
function eventJson(e, me, category = null) {
  return {
    id: e.id, name: e.name, description: e.description, date: { created: e.created, updated: e.updated, when: e.when },
    host: userOf(e.hostId, me), is_going: e.going.includes(me.id), no_going: e.going.length, location: e.location,
    category, image: e.image, host_is_company: e.hostIsCompany, documents: docsOf(e.id),
    conversation: e.conversationId ? { id: e.conversationId } : null,
    stats: { actions: e.going.length, comments: commentsOf(e.conversationId) },
  };
}
const locationJson = (l) => ({ id: l.id, name: l.name, description: l.description, address: l.address, postcode: l.postcode, country: l.country, is_default: l.is_default });
const notificationJson = (n, me) => ({ id: n.id, resource_id: n.resourceId, title: n.title, description: n.description, time: n.time, author: userOf(n.authorId, me), is_read: n.isRead, route: n.route });
function rewardJson(r) {
  return { id: r.id, vendor: byId('vendors', r.vendorId), amount: r.amount, currency: r.currency, code: r.code, is_redeemed: r.isRedeemed, date: { expiry: r.expiry } };
}
function starJson(s, me) {
  return { id: s.id, recipient: userOf(s.toId, me), user: userOf(s.fromId, me), reason: byId('starReasons', s.reasonId), date: { created: s.created },
    message: s.message ? messageJson({ id: `${s.id}1`, userId: s.fromId, message: s.message, created: s.created }, me) : null };
}
const toilJson = (t, me) => ({ id: t.id, amount: String(t.amount), reason: t.reason, awarded_by: userOf(t.awardedById, me), year: String(t.year), date: { created: t.created } });

// ---------------------------------------------------------------- holiday maths

// A holiday year starts in config holiday.start.month and is named by the calendar year it starts in.
function holidayYear(day) {
  const start = store.config.holiday.start.month;
  const y = Number(day.slice(0, 4));
  return Number(day.slice(5, 7)) >= start ? y : y - 1;
}
const dayValue = (d) => (d.type === 'full' ? 1 : 0.5);
const deductible = (h) => (byId('holidayTypes', h.typeId) || {}).is_deductible;
function allowanceFor(u, year) {
  const years = Object.keys(u.allowances).map(Number).filter((y) => y <= year).sort((a, b) => b - a);
  return years.length ? u.allowances[years[0]] : null;
}
function statsFor(u, year) {
  const a = allowanceFor(u, year);
  let booked = 0, pending = 0;
  for (const h of store.holidays) {
    if (h.userId !== u.id || h.status === 'rejected' || !deductible(h)) continue;
    for (const d of h.days) if (holidayYear(d.day) === year) h.status === 'approved' ? (booked += dayValue(d)) : (pending += dayValue(d));
  }
  const inLieu = store.toil.filter((t) => t.userId === u.id && Number(t.year) === year).reduce((s, t) => s + Number(t.amount), 0);
  let carried = 0;
  if (u.allowances[year - 1] && !u.allowances[year - 1].is_percent) {
    const prev = statsFor(u, year - 1);
    carried = Math.max(0, Math.min(store.config.holiday.rollover.max, prev.remaining || 0));
  }
  const fixed = a && a.entitlement !== null && !a.is_percent;
  const total = fixed ? a.entitlement + inLieu + carried : null;
  return {
    year, entitlement: a ? a.entitlement : null, remaining: fixed ? round(total - booked - pending) : null,
    booked: round(booked), pending: round(pending), contract_period: a ? a.contract_period : 'weekly',
    contracted_hours: a ? a.contracted_hours : null, entitlement_is_percent: !!(a && a.is_percent), is_hourly: !!(a && a.is_percent),
    works_public_holidays: !!(a && a.works_public_holidays), works_weekends: a ? a.works_weekends : false,
    in_lieu: round(inLieu), carried_over: round(carried), total_entitlement: fixed ? round(total) : null,
  };
}
function statsList(u) {
  const year = holidayYear(today());
  return [statsFor(u, year), statsFor(u, year + 1)];
}
const halves = (type) => (type === 'full' ? ['am', 'pm'] : [type === 'morning' ? 'am' : 'pm']);
// day -> the halves (am, pm) of it that u's requests, other than rejected ones, already cover.
function halvesTaken(u) {
  const taken = {};
  for (const h of store.holidays.filter((x) => x.userId === u.id && x.status !== 'rejected')) {
    for (const d of h.days) taken[d.day] = new Set([...(taken[d.day] || []), ...halves(d.type)]);
  }
  return taken;
}
const firstDay = (h) => h.days.map((d) => d.day).sort()[0];
const lastDay = (h) => h.days.map((d) => d.day).sort().at(-1);
function clashes(h, day, me) {
  const owner = byId('users', h.userId);
  return store.holidays
    .filter((o) => o.userId !== h.userId && o.status !== 'rejected' && o.days.some((d) => d.day === day))
    .map((o) => byId('users', o.userId))
    .filter((u) => u && (!owner.departmentId || u.departmentId === owner.departmentId))
    .map((u) => userJson(u, me));
}
function holidayJson(h, me) {
  const owner = byId('users', h.userId);
  const r = h.response;
  return {
    id: h.id, comment: h.comment,
    response: { status: h.status, message: r && r.message ? messageJson({ id: r.id, userId: r.byId, message: r.message, created: r.created }, me) : null },
    days: h.days.map((d) => ({ id: d.id, day: d.day, type: d.type, clashes_with: clashes(h, d.day, me) })),
    type: byId('holidayTypes', h.typeId), date: { start: firstDay(h), created: h.created, updated: h.updated },
    user: userJson(owner, me), stats: statsList(owner),
    is_cancelled: h.isCancelled, is_complete: lastDay(h) < today(), is_inprogress: firstDay(h) <= today() && lastDay(h) >= today(),
  };
}
function approversOf(u) {
  const ids = u.approvers.filter((id) => (byId('users', id) || {}).isActive);
  return ids.length ? ids : admins().map((a) => a.id);
}
function canDecide(me, h) {
  const owner = byId('users', h.userId);
  if (!(me.isAdmin || (owner.approvers.includes(me.id) && (me.isManager || store.config.holiday.manager_can_approve)))) {
    fail(403, 'You cannot approve this request');
  }
  return owner;
}
function respond(h, me, status, message) {
  h.status = status;
  h.updated = today();
  h.response = { id: nextId(), byId: me.id, message: message || null, created: now() };
}

// ---------------------------------------------------------------- calendar feeds (export links)

function ics(name, items) {
  const stamp = `${now().replace(/[-:]/g, '').slice(0, 15)}Z`;
  const esc = (s) => String(s).replace(/[\\;,]/g, (c) => `\\${c}`).replace(/\n/g, '\\n');
  const lines = ['BEGIN:VCALENDAR', 'VERSION:2.0', 'PRODID:-//Valledor//Nomify stub//EN', `X-WR-CALNAME:${esc(name)}`];
  for (const i of items) {
    const when = i.day
      ? [`DTSTART;VALUE=DATE:${i.day.replace(/-/g, '')}`, `DTEND;VALUE=DATE:${addDays(i.day, 1).replace(/-/g, '')}`]
      : [`DTSTART:${i.start.replace(/[-:]/g, '').slice(0, 15)}Z`];
    lines.push('BEGIN:VEVENT', `UID:${i.uid}@nomify-stub`, `DTSTAMP:${stamp}`, ...when, `SUMMARY:${esc(i.summary)}`, 'END:VEVENT');
  }
  return `${lines.concat('END:VCALENDAR').join('\r\n')}\r\n`;
}
const FEEDS = {
  'holiday-mine': ['My leave', (me, u) => u.id === me.id],
  'holiday-team': ['My team\'s leave', (me, u) => u.approvers.includes(me.id)],
  'holiday-company': ['Company leave', (me) => me.isAdmin],
  'events-going': ['Events I\'m going to', (me, e) => e.going.includes(me.id)],
  'events-all': ['All events', (me, e) => visible(e, me)],
};
function calendar(key, tag) {
  const me = store.users.find((u) => u.calendarKey === key && u.isActive);
  if (!me || !Object.hasOwn(FEEDS, tag)) fail(404, 'Calendar not found');
  const [name, pick] = FEEDS[tag];
  if (tag.startsWith('events')) {
    return ics(name, store.events.filter((e) => pick(me, e)).map((e) => ({ uid: `event-${e.id}`, start: e.when, summary: e.name })));
  }
  const items = [];
  for (const h of store.holidays.filter((x) => x.status === 'approved')) {
    const u = byId('users', h.userId);
    if (!u || !pick(me, u)) continue;
    const type = byId('holidayTypes', h.typeId);
    for (const d of h.days) items.push({ uid: `leave-${d.id}`, day: d.day, summary: `${fullName(u)} - ${type ? type.name : 'Leave'}${d.type === 'full' ? '' : ` (${d.type})`}` });
  }
  return ics(name, items);
}
const link = (me, tag) => ({ link: `/calendar/${me.calendarKey}/${tag}.ics`, name: FEEDS[tag][0], tag });

// ---------------------------------------------------------------- routes

const routes = [];
function route(method, pattern, handler, app = false) {
  routes.push({ method, parts: pattern.split('/'), handler, app });
}
function match(method, path) {
  const segs = path.split('/');
  for (const r of routes) {
    if (r.method !== method || r.parts.length !== segs.length) continue;
    const a = {};
    if (r.parts.every((p, i) => (p.startsWith(':') ? ((a[p.slice(1)] = segs[i]), true) : p === segs[i]))) return { r, a };
  }
  return null;
}

// --- feed
function feedItems(me) {
  const out = [];
  const pendingFor = store.holidays.filter((h) => h.status === 'pending' && !h.isCancelled && approversOf(byId('users', h.userId)).includes(me.id));
  const cancelFor = store.holidays.filter((h) => h.isCancelled && approversOf(byId('users', h.userId)).includes(me.id));
  const notices = [];
  const profiles = (hs) => [...new Set(hs.map((h) => h.userId))].map((id) => userOf(id, me));
  if (pendingFor.length) notices.push({ count: pendingFor.length, profiles: profiles(pendingFor), body: 'leave requests waiting for your approval', route: 'holiday' });
  if (cancelFor.length) notices.push({ count: cancelFor.length, profiles: profiles(cancelFor), body: 'cancellations waiting for your approval', route: 'holiday' });
  if (notices.length) out.push({ notice: { icon: 'holiday', title: 'Needs your attention', category: 'For you', notices } });
  const active = store.users.filter((u) => u.isActive && u.id !== me.id);
  const soon = [0, 1, 2, 3, 4, 5, 6].map((n) => addDays(today(), n).slice(5));
  const birthdays = active.filter((u) => u.dob && soon.includes(u.dob.slice(5)) && pref(u, 'profile.permissions.announcebirthday'));
  if (store.config.profile.birthdays.is_active && birthdays.length) {
    out.push({ shoutout: { icon: 'birthday', title: 'Birthdays this week', prefix: 'Wish a happy birthday to', body: null, category: 'For you', profiles: birthdays.map((u) => userJson(u, me)) } });
  }
  const starters = active.filter((u) => u.dateStart && u.dateStart <= today() && u.dateStart >= addDays(today(), -14));
  if (starters.length) {
    out.push({ shoutout: { icon: 'hands', title: 'New starters', prefix: 'Say hello to', body: null, category: 'For you', profiles: starters.map((u) => userJson(u, me)) } });
  }
  for (const f of store.feedback.filter((q) => !q.answers.some((a) => a.userId === me.id))) {
    out.push({ questionnaire: { icon: 'feedback', title: f.name, body: f.description, resource_id: f.id, category: 'For you' } });
  }
  const posts = store.posts.filter((p) => visible(p, me)).sort((a, b) => b.created.localeCompare(a.created));
  for (const p of posts.filter((x) => x.isPriority)) out.push({ post: postJson(p, me, 'Pinned') });
  if (store.config.events.is_active) {
    const events = store.events.filter((e) => visible(e, me) && e.when >= `${addDays(today(), -1)}`).sort((a, b) => a.when.localeCompare(b.when));
    for (const e of events) out.push({ event: eventJson(e, me, 'Upcoming events') });
  }
  for (const p of posts.filter((x) => !x.isPriority)) out.push({ post: postJson(p, me, 'Latest') });
  return out;
}
route('GET', 'feed', ({ me }) => { feature('feed'); return feedItems(me); });

// --- notifications
const mine = (me) => store.notifications.filter((n) => n.userId === me.id);
route('GET', 'notifications', ({ me }) => mine(me).sort((a, b) => b.time.localeCompare(a.time)).map((n) => notificationJson(n, me)));
// The count is of unread notifications that came since the user last reset it (viewed the list).
route('GET', 'notifications/count', ({ me }) => ({ count: mine(me).filter((n) => !n.isRead && n.time > (me.notificationsSeen || '')).length }));
route('PUT', 'notifications/read/:rid', ({ me, a }) => { mine(me).filter((n) => n.resourceId === a.rid).forEach((n) => { n.isRead = true; }); return true; });
route('PUT', 'notifications/reset', ({ me }) => { me.notificationsSeen = now(); return true; });

// --- profile
route('GET', 'profile', ({ me }) => userJson(me, me));
route('GET', 'profile/avatars', () => store.avatars);
route('GET', 'profile/avatars/:id', ({ a }) => find('avatars', a.id, 'Avatar'));
route('GET', 'profile/stats', ({ me }) => ({ stars: starsOf(me.id).length, points: points(me) }));
route('GET', 'profile/status', () => store.statuses);
route('GET', 'profile/all', ({ me, p }) => {
  const kw = (str(p.keyword) || '').toLowerCase();
  return store.users
    .filter((u) => u.id !== me.id && (u.isActive || (me.isAdmin && !bool(p.hide_inactive))))
    .filter((u) => !kw || [fullName(u), u.email, (byId('departments', u.departmentId) || {}).name].some((s) => (s || '').toLowerCase().includes(kw)))
    .sort((x, y) => fullName(x).localeCompare(fullName(y)))
    .map((u) => userJson(u, me));
});
route('POST', 'profile/pre-register', ({ me, p }) => {
  if (!me.isAdmin && !store.config.people.prereg) fail(403, 'Pre-registration is turned off');
  need(p, 'email', 'firstname', 'lastname');
  const email = str(p.email);
  if (!validEmail(email)) fail(422, 'Please enter a valid email address');
  if (userByEmail(email)) fail(409, 'A user with this email already exists');
  const u = newUser(str(p.firstname), str(p.lastname), email);
  return userJson(u, me);
});
function newUser(firstname, lastname, email, departmentId = null) {
  const year = holidayYear(today());
  const u = { id: nextId(), firstname, lastname, email, password: null, phone: null, departmentId, avatarId: null, locationId: null,
    statusId: null, dob: null, dateStart: null, dateEnd: null, isAdmin: false, isManager: false, isActive: true, approvers: [], privacy: {},
    permissions: { events: { create: false, edit: false, delete: false }, posts: { create: false, edit: false, delete: false } },
    allowances: { [year]: { entitlement: null, is_percent: false, works_public_holidays: false, works_weekends: false, contracted_hours: null, contract_period: 'weekly' } },
    calendarKey: `cal${crypto.randomBytes(6).toString('hex')}` };
  store.users.push(u);
  return u;
}
route('POST', 'profile/quick-register', ({ p }) => {
  need(p, 'email');
  const email = str(p.email);
  if (!validEmail(email)) fail(422, 'Please enter a valid email address');
  const domain = email.split('@')[1].toLowerCase();
  if (!store.domains.some((d) => d.domain.toLowerCase() === domain)) fail(403, 'Your email domain cannot sign up to this company');
  if (userByEmail(email)) fail(409, 'An account with this email already exists');
  const [first, last = ''] = email.split('@')[0].split(/[._-]/).map((s) => s.charAt(0).toUpperCase() + s.slice(1));
  newUser(first, last, email);
  return true;
}, true);
route('POST', 'profile/password-reset-request', ({ p }) => {
  need(p, 'email');
  const u = userByEmail(str(p.email));
  if (u) store.resets.push({ userId: u.id, email: u.email, token: crypto.randomBytes(8).toString('hex'), created: now() });
  return true; // same answer for unknown emails, so accounts can't be probed
}, true);
route('POST', 'profile/device', ({ me, p }) => {
  need(p, 'token');
  remove('devices', (d) => d.token === str(p.token));
  store.devices.push({ userId: me.id, name: str(p.name) || 'Android', token: str(p.token), created: now() });
  return true;
});
route('POST', 'profile/logout', ({ token }) => {
  const t = tokens.get(token);
  tokens.delete(token);
  if (t) refreshTokens.delete(t.refresh);
  return true;
});
route('PUT', 'profile/password', ({ me, p }) => {
  need(p, 'old_password', 'new_password');
  if (String(p.old_password) !== (me.password ?? INVITE_PASSWORD)) fail(422, 'Your current password is incorrect');
  if (String(p.new_password).length < 8) fail(422, 'The new password must be at least 8 characters');
  me.password = String(p.new_password);
  return true;
});
function putProfile({ me, p }, stored) {
  if (stored.id !== me.id) requireAdmin(me);
  const u = { ...stored }; // changes go to a copy, stored only once every check has passed
  if (has(p, 'firstname')) { need(p, 'firstname'); u.firstname = str(p.firstname); }
  if (has(p, 'lastname')) u.lastname = str(p.lastname);
  if (has(p, 'email')) {
    const email = str(p.email);
    if (!validEmail(email)) fail(422, 'Please enter a valid email address');
    const other = userByEmail(email);
    if (other && other.id !== u.id) fail(409, 'Another user has this email');
    if (!me.isAdmin && !store.config.profile.permissions.edit_email && email !== u.email) fail(403, 'Email addresses cannot be changed');
    u.email = email;
  }
  if (has(p, 'phone')) u.phone = str(p.phone) || null;
  if (has(p, 'department_id')) u.departmentId = str(p.department_id) ? find('departments', p.department_id, 'Department').id : null;
  if (has(p, 'location_id')) u.locationId = str(p.location_id) ? find('locations', p.location_id, 'Location').id : null;
  if (has(p, 'avatar_id')) u.avatarId = find('avatars', p.avatar_id, 'Avatar').id;
  if (has(p, 'dob')) u.dob = str(p.dob) ? localDate(p.dob, 'dob') : null;
  if (has(p, 'date_start')) u.dateStart = str(p.date_start) ? localDate(p.date_start, 'date_start') : null;
  if (has(p, 'date_end')) u.dateEnd = str(p.date_end) ? localDate(p.date_end, 'date_end') : null;
  if (u.dateStart && u.dateEnd && u.dateEnd < u.dateStart) fail(422, 'The end date is before the start date');
  Object.assign(stored, u);
  if (has(p, 'avatar')) {
    const url = saveImage(p.avatar);
    const avatar = { id: nextId(), small: url, medium: url, large: url };
    store.avatars.push(avatar);
    stored.avatarId = avatar.id;
    return userJson(stored, me);
  }
  return true;
}
route('PUT', 'profile', (c) => putProfile(c, c.me));
route('GET', 'profile/:id', ({ me, a }) => userJson(find('users', a.id, 'User'), me));
route('PUT', 'profile/:id', (c) => putProfile(c, find('users', c.a.id, 'User')));
function roleRoute(path, apply) {
  route('PUT', `profile/:id/${path}`, ({ me, a }) => {
    requireAdmin(me);
    const u = find('users', a.id, 'User');
    apply(u, me);
    return true;
  });
}
roleRoute('ismanager', (u) => { u.isManager = true; });
roleRoute('revokeismanager', (u) => { u.isManager = false; });
roleRoute('isadmin', (u) => { u.isAdmin = true; });
roleRoute('revokeisadmin', (u, me) => { if (u.id === me.id) fail(422, 'You cannot revoke your own admin rights'); u.isAdmin = false; });
roleRoute('activate', (u) => { u.isActive = true; });
roleRoute('deactivate', (u, me) => {
  if (u.id === me.id) fail(422, 'You cannot deactivate yourself');
  u.isActive = false;
  for (const [k, t] of tokens) if (t.userId === u.id) { tokens.delete(k); refreshTokens.delete(t.refresh); }
});
route('GET', 'profile/:id/permissions', ({ me, a }) => {
  const u = find('users', a.id, 'User');
  requireManages(me, u);
  const perm = (kind) => ({ permissions: { create: u.isAdmin || u.permissions[kind].create } });
  return { events: perm('events'), posts: perm('posts') };
});
route('PUT', 'profile/:id/permissions', ({ me, a, p }) => {
  requireAdmin(me);
  const u = find('users', a.id, 'User');
  for (const [k, v] of Object.entries(flatten(p))) {
    const m = /^(events|posts)\.permissions\.(create|edit|delete)$/.exec(k);
    if (!m) fail(422, `Unknown permission ${k}`);
    u.permissions[m[1]][m[2]] = bool(v);
  }
  return true;
});
route('PUT', 'profile/:id/status', ({ me, a, p }) => {
  const u = find('users', a.id, 'User');
  if (u.id !== me.id) requireAdmin(me);
  need(p, 'status_id');
  u.statusId = find('statuses', p.status_id, 'Status').id;
  return true;
});
route('GET', 'profile/:id/approvers', ({ me, a }) => {
  const u = find('users', a.id, 'User');
  requireManages(me, u);
  return u.approvers.map((id) => userOf(id, me)).filter(Boolean);
});
route('GET', 'profile/:id/approvees', ({ me, a }) => {
  const u = find('users', a.id, 'User');
  if (u.id !== me.id) requireAdmin(me);
  return store.users.filter((x) => x.approvers.includes(u.id)).map((x) => userJson(x, me));
});
route('POST', 'profile/:id/approver', ({ me, a, p }) => {
  const u = find('users', a.id, 'User');
  if (!manages(me, u)) fail(403, 'You do not manage this user');
  const ids = list(p.approvers);
  if (!ids.length) fail(422, 'approvers is required');
  for (const id of ids) {
    if (id === u.id) fail(422, 'A user cannot approve their own leave');
    find('users', id, 'Approver');
  }
  u.approvers = [...new Set([...u.approvers, ...ids])];
  return true;
});
route('DELETE', 'profile/:id/approver/:aid', ({ me, a }) => {
  const u = find('users', a.id, 'User');
  if (!manages(me, u)) fail(403, 'You do not manage this user');
  if (!u.approvers.includes(a.aid)) fail(404, 'Approver not found');
  u.approvers = u.approvers.filter((id) => id !== a.aid);
  return true;
});
route('GET', 'profile/:id/toil', ({ me, a }) => {
  const u = find('users', a.id, 'User');
  requireManages(me, u);
  return store.toil.filter((t) => t.userId === u.id).map((t) => toilJson(t, me));
});
route('POST', 'profile/:id/toil', ({ me, a, p }) => {
  const u = find('users', a.id, 'User');
  if (!manages(me, u)) fail(403, 'You do not manage this user');
  need(p, 'amount', 'reason');
  const amount = num(p.amount, 'amount');
  if (amount <= 0) fail(422, 'amount must be more than 0');
  store.toil.push({ id: nextId(), userId: u.id, amount, reason: str(p.reason), awardedById: me.id, year: holidayYear(today()), created: now() });
  notify(u.id, 'Time off in lieu', `${fullName(me)} gave you ${amount} day(s) in lieu.`, u.id, 'holiday', me.id);
  return true;
});
route('DELETE', 'profile/:id/toil/:tid', ({ me, a }) => {
  const u = find('users', a.id, 'User');
  if (!manages(me, u)) fail(403, 'You do not manage this user');
  const t = find('toil', a.tid, 'TOIL');
  if (t.userId !== u.id) fail(404, 'TOIL not found');
  remove('toil', (x) => x.id === t.id);
  return true;
});
function setAllowance(u, year, p) {
  const a = { ...(allowanceFor(u, year) || { works_public_holidays: false, works_weekends: false, contracted_hours: null, contract_period: 'weekly' }) };
  if (has(p, 'entitlement')) {
    const raw = String(p.entitlement).trim();
    a.is_percent = raw.endsWith('%');
    a.entitlement = num(a.is_percent ? raw.slice(0, -1) : raw, 'entitlement');
    const { min, max } = store.config.holiday.entitlement;
    if (a.is_percent ? a.entitlement < 0 || a.entitlement > 100 : a.entitlement < min || a.entitlement > max) fail(422, 'The entitlement is out of range');
  }
  if (has(p, 'works_public_holidays')) a.works_public_holidays = bool(p.works_public_holidays);
  if (has(p, 'works_weekends')) a.works_weekends = bool(p.works_weekends);
  if (has(p, 'contracted_hours')) a.contracted_hours = num(p.contracted_hours, 'contracted_hours');
  if (has(p, 'contract_period')) {
    if (!['annually', 'monthly', 'weekly'].includes(str(p.contract_period))) fail(422, 'contract_period must be annually, monthly or weekly');
    a.contract_period = str(p.contract_period);
  }
  u.allowances[year] = a;
}
route('POST', 'profile/:id/holiday-entitlement', ({ me, a, p }) => {
  const u = find('users', a.id, 'User');
  if (!manages(me, u)) fail(403, 'You do not manage this user');
  need(p, 'entitlement');
  setAllowance(u, holidayYear(today()), { entitlement: p.entitlement });
  return true;
});
route('PUT', 'profile/:id/holiday-entitlement', ({ me, a, p }) => {
  const u = find('users', a.id, 'User');
  if (!manages(me, u)) fail(403, 'You do not manage this user');
  need(p, 'entitlement');
  setAllowance(u, has(p, 'year') ? num(p.year, 'year') : holidayYear(today()), p);
  return statsList(u);
});

// --- stars (star/reasons, star/{userId})
route('GET', 'star/reasons', () => store.starReasons);
route('GET', 'star/:uid', ({ me, a }) => {
  const u = find('users', a.uid, 'User');
  if (pref(u, 'stars.permissions.onlyme') && u.id !== me.id && !me.isAdmin) return [];
  return starsOf(u.id).sort((x, y) => y.created.localeCompare(x.created)).map((s) => starJson(s, me));
});
route('POST', 'star/:uid', ({ me, a, p }) => {
  feature('stars');
  if (!store.config.stars.permissions.create) fail(403, 'Giving stars is turned off');
  const u = find('users', a.uid, 'User');
  if (u.id === me.id) fail(422, 'You cannot star yourself');
  if (!u.isActive) fail(422, 'This user is not active');
  need(p, 'reason_id');
  const reason = find('starReasons', p.reason_id, 'Star reason');
  if (store.stars.some((s) => s.fromId === me.id && s.toId === u.id)) fail(409, `You have already starred ${fullName(u)}`);
  const star = { id: nextId(), fromId: me.id, toId: u.id, reasonId: reason.id, message: str(p.message) || null, created: now() };
  store.stars.push(star);
  notify(u.id, 'You received a star', `${fullName(me)} gave you a star for ${reason.reason}.`, star.id, 'profile', me.id);
  return true;
});
route('DELETE', 'star/:uid', ({ me, a }) => {
  const s = store.stars.find((x) => x.fromId === me.id && x.toId === a.uid) || fail(404, 'You have not starred this user');
  remove('stars', (x) => x.id === s.id);
  remove('notifications', (n) => n.resourceId === s.id);
  return true;
});

// --- support
route('POST', 'support', ({ me, p }) => {
  need(p, 'content');
  store.support.push({ id: nextId(), userId: me.id, email: me.email, content: str(p.content), created: now() });
  return true;
});

// --- nominations, awards, departments
const nominationJson = (n, me) => ({ id: n.id, recipient: userOf(n.recipientId, me), award: byId('awards', n.awardId), more: n.more });
function nominationWindow() {
  const { date, is_active: on } = store.config.nominations;
  if (!on) fail(403, 'Nominations are turned off');
  if (now() <= date.start || now() >= date.end) fail(422, 'Nominations are closed');
}
const awardId = (p) => (has(p, 'award_id') && str(p.award_id) ? find('awards', p.award_id, 'Award').id : null);
route('GET', 'nominations', ({ me }) => store.nominations.filter((n) => n.nominatorId === me.id).map((n) => nominationJson(n, me)));
route('GET', 'nominations/awards', () => store.awards);
route('GET', 'nominations/departments', () => store.departments);
route('POST', 'nominations', ({ me, p }) => {
  nominationWindow();
  if (!store.config.nominations.permissions.create) fail(403, 'Nominating is turned off');
  need(p, 'recipient_id');
  const u = find('users', p.recipient_id, 'Recipient');
  if (u.id === me.id) fail(422, 'You cannot nominate yourself');
  const n = { id: nextId(), nominatorId: me.id, recipientId: u.id, awardId: awardId(p), more: str(p.more) || null, created: now() };
  if (store.nominations.some((x) => x.nominatorId === me.id && x.recipientId === u.id && x.awardId === n.awardId)) fail(409, 'You have already made this nomination');
  store.nominations.push(n);
  return nominationJson(n, me);
});
route('PUT', 'nominations/:id', ({ me, a, p }) => {
  nominationWindow();
  const n = find('nominations', a.id, 'Nomination');
  if (n.nominatorId !== me.id && !me.isAdmin) fail(403, 'This is not your nomination');
  if (!store.config.nominations.permissions.edit) fail(403, 'Editing nominations is turned off');
  if (has(p, 'award_id')) n.awardId = awardId(p);
  if (has(p, 'more')) n.more = str(p.more) || null;
  return true;
});
route('DELETE', 'nominations/:id', ({ me, a }) => {
  const n = find('nominations', a.id, 'Nomination');
  if (n.nominatorId !== me.id && !me.isAdmin) fail(403, 'This is not your nomination');
  remove('nominations', (x) => x.id === n.id);
  return true;
});
route('POST', 'nominations/award', ({ me, p }) => {
  requireAdmin(me);
  need(p, 'name');
  const award = { id: nextId(), name: str(p.name), summary: str(p.summary) || null, image: null };
  store.awards.push(award);
  return award;
});
route('PUT', 'nominations/award/:id', ({ me, a, p }) => {
  requireAdmin(me);
  const award = find('awards', a.id, 'Award');
  if (has(p, 'name')) { need(p, 'name'); award.name = str(p.name); }
  if (has(p, 'summary')) award.summary = str(p.summary) || null;
  return true;
});
route('DELETE', 'nominations/award/:id', ({ me, a }) => {
  requireAdmin(me);
  find('awards', a.id, 'Award');
  remove('awards', (x) => x.id === a.id);
  store.nominations.filter((n) => n.awardId === a.id).forEach((n) => { n.awardId = null; });
  return true;
});
route('POST', 'nominations/department', ({ me, p }) => {
  requireAdmin(me);
  need(p, 'name');
  if (store.departments.some((d) => d.name.toLowerCase() === str(p.name).toLowerCase())) fail(409, 'A department with this name exists');
  const d = { id: nextId(), name: str(p.name) };
  store.departments.push(d);
  return d;
});
route('PUT', 'nominations/department/:id', ({ me, a, p }) => {
  requireAdmin(me);
  need(p, 'name');
  find('departments', a.id, 'Department').name = str(p.name);
  return true;
});
route('DELETE', 'nominations/department/:id', ({ me, a }) => {
  requireAdmin(me);
  find('departments', a.id, 'Department');
  const members = store.users.filter((u) => u.departmentId === a.id).length;
  if (members) fail(409, `Move the ${members} member(s) of this department first`);
  remove('departments', (x) => x.id === a.id);
  return true;
});

// --- company, config, themes, access domains
const companyJson = () => ({ id: store.company.id, name: store.company.name, logo: store.company.logo, logo_two: store.company.logo_two });
route('GET', 'company', companyJson);
route('PUT', 'company', ({ me, p }) => {
  requireAdmin(me);
  if (has(p, 'name')) { need(p, 'name'); store.company.name = str(p.name); }
  if (has(p, 'logo')) store.company.logo = saveImage(p.logo);
  if (has(p, 'logo_two')) store.company.logo_two = saveImage(p.logo_two);
  return companyJson();
});
// GET config answers for the caller: posts/events permissions and privacy settings are their own,
// only managers and admins may book for others or change allowances, only admins see admin menus.
route('GET', 'config', ({ me }) => {
  const c = JSON.parse(JSON.stringify(store.config));
  for (const kind of ['posts', 'events']) {
    for (const k of ['create', 'edit', 'delete']) c[kind].permissions[k] = c[kind].permissions[k] && (me.isAdmin || me.permissions[kind][k]);
  }
  const boss = me.isAdmin || me.isManager;
  c.holiday.permissions.book = c.holiday.permissions.book && boss;
  c.holiday.permissions.settings = c.holiday.permissions.settings && boss;
  // With holiday off its planner, TOIL and admin menu are served off too; the stored values come back with it.
  if (!c.holiday.is_active) c.holiday.planner = c.holiday.toil = c.more.menu.admin.holiday = false;
  c.more.menu.admin = Object.fromEntries(Object.entries(c.more.menu.admin).map(([k, v]) => [k, v && me.isAdmin]));
  c.more.menu.company_settings = Object.fromEntries(Object.entries(c.more.menu.company_settings).map(([k, v]) => [k, v && me.isAdmin]));
  for (const [key, value] of Object.entries(me.privacy)) {
    const parts = key.split('.');
    parts.slice(0, -1).reduce((o, k) => o[k], c)[parts.at(-1)] = value;
  }
  return c;
});
route('PUT', 'config', ({ me, p }) => {
  const settings = flatten(p);
  if (!me.isAdmin && !Object.keys(settings).every((k) => PRIVACY.test(k))) fail(403, 'Only a company admin can change these settings');
  const config = structuredClone(store.config); // as with the profile, stored only once every check has passed
  for (const [key, value] of Object.entries(settings)) {
    if (PRIVACY.test(key)) { me.privacy[key] = bool(value); continue; }
    const parts = key.split('.');
    let o = config;
    for (const k of parts.slice(0, -1)) o = o && typeof o[k] === 'object' && !Array.isArray(o[k]) ? o[k] : null;
    const last = parts.at(-1);
    if (!o || !(last in o) || (o[last] && typeof o[last] === 'object')) fail(422, `Unknown setting ${key}`);
    if (key.startsWith('nominations.date.')) o[last] = isoTime(value, key);
    else if (key === 'nominations.awards.icon') o[last] = saveImage(value) || '';
    else if (typeof o[last] === 'boolean') o[last] = bool(value);
    else if (typeof o[last] === 'number') o[last] = num(value, key);
    else o[last] = String(value);
  }
  const h = config.holiday;
  if (!Number.isInteger(h.start.month) || h.start.month < 1 || h.start.month > 12) fail(422, 'holiday.start.month must be 1 to 12');
  if (h.rollover.max < 0) fail(422, 'holiday.rollover.max cannot be negative');
  store.config = config;
  return true;
});
route('GET', 'config/themes', () => store.themes);
route('PUT', 'config/theme/:id', ({ me, a }) => {
  requireAdmin(me);
  const t = find('themes', a.id, 'Theme');
  const primary = store.config.color.rgb.primary;
  store.config.color.theme.id = t.id;
  primary.default = t.colors['color.rgb.primary.default'];
  primary.medium = t.colors['color.rgb.primary.medium'];
  primary.dark = t.colors['color.rgb.primary.dark'];
  return true;
});
route('GET', 'config/access', ({ me }) => { requireAdmin(me); return store.domains; });
route('POST', 'config/access', ({ me, p }) => {
  requireAdmin(me);
  need(p, 'domain');
  const domain = str(p.domain).toLowerCase().replace(/^@/, '');
  if (!/^[a-z0-9-]+(\.[a-z0-9-]+)+$/.test(domain)) fail(422, 'Please enter a valid domain, e.g. example.com');
  if (store.domains.some((d) => d.domain === domain)) fail(409, 'This domain is already allowed');
  const d = { id: nextId(), domain };
  store.domains.push(d);
  return d;
});
route('DELETE', 'config/access/:id', ({ me, a }) => {
  requireAdmin(me);
  find('domains', a.id, 'Domain');
  remove('domains', (d) => d.id === a.id);
  return true;
});

// --- events
function audience(p) {
  return { departments: list(p.departments).map((id) => find('departments', id, 'Department').id), users: list(p.users).map((id) => find('users', id, 'User').id) };
}
function eventFields(e, p, me) {
  if (has(p, 'name')) { need(p, 'name'); e.name = str(p.name); }
  if (has(p, 'description')) e.description = str(p.description);
  if (has(p, 'date')) e.when = isoTime(p.date, 'date');
  if (has(p, 'location')) e.location.name = str(p.location);
  if (has(p, 'postcode')) e.location.postcode = str(p.postcode);
  if (has(p, 'latitude')) e.location.latitude = num(p.latitude, 'latitude');
  if (has(p, 'longitude')) e.location.longitude = num(p.longitude, 'longitude');
  if (has(p, 'host_is_company')) e.hostIsCompany = bool(p.host_is_company) && me.isAdmin;
  if (has(p, 'image')) e.image = saveImage(p.image);
  e.updated = now();
}
route('GET', 'events', ({ me, p }) => {
  let events = store.events.filter((e) => visible(e, me));
  if (bool(p.is_going)) events = events.filter((e) => e.going.includes(str(p.user_id) || me.id));
  if (bool(p.is_owned)) events = events.filter((e) => e.hostId === (str(p.user_id) || me.id));
  return events.sort((x, y) => x.when.localeCompare(y.when)).map((e) => eventJson(e, me));
});
route('GET', 'events/export', ({ me }) => [link(me, 'events-going'), link(me, 'events-all')]);
route('GET', 'events/:id/attendees', ({ me, a }) => find('events', a.id, 'Event').going.map((id) => userOf(id, me)).filter(Boolean));
route('POST', 'events', ({ me, p }) => {
  feature('events');
  if (!me.isAdmin && !me.permissions.events.create) fail(403, 'You may not create events');
  need(p, 'name', 'date');
  const e = { id: nextId(), name: '', description: '', when: null, hostId: me.id, hostIsCompany: false, image: null,
    location: { name: '', postcode: '', latitude: null, longitude: null }, created: now(), updated: now(), going: [me.id],
    ...audience(p), conversationId: null };
  eventFields(e, p, me);
  store.events.push(e);
  return eventJson(e, me);
});
route('PUT', 'events/:id', ({ me, a, p }) => {
  const e = find('events', a.id, 'Event');
  canContent(me, e, 'events', 'edit');
  eventFields(e, p, me);
  return eventJson(e, me);
});
route('PUT', 'events/:id/going', ({ me, a }) => {
  const e = find('events', a.id, 'Event');
  if (!e.going.includes(me.id)) e.going.push(me.id);
  return true;
});
route('PUT', 'events/:id/notgoing', ({ me, a }) => {
  const e = find('events', a.id, 'Event');
  e.going = e.going.filter((id) => id !== me.id);
  return true;
});
function removeContent(table, id) {
  const item = byId(table, id);
  remove(table, (x) => x.id === id);
  remove('conversations', (c) => c.id === item.conversationId);
  remove('documents', (d) => d.resourceId === id);
  remove('notifications', (n) => n.resourceId === id || n.resourceId === item.conversationId);
}
route('DELETE', 'events/:id', ({ me, a }) => {
  canContent(me, find('events', a.id, 'Event'), 'events', 'delete');
  removeContent('events', a.id);
  return true;
});

// --- posts
const ACTIONS = ['read', 'agree', 'done', 'interested', 'available'];
function postFields(post, p, me) {
  if (has(p, 'title')) { need(p, 'title'); post.title = str(p.title); }
  if (has(p, 'body')) post.body = str(p.body);
  if (has(p, 'is_priority')) post.isPriority = bool(p.is_priority);
  if (has(p, 'author_is_company')) post.authorIsCompany = bool(p.author_is_company) && me.isAdmin;
  if (has(p, 'image')) post.image = saveImage(p.image);
  if (has(p, 'action')) {
    const action = (str(p.action) || '').toLowerCase() || null;
    if (action && !ACTIONS.includes(action)) fail(422, `action must be one of ${ACTIONS.join(', ')}`);
    post.action = action;
  }
  post.updated = now();
}
route('GET', 'posts/:id/useractions', ({ me, a }) => find('posts', a.id, 'Post').actions.map((x) => ({ id: x.id, user: userOf(x.userId, me) })));
route('POST', 'posts', ({ me, p }) => {
  feature('posts');
  if (!me.isAdmin && !me.permissions.posts.create) fail(403, 'You may not create posts');
  need(p, 'title', 'body');
  const post = { id: nextId(), title: '', body: '', authorId: me.id, authorIsCompany: false, isPriority: false, image: null, action: null,
    created: now(), updated: now(), ...audience(p), conversationId: null, actions: [] };
  postFields(post, p, me);
  store.posts.push(post);
  if (post.isPriority) {
    for (const u of store.users.filter((x) => x.id !== me.id && x.isActive && visible(post, x))) notify(u.id, 'New priority post', post.title, post.id, 'main', me.id);
  }
  return postJson(post, me);
});
route('PUT', 'posts/:id', ({ me, a, p }) => {
  const post = find('posts', a.id, 'Post');
  canContent(me, post, 'posts', 'edit');
  postFields(post, p, me);
  return postJson(post, me);
});
route('PUT', 'posts/:id/actioncomplete', ({ me, a }) => {
  const post = find('posts', a.id, 'Post');
  if (!post.action) fail(422, 'This post has no action');
  if (!post.actions.some((x) => x.userId === me.id)) post.actions.push({ id: nextId(), userId: me.id, created: now() });
  return true;
});
route('PUT', 'posts/:id/actionincomplete', ({ me, a }) => {
  const post = find('posts', a.id, 'Post');
  post.actions = post.actions.filter((x) => x.userId !== me.id);
  return true;
});
route('DELETE', 'posts/:id', ({ me, a }) => {
  canContent(me, find('posts', a.id, 'Post'), 'posts', 'delete');
  removeContent('posts', a.id);
  return true;
});

// --- conversations (comments on posts and events)
function addMessage(c, me, text) {
  const m = { id: nextId(), userId: me.id, message: text, created: now() };
  c.messages.push(m);
  const item = byId('posts', c.resourceId) || byId('events', c.resourceId);
  const owner = item && (item.authorId || item.hostId);
  if (owner && owner !== me.id) notify(owner, 'New comment', `${fullName(me)} commented on ${item.title || item.name}.`, c.id, 'main', me.id);
  return m;
}
route('GET', 'conversations/:id', ({ me, a }) => conversationJson(find('conversations', a.id, 'Conversation'), me));
route('POST', 'conversations', ({ me, p }) => {
  feature('comments');
  need(p, 'message', 'resource_id');
  const item = byId('posts', p.resource_id) || byId('events', p.resource_id) || fail(404, 'Post or event not found');
  let c = byId('conversations', item.conversationId);
  if (!c) {
    c = { id: nextId(), resourceId: item.id, messages: [] };
    store.conversations.push(c);
    item.conversationId = c.id;
  }
  addMessage(c, me, str(p.message));
  return conversationJson(c, me);
});
route('POST', 'conversations/:id/message', ({ me, a, p }) => {
  feature('comments');
  need(p, 'message');
  const c = find('conversations', a.id, 'Conversation');
  addMessage(c, me, str(p.message));
  return conversationJson(c, me);
});
route('DELETE', 'conversations/:id/message/:mid', ({ me, a }) => {
  const c = find('conversations', a.id, 'Conversation');
  const m = c.messages.find((x) => x.id === a.mid) || fail(404, 'Message not found');
  if (m.userId !== me.id && !me.isAdmin) fail(403, 'You can only delete your own comments');
  c.messages = c.messages.filter((x) => x.id !== m.id);
  return true;
});

// --- holiday
function holidaysSince(p) {
  const since = has(p, 'days_in_past') ? addDays(today(), -num(p.days_in_past, 'days_in_past')) : '0000';
  return store.holidays.filter((h) => lastDay(h) >= since).sort((x, y) => firstDay(x).localeCompare(firstDay(y)));
}
route('GET', 'holiday', ({ me, p }) => {
  feature('holiday');
  let hs = holidaysSince(p);
  if (bool(p.all)) {
    hs = hs.filter((h) => me.isAdmin || byId('users', h.userId).approvers.includes(me.id));
  } else {
    const u = has(p, 'user_id') ? find('users', p.user_id, 'User') : me;
    requireManages(me, u);
    hs = hs.filter((h) => h.userId === u.id);
  }
  return hs.map((h) => holidayJson(h, me));
});
route('GET', 'holiday/planner', ({ me, p }) => {
  feature('holiday');
  return holidaysSince(p).filter((h) => h.status !== 'rejected' && (byId('users', h.userId) || {}).isActive).map((h) => holidayJson(h, me));
});
route('GET', 'holiday/types', ({ me }) => store.holidayTypes.filter((t) => me.isAdmin || t.is_active));
route('GET', 'holiday/stats', ({ me }) => statsList(me));
route('GET', 'holiday/stats/:uid', ({ me, a }) => {
  const u = find('users', a.uid, 'User');
  requireManages(me, u);
  return statsList(u);
});
route('GET', 'holiday/declinereasons', () => store.declineReasons);
route('GET', 'holiday/export', ({ me }) => [link(me, 'holiday-mine'),
  ...(me.isAdmin || store.users.some((u) => u.approvers.includes(me.id)) ? [link(me, 'holiday-team')] : []),
  ...(me.isAdmin ? [link(me, 'holiday-company')] : [])]);
route('GET', 'holiday/reserved', ({ me, p }) => {
  const u = has(p, 'user_id') ? find('users', p.user_id, 'User') : me;
  requireManages(me, u);
  const blocked = store.blockedDays.map(({ id, ...b }) => b);
  // Only a day with both halves booked is reserved: the app offers the free half of a half day itself.
  const booked = Object.entries(halvesTaken(u)).filter(([, taken]) => taken.size === 2)
    .map(([day]) => ({ day, type: 'booked', description: `${fullName(u)} already has leave booked on this day`, is_public_holiday: false }));
  return [...blocked, ...booked].sort((x, y) => x.day.localeCompare(y.day));
});
route('GET', 'holiday/:id', ({ me, a }) => {
  const h = find('holidays', a.id, 'Leave request');
  requireManages(me, byId('users', h.userId));
  return holidayJson(h, me);
});
route('POST', 'holiday', ({ me, p }) => {
  feature('holiday');
  need(p, 'type_id');
  const u = has(p, 'user_id') ? find('users', p.user_id, 'User') : me;
  const forOther = u.id !== me.id;
  if (forOther && !manages(me, u)) fail(403, 'You cannot book leave for this user');
  const type = find('holidayTypes', p.type_id, 'Leave type');
  if (!type.is_active) fail(422, `${type.name} is not available`);
  if (type.is_admin && !me.isAdmin && !forOther) fail(403, `${type.name} can only be booked by an admin`);
  const raw = Array.isArray(p.days) ? p.days : [];
  if (!raw.length) fail(422, 'Pick at least one day');
  const a = allowanceFor(u, holidayYear(today())) || {};
  const taken = halvesTaken(u);
  const days = raw.map((d) => {
    const day = localDate(d && d.date, 'days.date');
    const kind = String((d && d.type) || 'full').toLowerCase();
    if (!['full', 'morning', 'afternoon'].includes(kind)) fail(422, 'days.type must be full, morning or afternoon');
    const block = store.blockedDays.find((b) => b.day === day && !(b.is_public_holiday && a.works_public_holidays));
    if (block) fail(422, `${day} is not available: ${block.description}`);
    if (halves(kind).some((x) => taken[day] && taken[day].has(x))) fail(422, `${fullName(u)} already has leave booked on ${day}`);
    taken[day] = new Set([...(taken[day] || []), ...halves(kind)]);
    return { id: nextId(), day, type: kind };
  }).sort((x, y) => x.day.localeCompare(y.day));
  if (type.is_deductible && !store.config.holiday.allow_overbooking) {
    for (const year of new Set(days.map((d) => holidayYear(d.day)))) {
      const s = statsFor(u, year);
      const asked = days.filter((d) => holidayYear(d.day) === year).reduce((t, d) => t + dayValue(d), 0);
      if (s.remaining !== null && s.remaining - asked < 0) fail(422, `Not enough leave left for ${year}: ${s.remaining} day(s) remaining, ${asked} requested`);
    }
  }
  const h = { id: nextId(), userId: u.id, typeId: type.id, comment: str(p.comment) || null, status: 'pending', isCancelled: false,
    bookedById: me.id, days, created: today(), updated: today(), response: null };
  store.holidays.push(h);
  const total = days.reduce((t, d) => t + dayValue(d), 0);
  if (forOther || (me.isAdmin && !u.approvers.length)) {
    respond(h, me, 'approved', null);
    if (forOther) notify(u.id, 'Leave booked', `${fullName(me)} booked ${total} day(s) of ${type.name} for you.`, h.id, 'holiday', me.id);
  } else {
    for (const id of approversOf(u)) notify(id, 'Leave request', `${fullName(u)} asked for ${total} day(s) of ${type.name}.`, h.id, 'holiday', u.id);
  }
  return holidayJson(h, me);
});
route('POST', 'holiday/:id/approve', ({ me, a }) => {
  const h = find('holidays', a.id, 'Leave request');
  canDecide(me, h);
  if (h.status === 'approved') fail(422, 'This request is already approved');
  respond(h, me, 'approved', null);
  notify(h.userId, 'Leave approved', `${fullName(me)} approved your leave request.`, h.id, 'holiday', me.id);
  return holidayJson(h, me);
});
route('POST', 'holiday/:id/reject', ({ me, a, p }) => {
  const h = find('holidays', a.id, 'Leave request');
  canDecide(me, h);
  if (h.status === 'rejected') fail(422, 'This request is already declined');
  respond(h, me, 'rejected', str(p.message));
  h.isCancelled = false;
  notify(h.userId, 'Leave declined', `${fullName(me)} declined your leave request${h.response.message ? `: ${h.response.message}` : '.'}`, h.id, 'holiday', me.id);
  return holidayJson(h, me);
});
// Cancelling a pending request, or any request when no approval is needed, removes it at once;
// an approved one waits for an approver (is_cancelled = pending cancellation).
route('POST', 'holiday/:id/cancel', ({ me, a }) => {
  const h = find('holidays', a.id, 'Leave request');
  if (h.userId !== me.id && !me.isAdmin) fail(403, 'This is not your request');
  if (h.isCancelled) fail(422, 'Cancellation has already been requested');
  h.isCancelled = true;
  h.updated = today();
  const json = holidayJson(h, me);
  if (h.status === 'approved' && store.config.holiday.requires_cancel_approval && !me.isAdmin) {
    const u = byId('users', h.userId);
    for (const id of approversOf(u)) notify(id, 'Cancellation request', `${fullName(u)} wants to cancel leave from ${firstDay(h)}.`, h.id, 'holiday', u.id);
  } else {
    remove('holidays', (x) => x.id === h.id);
  }
  return json;
});
route('POST', 'holiday/:id/cancel-approve', ({ me, a }) => {
  const h = find('holidays', a.id, 'Leave request');
  canDecide(me, h);
  if (!h.isCancelled) fail(422, 'No cancellation was requested');
  const json = holidayJson(h, me);
  remove('holidays', (x) => x.id === h.id);
  notify(h.userId, 'Cancellation approved', `${fullName(me)} cancelled your leave from ${firstDay(h)}.`, h.id, 'holiday', me.id);
  return json;
});
route('POST', 'holiday/:id/cancel-reject', ({ me, a }) => {
  const h = find('holidays', a.id, 'Leave request');
  canDecide(me, h);
  if (!h.isCancelled) fail(422, 'No cancellation was requested');
  h.isCancelled = false;
  h.updated = today();
  notify(h.userId, 'Cancellation declined', `${fullName(me)} kept your leave from ${firstDay(h)}.`, h.id, 'holiday', me.id);
  return holidayJson(h, me);
});
route('DELETE', 'holiday/:id', ({ me, a }) => {
  const h = find('holidays', a.id, 'Leave request');
  const owner = byId('users', h.userId);
  const started = h.status === 'approved' && firstDay(h) <= today();
  if (!me.isAdmin && !((h.userId === me.id || owner.approvers.includes(me.id)) && !started)) fail(403, 'You cannot delete this request');
  remove('holidays', (x) => x.id === h.id);
  return true;
});
function typeFields(t, p) {
  if (has(p, 'name')) { need(p, 'name'); t.name = str(p.name); }
  for (const k of ['is_deductible', 'is_active', 'is_admin', 'is_default']) if (has(p, k)) t[k] = bool(p[k]);
  if (t.is_default) store.holidayTypes.forEach((x) => { if (x !== t) x.is_default = false; });
}
route('POST', 'holiday/type', ({ me, p }) => {
  requireAdmin(me);
  need(p, 'name');
  const t = { id: nextId(), name: '', is_deductible: true, is_active: true, is_default: false, is_admin: false };
  store.holidayTypes.push(t);
  typeFields(t, p);
  return t;
});
route('PUT', 'holiday/type/:id', ({ me, a, p }) => {
  requireAdmin(me);
  typeFields(find('holidayTypes', a.id, 'Leave type'), p);
  return true;
});

// --- feedback questionnaires
route('GET', 'feedback/:id', ({ a }) => {
  const f = find('feedback', a.id, 'Questionnaire');
  return { id: f.id, name: f.name, description: f.description, questions: f.questions };
});
route('POST', 'feedback/:id/answers', ({ me, a, p }) => {
  const f = find('feedback', a.id, 'Questionnaire');
  const answers = (Array.isArray(p.answers) ? p.answers : []).map((x) => {
    const q = f.questions.find((y) => y.id === String(x && x.question_id)) || fail(422, `Unknown question ${x && x.question_id}`);
    const value = String(x.value ?? '').trim();
    if (q.type !== 'text' && value !== '' && !Number.isFinite(Number(value))) fail(422, `"${q.text}" needs a number`);
    if (q.type === 'yesNo' && value !== '' && !['0', '1'].includes(value)) fail(422, `"${q.text}" needs 0 or 1`);
    return { question_id: q.id, value };
  });
  for (const q of f.questions.filter((y) => y.is_required)) {
    if (!answers.some((x) => x.question_id === q.id && x.value !== '')) fail(422, `Please answer "${q.text}"`);
  }
  f.answers = f.answers.filter((x) => x.userId !== me.id).concat({ userId: me.id, answers, created: now() });
  return true;
});

// --- documents (uploads come as the raw base64 of the whole file)
// Import CSVs: users "firstname,lastname,email[,department name]"; holidays "email,yyyy-mm-dd[,full|morning|afternoon]".
// A header row is skipped. Uploading only simulates (import_simulation); PUT documents/{id}/process applies it.
function parseImport(kind, text, apply, me) {
  const rows = text.split(/\r?\n/).map((l) => l.split(',').map((c) => c.trim())).filter((r) => r.some(Boolean));
  if (rows.length && !rows[0].some((c) => c.includes('@') || /^\d{4}-/.test(c))) rows.shift();
  let ok = 0, skipped = 0;
  const perUser = new Map();
  for (const r of rows) {
    if (kind === 'users') {
      const [firstname, lastname, email, dept] = r;
      const department = dept ? store.departments.find((d) => d.name.toLowerCase() === dept.toLowerCase()) : null;
      if (!firstname || !validEmail(email) || userByEmail(email) || (dept && !department)) { skipped++; continue; }
      ok++;
      if (apply) newUser(firstname, lastname || '', email, department ? department.id : null);
    } else {
      const [email, day, type = 'full'] = r;
      const u = userByEmail(email || '');
      const date = /^\d{4}-\d{2}-\d{2}$/.test(day || '') ? day : null;
      const taken = u && store.holidays.some((h) => h.userId === u.id && h.days.some((d) => d.day === date));
      if (!u || !date || taken || !['full', 'morning', 'afternoon'].includes(type)) { skipped++; continue; }
      ok++;
      perUser.set(u.id, (perUser.get(u.id) || []).concat({ id: nextId(), day: date, type }));
    }
  }
  if (apply && kind === 'holidays') {
    const type = store.holidayTypes.find((t) => t.is_default) || store.holidayTypes[0];
    for (const [userId, days] of perUser) {
      const h = { id: nextId(), userId, typeId: type.id, comment: 'Imported', status: 'pending', isCancelled: false, bookedById: me.id,
        days: days.sort((x, y) => x.day.localeCompare(y.day)), created: today(), updated: today(), response: null };
      respond(h, me, 'approved', null);
      store.holidays.push(h);
    }
  }
  const noun = kind === 'users' ? 'user(s)' : 'day(s) of leave';
  return `${ok} ${noun} ${apply ? 'imported' : 'will be imported'}${skipped ? `, ${skipped} row(s) skipped` : ''}.`;
}
function upload({ me, raw, a, json }) {
  const body = raw.toString('latin1').trim();
  if (!body) fail(422, 'The upload is empty');
  const kind = json && ['users', 'holidays'].includes(a.name) ? a.name : 'document';
  if (kind !== 'document') {
    requireAdmin(me);
    const name = saveFile(body, 'csv', 'text/csv');
    const d = { id: nextId(), resourceId: '', name: `${kind}.csv`, file: name, ext: 'csv', isPublished: false, kind, processed: false,
      importSummary: parseImport(kind, files[name].data.toString('utf8'), false, me) };
    store.documents.push(d);
    return documentJson(d);
  }
  const [ext, type] = sniff(Buffer.from(body, 'base64'));
  const d = { id: nextId(), resourceId: '', name: `${a.name || 'document'}.${ext}`, file: saveFile(body, ext, type), ext,
    isPublished: false, kind, processed: false, importSummary: null, ownerId: me.id };
  store.documents.push(d);
  return documentJson(d);
}
route('POST', 'documents/stream/:name', upload);
route('GET', 'documents', ({ me, p }) => store.documents
  .filter((d) => d.kind === 'document' && (!has(p, 'is_published') || d.isPublished === bool(p.is_published)))
  .filter((d) => { const item = byId('posts', d.resourceId) || byId('events', d.resourceId); return !item || visible(item, me); })
  .map(documentJson));
route('POST', 'documents/resource', ({ me, p }) => {
  need(p, 'resource_id');
  const item = byId('posts', p.resource_id) || byId('events', p.resource_id) || fail(404, 'Post or event not found');
  canContent(me, item, byId('posts', item.id) ? 'posts' : 'events', 'edit');
  const docs = list(p.document_ids).map((id) => find('documents', id, 'Document'));
  if (!docs.length) fail(422, 'document_ids is required');
  docs.forEach((d) => { d.resourceId = item.id; d.isPublished = true; });
  return true;
});
route('PUT', 'documents/:id/process', ({ me, a }) => {
  requireAdmin(me);
  const d = find('documents', a.id, 'Document');
  if (d.kind === 'document') fail(422, 'This document is not an import');
  if (d.processed) fail(409, 'This import has already been processed');
  d.importSummary = parseImport(d.kind, files[d.file].data.toString('utf8'), true, me);
  d.processed = true;
  return true;
});
route('DELETE', 'documents/:id', ({ me, a }) => {
  const d = find('documents', a.id, 'Document');
  if (!me.isAdmin && d.ownerId !== me.id) fail(403, 'You cannot delete this document');
  remove('documents', (x) => x.id === d.id);
  if (!store.documents.some((x) => x.file === d.file)) delete files[d.file];
  return true;
});
route('DELETE', 'documents/:id/resource/:rid', ({ me, a }) => {
  const d = find('documents', a.id, 'Document');
  if (d.resourceId !== a.rid) fail(404, 'The document is not attached to this item');
  const item = byId('posts', a.rid) || byId('events', a.rid);
  if (item) canContent(me, item, byId('posts', a.rid) ? 'posts' : 'events', 'edit');
  else requireAdmin(me);
  d.resourceId = '';
  d.isPublished = false;
  return true;
});

// --- rewards (amounts in minor units)
route('GET', 'rewards', ({ me }) => { feature('rewards'); return store.rewards.filter((r) => r.userId === me.id).sort((x, y) => x.expiry.localeCompare(y.expiry)).map(rewardJson); });
// The list ends with "Custom": a reward loaded under it names its vendor in vendor_name (found or added below).
route('GET', 'rewards/vendors', () => [...store.vendors, { id: 'custom', name: 'Custom', website: null, logo: null }]);
route('GET', 'rewards/inventory', ({ me }) => {
  requireAdmin(me);
  const groups = new Map();
  for (const r of store.rewards.filter((x) => !x.userId)) {
    const key = `${r.vendorId}|${r.amount}|${r.currency}`;
    if (!groups.has(key)) groups.set(key, { vendor: byId('vendors', r.vendorId), amount: r.amount, currency: r.currency, rewards: [] });
    groups.get(key).rewards.push(r.id);
  }
  return [...groups.values()];
});
route('POST', 'rewards', ({ me, p }) => {
  requireAdmin(me);
  need(p, 'code', 'currency', 'amount', 'expiry');
  let vendor = has(p, 'vendor_id') ? byId('vendors', p.vendor_id) : null;
  if (!vendor) {
    if (!str(p.vendor_name)) fail(422, 'vendor_id or vendor_name is required');
    vendor = store.vendors.find((v) => v.name.toLowerCase() === str(p.vendor_name).toLowerCase());
    if (!vendor) store.vendors.push((vendor = { id: nextId(), name: str(p.vendor_name), website: null, logo: null }));
  }
  const amount = num(p.amount, 'amount');
  if (!Number.isInteger(amount) || amount <= 0) fail(422, 'amount must be a whole number of pence/cents above 0');
  if (store.rewards.some((r) => r.code === str(p.code))) fail(409, 'This code has already been loaded');
  const r = { id: nextId(), vendorId: vendor.id, amount, currency: str(p.currency).toUpperCase(), code: str(p.code),
    expiry: `${localDate(p.expiry, 'expiry')}T00:00:00.000Z`, userId: null, isRedeemed: false };
  store.rewards.push(r);
  return rewardJson(r);
});
function redeem(me, id, value) {
  const r = find('rewards', id, 'Reward');
  if (r.userId !== me.id) fail(403, 'This reward is not yours');
  r.isRedeemed = value;
  return true;
}
route('PUT', 'rewards/:id/redeem', ({ me, a }) => redeem(me, a.id, true));
route('PUT', 'rewards/:id/unredeem', ({ me, a }) => redeem(me, a.id, false));
route('POST', 'rewards/:id/assign/:uid', ({ me, a }) => {
  requireAdmin(me);
  const r = find('rewards', a.id, 'Reward');
  const u = find('users', a.uid, 'User');
  if (r.userId) fail(409, 'This reward has already been given out');
  r.userId = u.id;
  const v = byId('vendors', r.vendorId);
  notify(u.id, 'You have a reward', `${fullName(me)} sent you a reward${v ? ` from ${v.name}` : ''}.`, r.id, 'more', me.id);
  return true;
});

// --- company sign-up (the stub holds one company: a sign-up is recorded in store.signups)
route('POST', 'account/quick-register', ({ p }) => {
  need(p, 'email', 'company');
  if (!validEmail(str(p.email))) fail(422, 'Please enter a valid email address');
  if (userByEmail(p.email) || store.signups.some((s) => s.email.toLowerCase() === str(p.email).toLowerCase())) fail(409, 'This email is already registered');
  store.signups.push({ id: nextId(), email: str(p.email), company: str(p.company), variant: str(p.variant) || 'nomify', created: now() });
  return true;
}, true);

// --- locations
const COUNTRIES = { GB: 'United Kingdom', IE: 'Ireland', US: 'United States', FR: 'France', DE: 'Germany', ES: 'Spain', NL: 'Netherlands', IT: 'Italy', PT: 'Portugal', CA: 'Canada', AU: 'Australia' };
function locationFields(l, p) {
  if (has(p, 'name')) { need(p, 'name'); l.name = str(p.name); }
  for (const k of ['description', 'address', 'postcode']) if (has(p, k)) l[k] = str(p[k]) || null;
  if (has(p, 'countrycode')) {
    const code = str(p.countrycode).toUpperCase();
    l.country = code ? { name: COUNTRIES[code] || code, iso2: code } : null;
  }
  if (has(p, 'latitude')) l.latitude = num(p.latitude, 'latitude');
  if (has(p, 'longitude')) l.longitude = num(p.longitude, 'longitude');
  if (has(p, 'is_default')) l.is_default = bool(p.is_default);
  if (l.is_default) store.locations.forEach((x) => { if (x !== l) x.is_default = false; });
}
route('GET', 'locations', () => store.locations.map(locationJson));
route('POST', 'locations', ({ me, p }) => {
  requireAdmin(me);
  need(p, 'name');
  const l = { id: nextId(), name: '', description: null, address: null, postcode: null, country: null, is_default: false, latitude: null, longitude: null };
  store.locations.push(l);
  locationFields(l, p);
  return locationJson(l);
});
route('PUT', 'locations/:id', ({ me, a, p }) => {
  requireAdmin(me);
  const l = find('locations', a.id, 'Location');
  locationFields(l, p);
  return locationJson(l);
});
route('DELETE', 'locations/:id', ({ me, a }) => {
  requireAdmin(me);
  find('locations', a.id, 'Location');
  remove('locations', (x) => x.id === a.id);
  store.users.filter((u) => u.locationId === a.id).forEach((u) => { u.locationId = null; });
  return true;
});

// ---------------------------------------------------------------- token endpoint

function issue(userId) {
  const access = crypto.randomBytes(24).toString('hex');
  const refresh = crypto.randomBytes(24).toString('hex');
  tokens.set(access, { userId, refresh, expires: Date.now() + TOKEN_TTL * 1000 });
  refreshTokens.set(refresh, { userId, access });
  return { access_token: access, refresh_token: refresh, expires_in: TOKEN_TTL, scope: [userId ? 'user' : 'app'], token_type: 'bearer' };
}
function oauth(req, p) {
  const basic = /^Basic\s+(.+)$/i.exec(req.headers.authorization || '');
  const [id, secret] = basic ? Buffer.from(basic[1], 'base64').toString().split(':') : [p.client_id, p.client_secret];
  if (id !== CLIENT_ID || secret !== CLIENT_SECRET) tokenFail(401, 'invalid_token', 'Invalid client credentials');
  switch (p.grant_type) {
    case 'password': {
      const u = userByEmail(str(p.username) || '');
      if (!u || !u.isActive || String(p.password ?? '') !== (u.password ?? INVITE_PASSWORD)) {
        tokenFail(400, 'invalid_token', 'Invalid username and password combination');
      }
      return issue(u.id);
    }
    case 'client_credentials':
      return issue(null);
    case 'refresh_token': {
      const r = refreshTokens.get(str(p.refresh_token));
      if (!r) tokenFail(400, 'invalid_token', 'Invalid refresh token');
      if (r.userId && !(byId('users', r.userId) || {}).isActive) tokenFail(400, 'invalid_token', 'The user is no longer active');
      refreshTokens.delete(str(p.refresh_token));
      tokens.delete(r.access);
      return issue(r.userId);
    }
    default:
      return tokenFail(400, 'invalid_token', `Unsupported grant_type ${p.grant_type}`);
  }
}
function authenticate(req, appOk) {
  const m = /^Bearer\s+(\S+)/i.exec(req.headers.authorization || '');
  const t = m && tokens.get(m[1]);
  if (!t) tokenFail(401, 'invalid_token', 'The access token is missing or not valid');
  if (t.expires <= Date.now()) tokenFail(401, 'expired_token', 'The access token has expired');
  if (!t.userId) return appOk ? null : tokenFail(401, 'invalid_token', 'This endpoint needs a user token');
  const u = byId('users', t.userId);
  if (!u || !u.isActive) tokenFail(401, 'invalid_token', 'The user is no longer active');
  return { me: u, token: m[1] };
}

// ---------------------------------------------------------------- HTTP

// Query string, then the body: JSON objects are merged as they are; form bodies may repeat keys or use "key[]".
function params(url, req, raw, parseBody) {
  const p = Object.create(null);
  const add = (k, v) => {
    const key = k.endsWith('[]') ? k.slice(0, -2) : k;
    p[key] = k.endsWith('[]') || key in p ? [].concat(p[key] ?? [], v) : v;
  };
  url.searchParams.forEach((v, k) => add(k, v));
  if (!parseBody || !raw.length) return p;
  const text = raw.toString('utf8');
  if ((req.headers['content-type'] || '').includes('json') || /^\s*[{[]/.test(text)) {
    let body;
    try { body = JSON.parse(text); } catch (e) { fail(400, 'The JSON body could not be parsed'); }
    if (body && typeof body === 'object' && !Array.isArray(body)) Object.assign(p, body);
  } else {
    new URLSearchParams(text).forEach((v, k) => add(k, v));
  }
  return p;
}
// Stored URLs are host-relative ("/files/x.png"); they leave as absolute URLs for the caller's Host.
const absolute = (k, v) => (typeof v === 'string' && /^\/(files|calendar)\//.test(v) ? `http://${host}${v}` : v);
function send(res, status, body, type = 'application/json; charset=utf-8') {
  const data = Buffer.isBuffer(body) || (typeof body === 'string' && !type.includes('json')) ? body : JSON.stringify(body, absolute);
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(data) });
  res.end(data);
}
function errorBody(e) {
  return e.body || [{ body: e.message, type: 'error' }];
}
function stateDump() {
  const fileInfo = Object.fromEntries(Object.entries(files).map(([n, f]) => [n, { type: f.type, size: f.data.length }]));
  return { ...store, files: fileInfo, tokens: tokens.size };
}

function handle(req, res, raw) {
  host = req.headers.host || `localhost:${PORT}`;
  const url = new URL(req.url, 'http://stub');
  let path;
  try { path = decodeURIComponent(url.pathname).replace(/^\/+/, ''); } catch (e) { return send(res, 400, errorBody(new Fail(400, 'Bad path'))); }
  const method = req.method;
  try {
    if (method === 'POST' && path === '__reset') { reset(); return send(res, 200, true); }
    if (method === 'GET' && path === '__state') return send(res, 200, stateDump());
    if (method === 'GET' && path.startsWith('files/')) {
      const f = Object.hasOwn(files, path.slice(6)) ? files[path.slice(6)] : fail(404, 'File not found');
      return send(res, 200, f.data, f.type);
    }
    const cal = method === 'GET' && /^calendar\/([^/]+)\/([^/]+)\.ics$/.exec(path);
    if (cal) return send(res, 200, calendar(cal[1], cal[2]), 'text/calendar; charset=utf-8');
    if (path === 'oauth/token') {
      if (method !== 'POST') fail(405, 'Use POST');
      return send(res, 200, oauth(req, params(url, req, raw, true)));
    }
    const json = path.endsWith('.json');
    const apiPath = json ? path.slice(0, -5) : path;
    const stream = /^documents\/stream\/[^/]+$/.test(apiPath);
    const found = (json || stream) && match(method, apiPath);
    if (!found) fail(404, `No such endpoint: ${method} /${path}`);
    const auth = authenticate(req, found.r.app) || { me: null, token: null };
    const result = found.r.handler({ ...auth, a: found.a, p: params(url, req, raw, !stream), raw, json });
    return send(res, 200, result);
  } catch (e) {
    if (e instanceof Fail) return send(res, e.status, errorBody(e));
    console.error(e);
    return send(res, 500, errorBody(new Fail(500, 'Internal server error')));
  }
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => handle(req, res, Buffer.concat(chunks)));
});
// Idle connections stay open until the client closes them: a server that closes them itself after
// the time it advertises races a client that reuses one just before then, and a PUT or POST sent on
// a connection closed under it fails with no answer.
server.keepAliveTimeout = 0;
server.listen(PORT, '127.0.0.1', () => console.log(`stub backend listening on ${PORT}`));
