#!/bin/bash
# Starts the servers the app talks to, all on loopback: a throwaway PostgreSQL cluster, Parse Server (/parse on 1337)
# and the station-site replacement (stubs/site, port 80). Run as root. Stop with scripts/servers-stop.sh.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
RUN="${SERVERS_DIR:-/tmp/klaq-servers}"       # pid files, logs and the throwaway database
PG_PORT="${PG_PORT:-5433}"
PARSE_PORT="${PARSE_PORT:-1337}"
SITE_PORT="${SITE_PORT:-80}"
APP_ID="klaq-branded"                         # R.string.parse_server_application_id
MASTER_KEY="${PARSE_MASTER_KEY:-klaq-local-master-key}"

# what a fresh machine lacks
command -v initdb >/dev/null 2>&1 || ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || {
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql; }
[ -d "$ROOT/node_modules/parse-server" ] || (cd "$ROOT" && npm ci --no-audit --no-fund)
PG_BIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"

# leftovers of an earlier run go first
"$ROOT/scripts/servers-stop.sh" >/dev/null 2>&1 || true
mkdir -p "$RUN/pg"
chown postgres: "$RUN/pg"
chmod 700 "$RUN/pg"
cd "$RUN"   # postgres must be able to enter the working directory

runuser -u postgres -- "$PG_BIN/initdb" -D "$RUN/pg" -U postgres -A trust -E UTF8 --locale=C -N >"$RUN/initdb.log" 2>&1
runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$RUN/pg" -l "$RUN/pg/postgres.log" -w -t 60 \
    -o "-p $PG_PORT -k $RUN/pg -c listen_addresses=127.0.0.1" start >/dev/null
head -1 "$RUN/pg/postmaster.pid" >"$RUN/postgres.pid"
runuser -u postgres -- "$PG_BIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U postgres parse

# files (chat photos) go to $RUN/files; the app's users are anonymous Parse users; sample rows may name their objectId
nohup node "$ROOT/node_modules/parse-server/bin/parse-server" --appId "$APP_ID" --masterKey "$MASTER_KEY" \
    --databaseURI "postgres://postgres@127.0.0.1:$PG_PORT/parse" --host 127.0.0.1 --port "$PARSE_PORT" \
    --mountPath /parse --serverURL "http://127.0.0.1:$PARSE_PORT/parse" --allowClientClassCreation true \
    --allowCustomObjectId true --filesAdapter @parse/fs-files-adapter --fileUpload '{"enableForAnonymousUser": true}' \
    >"$RUN/parse-server.log" 2>&1 </dev/null &
cd "$ROOT"
echo $! >"$RUN/parse-server.pid"
nohup node stubs/site/server.js --port "$SITE_PORT" --content "${SITE_CONTENT:-$ROOT/stubs/site/content}" --data "$RUN/site-data" \
    >"$RUN/site.log" 2>&1 </dev/null &
echo $! >"$RUN/site.pid"

wait_for() {  # name url log
    for _ in $(seq 1 120); do
        node -e 'fetch(process.argv[1]).then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))' "$2" && return 0
        sleep 0.5
    done
    echo "$1 did not answer at $2; last log lines:" >&2
    tail -20 "$3" >&2
    return 1
}
wait_for "Parse Server" "http://127.0.0.1:$PARSE_PORT/parse/health" "$RUN/parse-server.log"
wait_for "station site" "http://127.0.0.1:$SITE_PORT/app-homepage/" "$RUN/site.log"
# the sample rows the jobs read from Parse (alert channels, alerts, alarm sounds, landings and coupons, the event
# map's landmarks, sponsors and settings), put in through its REST API
node -e '
const [file, url, app, key] = process.argv.slice(1);
const data = JSON.parse(require("fs").readFileSync(file, "utf8"));
(async function () {
    for (const name of Object.keys(data)) for (const row of data[name]) {
        const answer = await fetch(url + "/classes/" + name, {method: "POST", body: JSON.stringify(row),
            headers: {"X-Parse-Application-Id": app, "X-Parse-Master-Key": key, "Content-Type": "application/json"}});
        if (!answer.ok) { console.error(name + ": " + await answer.text()); process.exit(1); }
    }
})();' "$ROOT/stubs/parse/sample-data.json" "http://127.0.0.1:$PARSE_PORT/parse" "$APP_ID" "$MASTER_KEY"
echo "servers up: postgres 127.0.0.1:$PG_PORT, parse http://127.0.0.1:$PARSE_PORT/parse (app id $APP_ID), site http://127.0.0.1:$SITE_PORT/ (logs in $RUN)"
