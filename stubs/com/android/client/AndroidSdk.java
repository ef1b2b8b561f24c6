/*
 * showFullAd here does nothing and ignores its tag.
 */
package com.android.client;

/**
 * Stand-in for the ad SDK, which is not to be had here: it shows no ad.
 */
public class AndroidSdk {
    public static void showFullAd(String tag) {
    }
}
