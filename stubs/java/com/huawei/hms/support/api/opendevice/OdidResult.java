/*
 * Stand-in for Huawei's open device API (com.huawei.hms:opendevice) OdidResult: the ODID that
 * OpenDeviceClient answers with.
 */
package com.huawei.hms.support.api.opendevice;

public final class OdidResult
{
    private final String m_id;

    public OdidResult( final String id )
    {
        m_id = id;
    }

    public String getId()
    {
        return m_id;
    }
}
