/*
 * Part of the ironSource ad SDK stand-in (see IronSource): the ad service's own data, that is the
 * placements the app may show (with their rewards and capping) and the ads it serves in turn.
 */
package com.ironsource.mediationsdk;

final class AdCatalog {
    static final String UNIT_REWARDED_VIDEO = "rewarded_video";
    static final String UNIT_INTERSTITIAL = "interstitial";

    static final String DEFAULT_REWARDED_PLACEMENT = "DefaultRewardedVideo";
    static final String DEFAULT_INTERSTITIAL_PLACEMENT = "DefaultInterstitial";

    /** A placement: its ad unit, name, reward and how many shows a session allows (0: no cap). */
    static final class PlacementData {
        final String unit;
        final String name;
        final String rewardName;
        final int rewardAmount;
        final int cap;

        PlacementData(String unit, String name, String rewardName, int rewardAmount, int cap) {
            this.unit = unit;
            this.name = name;
            this.rewardName = rewardName;
            this.rewardAmount = rewardAmount;
            this.cap = cap;
        }
    }

    /** An ad the service serves: the network that fills it, its instance and what it earns. */
    static final class ServedAd {
        final String network;
        final String instanceName;
        final String instanceId;
        final double revenue;
        final String ab;

        ServedAd(String network, String instanceName, String instanceId, double revenue, String ab) {
            this.network = network;
            this.instanceName = instanceName;
            this.instanceId = instanceId;
            this.revenue = revenue;
            this.ab = ab;
        }
    }

    private static final PlacementData[] PLACEMENTS = {
        new PlacementData(UNIT_REWARDED_VIDEO, DEFAULT_REWARDED_PLACEMENT, "Coins", 10, 0),
        new PlacementData(UNIT_REWARDED_VIDEO, "bonus_coins", "Coins", 50, 3),
        new PlacementData(UNIT_REWARDED_VIDEO, "extra_life", "Life", 1, 1),
        new PlacementData(UNIT_INTERSTITIAL, DEFAULT_INTERSTITIAL_PLACEMENT, "", 0, 0),
    };

    /** Served in turn, one per load. */
    private static final ServedAd[] ADS = {
        new ServedAd("ironSource", "Bidding", "1001", 0.012345, "A"),
        new ServedAd("AdMob", "Bidding", "2002", 0.0087, "A"),
        new ServedAd("UnityAds", "Default", "3003", 0.0211, "B"),
    };

    private AdCatalog() {
    }

    /** The placement of that unit with that name, or null when the service has none. */
    static PlacementData findPlacement(String unit, String name) {
        for (PlacementData p : PLACEMENTS) {
            if (p.unit.equals(unit) && p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** The ad served by the given load (counted from 0 in a session). */
    static ServedAd adForLoad(int load) {
        return ADS[load % ADS.length];
    }
}
