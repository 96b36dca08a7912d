/*
 * Stand-in for the ironSource ad SDK's impression record: the ad service stand-in
 * (com.ironsource.mediationsdk.IronSource) makes one each time it shows an ad, from that ad's data.
 */
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData {
    private final String m_ad_unit;
    private final String m_ad_network;
    private final String m_instance_name;
    private final String m_placement;
    private final Double m_revenue;

    public ImpressionData(String adUnit, String adNetwork, String instanceName, String placement, Double revenue) {
        m_ad_unit = adUnit;
        m_ad_network = adNetwork;
        m_instance_name = instanceName;
        m_placement = placement;
        m_revenue = revenue;
    }

    public String getAdUnit() {
        return m_ad_unit;
    }

    public String getAdNetwork() {
        return m_ad_network;
    }

    public String getInstanceName() {
        return m_instance_name;
    }

    public Double getRevenue() {
        return m_revenue;
    }

    @Override
    public String toString() {
        return "adUnit=" + m_ad_unit + ", adNetwork=" + m_ad_network + ", instanceName=" + m_instance_name
                + ", placement=" + m_placement + ", revenue=" + m_revenue;
    }
}
