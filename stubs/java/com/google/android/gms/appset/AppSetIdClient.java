/*
 * Stand-in for Play services' AppSetIdClient (play-services-appset); AppSet.getClient makes it.
 */
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient
{
    Task<AppSetIdInfo> getAppSetIdInfo();
}
