/*
 * Host stand-in helper for host.ShadowSocketDescriptors (stubs/host/src): duplicating and closing
 * this process's file descriptors, which Android's ParcelFileDescriptor does and the desktop JVM
 * has no call for. Built by stubs/native/build.sh into libhost_descriptors.so.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>

/* A new descriptor (close-on-exec) for the same open file, or -errno. */
JNIEXPORT jint JNICALL Java_host_ShadowSocketDescriptors_00024Os_dup0(JNIEnv *env, jclass cls, jint fd)
{
    int copy = fcntl(fd, F_DUPFD_CLOEXEC, 0);
    return copy >= 0 ? copy : -errno;
}

/* 0, or -errno. */
JNIEXPORT jint JNICALL Java_host_ShadowSocketDescriptors_00024Os_close0(JNIEnv *env, jclass cls, jint fd)
{
    return close(fd) == 0 ? 0 : -errno;
}
