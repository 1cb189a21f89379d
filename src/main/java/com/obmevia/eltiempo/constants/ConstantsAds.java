package com.obmevia.eltiempo.constants;

/**
 * Keeps the ad unit id in one place, reached through getIdBanner.
 */
public class ConstantsAds {

    /** The ad network's published test banner: the app's own unit id is not in this source. */
    private static final String ID_BANNER = "ca-app-pub-3940256099942544/6300978111";

    public static String getIdBanner() {
        return ID_BANNER;
    }
}
