/*
 * Stand-in for the native OpenVPN engine libopenvpn3_core.so, used to run the app on a desktop
 * JVM (Robolectric). It is no OpenVPN: no TLS, no encryption. It reads the profile's remote,
 * proto, ping and ping-restart (0: never) options and its <cert> and <key> blocks, and speaks a
 * plain datagram exchange with the stand-in server's free nodes (stubs/server/server.py,
 * FreeNodes). Each datagram starts with a type byte: H hello (the <cert> and <key> blocks) ->
 * A accept (interface settings: "ifconfig <address> <prefix>", "dns <address>", "mtu <n>" lines)
 * or R refuse; then D data (one IP packet), P keepalive, X exit. It reports through the app's
 * OpenVpnCallbacks object: protect, the interface, events (the names FreeVpnSession and
 * OpenVpnFailure read) and byte counts.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_net_welvilin_vpn_ng_tunnel_OpenVpnNative_##name
#define HELLO_TRIES 5
#define HELLO_WAIT_MS 2000
#define TICK_MS 1000               /* byte counts are reported at most this often */
#define MAX_DNS 4

struct session {
    jobject callbacks;             /* global ref to the OpenVpnCallbacks object */
    int wake[2];                   /* stop() writes to wake[1] to end a wait */
    volatile int stopped;
};

struct profile {
    char host[256], port[8];
    int udp, ping, restart;
    char *cert, *key;              /* block contents, one "\n"-ended line each */
};

struct calls {
    JNIEnv *env;
    jobject cb;
    jmethodID protect, begin, address, dns, mtu, establish, teardown, event, stats;
};

static double now_s(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static int lookup(JNIEnv *env, jobject cb, struct calls *c)
{
    jclass k = (*env)->GetObjectClass(env, cb);
    *c = (struct calls){ env, cb,
        (*env)->GetMethodID(env, k, "nativeProtect", "(I)Z"),
        (*env)->GetMethodID(env, k, "nativeBeginInterface", "()Z"),
        (*env)->GetMethodID(env, k, "nativeAddAddress", "(Ljava/lang/String;I)Z"),
        (*env)->GetMethodID(env, k, "nativeAddDns", "(Ljava/lang/String;)Z"),
        (*env)->GetMethodID(env, k, "nativeSetMtu", "(I)Z"),
        (*env)->GetMethodID(env, k, "nativeEstablish", "()I"),
        (*env)->GetMethodID(env, k, "nativeTeardown", "(Z)V"),
        (*env)->GetMethodID(env, k, "nativeEvent", "(Ljava/lang/String;)V"),
        (*env)->GetMethodID(env, k, "nativeStats", "(JJ)V") };
    (*env)->DeleteLocalRef(env, k);
    int ok = c->protect && c->begin && c->address && c->dns && c->mtu && c->establish && c->teardown &&
             c->event && c->stats;
    (*env)->ExceptionClear(env);
    return ok;
}

/* Calls a callback returning Z (kind 'Z'), I ('I') or V ('V'); a thrown exception counts as
 * false / -1. */
static int call(struct calls *c, char kind, jmethodID m, ...)
{
    JNIEnv *env = c->env;
    va_list ap;
    va_start(ap, m);
    int r = 0;
    switch (kind) {
    case 'Z': r = (*env)->CallBooleanMethodV(env, c->cb, m, ap); break;
    case 'I': r = (*env)->CallIntMethodV(env, c->cb, m, ap); break;
    default: (*env)->CallVoidMethodV(env, c->cb, m, ap); break;
    }
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        r = kind == 'I' ? -1 : 0;
    }
    return r;
}

/* Calls a callback whose first argument is a string (given here as C text), with number as its
 * second argument if it has one. */
static int call_text(struct calls *c, char kind, jmethodID m, const char *text, jint number)
{
    jstring s = (*c->env)->NewStringUTF(c->env, text);
    int r = s ? call(c, kind, m, s, number) : 0;
    if (s)
        (*c->env)->DeleteLocalRef(c->env, s);
    return r;
}

static void event(struct calls *c, const char *name)
{
    call_text(c, 'V', c->event, name, 0);
}

/* ---- profile ---- */

static int append(char **block, const char *line)
{
    size_t old = *block ? strlen(*block) : 0, n = strlen(line);
    char *p = realloc(*block, old + n + 2);
    if (!p)
        return 0;
    memcpy(p + old, line, n);
    p[old + n] = '\n';
    p[old + n + 1] = 0;
    *block = p;
    return 1;
}

static void wipe(char *p)
{
    if (p)
        memset(p, 0, strlen(p));
    free(p);
}

/* Fills p from the profile text; 0 when it has no usable remote, no UDP, or no certificate or key. */
static int parse_profile(char *text, struct profile *p)
{
    char *block = NULL, **into = NULL, *save = NULL;
    int remote = 0, ok = 1;
    *p = (struct profile){ .udp = 1, .ping = 10, .restart = 60 };
    for (char *line = strtok_r(text, "\n", &save); line && ok; line = strtok_r(NULL, "\n", &save)) {
        while (*line == ' ' || *line == '\t')
            line++;
        line[strcspn(line, "\r")] = 0;
        for (size_t n = strlen(line); n && (line[n - 1] == ' ' || line[n - 1] == '\t'); n--)
            line[n - 1] = 0;
        if (block) {
            size_t k = strlen(block);
            if (strncmp(line, "</", 2) == 0 && strncmp(line + 2, block, k) == 0 && strcmp(line + 2 + k, ">") == 0)
                block = NULL, into = NULL;
            else if (into)
                ok = append(into, line);
            continue;
        }
        char name[32] = "", a[256] = "", b[16] = "", c[16] = "";
        if (line[0] == '<') {
            block = line + 1;
            block[strcspn(block, ">")] = 0;
            into = strcmp(block, "cert") == 0 ? &p->cert : strcmp(block, "key") == 0 ? &p->key : NULL;
            continue;
        }
        int n = sscanf(line, "%31s %255s %15s %15s", name, a, b, c);
        if (strcmp(name, "remote") == 0 && n >= 3 && !remote) {
            remote = snprintf(p->host, sizeof p->host, "%s", a) < (int)sizeof p->host &&
                     snprintf(p->port, sizeof p->port, "%s", b) < (int)sizeof p->port;
            if (n == 4)
                p->udp = strncmp(c, "udp", 3) == 0;
        } else if (strcmp(name, "proto") == 0 && n == 2) {
            p->udp = strncmp(a, "udp", 3) == 0;
        } else if (strcmp(name, "ping") == 0 && n == 2) {
            p->ping = atoi(a);
        } else if (strcmp(name, "ping-restart") == 0 && n == 2) {
            p->restart = atoi(a);
        }
    }
    return ok && !block && remote && p->udp && p->cert && p->key && p->ping > 0;
}

/* ---- the connection ---- */

/* Waits up to ms for the node's socket; 1 readable, 0 timeout, -1 stop requested. */
static int wait_node(struct session *s, int fd, int ms)
{
    struct pollfd p[2] = { { fd, POLLIN, 0 }, { s->wake[0], POLLIN, 0 } };
    int r = s->stopped ? 1 : poll(p, 2, ms);
    if (s->stopped || (r > 0 && p[1].revents))
        return -1;
    return r > 0 ? 1 : 0;
}

/* Hello, then the node's answer: 1 accepted (settings in reply), 0 refused, -1 no answer, -2 stop. */
static int hello(struct session *s, int fd, const struct profile *p, char *reply, size_t cap)
{
    char *msg = NULL;
    int len = asprintf(&msg, "H<cert>\n%s</cert>\n<key>\n%s</key>\n", p->cert, p->key);
    int result = -1;
    for (int i = 0; len > 0 && i < HELLO_TRIES && result == -1; i++) {
        send(fd, msg, len, 0);
        double end = now_s() + HELLO_WAIT_MS / 1000.0;
        for (;;) {
            int left = (int)((end - now_s()) * 1000), w = left > 0 ? wait_node(s, fd, left) : 0;
            if (w <= 0) {
                result = w < 0 ? -2 : -1;
                break;
            }
            ssize_t n = recv(fd, reply, cap - 1, 0);
            if (n > 0 && (reply[0] == 'A' || reply[0] == 'R')) {
                reply[n] = 0;
                result = reply[0] == 'A';
                break;
            }
        }
    }
    if (msg)
        memset(msg, 0, len > 0 ? len : 0);
    free(msg);
    return result;
}

/* Applies the node's settings through the callbacks; the tunnel's descriptor, or -1. */
static int configure(struct calls *c, char *settings)
{
    char addr[64] = "", dns[MAX_DNS][64], *save = NULL;
    int prefix = -1, mtu = 1500, ndns = 0;
    for (char *line = strtok_r(settings + 1, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        if (sscanf(line, "ifconfig %63s %d", addr, &prefix) == 2)
            continue;
        if (ndns < MAX_DNS && sscanf(line, "dns %63s", dns[ndns]) == 1)
            ndns++;
        else
            sscanf(line, "mtu %d", &mtu);
    }
    int ok = prefix >= 0 && call(c, 'Z', c->begin) && call_text(c, 'Z', c->address, addr, prefix);
    for (int i = 0; ok && i < ndns; i++)
        ok = call_text(c, 'Z', c->dns, dns[i], 0);
    ok = ok && call(c, 'Z', c->mtu, (jint)mtu);
    return ok ? call(c, 'I', c->establish) : -1;
}

/* Carries packets between the tunnel and the node until a stop (0) or ping-restart passes (-1). */
static int forward(struct session *s, struct calls *c, int fd, int tun, const struct profile *p)
{
    char *buf = malloc(65536 + 1);
    long long rx = 0, tx = 0, said_rx = -1, said_tx = -1;
    double heard = now_s(), sent = heard, told = 0;
    int result = 0;
    while (buf && !s->stopped) {
        struct pollfd q[3] = { { fd, POLLIN, 0 }, { tun, POLLIN, 0 }, { s->wake[0], POLLIN, 0 } };
        int r = poll(q, 3, TICK_MS);
        double now = now_s();
        if (r < 0 && errno != EINTR)
            break;
        if (r > 0 && q[0].revents) {
            ssize_t n = recv(fd, buf, 65536 + 1, 0);
            if (n > 0)
                heard = now;
            if (n > 1 && buf[0] == 'D' && write(tun, buf + 1, n - 1) == n - 1)
                rx += n - 1;
        }
        if (r > 0 && q[1].revents) {
            ssize_t n = read(tun, buf + 1, 65536);
            if (n < 0 && errno != EAGAIN && errno != EINTR)
                break;
            buf[0] = 'D';
            if (n > 0 && send(fd, buf, n + 1, 0) == n + 1) {
                tx += n;
                sent = now;
            }
        }
        if (now - sent >= p->ping && send(fd, "P", 1, 0) == 1)
            sent = now;
        if (p->restart > 0 && now - heard >= p->restart) {
            event(c, "CONNECTION_TIMEOUT");
            result = -1;
            break;
        }
        if (now - told >= TICK_MS / 1000.0 && (rx != said_rx || tx != said_tx)) {
            call(c, 'V', c->stats, (jlong)rx, (jlong)tx);
            said_rx = rx, said_tx = tx, told = now;
        }
    }
    call(c, 'V', c->stats, (jlong)rx, (jlong)tx);
    free(buf);
    return s->stopped ? 0 : result ? result : -1;
}

static int run(struct session *s, struct calls *c, const struct profile *p)
{
    struct addrinfo hints = { .ai_socktype = SOCK_DGRAM, .ai_flags = AI_NUMERICSERV }, *ai = NULL;
    char reply[2048];
    event(c, "CONTACTING");
    if (getaddrinfo(p->host, p->port, &hints, &ai) != 0) {
        event(c, "CONNECTION_TIMEOUT");
        return -1;
    }
    int fd = socket(ai->ai_family, SOCK_DGRAM | SOCK_CLOEXEC, 0), tun = -1, result = -1;
    /* Protected before it connects, so its traffic never enters the tunnel it carries. */
    if (fd >= 0 && call(c, 'Z', c->protect, (jint)fd) && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
        event(c, "NEGOTIATING");
        int h = hello(s, fd, p, reply, sizeof reply);
        if (h == 1) {
            event(c, "CONFIGURING");
            tun = configure(c, reply);
            if (tun < 0)
                event(c, "INTERFACE_FAILED");
        } else if (h == 0) {
            event(c, "AUTH_FAILED");
        } else if (h == -1) {
            event(c, "CONNECTION_TIMEOUT");
        } else {
            result = 0;
        }
        if (tun >= 0) {
            event(c, "CONNECTED");
            result = forward(s, c, fd, tun, p);
        }
        if (s->stopped) {
            send(fd, "X", 1, 0);
            event(c, "DISCONNECTED");
        }
        if (tun >= 0) {
            call(c, 'V', c->teardown, (jboolean)JNI_TRUE);
            close(tun);
        }
    }
    if (fd >= 0)
        close(fd);
    freeaddrinfo(ai);
    return result;
}

/* ---- JNI entry points ---- */

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}

JNIEXPORT jstring JNICALL FN(versions)(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "openvpn3_core stand-in 0.2 (desktop JVM stub: plain datagrams, no TLS)");
}

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject thiz, jobject callbacks)
{
    struct session *s = callbacks ? calloc(1, sizeof *s) : NULL;
    if (!s)
        return 0;
    s->callbacks = (*env)->NewGlobalRef(env, callbacks);
    if (!s->callbacks || pipe2(s->wake, O_CLOEXEC | O_NONBLOCK) != 0) {
        if (s->callbacks)
            (*env)->DeleteGlobalRef(env, s->callbacks);
        free(s);
        return 0;
    }
    return (jlong)(intptr_t)s;
}

/* 0 after a requested stop, -2 for a profile it cannot use (PROFILE_INVALID), else -1 after the
 * failure's event. Runs on the caller's thread until the connection ends. */
JNIEXPORT jint JNICALL FN(connect)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray profile)
{
    struct session *s = (struct session *)(intptr_t)handle;
    struct calls c;
    if (!s || s->stopped || !lookup(env, s->callbacks, &c))
        return -1;
    jsize n = profile ? (*env)->GetArrayLength(env, profile) : 0;
    char *text = n > 0 ? calloc(1, n + 1) : NULL;
    struct profile p = { 0 };
    if (text)
        (*env)->GetByteArrayRegion(env, profile, 0, n, (jbyte *)text);
    int ok = text && parse_profile(text, &p);
    if (text)
        memset(text, 0, n);
    free(text);
    int result = -2;
    if (ok)
        result = run(s, &c, &p);
    else
        event(&c, "PROFILE_INVALID");
    wipe(p.cert);
    wipe(p.key);
    return result;
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject thiz, jlong handle)
{
    struct session *s = (struct session *)(intptr_t)handle;
    if (s) {
        s->stopped = 1;
        if (write(s->wake[1], "x", 1) < 0) {
            /* the pipe is full: a wake-up is already pending */
        }
    }
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject thiz, jlong handle)
{
    struct session *s = (struct session *)(intptr_t)handle;
    if (!s)
        return;
    (*env)->DeleteGlobalRef(env, s->callbacks);
    close(s->wake[0]);
    close(s->wake[1]);
    free(s);
}
