/*
 * Composes a single Text showing the notification_permission_rationale string, with no row scope.
 * The boxed invoke unwraps the Integer change flags and delegates to the int overload, and the
 * shared INSTANCE is wrapped as lambda_4 in ComposableSingletons$MainActivityKt.
 */
package net.welvilin.vpn.ng;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ComposableSingletons$MainActivityKt$4 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletons$MainActivityKt$4 INSTANCE = new ComposableSingletons$MainActivityKt$4();

    ComposableSingletons$MainActivityKt$4() {
    }

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        invoke($composer, $changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer $composer, int $changed) {
        // Skip recomposition when nothing changed.
        if (!(($changed & 11) == 2 && $composer.getSkipping())) {
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(R.string.notification_permission_rationale, $composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 131070);
        } else {
            // skipToGroupEnd keeps the previously composed rationale instead of emitting it again.
            $composer.skipToGroupEnd();
        }
    }
}
