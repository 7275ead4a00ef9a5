// Stand-in for Fabric (not served by any registry): with() records the kits it starts in
// Android's log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "started " + kit.getClass().getName() + " for " + context.getPackageName());
            }
        }
        return singleton;
    }
}
