/*
 * Stand-in for the native engine libwelvilin.so, used to run the app on a desktop JVM
 * (Robolectric). Plain C JNI: a bounded log buffer, poll()-based select, a text auth exchange
 * through JniWrapper.authc_request, probe/peer datagrams, pass-through tx/rx with optional pcap
 * capture, and real UDP/TCP round-trip measurement. No encryption, no VPN engine.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define LOG_CAP (256 * 1024)          /* the log keeps about the last 256 KiB */
#define PCAP_LIMIT (64L << 20)        /* capture stops with status 2 at 64 MiB */
#define AUTH_REPLY 256                /* fixed reply size of the auth exchange */
#define PROFILE_REPLY 10048           /* reply size of a free server's profile request */
#define RTT_PORT "10008"              /* UDP and TCP */
#define RTT_TRIES 3
#define RTT_TIMEOUT_MS 800
#define PEER_SILENCE_S 120            /* heartbeat fails after this long without a peer packet */
#define SELECT_TIMEOUT_MS 100

/* Every JNI entry point is Java_net_welvilin_vpn_ng_JniWrapper_<name>(env, thiz, ...). */
#define JNIF(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_net_welvilin_vpn_ng_JniWrapper_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define LOCKED(m, ...) do { pthread_mutex_lock(&(m)); __VA_ARGS__; pthread_mutex_unlock(&(m)); } while (0)

/* Return codes of select/select4, as the Kotlin loops read them. */
enum { SEL_ERROR = -2, SEL_TIMEOUT = -3, SEL_EINTR = -4, SEL_BADFD = -5 };

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;     /* tunnel, auth, capture */
static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_rtt_lock = PTHREAD_MUTEX_INITIALIZER;

static char *g_root, *g_vpn_config, *g_target;
static char *g_user, *g_token;       /* the last accepted sign-in, for profile requests */
static int g_auth_ok, g_bypass, g_multipath, g_advanced, g_fec;
static uint64_t g_probe_seq;
static double g_started, g_last_peer;
static long g_tx_packets, g_rx_packets;

static char g_log[LOG_CAP];
static size_t g_log_len;

static FILE *g_pcap;
static long g_pcap_size;
static int g_pcap_status;            /* 0 idle, 1 capturing, 2 limit reached, -1 failed */

struct rtt { int sid; long n; long long sum_us, sumsq_us; };
static struct rtt *g_rtt;
static size_t g_rtt_n;
static unsigned g_rtt_gen;           /* bumped by rttReset so in-flight results are dropped */

static const char FEC_HEADER[4] = { 'W', 'F', 'E', 'C' };

static double now_s(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static jbyteArray new_bytes(JNIEnv *env, const void *p, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a && n)
        (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

/* Copies the first len bytes (clamped to the array size) into a malloc'd buffer with one spare
 * byte set to 0. NULL for a null array or len <= 0. */
static char *get_bytes(JNIEnv *env, jbyteArray a, jint len, size_t *out)
{
    *out = 0;
    if (!a || len <= 0)
        return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    n = len < n ? len : n;
    char *p = malloc(n + 1);
    if (!p)
        return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
    p[n] = 0;
    *out = n;
    return p;
}

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);   /* prints and clears */
        (*env)->ExceptionClear(env);
    }
}

/* Standard UTF-8 bytes of a Java string (String.getBytes("UTF-8")), NUL-terminated. */
static char *str_utf8(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = m ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    jbyteArray b = cs ? (*env)->CallObjectMethod(env, s, m, cs) : NULL;
    clear_exception(env);
    size_t n;
    char *p = b ? get_bytes(env, b, INT32_MAX, &n) : NULL;
    return p ? p : b ? strdup("") : NULL;
}

/* new String(bytes, "UTF-8"), so text outside the BMP survives (NewStringUTF would not). */
static jstring new_string(JNIEnv *env, const char *p, size_t n)
{
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V") : NULL;
    jbyteArray b = m ? new_bytes(env, p, n) : NULL;
    jstring cs = b ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    return cs ? (jstring)(*env)->NewObject(env, c, m, b, cs) : NULL;
}

static int has_prefix(const char *p, size_t n, const char *prefix)
{
    size_t k = strlen(prefix);
    return p && n >= k && memcmp(p, prefix, k) == 0;
}

/* ---- log ---- */

/* Appends "<id> <level> <text>\n" to the buffer, then hands the line (without the newline) to
 * thiz.recordLog. */
static void log_line(JNIEnv *env, jobject thiz, const char *id, int level, const char *text, size_t tlen)
{
    size_t cap = strlen(id) + tlen + 16;
    char *line = malloc(cap);
    if (!line)
        return;
    size_t len = snprintf(line, cap, "%s %d ", id, level);
    memcpy(line + len, text, tlen);
    len += tlen;
    line[len] = '\n';

    pthread_mutex_lock(&g_log_lock);
    size_t add = len + 1 > LOG_CAP ? LOG_CAP : len + 1;
    if (g_log_len + add > LOG_CAP) {
        /* Drop whole lines from the front until the new one fits. */
        size_t cut = g_log_len + add - LOG_CAP;
        char *nl = memchr(g_log + cut - 1, '\n', g_log_len - cut + 1);
        cut = nl ? (size_t)(nl - g_log) + 1 : g_log_len;
        memmove(g_log, g_log + cut, g_log_len - cut);
        g_log_len -= cut;
    }
    memcpy(g_log + g_log_len, line, add);
    g_log_len += add;
    g_log[g_log_len - 1] = '\n';
    pthread_mutex_unlock(&g_log_lock);

    /* Called outside the lock so a callback that logs again cannot deadlock. */
    if (thiz) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "recordLog", "(I[B)V");
        jbyteArray b = m ? new_bytes(env, line, len) : NULL;
        if (b)
            (*env)->CallVoidMethod(env, thiz, m, (jint)level, b);
        clear_exception(env);
    }
    free(line);
}

static void log_text(JNIEnv *env, jobject thiz, int level, const char *text)
{
    log_line(env, thiz, "native", level, text, strlen(text));
}

JNIF(void, logAppendUtf8, jstring id, jint level, jbyteArray msg)
{
    char *ids = str_utf8(env, id);
    size_t n;
    char *text = get_bytes(env, msg, INT32_MAX, &n);
    log_line(env, thiz, ids ? ids : "-", level, text ? text : "", n);
    free(ids);
    free(text);
}

JNIF(jstring, logGetContents)
{
    jstring s;
    LOCKED(g_log_lock, s = new_string(env, g_log, g_log_len));
    return s;
}

/* ---- rtt store: rtt.txt holds "sid count sum_us sumsq_us" lines (integers: locale-proof) ---- */

static struct rtt *rtt_find(int sid, int create)
{
    for (size_t i = 0; i < g_rtt_n; i++)
        if (g_rtt[i].sid == sid)
            return &g_rtt[i];
    struct rtt *grown = create ? realloc(g_rtt, (g_rtt_n + 1) * sizeof *g_rtt) : NULL;
    if (!grown)
        return NULL;
    g_rtt = grown;
    g_rtt[g_rtt_n] = (struct rtt){ sid, 0, 0, 0 };
    return &g_rtt[g_rtt_n++];
}

static void rtt_path(char *buf, size_t n, const char *suffix)
{
    snprintf(buf, n, "%s/rtt.txt%s", g_root ? g_root : ".", suffix);
}

static void rtt_load(void)
{
    char path[4096];
    rtt_path(path, sizeof path, "");
    FILE *f = fopen(path, "r");
    if (!f)
        return;
    struct rtt r, *slot;
    pthread_mutex_lock(&g_rtt_lock);
    g_rtt_n = 0;
    while (fscanf(f, "%d %ld %lld %lld", &r.sid, &r.n, &r.sum_us, &r.sumsq_us) == 4)
        if (r.n > 0 && (slot = rtt_find(r.sid, 1)))
            *slot = r;
    pthread_mutex_unlock(&g_rtt_lock);
    fclose(f);
}

JNIF(void, rttSave)
{
    char path[4096], tmp[4100];
    rtt_path(path, sizeof path, "");
    rtt_path(tmp, sizeof tmp, ".tmp");
    FILE *f = fopen(tmp, "w");
    if (!f)
        return;
    int ok = 1;
    LOCKED(g_rtt_lock, for (size_t i = 0; i < g_rtt_n; i++)
        ok &= fprintf(f, "%d %ld %lld %lld\n", g_rtt[i].sid, g_rtt[i].n, g_rtt[i].sum_us, g_rtt[i].sumsq_us) > 0);
    ok &= fclose(f) == 0;
    if (!ok || rename(tmp, path) != 0)
        unlink(tmp);
}

JNIF(void, rttReset)
{
    LOCKED(g_rtt_lock, g_rtt_n = 0; g_rtt_gen++);
}

/* Average and standard deviation in ms over all stored samples; -1 when the node has none. */
JNIF(jfloat, rttGetAvg, jint sid)
{
    float avg = -1.0f;
    LOCKED(g_rtt_lock, struct rtt *r = rtt_find(sid, 0);
        if (r && r->n > 0) avg = (float)((double)r->sum_us / r->n / 1000.0));
    return avg;
}

JNIF(jfloat, rttGetStddev, jint sid)
{
    double var = -1;
    LOCKED(g_rtt_lock, struct rtt *r = rtt_find(sid, 0); if (r && r->n > 0) {
        double mean = (double)r->sum_us / r->n;
        var = fmax(0, (double)r->sumsq_us / r->n - mean * mean);
    });
    return var < 0 ? -1.0f : (float)(sqrt(var) / 1000.0);
}

/* ---- rtt measurement ---- */

/* One sample in ms: TCP handshake time, or UDP "ping" -> "pong". -1 on timeout or error. */
static double rtt_once(const struct addrinfo *ai, int tcp)
{
    int fd = socket(ai->ai_family, ai->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, ai->ai_protocol);
    if (fd < 0)
        return -1;
    double t0 = now_s(), ms = -1;
    int r = connect(fd, ai->ai_addr, ai->ai_addrlen), err = 0;
    socklen_t l = sizeof err;
    struct pollfd p = { fd, tcp ? POLLOUT : POLLIN, 0 };
    if (tcp) {
        if ((r == 0 || errno == EINPROGRESS) && poll(&p, 1, RTT_TIMEOUT_MS) == 1 &&
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l) == 0 && err == 0)
            ms = (now_s() - t0) * 1000.0;
    } else if (r == 0 && send(fd, "ping", 4, 0) == 4) {
        /* A fresh socket per sample, so a late pong of an earlier ping is never counted. */
        char buf[64];
        for (;;) {
            int left = RTT_TIMEOUT_MS - (int)((now_s() - t0) * 1000.0);
            if (left <= 0 || poll(&p, 1, left) != 1)
                break;
            ssize_t n = recv(fd, buf, sizeof buf, 0);
            if (n < 0 && errno != EAGAIN && errno != EINTR)
                break;                                  /* e.g. ECONNREFUSED */
            if (n >= 4 && memcmp(buf, "pong", 4) == 0) {
                ms = (now_s() - t0) * 1000.0;
                break;
            }
        }
    }
    close(fd);
    return ms;
}

/* protocol 0 = TCP connect, 1 = UDP ping/pong, both to port 10008 (2 = ICMP is not supported).
 * Returns this run's average in ms (at least 1), or -1 when no sample succeeded. */
JNIF(jint, rttCalc, jint protocol, jint sid, jstring ip)
{
    char *host = protocol == 0 || protocol == 1 ? str_utf8(env, ip) : NULL;
    unsigned gen;
    LOCKED(g_rtt_lock, gen = g_rtt_gen);
    struct addrinfo hints = { .ai_flags = AI_NUMERICSERV }, *ai = NULL;
    hints.ai_socktype = protocol == 0 ? SOCK_STREAM : SOCK_DGRAM;
    double samples[RTT_TRIES], sum = 0;
    int ok = 0;
    if (host && *host && getaddrinfo(host, RTT_PORT, &hints, &ai) == 0) {
        for (int i = 0; i < RTT_TRIES; i++) {
            double ms = rtt_once(ai, protocol == 0);
            if (ms >= 0)
                sum += samples[ok++] = ms;
        }
        freeaddrinfo(ai);
    }
    free(host);
    if (!ok)
        return -1;
    LOCKED(g_rtt_lock, struct rtt *r = gen == g_rtt_gen ? rtt_find(sid, 1) : NULL;
        for (int i = 0; r && i < ok; i++) {
            long long us = llround(samples[i] * 1000.0);
            r->n++;
            r->sum_us += us;
            r->sumsq_us += us * us;
        });
    long avg = lround(sum / ok);
    return avg < 1 ? 1 : (jint)avg;
}

/* ---- init, select ---- */

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}

/* Remembers rootDir (for rtt.txt and welvilin.pcap) and reloads saved RTT samples. */
JNIF(jint, initJni, jstring rootDir)
{
    char *root = str_utf8(env, rootDir);
    if (!root)
        return -1;
    LOCKED(g_lock, free(g_root); g_root = root);
    rtt_load();
    return 0;
}

/* Readable: the ready fd (lowest slot first). Timeout -3, EINTR -4, bad fd -5, other error -2.
 * Negative fds are skipped; with none left the result is -5. */
static jint wait_fds(const jint *fds, int count)
{
    struct pollfd p[4];
    int m = 0;
    for (int i = 0; i < count; i++)
        if (fds[i] >= 0)
            p[m++] = (struct pollfd){ fds[i], POLLIN, 0 };
    if (!m)
        return SEL_BADFD;
    int r = poll(p, m, SELECT_TIMEOUT_MS);
    if (r < 0)
        return errno == EINTR ? SEL_EINTR : SEL_ERROR;
    for (int i = 0; i < m && r > 0; i++) {
        if (p[i].revents & POLLNVAL)
            return SEL_BADFD;
        if (p[i].revents & (POLLIN | POLLHUP))   /* a hang-up is read as end of stream */
            return p[i].fd;
        if (p[i].revents & POLLERR)
            return SEL_ERROR;
    }
    return SEL_TIMEOUT;
}

JNIF(jint, select, jint fd)
{
    return wait_fds(&fd, 1);
}

JNIF(jint, select4, jint fd1, jint fd2, jint fd3, jint fd4)
{
    jint fds[4] = { fd1, fd2, fd3, fd4 };
    return wait_fds(fds, 4);
}

/* ---- auth ---- */

static int plain_word(const char *s)
{
    if (!s || !*s)
        return 0;
    for (; *s; s++)
        if ((unsigned char)*s <= ' ' || *s == 0x7f)
            return 0;
    return 1;
}

static void forget_credentials_locked(void)
{
    if (g_token)
        memset(g_token, 0, strlen(g_token));
    free(g_user);
    free(g_token);
    g_user = g_token = NULL;
}

/* Sends request (len bytes, then wiped) through thiz.authc_request; the reply of reply_size bytes,
 * NUL-terminated, or NULL. */
static char *exchange(JNIEnv *env, jobject thiz, char *request, size_t len, int reply_size)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "authc_request", "([BI)[B");
    jbyteArray rq = m ? new_bytes(env, request, len) : NULL;
    memset(request, 0, len);               /* the token does not linger in native memory */
    jbyteArray reply = rq ? (*env)->CallObjectMethod(env, thiz, m, rq, (jint)reply_size) : NULL;
    clear_exception(env);
    size_t n;
    char *p = reply ? get_bytes(env, reply, reply_size, &n) : NULL;
    if (p && n != (size_t)reply_size) {
        free(p);
        p = NULL;
    }
    return p;
}

/* Sends "WLVAUTH1 <username> <token_v3>\n" through authc_request and reads a 256-byte reply:
 * "OK <vpnconfig>" -> 200; "ERR <code> <message>" -> code when the app knows it (300, 552..558),
 * else 557; no reply -> 552; anything else -> 553; unusable credentials -> 556 (not sent). */
JNIF(jint, auth, jstring username, jstring tokenV3)
{
    LOCKED(g_lock, free(g_vpn_config); g_vpn_config = NULL; g_auth_ok = 0; forget_credentials_locked());
    char *user = str_utf8(env, username), *token = str_utf8(env, tokenV3);
    int ok = plain_word(user) && plain_word(token);
    size_t cap = ok ? strlen(user) + strlen(token) + 16 : 0;
    char *req = ok ? malloc(cap) : NULL;
    size_t req_len = req ? (size_t)snprintf(req, cap, "WLVAUTH1 %s %s\n", user, token) : 0;
    if (!req) {
        free(user);
        free(token);
        log_text(env, thiz, 1, "auth: missing or malformed credentials");
        return 556;
    }
    char *buf = exchange(env, thiz, req, req_len, AUTH_REPLY), msg[AUTH_REPLY + 64];
    free(req);
    if (!buf) {
        free(user);
        free(token);
        log_text(env, thiz, 1, "auth: no reply from the authentication server");
        return 552;
    }

    size_t len = strlen(buf);              /* NUL padding ends the text */
    while (len && strchr("\r\n ", buf[len - 1]))
        buf[--len] = 0;
    char *cfg = strncmp(buf, "OK ", 3) == 0 && buf[3] ? strdup(buf + 3) : NULL;
    int code = 553;
    if (cfg) {
        LOCKED(g_lock, g_vpn_config = cfg; g_auth_ok = 1; g_user = user; g_token = token; user = token = NULL);
        log_text(env, thiz, 2, "auth: accepted");
        code = 200;
    } else if (strncmp(buf, "ERR ", 4) == 0) {
        char *end;
        long c = strtol(buf + 4, &end, 10);
        snprintf(msg, sizeof msg, "auth: server error: %s", buf + 4);
        log_text(env, thiz, 1, msg);
        code = end != buf + 4 && (c == 300 || (c >= 552 && c <= 558)) ? (jint)c : 557;
    } else {
        snprintf(msg, sizeof msg, "auth: malformed reply (%d bytes)", (int)len);
        log_text(env, thiz, 1, msg);
    }
    if (token)
        memset(token, 0, strlen(token));
    free(user);
    free(token);
    free(buf);
    return code;
}

JNIF(jstring, authVpnConfig)
{
    jstring s;
    LOCKED(g_lock, s = g_vpn_config ? new_string(env, g_vpn_config, strlen(g_vpn_config)) : NULL);
    return s;
}

/* Sends "WLVOVPN1 <username> <token_v3> <vid>\n" for the last accepted sign-in through
 * authc_request and reads a PROFILE_REPLY-byte reply: "OK <length>\n<profile>" -> the profile's
 * bytes; "ERR <code> <message>", no reply or anything else -> NULL. */
JNIF(jbyteArray, fetchOpenVpnConfig, jint vid)
{
    char *req = NULL, msg[160];
    int req_len = -1;
    LOCKED(g_lock, if (g_user && g_token) req_len = asprintf(&req, "WLVOVPN1 %s %s %d\n", g_user, g_token, (int)vid));
    if (req_len < 0) {
        log_text(env, thiz, 1, "profile: no accepted sign-in");
        return NULL;
    }
    char *buf = exchange(env, thiz, req, req_len, PROFILE_REPLY), *body = buf ? strchr(buf, '\n') : NULL;
    free(req);
    char *end = NULL;
    long len = buf && strncmp(buf, "OK ", 3) == 0 && body ? strtol(buf + 3, &end, 10) : -1;
    jbyteArray out = NULL;
    if (end == body && len > 0 && len <= PROFILE_REPLY - (body + 1 - buf)) {
        out = new_bytes(env, body + 1, len);
        snprintf(msg, sizeof msg, "profile: free server %d, %ld bytes", (int)vid, len);
    } else {
        if (body)
            *body = 0;
        snprintf(msg, sizeof msg, "profile: free server %d refused: %.100s", (int)vid, buf ? buf : "no reply");
    }
    log_text(env, thiz, out ? 2 : 1, msg);
    if (buf)
        memset(buf, 0, PROFILE_REPLY);
    free(buf);
    return out;
}

/* ---- settings (stored only) ---- */

JNIF(void, setFirewallBypassMode, jboolean enabled)
{
    LOCKED(g_lock, g_bypass = enabled);
}

JNIF(void, nodeModeSet, jboolean multiPath, jboolean advanced)
{
    LOCKED(g_lock, g_multipath = multiPath; g_advanced = advanced);
}

JNIF(jboolean, setTunnelTarget, jstring address)
{
    char *a = str_utf8(env, address);
    int ok = a && *a;
    LOCKED(g_lock, free(g_target); g_target = ok ? a : NULL);
    if (!ok)
        free(a);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- packet capture: <rootDir>/welvilin.pcap, linktype 101 (raw IP) ---- */

static void pcap_close_locked(int status)
{
    if (g_pcap)
        fclose(g_pcap);
    g_pcap = NULL;
    g_pcap_status = status;
}

static int pcap_open_locked(void)
{
    if (g_pcap)
        return 1;
    char path[4096];
    snprintf(path, sizeof path, "%s/welvilin.pcap", g_root ? g_root : ".");
    struct { uint32_t magic; uint16_t major, minor; int32_t zone; uint32_t sigfigs, snaplen, link; } h =
        { 0xa1b2c3d4, 2, 4, 0, 0, 65535, 101 };
    g_pcap = g_root ? fopen(path, "wb") : NULL;
    if (!g_pcap || fwrite(&h, sizeof h, 1, g_pcap) != 1 || fflush(g_pcap) != 0) {
        pcap_close_locked(-1);
        return 0;
    }
    g_pcap_size = sizeof h;
    g_pcap_status = 1;
    return 1;
}

static void pcap_write_locked(const char *p, size_t n)
{
    uint32_t incl = n > 65535 ? 65535 : (uint32_t)n;
    if (!g_pcap)
        return;
    if (g_pcap_size + 16 + incl > PCAP_LIMIT) {
        pcap_close_locked(2);
        return;
    }
    struct timeval tv;
    gettimeofday(&tv, NULL);
    uint32_t rec[4] = { (uint32_t)tv.tv_sec, (uint32_t)tv.tv_usec, incl, (uint32_t)n };
    if (fwrite(rec, sizeof rec, 1, g_pcap) != 1 || fwrite(p, 1, incl, g_pcap) != incl || fflush(g_pcap) != 0)
        pcap_close_locked(-1);
    else
        g_pcap_size += 16 + incl;
}

JNIF(jboolean, packetCaptureStart)
{
    int ok;
    LOCKED(g_lock, ok = pcap_open_locked());
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIF(void, packetCaptureStop)
{
    LOCKED(g_lock, pcap_close_locked(0));
}

/* 0 idle, 1 capturing, 2 size limit reached, -1 failed (see PacketCaptureInfo). */
JNIF(jint, packetCaptureStatus)
{
    int s;
    LOCKED(g_lock, s = g_pcap_status);
    return s;
}

/* ---- tunnel ---- */

JNIF(void, tunnelPrepareBeforeStart, jboolean packetDumpEnabled)
{
    LOCKED(g_lock, g_probe_seq = 0; g_tx_packets = g_rx_packets = 0; g_started = now_s(); g_last_peer = 0;
        if (packetDumpEnabled) pcap_open_locked(); else if (g_pcap) pcap_close_locked(0));
}

JNIF(void, tunnelUnprepareAfterDisconnect)
{
    LOCKED(g_lock, g_started = 0; if (g_pcap) pcap_close_locked(0));
}

/* "WLVPROBE" + 8-byte big-endian counter; the server answers "WLVPEER" + the same 8 bytes. */
JNIF(jbyteArray, tunnelProbe)
{
    unsigned char p[16] = "WLVPROBE";
    uint64_t seq;
    LOCKED(g_lock, seq = ++g_probe_seq);
    for (int i = 0; i < 8; i++)
        p[8 + i] = (unsigned char)(seq >> (56 - 8 * i));
    return new_bytes(env, p, sizeof p);
}

JNIF(jboolean, tunnelIsPeerPacket, jbyteArray buf, jint length)
{
    size_t n;
    char *p = get_bytes(env, buf, length < 7 ? length : 7, &n);
    int peer = has_prefix(p, n, "WLVPEER");
    free(p);
    if (peer)
        LOCKED(g_lock, g_last_peer = now_s());
    return peer ? JNI_TRUE : JNI_FALSE;
}

/* Interface -> server: the packet unchanged (the outer framing is done in Kotlin). */
JNIF(jbyteArray, tunnelTxOutput, jbyteArray buf, jint buflen)
{
    size_t n;
    char *p = get_bytes(env, buf, buflen, &n);
    if (!p)
        return NULL;
    LOCKED(g_lock, g_tx_packets++; pcap_write_locked(p, n));
    jbyteArray out = new_bytes(env, p, n);
    free(p);
    return out;
}

/* Server -> interface: payload + trailing flag 0 ("write to the interface"). Peer echoes and
 * probes are control datagrams and give null, so they never reach the interface. */
JNIF(jbyteArray, tunnelRxInput, jint backendType, jbyteArray buf, jint buflen)
{
    size_t n;
    char *p = get_bytes(env, buf, buflen, &n);
    jbyteArray out = NULL;
    if (p && !has_prefix(p, n, "WLVPEER") && !has_prefix(p, n, "WLVPROBE")) {
        LOCKED(g_lock, g_rx_packets++; pcap_write_locked(p, n));
        out = new_bytes(env, p, n + 1);    /* get_bytes left p[n] = 0, the flag */
    }
    free(p);
    return out;
}

/* 1 = no peer packet for PEER_SILENCE_S seconds (the caller retries), 0 = alive or not running. */
JNIF(jint, tunnelHeartBeat)
{
    int dead;
    LOCKED(g_lock, dead = g_started > 0 && now_s() - fmax(g_started, g_last_peer) > PEER_SILENCE_S);
    return dead;
}

/* 1 = out of credits (no accepted authentication), 0 = fine. */
JNIF(jint, tunnelCheckCredits)
{
    int r;
    LOCKED(g_lock, r = g_auth_ok ? 0 : 1);
    return r;
}

/* ---- simple FEC: a fixed 4-byte header "WFEC" on every datagram ---- */

JNIF(void, simpleFecStart)
{
    LOCKED(g_lock, g_fec = 1);
}

JNIF(jint, simpleFecGetHeaderSize)
{
    return sizeof FEC_HEADER;
}

JNIF(jbyteArray, simpleFecGetClientHeader)
{
    return new_bytes(env, FEC_HEADER, sizeof FEC_HEADER);
}

/* 0 when the datagram starts with the header, -1 otherwise. */
JNIF(jint, simpleFecCheckServerHeader, jbyteArray buf, jint buflen)
{
    size_t n;
    char *p = get_bytes(env, buf, buflen < 4 ? buflen : 4, &n);
    int ok = p && n == sizeof FEC_HEADER && memcmp(p, FEC_HEADER, n) == 0;
    free(p);
    return ok ? 0 : -1;
}
