#!/usr/bin/env bash
# Stand-in replacement server for local runs and tests: stops the server that start.sh started.
#   bash stubs/server/stop.sh STATE_DIR [--clean-hosts]   (--clean-hosts also drops the /etc/hosts block)
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 STATE_DIR [--clean-hosts]" >&2; exit 2; }
STATE="$1"
PID="$(cat "$STATE/server.pid" 2>/dev/null || true)"
if [ -n "$PID" ] && grep -qs "server.py" "/proc/$PID/cmdline"; then
    kill -TERM "$PID"
    for _ in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
    if kill -0 "$PID" 2>/dev/null; then kill -KILL "$PID"; fi
    echo "stand-in server stopped (pid $PID)"
else
    echo "stand-in server not running"
fi
rm -f "$STATE/server.pid"
if [ "${2:-}" = "--clean-hosts" ]; then
    "${PYTHON:-python3}" - <<'PYEOF'
import re
begin, end = "# BEGIN welvilin stand-in server (stubs/server/start.sh)", "# END welvilin stand-in server"
text = open("/etc/hosts").read()
new = re.sub(r"\n?" + re.escape(begin) + r".*?" + re.escape(end) + r"\n?", "\n", text, flags=re.S)
if new != text:
    with open("/etc/hosts", "w") as f:
        f.write(new.rstrip("\n") + "\n")
PYEOF
fi
