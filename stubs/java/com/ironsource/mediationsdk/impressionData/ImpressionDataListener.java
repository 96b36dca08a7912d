/*
 * Stand-in for the ironSource ad SDK's impression listener: the ad service stand-in
 * (com.ironsource.mediationsdk.IronSource) calls it on the main thread each time it shows an ad.
 */
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
