/*
 * Host stand-in, beside ShadowVpnBuilder: Robolectric's ParcelFileDescriptor plus what the desktop
 * JVM lacks for real descriptors.
 * - The two socket factories the tunnel's backends call before VpnService.protect(fd). On Android
 *   they reach libcore's DatagramSocket/Socket internals, which the desktop JVM lacks; here they
 *   duplicate the descriptor that the JDK's socket keeps.
 * - Descriptors of this machine's process, which Robolectric's (a file per object) cannot hold:
 *   dup(FileDescriptor) and fromFd(int) duplicate one (libhost_descriptors, stubs/host/descriptors.c),
 *   getFd, detachFd and close act on it, and writing one into a parcel passes a duplicate, as the
 *   binder driver gives the receiving process its own (sent as a return value, the sender's closes).
 */
package host;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketDescriptors extends ShadowParcelFileDescriptor {
    private static final int FILE = 0, DESCRIPTOR = 1;
    private static Parcelable.Creator<ParcelFileDescriptor> files;
    private boolean holds;     // made here around a descriptor, not around a Robolectric file
    private int fd = -1;       // the descriptor while this object owns it
    private FileDescriptor java;

    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws IOException {
        Object channel = field(field(socket, "java.net.DatagramSocket", "delegate"), "sun.nio.ch.DatagramSocketAdaptor", "dc");
        return dup((FileDescriptor) field(channel, "sun.nio.ch.DatagramChannelImpl", "fd"));
    }

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) throws IOException {
        FileDescriptor fd = (FileDescriptor) field(field(socket, "java.net.Socket", "impl"), "java.net.SocketImpl", "fd");
        return fd != null ? dup(fd) : null;
    }

    @Implementation
    protected static void __staticInitializer__() {
        ShadowParcelFileDescriptor.__staticInitializer__();
        files = ParcelFileDescriptor.CREATOR;
        ReflectionHelpers.setStaticField(ParcelFileDescriptor.class, "CREATOR", new Parcelable.Creator<ParcelFileDescriptor>() {
            @Override
            public ParcelFileDescriptor createFromParcel(Parcel in) {
                return in.readInt() == DESCRIPTOR ? holding(in.readInt()) : files.createFromParcel(in);
            }

            @Override
            public ParcelFileDescriptor[] newArray(int size) {
                return new ParcelFileDescriptor[size];
            }
        });
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        return holding(Os.dup(UNSAFE.getInt(orig, FD)));
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return holding(Os.dup(fd));
    }

    private static ParcelFileDescriptor holding(int fd) {
        FileDescriptor java = new FileDescriptor();
        UNSAFE.putInt(java, FD, fd);
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(java);
        ShadowSocketDescriptors shadow = Shadow.extract(pfd);
        shadow.holds = true;
        shadow.fd = fd;
        shadow.java = java;
        return pfd;
    }

    /** Ownership ends: the Java descriptor no longer names it. */
    private int release() {
        int released = getFd();
        fd = -1;
        UNSAFE.putInt(java, FD, -1);
        return released;
    }

    @Implementation
    @Override
    protected int getFd() {
        if (!holds) return super.getFd();
        if (fd < 0) throw new IllegalStateException("Already closed");
        return fd;
    }

    @Implementation
    protected int detachFd() {
        if (!holds) throw new UnsupportedOperationException("detachFd of a Robolectric file");
        return release();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!holds) {
            super.close();
        } else if (fd >= 0) {
            Os.close(release());
        }
    }

    @Implementation
    @Override
    protected void writeToParcel(Parcel out, int flags) {
        out.writeInt(holds ? DESCRIPTOR : FILE);
        if (!holds) {
            super.writeToParcel(out, flags);
            return;
        }
        try {
            out.writeInt(Os.dup(getFd()));
            if ((flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0) close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // The JDK keeps a FileDescriptor's number private; sun.misc.Unsafe reaches it without --add-opens.
    private static final sun.misc.Unsafe UNSAFE = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
    private static final long FD = fdOffset();

    /** A private field of a JDK class, which Unsafe reads without --add-opens. */
    private static Object field(Object o, String className, String name) throws IOException {
        try {
            return UNSAFE.getObject(o, UNSAFE.objectFieldOffset(Class.forName(className).getDeclaredField(name)));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static long fdOffset() {
        try {
            return UNSAFE.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd"));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** dup and close of this process's descriptors, which the desktop JVM has no call for. */
    private static final class Os {
        static {
            System.loadLibrary("host_descriptors");
        }

        static native int dup0(int fd);

        static native int close0(int fd);

        static int dup(int fd) throws IOException {
            int copy = dup0(fd);
            if (copy < 0) throw new IOException("dup(" + fd + ") failed: errno " + -copy);
            return copy;
        }

        static void close(int fd) throws IOException {
            int error = close0(fd);
            if (error != 0) throw new IOException("close(" + fd + ") failed: errno " + -error);
        }
    }
}
