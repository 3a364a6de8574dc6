/*
 * Host stand-in for the quick settings panel, which Robolectric does not bind tiles to:
 * Robolectric's TileService shadow plus the PendingIntent form of startActivityAndCollapse (API 34+),
 * which on a device asks the system UI to collapse the panel and start the activity; here it starts
 * the activity.
 */
package host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQsTileService extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
