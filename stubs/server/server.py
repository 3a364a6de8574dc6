#!/usr/bin/env python3
"""Stand-in replacement server for local runs and tests of the VPN client (net.welvilin.vpn.ng).

This is NOT the product's back end. It re-implements, from the client code in src/main/java only,
every https://*.example endpoint the app calls, the auth TCP exchange and the tunnel nodes, so the
app can run under Robolectric on a machine with no network. Python 3 standard library only.

  python3 stubs/server/server.py --state DIR        (normally started by stubs/server/start.sh)

Listens on: HTTPS 127.0.0.1:443 and 127.0.0.1:10012 (routed by Host header + path), auth TCP
127.0.0.1:10009 (which also hands out the free servers' profiles), on every node ip of nodes.json the
tunnel ports UDP 10008/500/10006/53/10023/7879 and TCP 10008/1723/10006/18085/443, and on every vnode
publicIp the free node's UDP 1194. State (accounts, RTT, conf, backups, reports) lives in DIR.
https://operator.example/outage (form ip, down=1|0) is the operator's switch that takes a node's tunnel ports down
(and the profile of a free server on it).
"""
import argparse, base64, email.parser, email.policy, hashlib, hmac, html, json, math, os, re, secrets
import selectors, signal, socket, socketserver, ssl, struct, sys, threading, time, traceback, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CAPTCHA_URL = "https://vpn-service.example/signin_captcha"   # exact string UiServiceSignIn compares
CONVERT_URL = "https://vpnservice.example/signup/guest/convert?token="
MAX_FAILURES, FAIL_WINDOW, LOCK_SECONDS = 5, 15 * 60, 30 * 60   # captcha rule, see signin()
JWT_LIFETIME = 30 * 86400
PBKDF2_ROUNDS = 120_000
WELCOME_CREDITS = 5.0            # regular accounts start with some credit and a 30-day trial of every item
TRIAL_SECONDS = 30 * 86400
DEFAULT_HOP_RTT = 80.0           # ms for a client->node hop when the account uploaded no RTT for that node
HOP_PENALTY = 5.0                # added to the path cost per relay node
MAX_BODY = 64 * 1024 * 1024
MAX_BACKUPS = 20
USERNAME_RE = re.compile(r"[a-z0-9][a-z0-9._-]{2,31}")
EMAIL_RE = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s.]+")
GUEST_KEY_RE = re.compile(r"[0-9a-f]{48}")
GUEST_NAME_RE = re.compile(r"guest_[0-9a-f]{40}")
PCAP_MAGIC = {b"\xd4\xc3\xb2\xa1", b"\xa1\xb2\xc3\xd4", b"\x4d\x3c\xb2\xa1", b"\xa1\xb2\x3c\x4d"}

S = None  # the Store, set in main()


def log(msg):
    print(time.strftime("%Y-%m-%d %H:%M:%S"), msg, file=sys.stderr, flush=True)


def sha256(text):
    return hashlib.sha256(text.encode()).hexdigest()


class HttpError(Exception):
    def __init__(self, code, body):
        super().__init__(code)
        self.code, self.body = code, body


# --------------------------------------------------------------------------------------------- state
class Store:
    """All persistent state under DIR; one lock guards accounts.json and the per-account files."""

    def __init__(self, root, nodes_file):
        self.root = root
        self.lock = threading.RLock()
        for sub in ("rtt", "conf", "backup", "reports"):
            os.makedirs(os.path.join(root, sub), exist_ok=True)
        with open(nodes_file) as f:
            data = json.load(f)
        self.nodes, self.hints = data["nodes"], data["destination_hints"]
        self.items, self.vnodes = {i["iid"]: i for i in data.get("items", [])}, data.get("vnodes", [])
        secret_file = self.path("jwt_secret")
        if not os.path.exists(secret_file):
            fd = os.open(secret_file, os.O_WRONLY | os.O_CREAT | os.O_EXCL, 0o600)
            os.write(fd, secrets.token_hex(32).encode())
            os.close(fd)
        with open(secret_file) as f:
            self.secret = f.read().strip().encode()
        self.db = self.read_json("accounts.json", {"next_uid": 1001, "accounts": [], "convert_tokens": {}})
        self.failures = {}  # lower-cased sign-in name -> {"times": [...], "locked_until": t}
        self.outages = set()  # node ips whose tunnel ports answer nothing (operator.example /outage)

    def path(self, *parts):
        return os.path.join(self.root, *parts)

    def read_json(self, rel, default):
        try:
            with open(self.path(rel)) as f:
                return json.load(f)
        except FileNotFoundError:
            return default

    def write_json(self, rel, value):
        target = self.path(rel)
        tmp = f"{target}.{threading.get_ident()}.tmp"
        with open(tmp, "w") as f:
            json.dump(value, f, indent=1)
        os.replace(tmp, target)

    def save(self):
        self.write_json("accounts.json", self.db)

    # accounts
    def by_name(self, name):
        name = name.lower()
        return next((a for a in self.db["accounts"] if a["username"] == name), None)

    def by_uid(self, uid):
        return next((a for a in self.db["accounts"] if a["uid"] == uid), None)

    def by_guest_key(self, key):
        h = sha256(key)
        return next((a for a in self.db["accounts"] if a.get("guest_key_hash") == h), None)

    def new_account(self, username, lang, email=None, password=None, guest_key=None):
        uid = self.db["next_uid"]
        self.db["next_uid"] = uid + 1
        used = {a.get("vpn_ip") for a in self.db["accounts"]}
        vpn_ip = next((f"10.111.0.{n}" for n in range(2, 255) if f"10.111.0.{n}" not in used),
                      f"10.111.0.{2 + uid % 253}")
        acc = {"uid": uid, "username": username, "email": email, "created": int(time.time()),
               "guest": guest_key is not None, "guest_key_hash": sha256(guest_key) if guest_key else None,
               "ended": None, "tokens": [], "api_key": secrets.token_hex(16), "lang": lang, "vpn_ip": vpn_ip,
               "pay_credits": 0.0, "items": []}
        if password is not None:
            acc["pw"] = hash_password(password)
            self.make_regular(acc)
        self.db["accounts"].append(acc)
        self.save()
        return acc

    def make_regular(self, acc):
        acc["guest"], acc["guest_key_hash"] = False, None
        acc["pay_credits"] = max(acc.get("pay_credits", 0.0), WELCOME_CREDITS)
        acc["items"] = [{"iid": iid, "expires": int(time.time()) + TRIAL_SECONDS} for iid in self.items]

    def issue_token(self, acc):
        token = secrets.token_hex(32)
        acc["tokens"] = (acc["tokens"] + [sha256(token)])[-8:]
        return token

    @staticmethod
    def token_ok(acc, token):
        h = sha256(token)
        return any(hmac.compare_digest(h, t) for t in acc["tokens"])

    # captcha bookkeeping (kept in memory; a restart forgets the counters)
    def locked(self, key):
        entry = self.failures.get(key)
        return bool(entry and entry["locked_until"] > time.time())

    def record_failure(self, key):
        now = time.time()
        entry = self.failures.setdefault(key, {"times": [], "locked_until": 0})
        entry["times"] = [t for t in entry["times"] if now - t < FAIL_WINDOW] + [now]
        if len(entry["times"]) >= MAX_FAILURES:
            entry["times"], entry["locked_until"] = [], now + LOCK_SECONDS
            return True
        return False

    # per-account RTT
    def rtt(self, uid):
        return self.read_json(os.path.join("rtt", f"{uid}.json"), {})

    def node(self, sid):
        return next((n for n in self.nodes if n["sid"] == sid), None)


def hash_password(password):
    salt = secrets.token_bytes(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), salt, PBKDF2_ROUNDS)
    return f"pbkdf2_sha256${PBKDF2_ROUNDS}${salt.hex()}${digest.hex()}"


def check_password(stored, password):
    try:
        _, rounds, salt, digest = stored.split("$")
    except (AttributeError, ValueError):
        return False
    got = hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), int(rounds))
    return hmac.compare_digest(got.hex(), digest)


# ----------------------------------------------------------------------------------------------- JWT
def b64u(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def b64u_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def jwt_issue(acc):
    now = int(time.time())
    head = b64u(json.dumps({"alg": "HS256", "typ": "JWT"}, separators=(",", ":")).encode())
    body = b64u(json.dumps({"uid": acc["uid"], "username": acc["username"], "guest": acc["guest"],
                            "iat": now, "exp": now + JWT_LIFETIME, "iss": "vpn-service.example"},
                           separators=(",", ":")).encode())
    sig = hmac.new(S.secret, f"{head}.{body}".encode(), hashlib.sha256).digest()
    return f"{head}.{body}.{b64u(sig)}"


def jwt_verify(token):
    try:
        head, body, sig = token.split(".")
        if json.loads(b64u_decode(head)).get("alg") != "HS256":
            return None
        want = hmac.new(S.secret, f"{head}.{body}".encode(), hashlib.sha256).digest()
        if not hmac.compare_digest(want, b64u_decode(sig)):
            return None
        claims = json.loads(b64u_decode(body))
        return claims if claims.get("exp", 0) > time.time() and isinstance(claims.get("uid"), int) else None
    except (ValueError, TypeError, AttributeError):
        return None


# ----------------------------------------------------------------------------------- account replies
def user_json(acc, jwt, token=None):
    now = time.time()
    items = []
    for owned in acc.get("items", []):
        meta = S.items.get(owned["iid"], {})
        left = max(0, int(owned["expires"] - now))
        items.append({"active": 1 if left > 0 else 0, "currency": meta.get("currency", "USD"),
                      "icon_path": meta.get("icon_path", ""), "iid": owned["iid"], "name": meta.get("name", ""),
                      "price": meta.get("price", 0.0), "remain_days": left // 86400,
                      "remain_hours": left % 86400 // 3600, "tdiff": left})
    user = {"activated": 1, "alias_uid": 0, "api_key": acc["api_key"], "items": items, "jwt": jwt,
            "lang": acc.get("lang") or "en", "notifications": [], "pay_credits": acc["pay_credits"],
            "pay_credits_running_low": acc["pay_credits"] < 1.0, "pay_currency": "USD",
            "pay_exchange_rateto": 1.0, "pay_lasttime": None, "uid": acc["uid"], "username": acc["username"],
            "v4_user": 0, "v4_user_changable": None, "voucher": None, "tusage_pn_dom_ibytes": 0,
            "tusage_pn_dom_obytes": 0, "tusage_pn_int_ibytes": 0, "tusage_pn_int_obytes": 0,
            "guest": acc["guest"]}
    if token is not None:
        user["token_v3"] = token
    return user


def guest_identity(acc):
    return {"uid": acc["uid"], "username": acc["username"], "guest": acc["guest"]}


def validate_signup(username, password, email_addr):
    if not USERNAME_RE.fullmatch(username):
        return "Username must be 3-32 characters (letters, digits, '.', '_' or '-') starting with a letter or digit."
    if username.startswith("guest_"):
        return "Usernames starting with 'guest_' are reserved."
    if len(email_addr) > 254 or not EMAIL_RE.fullmatch(email_addr):
        return "Please enter a valid email address."
    if not 8 <= len(password) <= 128:
        return "Password must be 8 to 128 characters long."
    if password.lower() == username:
        return "Password must not be the same as the username."
    return None


def vpn_config(acc):
    """The "<kind>,<value>" list TunnelVpnConfigurer.configureVpn parses: address, default route, DNS."""
    return f"a,{acc['vpn_ip']},24 r,0.0.0.0,0 d,10.111.0.1"


def auth_reply(data):
    """WLVAUTH1 <username> <token_v3>\\n -> 256 bytes, NUL-padded: "OK <vpnconfig>" or "ERR <code> <message>".
    WLVOVPN1 <username> <token_v3> <vid>\\n (a free server's profile) -> OVPN_REPLY bytes, NUL-padded:
    "OK <length>\\n<profile>" or "ERR <code> <message>"."""
    parts = data.split(b"\n", 1)[0].decode("ascii", "replace").strip().split(" ")
    size = OVPN_REPLY if parts[0] == "WLVOVPN1" else 256
    if not (len(parts) == 3 and parts[0] == "WLVAUTH1" or len(parts) == 4 and size == OVPN_REPLY and parts[3].isdigit()):
        text = "ERR 400 malformed authentication request"
    else:
        with S.lock:
            acc = S.by_name(parts[1])
            # A free server on a node that is down (operator.example /outage) gets no profile.
            vnode = next((v for v in S.vnodes if str(v["vid"]) == parts[3] and v["publicIp"] not in S.outages),
                         None) if size == OVPN_REPLY else None
            if acc is None:
                text = "ERR 401 unknown username"
            elif not S.token_ok(acc, parts[2]):    # 300: the code the app reads as an expired session
                text = "ERR 300 session expired"
            elif acc["guest"] and acc["ended"]:
                text = "ERR 410 guest session ended"
            elif size == 256:
                text = "OK " + vpn_config(acc)
            elif vnode is None:
                text = "ERR 404 unknown free server"
            else:
                profile = free_profile(acc, vnode).encode("ascii")
                log(f"free profile {parts[1]} vid {vnode['vid']}: {len(profile)} bytes")
                return (b"OK %d\n" % len(profile) + profile).ljust(size, b"\0")
    log(f"auth {parts[1] if len(parts) > 1 else '?'}: {text}")
    return text.encode("ascii")[:size].ljust(size, b"\0")


# ---------------------------------------------------------------------------------- free servers
OVPN_REPLY = 10048        # the reply size libwelvilin asks for with a profile request (validAuthResponseSize)
OVPN_PORT = 1194          # UDP port of the free nodes, on each vnode's publicIp
CERT_LIFETIME = 86400


def armor(kind, raw):
    text = base64.b64encode(raw).decode()
    return "\n".join([f"-----BEGIN WELVILIN STAND-IN {kind}-----"] + [text[i:i + 64] for i in range(0, len(text), 64)]
                     + [f"-----END WELVILIN STAND-IN {kind}-----"])


def unarmor(text):
    lines = text.strip().splitlines()
    if len(lines) < 3 or not lines[0].startswith("-----BEGIN ") or not lines[-1].startswith("-----END "):
        raise ValueError("not an armored block")
    return base64.b64decode("".join(lines[1:-1]), validate=True)


def free_profile(acc, vnode):
    """A free server's OpenVPN profile for one account: the node's address, the stand-in CA, a fresh key and a
    certificate binding account, node and key (JSON claims + HMAC with the server secret), which the node checks."""
    key = secrets.token_bytes(32)
    claims = json.dumps({"uid": acc["uid"], "vid": vnode["vid"], "ip": vnode["publicIp"],
                         "key": hashlib.sha256(key).hexdigest(), "exp": int(time.time()) + CERT_LIFETIME}).encode()
    cert = claims + b"." + hmac.new(S.secret, claims, hashlib.sha256).hexdigest().encode()
    with open(S.path("ca.pem")) as f:
        ca = f.read().strip()
    return "\n".join([f"# {vnode['location']} (free server {vnode['vid']}) for {acc['username']}", "client", "dev tun",
                      "proto udp", f"remote {vnode['publicIp']} {OVPN_PORT} udp", "nobind", "<ca>", ca, "</ca>",
                      "<cert>", armor("CERTIFICATE", cert), "</cert>", "<key>", armor("KEY", key), "</key>", ""])


class FreeNodes:
    """The free nodes' UDP port, spoken by the engine stand-in (stubs/native/openvpn3_core.c); no OpenVPN, no TLS.
    Each datagram starts with a type byte: H hello (the profile's <cert> and <key> blocks) -> A accept (interface
    settings) or R refuse (reason); then D data (one IP packet), P keepalive (echoed), X exit."""
    IDLE = 120

    def __init__(self):
        self.sessions = {}   # (node ip, client address) -> [uid, last heard]

    def datagram(self, ip, data, addr):
        kind, body, now, key = data[:1], data[1:], time.monotonic(), (ip, addr)
        if kind == b"H":
            try:
                uid, settings = self.hello(ip, body.decode("ascii"))
            except (ValueError, KeyError, TypeError) as e:
                log(f"free node {ip}: refused {addr[0]}:{addr[1]}: {e}")
                return [b"R" + str(e).encode()]
            self.sessions[key] = [uid, now]
            log(f"free node {ip}: uid {uid} from {addr[0]}:{addr[1]}: " + settings.replace("\n", "; "))
            return [b"A" + settings.encode()]
        session = self.sessions.get(key)
        if session is None or now - session[1] > self.IDLE:
            self.sessions.pop(key, None)
            return []
        session[1] = now
        if kind == b"X":
            del self.sessions[key]
            log(f"free node {ip}: uid {session[0]} from {addr[0]}:{addr[1]} left")
        if kind == b"P":
            return [b"P"]
        reply = icmp_echo_reply(body) if kind == b"D" else None
        return [b"D" + reply] if reply else []

    @staticmethod
    def hello(ip, text):
        blocks = dict(re.findall(r"<(cert|key)>\n(.*?)</\1>", text, re.S))
        if set(blocks) != {"cert", "key"}:
            raise ValueError("hello without certificate and key")
        claims, _, sig = unarmor(blocks["cert"]).rpartition(b".")
        if not hmac.compare_digest(hmac.new(S.secret, claims, hashlib.sha256).hexdigest().encode(), sig):
            raise ValueError("certificate not issued by this server")
        c = json.loads(claims)
        if c["ip"] != ip or not any(v["vid"] == c["vid"] and v["publicIp"] == ip for v in S.vnodes):
            raise ValueError("certificate for another node")
        if c["exp"] < time.time():
            raise ValueError("certificate expired")
        if hashlib.sha256(unarmor(blocks["key"])).hexdigest() != c["key"]:
            raise ValueError("key does not match the certificate")
        with S.lock:
            acc = S.by_uid(c["uid"])
            if acc is None or acc["guest"] and acc["ended"]:
                raise ValueError("account closed")
        net = f"10.8.{c['vid'] % 256}"
        return acc["uid"], f"ifconfig {net}.{2 + acc['uid'] % 250} 24\ndns {net}.1\nmtu 1400\n"


# ----------------------------------------------------------------------------------------- routing
ROUTES = {}
METHODS = ("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD")


def route(host, path, *methods):
    def register(fn):
        for method in methods:
            ROUTES[(host, path, method)] = fn
        return fn
    return register


@route("vpn-service.example", "/api/signup", "POST")
def signup(h):
    form = h.form()
    username = form.get("username", "").strip().lower()
    password, email_addr = form.get("password", ""), form.get("email", "").strip()
    error = validate_signup(username, password, email_addr)
    if error:
        return 200, {"status": 400, "error": error, "info": None}
    with S.lock:
        if S.by_name(username):
            return 200, {"status": 409, "error": "This username is already taken.", "info": None}
        if any((a.get("email") or "").lower() == email_addr.lower() for a in S.db["accounts"]):
            return 200, {"status": 409, "error": "An account with this email address already exists.", "info": None}
        acc = S.new_account(username, h.lang(), email=email_addr, password=password)
    log(f"signup uid={acc['uid']} {username}")
    return 200, {"status": 200, "error": None, "info": "Your account has been created. You can sign in now."}


@route("vpn-service.example", "/api/signin_ng_v4", "POST")
def signin(h):
    """Captcha rule: MAX_FAILURES failed sign-ins for one name within FAIL_WINDOW lock that name;
    while locked every sign-in for it (even a correct one) answers 401 + CAPTCHA_URL until the
    captcha page is solved for that name or LOCK_SECONDS pass."""
    form = h.form()
    name, secret = form.get("username", "").strip(), form.get("password", "")
    automatic, guest_uid = form.get("autologin") == "ON", form.get("guest_uid")
    if not name or not secret:
        return 200, {"status": 400, "error": "Username and password are required.", "user": None, "url": None}
    key = name.lower()
    fail = {"status": 401, "error": "Wrong username or password.", "user": None, "info": None, "url": None}
    ended = {"status": 410, "error": "This guest session has ended.", "user": None, "info": None, "url": None}
    with S.lock:
        if S.locked(key):
            return 200, dict(fail, error="Too many failed sign-in attempts. Solve the captcha to continue.",
                             url=CAPTCHA_URL)
        acc = S.by_name(key)
        if acc is None and GUEST_NAME_RE.fullmatch(key) and (guest_uid is not None or automatic):
            return 200, ended          # a guest this server does not know (any more) has ended
        if acc is None:
            ok = False
        elif automatic:
            ok = S.token_ok(acc, secret)
        elif guest_uid is not None:
            ok = (acc["guest"] and str(acc["uid"]) == guest_uid.strip()
                  and hmac.compare_digest(acc["guest_key_hash"] or "", sha256(secret)))
        elif acc["guest"]:
            ok = hmac.compare_digest(acc["guest_key_hash"] or "", sha256(secret))
        else:
            ok = check_password(acc.get("pw"), secret)
        if not ok:
            now_locked = S.record_failure(key)
            log(f"signin failed for {key}{' (now locked: captcha)' if now_locked else ''}")
            return 200, dict(fail, url=CAPTCHA_URL if now_locked else None)
        S.failures.pop(key, None)
        if acc["guest"] and acc["ended"]:
            return 200, ended
        token = secret if automatic else S.issue_token(acc)
        acc["last_signin"] = int(time.time())
        S.save()
        jwt = jwt_issue(acc)
    return 200, {"status": 200, "user": user_json(acc, jwt, token), "error": None, "info": None, "url": None}


@route("vpn-service.example", "/signin_captcha", "GET", "POST")
def signin_captcha(h):
    """Browser page the app opens (with the user name on the clipboard) to lift the captcha lock."""
    note = ""
    if h.command == "POST":
        form = h.form()
        name, answer, expires = form.get("username", "").strip().lower(), form.get("answer", "").strip(), form.get("expires", "0")
        want = hmac.new(S.secret, f"captcha:{answer}:{expires}".encode(), hashlib.sha256).hexdigest()
        if name and expires.isdigit() and int(expires) > time.time() and hmac.compare_digest(want, form.get("sig", "")):
            with S.lock:
                S.failures.pop(name, None)
            return 200, f"<html><body><p>Sign-in for <b>{html.escape(name)}</b> is unlocked. Return to the app.</p></body></html>"
        note = "<p>Wrong or expired answer, try again.</p>"
    a, b = 10 + secrets.randbelow(40), 1 + secrets.randbelow(9)
    expires = str(int(time.time()) + 600)
    sig = hmac.new(S.secret, f"captcha:{a + b}:{expires}".encode(), hashlib.sha256).hexdigest()
    return 200, (f"<html><body><h1>Unlock sign-in</h1>{note}<form method='post'>"
                 f"<label>Username <input name='username'></label><br><label>What is {a} + {b}? "
                 f"<input name='answer'></label><input type='hidden' name='expires' value='{expires}'>"
                 f"<input type='hidden' name='sig' value='{sig}'><button>Unlock</button></form></body></html>")


@route("api-host.example", "/api/user/info", "POST")
def user_info(h):
    acc, jwt = h.jwt_account(allow_ended=True)
    if acc["guest"] and acc["ended"]:
        return 200, {"status": 410, "user": None, "error": "This guest session has ended.", "info": None}
    return 200, {"status": 200, "user": user_json(acc, jwt), "error": None, "info": None}


def guest_post(h, need_agreement=False):
    form = h.form()
    key = form.get("guest_key", "")
    if not GUEST_KEY_RE.fullmatch(key):
        raise HttpError(200, {"status": 400, "error": "guest_key must be 48 lower-case hex digits.", "user": None, "url": None})
    if need_agreement and form.get("agreement") != "1":
        raise HttpError(200, {"status": 400, "error": "The terms of service must be accepted.", "user": None, "url": None})
    return key


@route("signup.example", "/api/signup/guest", "POST")
def guest_create(h):
    key = guest_post(h, need_agreement=True)
    with S.lock:
        acc = S.by_guest_key(key)        # the app retries with the same key after a network failure
        if acc is None:
            acc = S.new_account("guest_" + secrets.token_hex(20), h.lang(), guest_key=key)
            log(f"guest created uid={acc['uid']}")
        elif acc["ended"]:
            return 200, {"status": 410, "error": "This guest key belongs to an ended guest session.", "user": None, "url": None}
    return 200, {"status": 200, "user": guest_identity(acc), "url": None}


@route("signup.example", "/api/signup/guest/convert/link", "POST")
def guest_convert_link(h):
    key = guest_post(h)
    with S.lock:
        acc = S.by_guest_key(key)
        if acc is None or acc["ended"]:
            return 200, {"status": 404 if acc is None else 410, "error": "No active guest for this key.", "user": None, "url": None}
        now = int(time.time())
        tokens = {t: v for t, v in S.db["convert_tokens"].items() if v["expires"] > now}
        token = secrets.token_hex(32)
        tokens[token] = {"uid": acc["uid"], "expires": now + 3600}
        S.db["convert_tokens"] = tokens
        S.save()
    return 200, {"status": 200, "user": guest_identity(acc), "url": CONVERT_URL + token}


@route("signup.example", "/api/signup/guest/delete", "POST")
def guest_delete(h):
    key = guest_post(h)
    with S.lock:
        acc = S.by_guest_key(key)
        if acc is None:
            return 200, {"status": 404, "error": "No guest for this key.", "user": None, "url": None}
        if not acc["ended"]:
            acc["ended"] = int(time.time())
            S.db["convert_tokens"] = {t: v for t, v in S.db["convert_tokens"].items() if v["uid"] != acc["uid"]}
            S.save()
            log(f"guest ended uid={acc['uid']}")
    return 200, {"status": 200, "user": guest_identity(acc), "url": None}


@route("vpnservice.example", "/signup/guest/convert", "GET", "POST")
def guest_convert_page(h):
    """Browser page behind the conversion link: turns the guest into a regular account."""
    form = h.form() if h.command == "POST" else h.query
    token = form.get("token", "")
    with S.lock:
        entry = S.db["convert_tokens"].get(token)
        acc = S.by_uid(entry["uid"]) if entry and entry["expires"] > time.time() else None
        if acc is None or not acc["guest"] or acc["ended"]:
            return 410, "<html><body><p>This conversion link is invalid or has expired.</p></body></html>"
        note = ""
        if h.command == "POST":
            username = form.get("username", "").strip().lower()
            email_addr, password = form.get("email", "").strip(), form.get("password", "")
            note = validate_signup(username, password, email_addr) or (
                "This username is already taken." if S.by_name(username) else "")
            if not note:
                acc.update(username=username, email=email_addr, pw=hash_password(password), tokens=[])
                S.make_regular(acc)
                del S.db["convert_tokens"][token]
                S.save()
                log(f"guest uid={acc['uid']} converted to {username}")
                return 200, f"<html><body><p>Done: sign in as <b>{html.escape(username)}</b>.</p></body></html>"
    return 200, (f"<html><body><h1>Keep your guest account</h1><p>{html.escape(note)}</p><form method='post'>"
                 f"<input type='hidden' name='token' value='{html.escape(token)}'>"
                 "<label>Username <input name='username'></label><br><label>Email <input name='email'></label><br>"
                 "<label>Password <input type='password' name='password'></label><br><button>Convert</button>"
                 "</form></body></html>")


@route("vpn-service.example", "/api/staticnodes", "GET")
def staticnodes(h):
    keys = ("commercial_node", "hostname", "ip", "location", "private_ip", "sid")
    return 200, {"status": 200, "error": None, "staticnodes": [{k: n[k] for k in keys} for n in S.nodes]}


@route("api.example", "/api/android/ng/destination_hints", "GET")
def destination_hints(h):
    return 200, {"status": 200, "error": None,
                 "destination_hints": [{k: d[k] for k in ("location", "iid", "rid")} for d in S.hints]}


@route("api-misc.acmetunnel.example", "/api/user/rtt_update", "POST")
def rtt_update(h):
    acc, _ = h.jwt_account()
    entries = h.json()
    if not isinstance(entries, list):
        raise HttpError(400, {"status": 400, "error": "expected a JSON array of {sid, rttcnt, rttavg, rttstd}"})
    accepted = {}
    for e in entries:
        try:
            sid, cnt, avg, std = int(e["sid"]), int(e["rttcnt"]), float(e["rttavg"]), float(e["rttstd"])
        except (KeyError, TypeError, ValueError):
            continue
        if S.node(sid) and cnt >= 1 and math.isfinite(avg) and avg > 0 and math.isfinite(std) and std >= 0:
            accepted[str(sid)] = {"rttcnt": cnt, "rttavg": avg, "rttstd": std, "updated": int(time.time())}
    if not accepted:
        raise HttpError(400, {"status": 400, "error": "no valid RTT entry for a known sid"})
    with S.lock:
        stored = S.rtt(acc["uid"])
        stored.update(accepted)
        S.write_json(os.path.join("rtt", f"{acc['uid']}.json"), stored)
    return 200, {"status": 200, "error": None, "updated": len(accepted),
                 "rttcnt_min": min(v["rttcnt"] for v in accepted.values())}


def geo_rtt(a, b):
    """(avg, std) ms between two lat/lon points: ~1 ms of RTT per 100 km of great-circle distance."""
    la1, lo1, la2, lo2 = map(math.radians, (a["lat"], a["lon"], b["lat"], b["lon"]))
    d = 2 * 6371 * math.asin(math.sqrt(math.sin((la2 - la1) / 2) ** 2
                                       + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2))
    avg = 2.0 + d / 100.0
    return avg, 1.0 + avg * 0.05


@route("routes.example", "/sp/calc", "GET")
def sp_calc(h):
    q = h.query
    try:
        uid, iid, rid = int(q["uid"]), int(q["iid"]), int(q["rid"])
        sid_from, sid_to = int(q.get("sidfrom", "-1")), int(q.get("sidto", "-1"))
    except (KeyError, ValueError):
        return 200, {"status": 400, "msg": "uid, iid and rid are required integers", "pathes": None}
    dest = next((d for d in S.hints if d["iid"] == iid and d["rid"] == rid), None)
    if dest is None:
        return 200, {"status": 404, "msg": f"unknown destination iid={iid} rid={rid}", "pathes": None}
    with S.lock:
        acc = S.by_uid(uid)
        rtt = S.rtt(uid)
    nodes = [n for n in S.nodes if n["location"].lower() not in ("auto", "automatic") and "lat" in n]
    if q.get("noUserItemCheck") != "1":
        if acc is None or not any(i["iid"] == iid and i["expires"] > time.time() for i in acc["items"]):
            if acc is None or not acc["guest"]:
                return 200, {"status": 403, "msg": "no active item for this destination", "pathes": None}
            nodes = [n for n in nodes if "PBE" in n["location"]]   # guests: free tier only
    sids = {n["sid"] for n in nodes}
    if (sid_from != -1 and sid_from not in sids) or (sid_to != -1 and sid_to not in sids):
        return 200, {"status": 400, "msg": "sidfrom/sidto is not a routable static node", "pathes": None}
    two = q.get("onlytwo") == "1"
    if two and sid_from != -1 and sid_from == sid_to:
        return 200, {"status": 400, "msg": "sidfrom and sidto must differ", "pathes": None}
    sequences = []
    if not two:
        sequences += [[n] for n in nodes if sid_from in (-1, n["sid"])]
    if two or q.get("onlyone") != "1":
        sequences += [[a, b] for a in nodes for b in nodes if a is not b
                      and sid_from in (-1, a["sid"]) and sid_to in (-1, b["sid"])]
    paths = []
    for seq in sequences:
        measured = rtt.get(str(seq[0]["sid"]))
        legs = [(measured["rttavg"], measured["rttstd"]) if measured else (DEFAULT_HOP_RTT, DEFAULT_HOP_RTT / 4)]
        legs += [geo_rtt(a, b) for a, b in zip(seq, seq[1:] + [dest])]
        avg, std = sum(l[0] for l in legs), math.sqrt(sum(l[1] ** 2 for l in legs))
        paths.append({"cost": round(avg + HOP_PENALTY * len(seq), 2),
                      "path": " -> ".join(["Client"] + [n["location"] for n in seq] + [dest["location"]]),
                      "path_sids": "->".join(["0"] + [str(n["sid"]) for n in seq] + [str(rid)]),
                      "expected_rttavg": round(avg, 2), "expected_rttstd": round(std, 2)})
    paths.sort(key=lambda p: p["cost"])
    if not paths:
        return 200, {"status": 404, "msg": "no path over the available nodes", "pathes": None}
    return 200, {"status": 200, "msg": "ok", "pathes": paths[:5]}


def upload_body(h):
    acc, _ = h.jwt_account()
    body = h.json_object()
    return acc, body


@route("vpn-service.example", "/api/android/ng/conf", "POST")
def conf_upload(h):
    acc, body = upload_body(h)
    if not all(isinstance(body.get(k), dict) for k in ("appConfig", "snapshot", "rttSettings")) or "userInfo" not in body:
        return 200, {"status": 300, "error": "configuration needs appConfig, snapshot, rttSettings and userInfo"}
    info = body["userInfo"]
    if info is not None and (not isinstance(info, dict) or not isinstance(info.get("user"), dict)
                             or info["user"].get("uid") != acc["uid"]):
        return 200, {"status": 403, "error": "userInfo belongs to another account"}
    with S.lock:
        S.write_json(os.path.join("conf", f"{acc['uid']}.json"), {"receivedAtEpoch": int(time.time()), "conf": body})
    return 200, {"status": 200, "error": None}


@route("vpn-service.example", "/api/android/ng/backup", "POST", "GET")
def backup(h):
    if h.command == "GET":
        acc, _ = h.jwt_account()
        with S.lock:
            items = S.read_json(os.path.join("backup", f"{acc['uid']}.json"), [])
        return 200, {"status": 200, "error": None, "backups": list(reversed(items))}
    acc, body = upload_body(h)
    snap, snap2 = body.get("snapshot"), body.get("snapshot_v2")
    if (snap is None) == (snap2 is None) or not isinstance(snap or snap2, dict) or not isinstance(body.get("rttSettings"), dict):
        return 200, {"status": 300, "error": "backup needs rttSettings and exactly one of snapshot / snapshot_v2"}
    text = h.body.decode("utf-8", "replace")
    count = len((snap or snap2).get("snapshots") or [])
    with S.lock:
        rel = os.path.join("backup", f"{acc['uid']}.json")
        items = S.read_json(rel, [])
        if items and items[-1]["json"] == text:
            return 200, {"status": 200, "error": None, "info": "unchanged"}
        items.append({"id": secrets.token_hex(8), "conf_version": 2 if snap2 is not None else 1,
                      "createdAtEpoch": int(time.time()), "json": text,
                      "description": f"{count} connection{'s' if count != 1 else ''}"})
        S.write_json(rel, items[-MAX_BACKUPS:])
    return 200, {"status": 200, "error": None}


def gql_selection(tokens, i):
    """Parse '{ a b { c } }' starting at tokens[i] == '{' -> ({name: sub-selection or None}, next index)."""
    if i >= len(tokens) or tokens[i] != "{":
        raise ValueError("expected '{'")
    fields, i = {}, i + 1
    while i < len(tokens) and tokens[i] != "}":
        name = tokens[i]
        if name == "{":
            raise ValueError("unexpected '{'")
        if i + 1 < len(tokens) and tokens[i + 1] == "{":
            fields[name], i = gql_selection(tokens, i + 1)
        else:
            fields[name], i = None, i + 1
    if i >= len(tokens):
        raise ValueError("unterminated selection set")
    return fields, i + 1


@route("api.vendor.example", "/graphql", "POST")
def graphql(h):
    h.jwt_account()
    query = h.json_object().get("query")
    try:
        if not isinstance(query, str):
            raise ValueError("body needs a 'query' string")
        tokens = re.findall(r"[A-Za-z_][A-Za-z0-9_]*|[{}]", query)
        start = tokens.index("{")
        if tokens[:start] not in ([], ["query"]) and not (len(tokens[:start]) == 2 and tokens[0] == "query"):
            raise ValueError("only queries are supported")
        root, end = gql_selection(tokens, start)
        if end != len(tokens):
            raise ValueError("unexpected tokens after the query")
        data = {}
        for name, sub in root.items():
            if name == "__typename":
                data[name] = "Query"
                continue
            if name != "vNodes" or not sub:
                raise ValueError(f'Cannot query field "{name}" on type "Query".')
            for field in sub:
                if field not in ("vid", "publicIp", "location", "__typename"):
                    raise ValueError(f'Cannot query field "{field}" on type "VNode".')
            data[name] = [{f: ("VNode" if f == "__typename" else v[f]) for f in sub} for v in S.vnodes]
        return 200, {"data": data}
    except ValueError as e:
        return 200, {"data": None, "errors": [{"message": str(e)}]}


@route("myip.service.example", "/api/myip", "GET")
def myip(h):
    ip = h.client_address[0]
    node = next((n for n in S.nodes if n["ip"] == ip), None)
    return 200, {"status": 200, "remote_addr": ip, "location": node["location"] if node else None,
                 "is_welvilin": node is not None, "lookup_status": "ok"}


@route("service.example", "/api/reqheaders", *METHODS)
def reqheaders(h):
    headers = {}
    for k, v in h.headers.items():
        headers[k] = f"{headers[k]}, {v}" if k in headers else v
    return 200, headers


@route("crs.example", "/report/android_ng_log.php", "POST")
def problem_report(h):
    ctype = h.headers.get("Content-Type", "")
    if not ctype.lower().startswith("multipart/form-data"):
        raise HttpError(400, {"status": 400, "msg": "expected multipart/form-data"})
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode("latin-1") + b"\r\nMIME-Version: 1.0\r\n\r\n" + h.body)
    parts = {p.get_param("name", header="content-disposition"): p for p in msg.iter_parts()} if msg.is_multipart() else {}
    if "report" not in parts:
        raise HttpError(400, {"status": 400, "msg": "missing form part 'report'"})
    try:
        report = json.loads(parts["report"].get_payload(decode=True))
    except ValueError:
        raise HttpError(400, {"status": 400, "msg": "part 'report' is not JSON"})
    required = {"title": str, "description": str, "androidVersion": str, "appVersionName": str,
                "appVersionCode": int, "deviceModel": str, "deviceManufacturer": str}
    bad = [k for k, t in required.items() if not isinstance(report.get(k) if isinstance(report, dict) else None, t)]
    if bad or not report["title"].strip():
        raise HttpError(400, {"status": 400, "msg": "report is missing or has invalid fields: " + ", ".join(bad or ["title"])})
    pcap = parts["packet_dump"].get_payload(decode=True) if "packet_dump" in parts else None
    if pcap is not None and (len(pcap) <= 24 or pcap[:4] not in PCAP_MAGIC):
        raise HttpError(400, {"status": 400, "msg": "packet_dump is not a pcap capture"})
    with S.lock:
        index = S.read_json(os.path.join("reports", "index.json"), {"next_topic": 1, "next_forum": 1, "forums": {}})
        version = report["appVersionName"]
        if version not in index["forums"]:     # one forum per app version, topics numbered globally
            index["forums"][version] = index["next_forum"]
            index["next_forum"] += 1
        forum, topic = index["forums"][version], index["next_topic"]
        index["next_topic"] += 1
        folder = S.path("reports", f"{topic:06d}")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "report.json"), "w") as f:
            json.dump({"forum_id": forum, "topic_id": topic, "receivedAtEpoch": int(time.time()),
                       "remote_addr": h.client_address[0], "report": report}, f, indent=1)
        if pcap is not None:
            with open(os.path.join(folder, "packet_dump.pcap"), "wb") as f:
                f.write(pcap)
        S.write_json(os.path.join("reports", "index.json"), index)
    log(f"report topic={topic} forum={forum} pcap={len(pcap) if pcap else 0}B")
    return 200, {"status": 200, "forum_id": forum, "topic_id": topic}


@route("credits.billing-host.example", "/api/android/inapp_purchase_v2", "POST")
def inapp_purchase(h):
    h.json()
    return 402, {"status": 402, "error": "Purchase not verified: this stand-in billing service records no payment."}


@route("operator.example", "/outage", "POST")
def outage(h):
    """The operator takes a node down (down=1) or brings it back (down=0): its tunnel ports answer nothing, and
    a free server on it gets no profile."""
    form = h.form()
    ip = form.get("ip", "")
    if not any(n["ip"] == ip for n in S.nodes):
        return 404, {"status": 404, "error": f"no node {ip}"}
    with S.lock:
        (S.outages.add if form.get("down") == "1" else S.outages.discard)(ip)
    log(f"outage {ip}: {'down' if ip in S.outages else 'up'}")
    return 200, {"status": 200, "down": sorted(S.outages)}


@route("auth.service.example", "/", "POST")
def auth_http(h):
    return 200, auth_reply(h.body), "application/octet-stream"


# -------------------------------------------------------------------------------------- HTTPS side
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "WelvilinStandIn/1.0"

    def setup(self):
        self.request.settimeout(30)
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()
        super().setup()

    def log_message(self, fmt, *args):
        log(f"{self.client_address[0]} {self.headers.get('Host', '-') if getattr(self, 'headers', None) else '-'} {fmt % args}")

    def __getattr__(self, name):
        if name.startswith("do_") and name[3:] in METHODS:
            return lambda: self.dispatch(name[3:])
        raise AttributeError(name)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            chunks, total = [], 0
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return b"".join(chunks)
                total += size
                if total > MAX_BODY:
                    raise HttpError(413, {"status": 413, "error": "request body too large"})
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        if length > MAX_BODY:
            raise HttpError(413, {"status": 413, "error": "request body too large"})
        return self.rfile.read(length)

    def dispatch(self, method):
        url = urllib.parse.urlsplit(self.path)
        self.query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        host = self.headers.get("Host", "").lower().rsplit(":", 1)[0] if "]" not in self.headers.get("Host", "") else ""
        extra = None
        try:
            self.body = self.read_body()
            fn = ROUTES.get((host, url.path, method))
            if fn is None:
                if any((host, url.path, m) in ROUTES for m in METHODS):
                    raise HttpError(405, {"status": 405, "error": f"method {method} not allowed"})
                raise HttpError(404, {"status": 404, "error": f"no endpoint {method} https://{host}{url.path}"})
            code, body, *extra = fn(self)
        except HttpError as e:
            code, body = e.code, e.body
            self.close_connection = self.close_connection or e.code == 413
        except Exception:
            log("handler error:\n" + traceback.format_exc())
            code, body = 500, {"status": 500, "error": "internal server error"}
        self.reply(code, body, extra[0] if extra else None)

    def reply(self, code, body, ctype=None):
        if isinstance(body, (dict, list)):
            data, ctype = json.dumps(body).encode(), ctype or "application/json; charset=utf-8"
        elif isinstance(body, str):
            data, ctype = body.encode(), ctype or "text/html; charset=utf-8"
        else:
            data, ctype = body, ctype or "application/octet-stream"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    # helpers for the endpoint functions
    def form(self):
        return dict(urllib.parse.parse_qsl(self.body.decode("utf-8", "replace"), keep_blank_values=True))

    def json(self):
        try:
            return json.loads(self.body)
        except ValueError:
            raise HttpError(400, {"status": 400, "error": "request body is not valid JSON"})

    def json_object(self):
        value = self.json()
        if not isinstance(value, dict):
            raise HttpError(400, {"status": 400, "error": "request body must be a JSON object"})
        return value

    def lang(self):
        return (self.headers.get("Accept-Language") or "en").split(",")[0].split("-")[0].strip().lower() or "en"

    def jwt_account(self, allow_ended=False):
        token = (self.headers.get("Authorization") or "").strip()
        token = token[7:].strip() if token.lower().startswith("bearer ") else token
        claims = jwt_verify(token)
        with S.lock:
            acc = S.by_uid(claims["uid"]) if claims else None
        if acc is None:
            raise HttpError(401, {"status": 401, "error": "invalid or expired token"})
        if acc["guest"] and acc["ended"] and not allow_ended:
            raise HttpError(403, {"status": 403, "error": "guest session ended"})
        return acc, token


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, addr, context):
        self.context = context
        super().__init__(addr, Handler)

    def get_request(self):
        sock, addr = self.socket.accept()   # handshake happens in the handler thread (Handler.setup)
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr

    def handle_error(self, request, client_address):
        err = sys.exc_info()[1]
        if not isinstance(err, (ssl.SSLError, ConnectionError, TimeoutError, OSError)):
            log("request error:\n" + traceback.format_exc())


# ---------------------------------------------------------------------------------------- auth TCP
class AuthHandler(socketserver.BaseRequestHandler):
    def handle(self):
        self.request.settimeout(10)
        data = b""
        try:
            while b"\n" not in data and len(data) < 1024:
                chunk = self.request.recv(1024)
                if not chunk:
                    break
                data += chunk
        except OSError:
            pass
        if data:   # a bare connect (the firewall test) gets nothing
            try:
                self.request.sendall(auth_reply(data))
            except OSError:
                pass


class AuthServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


# ------------------------------------------------------------------------------------- tunnel nodes
def checksum(data):
    if len(data) % 2:
        data += b"\0"
    total = sum(struct.unpack(f"!{len(data) // 2}H", data))
    while total >> 16:
        total = (total & 0xFFFF) + (total >> 16)
    return ~total & 0xFFFF


def icmp_echo_reply(pkt):
    """IPv4 ICMP echo request -> echo reply (addresses swapped, type 0, checksums redone); else None."""
    if len(pkt) < 28 or pkt[0] >> 4 != 4:
        return None
    ihl, total = (pkt[0] & 15) * 4, int.from_bytes(pkt[2:4], "big")
    if ihl < 20 or total > len(pkt) or total < ihl + 8 or pkt[9] != 1:
        return None
    if int.from_bytes(pkt[6:8], "big") & 0x3FFF or checksum(pkt[:ihl]) != 0:   # fragments / bad header
        return None
    icmp = bytearray(pkt[ihl:total])
    if icmp[0] != 8 or icmp[1] != 0 or checksum(bytes(icmp)) != 0:
        return None
    header = bytearray(pkt[:ihl])
    header[12:16], header[16:20] = pkt[16:20], pkt[12:16]
    header[8], header[10:12] = 64, b"\0\0"
    header[10:12] = struct.pack("!H", checksum(bytes(header)))
    icmp[0], icmp[2:4] = 0, b"\0\0"
    icmp[2:4] = struct.pack("!H", checksum(bytes(icmp)))
    return bytes(header + icmp)


def packet_reply(payload):
    if payload == b"ping":
        return b"pong"
    if len(payload) == 16 and payload.startswith(b"WLVPROBE"):
        return b"WLVPEER" + payload[8:]
    return icmp_echo_reply(payload)


def recv_exact(conn, n):
    data = b""
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            raise EOFError
        data += chunk
    return data


class TunnelNodes:
    UDP_PORTS = (10008, 500, 10006, 53, 10023, 7879)
    TCP_PORTS = (10008, 1723, 10006, 18085, 443)

    def __init__(self, ips, free_ips):
        self.sel, self.sockets, self.recent, self.free = selectors.DefaultSelector(), [], {}, FreeNodes()
        self.stopping = threading.Event()
        listeners = [(ip, kind, port) for ip in ips for kind, ports in (("udp", self.UDP_PORTS), ("tcp", self.TCP_PORTS))
                     for port in ports] + [(ip, "free", OVPN_PORT) for ip in sorted(set(free_ips))]
        for ip, kind, port in listeners:
            sock = socket.socket(socket.AF_INET, socket.SOCK_STREAM if kind == "tcp" else socket.SOCK_DGRAM)
            try:
                sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
                sock.bind((ip, port))
                if kind == "tcp":
                    sock.listen(64)
            except OSError as e:
                log(f"tunnel: cannot bind {kind} {ip}:{port}: {e}")
                sock.close()
                continue
            sock.setblocking(False)
            self.sel.register(sock, selectors.EVENT_READ, (kind, ip if kind == "free" else port))
            self.sockets.append(sock)

    def run(self):
        while not self.stopping.is_set():
            for key, _ in self.sel.select(0.5):
                kind, port = key.data
                try:
                    if kind == "tcp":
                        conn, addr = key.fileobj.accept()
                        threading.Thread(target=self.tcp_session, args=(conn, port), daemon=True).start()
                        continue
                    data, addr = key.fileobj.recvfrom(65535)
                    if key.fileobj.getsockname()[0] in S.outages:
                        continue
                    replies = self.free.datagram(port, data, addr) if kind == "free" else self.udp_replies(port, data, addr)
                    for out in replies:
                        key.fileobj.sendto(out, addr)
                except (BlockingIOError, OSError):
                    continue

    def udp_replies(self, port, data, addr):
        if port == 10023:       # SIMPLE_FEC: "WFEC" header, every datagram sent three times
            if data[:4] != b"WFEC":
                return [b"pong"] if data == b"ping" else []
            now, key = time.monotonic(), (addr, hashlib.blake2b(data, digest_size=12).digest())
            if now - self.recent.get(key, -10) < 2:
                return []
            self.recent[key] = now
            if len(self.recent) > 4096:
                self.recent = {k: t for k, t in self.recent.items() if now - t < 2}
            out = packet_reply(data[4:])
            return [b"WFEC" + out] if out else []
        if port == 7879 and len(data) > 10 and data[:4] == b"\0\0\0\1":   # MUDURD: 1, exit ip, exit port
            data = data[10:]
        out = packet_reply(data)
        return [out] if out else []

    def tcp_session(self, conn, port):
        try:
            conn.settimeout(600)
            conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
            first = recv_exact(conn, 1)
            if first == b"\xaf":          # CT_MUDWFP preamble: LE 0xBEAFBEAF, exit ip, LE port, 2 bytes 0
                pre = recv_exact(conn, 11)
                if pre[:3] != b"\xbe\xaf\xbe":
                    return
                first = recv_exact(conn, 1)
            while first == b"V" and conn.getsockname()[0] not in S.outages:   # frames: 56 00 lenLE16 payload
                head = recv_exact(conn, 3)
                length = head[1] | head[2] << 8
                if not 1 <= length <= 32768:
                    return
                payload = recv_exact(conn, length)
                if payload == b"ping":    # TunnelServerDetector reads the 4 raw bytes "pong"
                    conn.sendall(b"pong")
                else:
                    out = packet_reply(payload)
                    if out:
                        conn.sendall(b"V\0" + struct.pack("<H", len(out)) + out)
                first = recv_exact(conn, 1)
        except (OSError, EOFError):
            pass
        finally:
            conn.close()

    def close(self):
        self.stopping.set()
        for sock in self.sockets:
            sock.close()


# -------------------------------------------------------------------------------------------- main
def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--state", help="state directory (accounts, RTT, conf, backups, reports)")
    ap.add_argument("--cert", help="server certificate PEM (default STATE/server.crt)")
    ap.add_argument("--key", help="server key PEM (default STATE/server.key)")
    ap.add_argument("--nodes", default=os.path.join(HERE, "nodes.json"))
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--routes-port", type=int, default=10012)
    ap.add_argument("--auth-port", type=int, default=10009)
    ap.add_argument("--no-tunnel", action="store_true", help="do not start the node listeners")
    ap.add_argument("--pid-file")
    ap.add_argument("--print-hosts", action="store_true", help="print the host names served and exit")
    args = ap.parse_args()
    if args.print_hosts:
        print("\n".join(sorted({host for host, _, _ in ROUTES})))
        return
    if not args.state:
        ap.error("--state DIR is required")
    global S
    os.makedirs(args.state, exist_ok=True)
    S = Store(os.path.abspath(args.state), args.nodes)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert or S.path("server.crt"), args.key or S.path("server.key"))
    context.set_alpn_protocols(["http/1.1"])
    servers = [TLSServer((args.host, port), context) for port in (args.https_port, args.routes_port)]
    servers.append(AuthServer((args.host, args.auth_port), AuthHandler))
    tunnel = None if args.no_tunnel else TunnelNodes([n["ip"] for n in S.nodes], [v["publicIp"] for v in S.vnodes])
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    if tunnel:
        threading.Thread(target=tunnel.run, daemon=True).start()
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    if args.pid_file:
        with open(args.pid_file, "w") as f:
            f.write(f"{os.getpid()}\n")
    log(f"ready: https {args.host}:{args.https_port},{args.routes_port} auth :{args.auth_port} "
        f"nodes {'off' if not tunnel else len(tunnel.sockets)} sockets; state {S.root}")
    while not stop.wait(1):
        pass
    log("SIGTERM: shutting down")
    for server in servers:
        server.shutdown()
        server.server_close()
    if tunnel:
        tunnel.close()
    if args.pid_file:
        try:
            os.remove(args.pid_file)
        except OSError:
            pass
    log("stopped")


if __name__ == "__main__":
    main()
