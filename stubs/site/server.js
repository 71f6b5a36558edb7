// Stands in for the station's "Carbon" CMS site: serves its JSON pages and files from a content folder and does the work of its POST endpoints.
// Usage: node server.js [--port 80] [--content DIR] [--data DIR]  (or env SITE_PORT, SITE_CONTENT, SITE_DATA)
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const zlib = require('zlib');

function arg(name, env, def) {
    const i = process.argv.indexOf('--' + name);
    return i > 0 && process.argv[i + 1] ? process.argv[i + 1] : (process.env[env] || def);
}

const port = parseInt(arg('port', 'SITE_PORT', '80'), 10);
const content = path.resolve(arg('content', 'SITE_CONTENT', path.join(__dirname, 'content')));
const dataDir = path.resolve(arg('data', 'SITE_DATA', path.join(os.tmpdir(), 'station-site-data')));
fs.mkdirSync(dataDir, { recursive: true });

const types = {
    '.json': 'application/json; charset=utf-8', '.html': 'text/html; charset=utf-8', '.css': 'text/css', '.js': 'application/javascript',
    '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif', '.mp3': 'audio/mpeg', '.aac': 'audio/aac',
    '.m3u8': 'application/vnd.apple.mpegurl', '.mp4': 'video/mp4', '.m4a': 'audio/mp4', '.pls': 'audio/x-scpls', '.ts': 'video/mp2t', '.wav': 'audio/wav', '.txt': 'text/plain'
};

// Posted data is kept in one JSON file per endpoint in the data folder, read back at start.
function load(name, def) {
    try { return JSON.parse(fs.readFileSync(path.join(dataDir, name + '.json'), 'utf8')); } catch (e) { return def; }
}
const store = { subscribers: load('subscribers', {}), analytics: load('analytics', []), votes: load('votes', {}), adEvents: load('adEvents', []) };
function save(name) {
    fs.writeFileSync(path.join(dataDir, name + '.json'), JSON.stringify(store[name], null, 1));
}

// POST endpoints: path -> [store name, handler(body) -> [status, answer]]
const posts = {
    '/rest/carbon/api/sailthru/subscribe': ['subscribers', function (b) {
        if (typeof b.email !== 'string' || b.email.indexOf('@') < 1) return [400, { ok: false, error: 'a valid email is required' }];
        store.subscribers[b.email.toLowerCase()] = Object.assign({ subscribedAt: new Date().toISOString() }, b.vars || {});
        return [200, { ok: true, email: b.email }];
    }],
    '/rest/high/api/cogitoergosum': ['analytics', function (b) {
        store.analytics.push(Object.assign({ receivedAt: new Date().toISOString() }, b));
        return [200, { ok: true }];
    }],
    '/rest/carbon/api/poll/votenow': ['votes', function (b) {
        if (b.action !== 'media_poll_vote' || !b.poll_id || !b.answer_id) return [200, { message: 'Your vote could not be counted.', failed: 1 }];
        const poll = store.votes[(b.post_id || '') + '-' + b.poll_id] = store.votes[(b.post_id || '') + '-' + b.poll_id] || {};
        poll[b.answer_id] = (poll[b.answer_id] || 0) + 1;
        return [200, { message: 'Thanks for voting!', votes: poll }];
    }]
};

// The weather service's two calls (weather.com v3 shapes), for the sample places of weather-locations.json: where a
// postal code is, and a forecast computed for that place and this hour. An unknown code answers 404, as the service does.
const places = JSON.parse(fs.readFileSync(path.join(__dirname, 'weather-locations.json'), 'utf8'));
// each sky with the colour of its picture (a plain placeholder, dark enough for the white text over it)
const skies = [[32, 'Sunny', '1565c0'], [34, 'Mostly Sunny', '00695c'], [30, 'Partly Cloudy', '6a1b9a'], [28, 'Mostly Cloudy', '4e342e'],
    [26, 'Cloudy', '424242'], [11, 'Showers', 'ad1457']];
const days = ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'];

// A PNG picture of one colour ('rrggbb'), the whole of it: the plain placeholder of a picture the outside services send.
function placeholderImage(colour, width, height) {
    const chunk = function (type, data) {
        const length = Buffer.alloc(4), crc = Buffer.alloc(4), body = Buffer.concat([Buffer.from(type), data]);
        length.writeUInt32BE(data.length);
        crc.writeUInt32BE(zlib.crc32(body));
        return Buffer.concat([length, body, crc]);
    };
    const header = Buffer.alloc(13);
    header.writeUInt32BE(width, 0);
    header.writeUInt32BE(height, 4);
    header.set([8, 2], 8); // 8 bits a channel, RGB
    const row = Buffer.concat([Buffer.alloc(1), Buffer.from(colour.repeat(width), 'hex')]);
    return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', header),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(new Array(height).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// Temperature (F) at a UTC time: colder away from the equator and in winter, a little different each day, warmest at
// 3 PM local time.
function temperature(place, time) {
    const local = new Date(time.getTime() + place.lon / 15 * 3600000);
    const season = Math.cos(2 * Math.PI * (local.getUTCMonth() * 30.4 + local.getUTCDate() - 200) / 365);
    const hour = local.getUTCHours() + local.getUTCMinutes() / 60;
    const weatherOfTheDay = 4 * Math.sin(Math.floor(local.getTime() / 86400000) * 1.7 + place.lon);
    return Math.round(92 - Math.abs(place.lat) * 0.8 + 12 * season + weatherOfTheDay + 9 * Math.cos(2 * Math.PI * (hour - 15) / 24));
}

function sky(place, dayIndex) {
    return skies[(Math.round(Math.abs(place.lat * 7 + place.lon * 3)) + dayIndex) % skies.length];
}

function forecast(place, now) {
    const hours = [], dayOfWeek = [], narrative = [], icons = [], highs = [], lows = [];
    for (let i = 1; i <= 10; i++) hours.push(new Date(Math.floor(now / 3600000 + i) * 3600000));
    const local = new Date(now + place.lon / 15 * 3600000);
    for (let d = 0; d < 7; d++) {
        const day = new Date(Date.UTC(local.getUTCFullYear(), local.getUTCMonth(), local.getUTCDate() + d) - place.lon / 15 * 3600000);
        const high = temperature(place, new Date(day.getTime() + 15 * 3600000)), low = temperature(place, new Date(day.getTime() + 3 * 3600000));
        dayOfWeek.push(days[(local.getUTCDay() + d) % 7]);
        // the day parts alternate day and night; the clear to mostly cloudy night skies have the code one lower
        icons.push(sky(place, d)[0], sky(place, d)[0] >= 28 ? sky(place, d)[0] - 1 : sky(place, d)[0]);
        highs.push(high);
        lows.push(low);
        narrative.push(sky(place, d)[1] + '. Highs ' + high + ' and lows ' + low + '.');
    }
    const skyNow = sky(place, 0);
    const skyAt = function (t) { return sky(place, Math.floor((t.getTime() - now) / 86400000 + local.getUTCHours() / 24)); };
    return {
        'v3-wx-observations-current': {temperature: temperature(place, new Date(now)), wxPhraseLong: skyNow[1], iconCode: skyNow[0],
            temperatureMaxSince7Am: highs[0], temperatureMin24Hour: lows[0]},
        'v3-wx-forecast-hourly-2day': {validTimeUtc: hours.map(function (t) { return t.getTime() / 1000; }),
            iconCode: hours.map(function (t) { return skyAt(t)[0]; }), temperature: hours.map(function (t) { return temperature(place, t); }),
            precipChance: hours.map(function (t) { return skyAt(t)[0] === 11 ? 60 : skyAt(t)[0] <= 28 ? 20 : 0; })},
        'v3-wx-forecast-daily-10day': {narrative: narrative, dayOfWeek: dayOfWeek, daypart: [{iconCode: icons}], temperatureMax: highs, temperatureMin: lows}
    };
}

function weather(pathname, query, res) {
    if (pathname.startsWith('/weather-images/')) {
        // the condition's picture, <icon code>.jpg, a phone screen's background
        const shown = skies.find(function (s) { return s[0] === parseInt(path.basename(pathname), 10); });
        return shown ? send(res, 200, placeholderImage(shown[2], 360, 640), 'image/png') : send(res, 404, { error: 'no picture' });
    }
    const zip = (query.get('postalKey') || '').split(':')[0];
    const place = places[zip];
    if (!place) return send(res, 404, {errors: [{error: {code: 'LOC-0004', message: 'No location was found for ' + zip}}]});
    if (pathname === '/v3/location/point') {
        return send(res, 200, {location: {postalCode: zip, city: place.city, adminDistrictCode: place.state, latitude: place.lat, longitude: place.lon}});
    }
    send(res, 200, forecast(place, Date.now()));
}

// The live stream: a sliding HLS playlist over the stream folder's segments (segment-0.ts, segment-1.ts, ...), which
// play in a loop, each loop after a discontinuity, as a live station's stream goes on.
const segmentSeconds = 2.043356;
function livePlaylist(res) {
    const count = fs.readdirSync(path.join(content, 'stream')).filter(function (f) { return /^segment-\d+\.ts$/.test(f); }).length;
    if (!count) return send(res, 404, { error: 'no stream segments' });
    const first = Math.floor(Date.now() / 1000 / segmentSeconds) - 2;
    let playlist = '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:' + first +
        '\n#EXT-X-DISCONTINUITY-SEQUENCE:' + Math.floor(first / count) + '\n';
    for (let m = first; m < first + 3; m++) {
        if (m > first && m % count === 0) playlist += '#EXT-X-DISCONTINUITY\n';
        playlist += '#EXTINF:' + segmentSeconds.toFixed(3) + ',\nsegment-' + (m % count) + '.ts\n';
    }
    send(res, 200, playlist, types['.m3u8']);
}

// Song artwork search in the iTunes search answer's shape, over a small table of the sample stream's songs.
const songs = [{ artistName: 'Sample Band', trackName: 'Sample Song', collectionName: 'Sample Album' }];
function songSearch(query, res) {
    const term = (query.get('term') || '').toLowerCase();
    const found = songs.filter(function (s) { return term.indexOf(s.artistName.toLowerCase()) >= 0 && term.indexOf(s.trackName.toLowerCase()) >= 0; })
        .slice(0, parseInt(query.get('limit') || '50', 10)).map(function (s) {
            return Object.assign({ wrapperType: 'track', kind: 'song',
                artworkUrl100: 'http://127.0.0.1/itunes/art/' + encodeURIComponent(s.trackName) + '/100x100bb.jpg' }, s);
        });
    send(res, 200, { resultCount: found.length, results: found });
}

// A song's artwork, /itunes/art/<name>/<width>x<height>bb.jpg: a colour of its own for each name, at the size asked for.
const artColours = ['558b2f', 'c2185b', '5d4037', '7b1fa2', 'ef6c00'];
function artwork(pathname, res) {
    const name = decodeURIComponent(pathname.split('/')[3] || ''), size = (/(\d+)x(\d+)/.exec(path.basename(pathname)) || [0, 100, 100]);
    const colour = artColours[Array.from(name).reduce(function (sum, c) { return sum + c.charCodeAt(0); }, 0) % artColours.length];
    send(res, 200, placeholderImage(colour, parseInt(size[1], 10), parseInt(size[2], 10)), 'image/png');
}

function send(res, status, body, type) {
    res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8' });
    res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

// GET: a folder answers its index.html (a web page) or else its index.json, a file is sent as it is.
function serveFile(pathname, res) {
    let file;
    try { file = path.join(content, path.normalize('/' + decodeURIComponent(pathname))); } catch (e) { return send(res, 400, { error: 'bad path' }); }
    fs.stat(file, function (err, st) {
        const folder = !err && st.isDirectory();
        const target = folder ? path.join(file, fs.existsSync(path.join(file, 'index.html')) ? 'index.html' : 'index.json') : file;
        fs.readFile(target, function (err2, data) {
            if (err2) return send(res, 404, { error: 'not found' });
            send(res, 200, data, types[path.extname(target).toLowerCase()] || 'application/octet-stream');
        });
    });
}

http.createServer(function (req, res) {
    const url = new URL(req.url, 'http://localhost');
    const pathname = url.pathname;
    const key = pathname.replace(/\/+$/, '');
    console.log(new Date().toISOString(), req.method, req.url);
    if (posts[key] && req.method === 'GET') return send(res, 200, store[posts[key][0]]);
    if (req.method === 'POST') {
        if (!posts[key]) return send(res, 404, { error: 'not found' });
        let raw = '';
        req.on('data', function (c) { raw += c; });
        req.on('end', function () {
            let body;
            try { body = JSON.parse(raw || '{}'); } catch (e) { return send(res, 400, { ok: false, error: 'body is not JSON' }); }
            if (body === null || typeof body !== 'object') return send(res, 400, { ok: false, error: 'body is not a JSON object' });
            const answer = posts[key][1](body);
            save(posts[key][0]);
            send(res, answer[0], answer[1]);
        });
        return;
    }
    if (req.method !== 'GET' && req.method !== 'HEAD') return send(res, 405, { error: 'method not allowed' });
    if (pathname.startsWith('/v3/') || pathname.startsWith('/weather-images/')) return weather(pathname, url.searchParams, res);
    if (pathname === '/stream/live.m3u8') return livePlaylist(res);
    // an ad's tracking call (impression, confirmation) is counted; GET /ads lists them
    if (pathname === '/ads') return send(res, 200, store.adEvents);
    if (pathname.startsWith('/ads/')) {
        store.adEvents.push({ event: pathname.substring(5), ad: url.searchParams.get('ad'), receivedAt: new Date().toISOString() });
        save('adEvents');
        return send(res, 200, { ok: true });
    }
    if (pathname === '/itunes/search') return songSearch(url.searchParams, res);
    if (pathname.startsWith('/itunes/art/')) return artwork(pathname, res);
    serveFile(pathname, res);
}).listen(port, '127.0.0.1', function () {
    console.log('station site on http://127.0.0.1:' + port + ' serving ' + content + ', data in ' + dataDir);
});
