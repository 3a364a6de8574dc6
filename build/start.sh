#!/bin/bash
# Starts the program: the stubs/ replacement server, then the app in Robolectric through its
# manifest (src/test/java/net/welvilin/vpn/ng/ProgramStart.kt). Prints the screen's text and
# writes it to target/screen.png (or the path given).
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh target/stubs
trap 'bash stubs/server/stop.sh target/stubs' EXIT
mvn -B -q test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.png="$(realpath -m "${1:-target/screen.png}")"
