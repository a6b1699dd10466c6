// Stand-in for the ad service's settings. Ads are not rebuilt here: no kind of ad is configured.
package com.garravel.characters;

public final class AdSettings {

    public static final class Values {

        /** The kind of ad the screen's ad slot takes; 0: none. */
        public static int adType;
    }
}
