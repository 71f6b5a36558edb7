#!/bin/bash
# Starts the app as its launcher does: MainActivity under Robolectric, with the servers up and the sample site
# (or the content folder in SITE_CONTENT). An optional link (app://..., a station URL) is handed in the way a push
# hands it ("com.parse.Data"); the steps after it (tap:<text>, type:<view id name>=<text>, back) act on what shows.
# Prints what shows at the start and after each step, and writes target/screen.png and target/drawer.png.
set -uo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
cd "$ROOT"
LINK="${1:-}"
shift || true
mkdir -p target
printf '%s\n' "$@" >target/start-steps.txt
scripts/servers-start.sh || exit 1
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dlink="$LINK" -Dsteps="$ROOT/target/start-steps.txt"
rc=$?
scripts/servers-stop.sh
exit $rc
