#!/bin/bash
# Builds the app and runs its tests, with the stubs/ replacement server started for them.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh target/stubs
trap 'bash stubs/server/stop.sh target/stubs' EXIT
mvn -B test "$@"
