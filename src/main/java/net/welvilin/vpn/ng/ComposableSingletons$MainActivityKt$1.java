/*
 * Supplies the label of a text button: a single Text showing the grant_permission string, composed
 * inside the button's row scope. The boxed Function3 invoke unwraps the Integer change flags and
 * delegates to the int overload. The shared INSTANCE is wrapped as lambda_1 in
 * ComposableSingletons$MainActivityKt.
 */
package net.welvilin.vpn.ng;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class ComposableSingletons$MainActivityKt$1 implements Function3<RowScope, Composer, Integer, Unit> {
    public static final ComposableSingletons$MainActivityKt$1 INSTANCE = new ComposableSingletons$MainActivityKt$1();

    ComposableSingletons$MainActivityKt$1() {
    }

    @Override
    public Unit invoke(RowScope $this$TextButton, Composer $composer, Integer $changed) {
        invoke($this$TextButton, $composer, $changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
        // A null row scope throws before anything is composed.
        Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
        // Skip recomposition when nothing changed.
        if (!(($changed & 81) == 16 && $composer.getSkipping())) {
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(R.string.grant_permission, $composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 131070);
        } else {
            // skipToGroupEnd keeps the previously composed text instead of emitting it again.
            $composer.skipToGroupEnd();
        }
    }
}
