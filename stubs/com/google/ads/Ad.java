/*
 * Stand-in for the old AdMob SDK (com.google.ads), which is not served by any registry: only the
 * members this app calls. It serves no ads.
 */
package com.google.ads;

/** Something that shows an ad; the listener callbacks name it. */
public interface Ad {
}
