/*
 * Host stand-in, beside ShadowVpnBuilder: Robolectric's ParcelFileDescriptor plus the two
 * socket factories the tunnel's backends call before VpnService.protect(fd). On Android they reach
 * libcore's DatagramSocket/Socket internals, which the desktop JVM lacks; here they give null, which
 * the backends treat as nothing to protect (with no system VPN device, no route loops back anyway).
 */
package host;

import android.os.ParcelFileDescriptor;
import java.net.DatagramSocket;
import java.net.Socket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketDescriptors extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) {
        return null;
    }

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) {
        return null;
    }
}
