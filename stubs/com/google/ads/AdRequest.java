/*
 * Stand-in for the old AdMob SDK (com.google.ads), which is not served by any registry: only the
 * members this app calls. It serves no ads.
 */
package com.google.ads;

/** A request for one ad. */
public class AdRequest {
    /** Why no ad came. */
    public enum ErrorCode {
        NO_FILL
    }

    /** Test ads or real ones: the stand-in has neither. */
    public void setTesting(boolean testing) {
    }
}
