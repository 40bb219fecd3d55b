/*
 * Stand-in for Google Mobile Ads, whose ad service is not rebuilt: a plain local replacement
 * that fetches and draws nothing.
 * Only its class is used, as the key of the AdMob network extras bundle.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
