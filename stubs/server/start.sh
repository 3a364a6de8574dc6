#!/usr/bin/env bash
# Stand-in replacement server for local runs and tests: starts stubs/server/server.py, the local
# replacement of the app's https://*.example back end, auth service and tunnel nodes (not the real
# service). Run as root: it binds ports 443/53/500 and adds a marked block to /etc/hosts.
#   bash stubs/server/start.sh STATE_DIR      (stop with: bash stubs/server/stop.sh STATE_DIR)
# Makes once, in STATE_DIR: ca.pem/ca.key (test CA), server.crt/server.key (SANs = every *.example
# host), truststore.p12 (PKCS12, password "changeit", holds the CA) for the test JVM:
#   -Djavax.net.ssl.trustStore=STATE_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   -Djavax.net.ssl.trustStoreType=PKCS12
# Node ips 127.0.0.2-9 need no alias: all of 127.0.0.0/8 is local on Linux.
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 STATE_DIR" >&2; exit 2; }
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
mkdir -p "$1"
STATE="$(cd "$1" && pwd)"
PY="${PYTHON:-python3}"
cd "$STATE"

# Every *.example host name the app uses (code and the hosts the server routes).
HOSTS="$( { "$PY" "$HERE/server.py" --print-hosts
            grep -rhoE 'https://[a-z0-9.-]+\.example' "$ROOT/src/main/java" 2>/dev/null | sed 's#^https://##' || true
            grep -rhoE '"[a-z0-9.-]+\.example[:/"]' "$ROOT/src/main/java" 2>/dev/null | tr -d '":/' || true
          } | grep -E '^[a-z0-9.-]+\.example$' | sort -u )"

if [ ! -s ca.pem ] || [ ! -s ca.key ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout ca.key -out ca.pem \
        -subj "/CN=Welvilin stand-in test CA" \
        -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
    rm -f server.crt truststore.p12
fi
if [ ! -s server.crt ] || [ ! -s server.key ] || [ "$(cat cert-hosts.txt 2>/dev/null)" != "$HOSTS" ]; then
    { printf 'subjectAltName='; echo "$HOSTS" | sed 's/^/DNS:/' | paste -sd, - | sed 's/$/,IP:127.0.0.1/'
      echo 'basicConstraints=CA:FALSE'
      echo 'keyUsage=critical,digitalSignature,keyEncipherment'
      echo 'extendedKeyUsage=serverAuth'; } > server.ext
    openssl req -new -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=vpn-service.example" 2>/dev/null
    openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -set_serial "0x$(openssl rand -hex 8)" \
        -days 825 -sha256 -extfile server.ext -out server.crt 2>/dev/null
    chmod 600 server.key ca.key
    echo "$HOSTS" > cert-hosts.txt
fi
if [ ! -s truststore.p12 ]; then
    keytool -importcert -noprompt -alias welvilin-stand-in-ca -file ca.pem -keystore truststore.p12 \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

# /etc/hosts: one marked block, rewritten in place (the file may be a bind mount).
"$PY" - "$HOSTS" <<'PYEOF'
import re, sys
begin, end = "# BEGIN welvilin stand-in server (stubs/server/start.sh)", "# END welvilin stand-in server"
text = open("/etc/hosts").read()
text = re.sub(r"\n?" + re.escape(begin) + r".*?" + re.escape(end) + r"\n?", "\n", text, flags=re.S)
block = "\n".join([begin] + [f"127.0.0.1 {h}" for h in sys.argv[1].split()] + [end])
new = text.rstrip("\n") + "\n" + block + "\n"
if new != open("/etc/hosts").read():
    with open("/etc/hosts", "w") as f:
        f.write(new)
PYEOF

PID="$(cat server.pid 2>/dev/null || true)"
if [ -n "$PID" ] && grep -qs "server.py" "/proc/$PID/cmdline"; then
    echo "stand-in server already running (pid $PID)"
else
    rm -f server.pid
    setsid nohup "$PY" "$HERE/server.py" --state "$STATE" --pid-file "$STATE/server.pid" \
        >>"$STATE/server.log" 2>&1 </dev/null &
fi

# Ready when https://vpn-service.example/api/staticnodes answers through the CA.
if ! "$PY" - "$STATE/ca.pem" <<'PYEOF'
import ssl, sys, time, urllib.request
ctx = ssl.create_default_context(cafile=sys.argv[1])
for _ in range(60):
    try:
        with urllib.request.urlopen("https://vpn-service.example/api/staticnodes", context=ctx, timeout=2) as r:
            if r.status == 200:
                sys.exit(0)
    except Exception as e:
        last = e
    time.sleep(0.5)
print("stand-in server did not answer:", last, file=sys.stderr)
sys.exit(1)
PYEOF
then
    tail -n 20 "$STATE/server.log" >&2
    exit 1
fi
echo "stand-in server up (pid $(cat "$STATE/server.pid")), state $STATE, log $STATE/server.log"
