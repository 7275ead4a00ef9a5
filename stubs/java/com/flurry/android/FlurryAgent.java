// Stand-in for the Flurry Analytics SDK (not served by any registry): Builder.build() only records
// the start in Android's log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static class Builder {

        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (logEnabled) {
                Log.i("FlurryAgent", "started for " + context.getPackageName() + " with key " + apiKey);
            }
        }
    }
}
