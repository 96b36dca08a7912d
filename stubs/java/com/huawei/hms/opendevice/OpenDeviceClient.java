/*
 * Stand-in for Huawei's open device API (com.huawei.hms:opendevice) OpenDeviceClient; OpenDevice
 * makes it.
 */
package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public interface OpenDeviceClient
{
    Task<OdidResult> getOdid();
}
