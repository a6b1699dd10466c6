// Stand-in for the ad service. Ads are not rebuilt here: no ad is requested or shown.
package com.garravel.characters;

public final class AdManager {

    public static void initialize() {
    }

    /** Loads a content ad into the screen's ad slot. */
    public static void loadContentAd() {
    }

    /** Resumes the screen's content ad when the screen comes back. */
    public static void resume() {
    }
}
