#!/usr/bin/env bash
# Launcher: stubs/run-app.sh LAT LNG [COUNTRY] runs the app under Robolectric (stubs/host/AppHost)
# against the stand-in server and prints the action bar title and the station list.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhost.lat="${1:-40.7580}" -Dhost.lng="${2:--73.9855}" -Dhost.country="${3:-US}" \
  | sed -e 's/\x1b\[[0-9;]*m//g' | sed -n '/^== /,/^$/p'
