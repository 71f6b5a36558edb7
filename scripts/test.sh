#!/bin/bash
# Builds the app and runs its tests against local servers: PostgreSQL + Parse Server, and the station-site
# replacement serving a copy of the sample site (target/test-site) that the tests may change.
set -uo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
cd "$ROOT"
rm -rf target/test-site && mkdir -p target && cp -r stubs/site/content target/test-site
SITE_CONTENT="$ROOT/target/test-site" scripts/servers-start.sh || exit 1
mvn -B test "$@"
rc=$?
scripts/servers-stop.sh
exit $rc
