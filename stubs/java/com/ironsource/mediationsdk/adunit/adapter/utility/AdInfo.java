/*
 * Stand-in for the ironSource ad SDK's AdInfo: what the ad service stand-in
 * (com.ironsource.mediationsdk.IronSource) tells about the ad it loaded or shows, taken from its
 * own ad data (network, instance, revenue) and its state (country, segment).
 */
package com.ironsource.mediationsdk.adunit.adapter.utility;

/**
 * Holds one ad's details as final fields set once by the constructor, and its toString prints only
 * the unit, network, instance name, instance id, revenue and country.
 */
public class AdInfo {
    private final String m_ad_unit;
    private final String m_ad_network;
    private final String m_instance_name;
    private final String m_instance_id;
    private final Double m_revenue;
    private final String m_country;
    private final String m_ab;
    private final String m_segment_name;
    private final String m_encrypted_cpm;

    public AdInfo(String adUnit, String adNetwork, String instanceName, String instanceId, Double revenue,
                  String country, String ab, String segmentName, String encryptedCPM) {
        m_ad_unit = adUnit;
        m_ad_network = adNetwork;
        m_instance_name = instanceName;
        m_instance_id = instanceId;
        m_revenue = revenue;
        m_country = country;
        m_ab = ab;
        m_segment_name = segmentName;
        m_encrypted_cpm = encryptedCPM;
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

    public String getInstanceId() {
        return m_instance_id;
    }

    public Double getRevenue() {
        return m_revenue;
    }

    public String getCountry() {
        return m_country;
    }

    public String getAb() {
        return m_ab;
    }

    public String getSegmentName() {
        return m_segment_name;
    }

    public String getEncryptedCPM() {
        return m_encrypted_cpm;
    }

    @Override
    public String toString() {
        return "adUnit=" + m_ad_unit + ", adNetwork=" + m_ad_network + ", instanceName=" + m_instance_name
                + ", instanceId=" + m_instance_id + ", revenue=" + m_revenue + ", country=" + m_country;
    }
}
