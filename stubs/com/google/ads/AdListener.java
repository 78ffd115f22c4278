/*
 * Stand-in for the old AdMob SDK (com.google.ads), which is not served by any registry: only the
 * members this app calls. It serves no ads.
 */
package com.google.ads;

/** Callbacks of an ad request. */
public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
