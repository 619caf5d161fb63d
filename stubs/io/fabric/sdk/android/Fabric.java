package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (not served here): holds the kits of the last Fabric.with call and reports
 * nowhere; it logs through android.util.Log.
 */
public class Fabric {
    static final String TAG = "Fabric";
    private static Fabric singleton;

    private final Kit[] kits;
    private final String appIdentifier;

    private Fabric(Kit[] kits, String appIdentifier) {
        this.kits = kits;
        this.appIdentifier = appIdentifier;
    }

    public static Fabric with(Fabric fabric) {
        singleton = fabric;
        Log.i(TAG, "Initialized for " + fabric.appIdentifier + " with " + fabric.kits.length + " kits");
        return fabric;
    }

    /** The kit of this type handed to Fabric.with, or null before that. */
    public static <T extends Kit> T getKit(Class<T> type) {
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private Kit[] kits = new Kit[0];
        private String appIdentifier;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, appIdentifier != null ? appIdentifier : context.getPackageName());
        }
    }
}
