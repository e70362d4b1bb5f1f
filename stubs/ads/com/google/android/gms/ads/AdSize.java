/*
 * Stand-in for the Google Mobile Ads banner sizes, which no package registry here serves.
 * Only the size the app asks for is here.
 */
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
