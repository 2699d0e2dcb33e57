// Seed data for stubs/server.js: one company ("Valledor Ltd") with three accounts and a little of
// everything. Dates are relative to the day the store is seeded, so upcoming/pending windows hold.
// Files referenced as '/files/<name>' are served by server.js (made absolute from the Host header).
'use strict';

const DAY = 86400000;
const iso = (days, hour = 9) => new Date(Date.UTC(...ymd(days), hour)).toISOString();
const date = (days) => new Date(Date.now() + days * DAY).toISOString().slice(0, 10);
// The next Monday-Friday on or after day that is not one of the seeded public holidays.
function workday(day) {
  let d = day;
  while ([0, 6].includes(new Date(d).getUTCDay()) || ['01-01', '12-25', '12-26'].includes(d.slice(5))) {
    d = new Date(Date.parse(d) + DAY).toISOString().slice(0, 10);
  }
  return d;
}
const nextWorkday = (day) => workday(new Date(Date.parse(day) + DAY).toISOString().slice(0, 10));
function ymd(days) {
  const d = new Date(Date.now() + days * DAY);
  return [d.getUTCFullYear(), d.getUTCMonth(), d.getUTCDate()];
}

const PNG = 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==';
const pdf = (title) => Buffer.from(`%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n4 0 obj<</Length 44>>stream\nBT /F1 12 Tf 20 50 Td (${title}) Tj ET\nendstream endobj\n5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n`);

function files() {
  const png = { type: 'image/png', data: Buffer.from(PNG, 'base64') };
  const out = { 'handbook.pdf': { type: 'application/pdf', data: pdf('Valledor staff handbook') },
    'holiday-policy.pdf': { type: 'application/pdf', data: pdf('Holiday policy') } };
  for (const n of ['logo', 'logo-two', 'post-welcome', 'event-party', 'award-team', 'award-customer', 'nominations',
    'avatar-1', 'avatar-2', 'avatar-3', 'avatar-4', 'star-1', 'star-2', 'star-3', 'star-4', 'star-5', 'star-6',
    'vendor-amazon', 'vendor-costa']) out[`${n}.png`] = png;
  return out;
}

function config() {
  const perms = () => ({ edit: true, delete: true, create: true });
  const ap = () => ({ is_active: true, permissions: perms() });
  const on = () => ({ is_active: true });
  return {
    isDefault: false,
    nominations: { is_active: true, show: { award: true, nomination: true }, labels: { nomination: 'Why do they deserve it?' },
      permissions: perms(), date: { start: iso(-30, 0), end: iso(30, 0) },
      awards: { name: 'Valledor Awards', description: 'Nominate the colleagues who made a difference this year.', icon: '/files/nominations.png' } },
    stars: { is_active: true, permissions: { ...perms(), onlyme: false }, card: { is_inverted: false } },
    profile: { is_active: true, show: { name: true, department: true, start_end_dates: true },
      permissions: { ...perms(), announcebirthday: true, edit_email: true }, avatars: true, pictures: true,
      birthdays: { is_active: true, year: false }, status: true },
    leaderboard: on(), feed: { is_active: true, show: { logo_two: true } },
    awards: ap(), posts: ap(), events: ap(), points: on(),
    more: { is_active: true, menu: {
      admin: { awards: true, departments: true, holiday: true, nominations: true, rewards: true },
      company: [{ name: 'Staff handbook', link: '/files/handbook.pdf' }, { name: 'Holiday policy', link: '/files/holiday-policy.pdf' }],
      app: [{ name: 'Help Centre', link: 'https://help.valledor.example/' }, { name: 'Privacy', link: 'https://valledor.example/privacy' }],
      company_settings: { app: true, general: true, access: true, theme: true, import: true },
      notifications: true, help: true, policies: true, privacy: true } },
    people: { is_active: true, prereg: true },
    holiday: { is_active: true, permissions: { ...perms(), book: true, settings: true }, entitlement: { min: 0, max: 365 },
      start: { month: 1 }, requires_cancel_approval: true, toil: true, planner: true, allow_overbooking: false,
      manager_can_approve: true, export: true, rollover: { max: 5 }, custom_leave_types: true },
    rewards: on(), notifications: { permissions: { mobile: true, email: true } }, locations: on(), comments: on(), messages: on(),
    color: { rgb: { primary: { default: [0, 94, 184], medium: [0, 75, 147], dark: [0, 56, 110] },
      background: { light: [255, 255, 255], medium: [244, 245, 247], dark: [225, 228, 232] },
      text: { light: [140, 145, 150], medium: [80, 85, 90], dark: [30, 32, 35] },
      error: [220, 53, 69], star: [255, 193, 7], success: [40, 167, 69], warning: [253, 126, 20] },
      theme: { id: '13013909040530567' } },
  };
}

function user(id, firstname, lastname, email, password, extra) {
  return { id, firstname, lastname, email, password, phone: null, departmentId: null, avatarId: null, locationId: null,
    statusId: null, dob: null, dateStart: null, dateEnd: null, isAdmin: false, isManager: false, isActive: true,
    approvers: [], privacy: {}, permissions: { events: { create: false, edit: false, delete: false }, posts: { create: false, edit: false, delete: false } },
    allowances: {}, calendarKey: `cal${id}k${Math.random().toString(36).slice(2, 10)}`, ...extra };
}

function allowance(entitlement) {
  return { entitlement, is_percent: false, works_public_holidays: false, works_weekends: false, contracted_hours: 37.5, contract_period: 'weekly' };
}

function seed() {
  const year = new Date().getUTCFullYear();
  const yearly = (e) => ({ [year]: allowance(e), [year + 1]: allowance(e) });
  const all = { events: { create: true, edit: true, delete: true }, posts: { create: true, edit: true, delete: true } };
  const msg = (id, userId, message, days) => ({ id, userId, message, created: iso(days, 10) });
  const approved = workday(date(14)), pending = workday(date(30));
  return {
    seq: 1000,
    company: { id: '1', name: 'Valledor Ltd', logo: '/files/logo.png', logo_two: '/files/logo-two.png' },
    config: config(),
    users: [
      user('2', 'Alex', 'Morgan', 'admin@valledor.test', 'admin123', { isAdmin: true, isManager: true, departmentId: '10',
        avatarId: '30', locationId: '20', statusId: '40', phone: '07700 900001', dob: '1985-03-14', dateStart: '2015-06-01',
        permissions: all, allowances: yearly(28) }),
      user('3', 'Sam', 'Taylor', 'employee@valledor.test', 'employee123', { departmentId: '11', avatarId: '31', locationId: '21',
        statusId: '41', phone: '07700 900002', dob: '1992' + date(2).slice(4), dateStart: '2019-09-02', approvers: ['2'],
        permissions: { events: { create: true, edit: true, delete: true }, posts: { create: false, edit: false, delete: false } },
        allowances: yearly(25) }),
      user('4', 'Jo', 'Bennett', 'new@valledor.test', 'new12345', { avatarId: '32', dateStart: date(-3), approvers: ['2'],
        allowances: yearly(25) }),
    ],
    departments: [{ id: '10', name: 'Operations' }, { id: '11', name: 'People & Culture' }],
    locations: [
      { id: '20', name: 'Head Office', description: 'Main office', address: '1 Market Street, London', postcode: 'EC1A 1AA',
        country: { name: 'United Kingdom', iso2: 'GB' }, is_default: true, latitude: 51.5202, longitude: -0.0977 },
      { id: '21', name: 'Manchester', description: 'Northern hub', address: '2 Deansgate, Manchester', postcode: 'M3 2BW',
        country: { name: 'United Kingdom', iso2: 'GB' }, is_default: false, latitude: 53.4794, longitude: -2.2453 },
    ],
    avatars: ['30', '31', '32', '33'].map((id, i) => ({ id, small: `/files/avatar-${i + 1}.png`, medium: `/files/avatar-${i + 1}.png`, large: `/files/avatar-${i + 1}.png` })),
    statuses: [{ id: '40', name: 'In the office', type: 'inoffice' }, { id: '41', name: 'Working from home', type: 'workfromhome' },
      { id: '42', name: 'On holiday', type: 'onholiday' }, { id: '43', name: 'Out of office', type: 'outofoffice' }],
    awards: [{ id: '50', name: 'Team Player', summary: 'Always there for the team.', image: '/files/award-team.png' },
      { id: '51', name: 'Customer Hero', summary: 'Goes the extra mile for customers.', image: '/files/award-customer.png' }],
    nominations: [{ id: '52', nominatorId: '2', recipientId: '3', awardId: '50', more: 'Covered three shifts during the busy week.', created: iso(-5) }],
    starReasons: ['Helpful', 'Great idea', 'Above and beyond', 'Teamwork', 'Positivity', 'Customer focus']
      .map((reason, i) => ({ id: String(60 + i), reason, icon: `/files/star-${i + 1}.png` })),
    stars: [{ id: '66', fromId: '2', toId: '3', reasonId: '62', message: 'Thanks for sorting the rota!', created: iso(-2, 11) }],
    holidayTypes: [
      { id: '70', name: 'Annual leave', is_deductible: true, is_active: true, is_default: true, is_admin: false },
      { id: '71', name: 'Sick', is_deductible: false, is_active: true, is_default: false, is_admin: false },
      { id: '72', name: 'TOIL', is_deductible: true, is_active: true, is_default: false, is_admin: false },
      { id: '73', name: 'Compassionate', is_deductible: false, is_active: true, is_default: false, is_admin: true },
    ],
    declineReasons: [{ id: '75', name: 'Not enough cover' }, { id: '76', name: 'Busy period' }, { id: '77', name: 'Please pick other dates' }],
    blockedDays: [
      { id: '78', day: workday(date(45)), type: 'company', description: 'Office closed for stocktake', is_public_holiday: false },
      ...[year, year + 1].flatMap((y, i) => [[`${y}-01-01`, 'New Year\'s Day'], [`${y}-12-25`, 'Christmas Day'], [`${y}-12-26`, 'Boxing Day']]
        .map(([day, description], j) => ({ id: String(200 + i * 3 + j), day, type: 'public_holiday', description, is_public_holiday: true }))),
    ],
    holidays: [
      { id: '80', userId: '3', typeId: '70', comment: 'Family visit', status: 'approved', isCancelled: false, bookedById: '3',
        days: [{ id: '801', day: approved, type: 'full' }, { id: '802', day: nextWorkday(approved), type: 'full' }],
        created: date(-10), updated: date(-9), response: { byId: '2', message: null, created: iso(-9) } },
      { id: '81', userId: '3', typeId: '70', comment: 'Long weekend', status: 'pending', isCancelled: false, bookedById: '3',
        days: [{ id: '811', day: pending, type: 'full' }, { id: '812', day: nextWorkday(pending), type: 'morning' }],
        created: date(-1), updated: date(-1), response: null },
    ],
    toil: [{ id: '85', userId: '3', amount: 1, reason: 'Weekend stocktake', awardedById: '2', year, created: iso(-20) }],
    // Post and event ids are longer than two characters: the app takes shorter ids for items not saved yet.
    posts: [
      { id: '900', title: 'Welcome to the new Nomify app', body: 'Please read the staff handbook attached and tap Read when done.',
        authorId: '2', authorIsCompany: true, isPriority: true, image: '/files/post-welcome.png', action: 'read',
        created: iso(-3), updated: iso(-3), departments: [], users: [], conversationId: '95', actions: [{ id: '93', userId: '2', created: iso(-3) }] },
      { id: '910', title: 'Bake sale on Friday', body: 'Cakes in the kitchen from 11am, all money to charity.', authorId: '3',
        authorIsCompany: false, isPriority: false, image: null, action: null, created: iso(-1), updated: iso(-1),
        departments: [], users: [], conversationId: null, actions: [] },
    ],
    events: [{ id: '920', name: 'Summer party', description: 'Food, drinks and games on the roof terrace.', when: iso(21, 17),
      hostId: '2', hostIsCompany: true, location: { name: 'Head Office roof terrace', postcode: 'EC1A 1AA', latitude: 51.5202, longitude: -0.0977 },
      image: '/files/event-party.png', created: iso(-4), updated: iso(-4), going: ['2'], departments: [], users: [], conversationId: null }],
    conversations: [{ id: '95', resourceId: '900', messages: [msg('96', '3', 'Read it, thanks!', -2), msg('97', '2', 'Great, thanks Sam.', -2)] }],
    notifications: [
      { id: '110', userId: '3', resourceId: '80', title: 'Leave approved', description: 'Alex Morgan approved your leave request.', time: iso(-9), authorId: '2', isRead: true, route: 'holiday' },
      { id: '111', userId: '3', resourceId: '66', title: 'You received a star', description: 'Alex Morgan gave you a star for Above and beyond.', time: iso(-2, 11), authorId: '2', isRead: false, route: 'profile' },
      { id: '112', userId: '3', resourceId: '95', title: 'New comment', description: 'Alex Morgan commented on Welcome to the new Nomify app.', time: iso(-2, 10), authorId: '2', isRead: false, route: 'main' },
      { id: '113', userId: '2', resourceId: '81', title: 'Leave request', description: 'Sam Taylor asked for 1.5 days of Annual leave.', time: iso(-1), authorId: '3', isRead: false, route: 'holiday' },
    ],
    feedback: [{ id: '120', name: 'Staff survey', description: 'Five quick questions about working at Valledor.', answers: [],
      questions: [
        { id: '121', text: 'How happy are you at work?', type: 'rating', is_required: true },
        { id: '122', text: 'Would you recommend us as an employer?', type: 'yesNo', is_required: true },
        { id: '123', text: 'Do you have the tools you need?', type: 'multiChoice', is_required: false },
        { id: '124', text: 'Anything else to tell us?', type: 'text', is_required: false },
      ] }],
    documents: [
      { id: '100', resourceId: '900', name: 'Staff handbook.pdf', file: 'handbook.pdf', ext: 'pdf', isPublished: true, kind: 'document', importSummary: null, processed: false },
      { id: '101', resourceId: '1', name: 'Holiday policy.pdf', file: 'holiday-policy.pdf', ext: 'pdf', isPublished: true, kind: 'document', importSummary: null, processed: false },
    ],
    vendors: [{ id: '130', name: 'Amazon', website: 'https://www.amazon.co.uk', logo: '/files/vendor-amazon.png' },
      { id: '131', name: 'Costa', website: 'https://www.costa.co.uk', logo: '/files/vendor-costa.png' }],
    rewards: [
      { id: '135', vendorId: '130', amount: 2500, currency: 'GBP', code: 'AMZ-7Q2K-PL4D', expiry: iso(180, 0), userId: '3', isRedeemed: false },
      { id: '136', vendorId: '130', amount: 2500, currency: 'GBP', code: 'AMZ-9X3M-RT8W', expiry: iso(180, 0), userId: null, isRedeemed: false },
      { id: '137', vendorId: '130', amount: 2500, currency: 'GBP', code: 'AMZ-4B6N-YH2C', expiry: iso(180, 0), userId: null, isRedeemed: false },
      { id: '138', vendorId: '131', amount: 1000, currency: 'GBP', code: 'COSTA-5521-8830', expiry: iso(90, 0), userId: null, isRedeemed: false },
    ],
    domains: [{ id: '140', domain: 'valledor.test' }],
    themes: [
      { id: '13013909040530567', name: 'Nomify Blue', colors: { 'color.rgb.primary.default': [0, 94, 184], 'color.rgb.primary.medium': [0, 75, 147], 'color.rgb.primary.dark': [0, 56, 110] } },
      { id: '13013909040530558', name: 'Red', colors: { 'color.rgb.primary.default': [211, 47, 47], 'color.rgb.primary.medium': [183, 28, 28], 'color.rgb.primary.dark': [127, 0, 0] } },
      { id: '13013909040530559', name: 'Green', colors: { 'color.rgb.primary.default': [56, 142, 60], 'color.rgb.primary.medium': [46, 125, 50], 'color.rgb.primary.dark': [27, 94, 32] } },
    ],
    devices: [], support: [], signups: [], resets: [],
  };
}

module.exports = { seed, files };
