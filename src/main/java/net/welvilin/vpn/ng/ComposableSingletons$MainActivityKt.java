/*
 * Holds four composable lambdas as static fields. Each is created once, when the class loads, by
 * wrapping one singleton content class with composableLambdaInstance under its own fixed key.
 * lambda_1 and lambda_2 take a RowScope and render the grant-permission and later button labels.
 * lambda_3 and lambda_4 take only the composer and render the notification permission title and
 * rationale. The getters return the current field values.
 */
package net.welvilin.vpn.ng;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$MainActivityKt {
    public static final ComposableSingletons$MainActivityKt INSTANCE = new ComposableSingletons$MainActivityKt();

    /**
     * The fields are public and non-final, so each getter returns whatever value was last assigned
     * to its field.
     */
    public static Function3<RowScope, Composer, Integer, Unit> lambda_1 = (Function3) ComposableLambdaKt.composableLambdaInstance(405249691, false, ComposableSingletons$MainActivityKt$1.INSTANCE);

    public static Function3<RowScope, Composer, Integer, Unit> lambda_2 = (Function3) ComposableLambdaKt.composableLambdaInstance(1951333593, false, ComposableSingletons$MainActivityKt$2.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_3 = (Function2) ComposableLambdaKt.composableLambdaInstance(687016948, false, ComposableSingletons$MainActivityKt$3.INSTANCE);

    public static Function2<Composer, Integer, Unit> lambda_4 = (Function2) ComposableLambdaKt.composableLambdaInstance(1460058899, false, ComposableSingletons$MainActivityKt$4.INSTANCE);

    public final Function3<RowScope, Composer, Integer, Unit> getLambda_1$app_release() {
        return lambda_1;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda_2$app_release() {
        return lambda_2;
    }

    public final Function2<Composer, Integer, Unit> getLambda_3$app_release() {
        return lambda_3;
    }

    public final Function2<Composer, Integer, Unit> getLambda_4$app_release() {
        return lambda_4;
    }
}
