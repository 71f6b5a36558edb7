#!/bin/bash
# Starts the app as its launcher does: MainActivity under Robolectric, with the servers up and the sample site.
# An optional link (app://..., a station URL) is handed in the way a push hands it ("com.parse.Data").
# Prints the screen's visible texts and writes target/screen.png.
set -uo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
cd "$ROOT"
scripts/servers-start.sh || exit 1
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dlink="${1:-}"
rc=$?
scripts/servers-stop.sh
exit $rc
