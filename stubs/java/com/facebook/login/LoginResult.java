/*
 * Stand-in for the Facebook SDK's LoginResult: what a successful login hands to the callback (the
 * new token and the permissions granted).
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult
{
    private final AccessToken m_token;
    private final Set<String> m_granted;

    LoginResult(AccessToken token, Set<String> granted)
    {
        m_token = token;
        m_granted = granted;
    }

    @Override
    public String toString()
    {
        return "{LoginResult " + m_token + " granted:" + m_granted + "}";
    }
}
