#!/bin/bash
# Stops what scripts/servers-start.sh started (site, Parse Server, PostgreSQL) and removes their throwaway data.
RUN="${SERVERS_DIR:-/tmp/klaq-servers}"
cd /
for name in site parse-server; do
    if [ -f "$RUN/$name.pid" ]; then
        pid="$(cat "$RUN/$name.pid")"
        kill "$pid" 2>/dev/null
        for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
done
if [ -f "$RUN/pg/postmaster.pid" ]; then
    PG_BIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"
    runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$RUN/pg" -m fast -w stop >/dev/null 2>&1 || kill "$(cat "$RUN/postgres.pid")" 2>/dev/null
fi
rm -rf "$RUN"
echo "servers stopped"
