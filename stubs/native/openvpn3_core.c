/*
 * Stand-in for the native OpenVPN engine libopenvpn3_core.so, used to run the app on a desktop
 * JVM (Robolectric). There is no OpenVPN engine here: connect reports a failure event through
 * the OpenVpnCallbacks object and returns a non-zero code.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(name) Java_net_welvilin_vpn_ng_tunnel_OpenVpnNative_##name

struct session {
    jobject callbacks;   /* global ref to the OpenVpnCallbacks object */
    volatile int stopped;
};

/* Calls callbacks.nativeEvent(name); does nothing if the method is not there. */
static void send_event(JNIEnv *env, jobject callbacks, const char *name)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callbacks),
                                      "nativeEvent", "(Ljava/lang/String;)V");
    jstring s = m ? (*env)->NewStringUTF(env, name) : NULL;
    if (s)
        (*env)->CallVoidMethod(env, callbacks, m, s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}

JNIEXPORT jstring JNICALL FN(versions)(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "openvpn3_core stand-in 0.1 (desktop JVM stub, no OpenVPN engine)");
}

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject thiz, jobject callbacks)
{
    struct session *s = callbacks ? calloc(1, sizeof *s) : NULL;
    if (!s)
        return 0;
    s->callbacks = (*env)->NewGlobalRef(env, callbacks);
    if (!s->callbacks) {
        free(s);
        return 0;
    }
    return (jlong)(intptr_t)s;
}

/* Returns -2 for an empty profile (PROFILE_INVALID), else -1 (ENGINE_FAILED): nothing can run. */
JNIEXPORT jint JNICALL FN(connect)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray profile)
{
    struct session *s = (struct session *)(intptr_t)handle;
    if (!s)
        return -1;
    if (s->stopped)
        return -1;
    int empty = !profile || (*env)->GetArrayLength(env, profile) == 0;
    send_event(env, s->callbacks, empty ? "PROFILE_INVALID" : "ENGINE_FAILED");
    return empty ? -2 : -1;
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject thiz, jlong handle)
{
    struct session *s = (struct session *)(intptr_t)handle;
    if (s)
        s->stopped = 1;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject thiz, jlong handle)
{
    struct session *s = (struct session *)(intptr_t)handle;
    if (!s)
        return;
    (*env)->DeleteGlobalRef(env, s->callbacks);
    free(s);
}
