/*
 * Stand-in for the ironSource ad SDK's user segment: a name and custom string parameters that the
 * game hands to the ad service stand-in (IronSource.setSegment).
 */
package com.ironsource.mediationsdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class IronSourceSegment {
    private String m_name;
    private final Map<String, String> m_custom = new LinkedHashMap<>();

    public IronSourceSegment() {
    }

    public void setSegmentName(String name) {
        m_name = name;
    }

    public void setCustom(String key, String value) {
        m_custom.put(key, value);
    }

    public String getSegmentName() {
        return m_name;
    }

    /** The custom parameters in the order they were set (a copy). */
    public Map<String, String> getCustoms() {
        return new LinkedHashMap<>(m_custom);
    }

    @Override
    public String toString() {
        return "segment name: " + m_name + ", custom: " + m_custom;
    }
}
