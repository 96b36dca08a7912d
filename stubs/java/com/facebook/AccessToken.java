/*
 * Stand-in for the Facebook SDK's AccessToken: the token the stand-in login screen granted, made
 * current by CallbackManager after login and kept per install until LoginManager.logOut.
 */
package com.facebook;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class AccessToken
{
    private final String m_token;
    private final String m_appId;
    private final String m_userId;
    private final Set<String> m_permissions;

    AccessToken(String token, String appId, String userId, Set<String> permissions)
    {
        m_token = token;
        m_appId = appId;
        m_userId = userId;
        m_permissions = Collections.unmodifiableSet(new TreeSet<String>(permissions));
    }

    public static AccessToken getCurrentAccessToken()
    {
        return StandInStore.currentToken();
    }

    String tokenString()
    {
        return m_token;
    }

    String appId()
    {
        return m_appId;
    }

    String userId()
    {
        return m_userId;
    }

    Set<String> permissions()
    {
        return m_permissions;
    }

    @Override
    public String toString()
    {
        return "{AccessToken user:" + m_userId + " app:" + m_appId + " permissions:" + m_permissions + "}";
    }
}
