// Stand-in for the analytics service. Analytics is not rebuilt here: it is never enabled and
// nothing is collected or sent.
package com.garravel.characters;

import android.content.Context;

public final class Analytics {

    public static void init(Context context) {
    }

    public static void reset() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
