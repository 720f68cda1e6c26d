// Stand-in for the old AdMob SDK's ad request (an ad service, not rebuilt).
package com.google.ads;

/**
 * Holds no settings here, unlike the SDK request, which takes keywords and test devices.
 */
public class AdRequest {
}
