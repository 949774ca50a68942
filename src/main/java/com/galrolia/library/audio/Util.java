package com.galrolia.library.audio;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Small helpers shared by the activities, fragments and services.
 */
public final class Util {

    private Util() {
    }

    /**
     * The store that installed the app: "amazon", "samsung" or, for any other installer,
     * "google".
     */
    @NonNull
    public static String getStore(@NonNull Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        if ("com.amazon.venezia".equals(installer)) {
            return "amazon";
        } else if ("com.sec.android.app.samsungapps".equals(installer)) {
            return "samsung";
        }
        return "google";
    }
}
