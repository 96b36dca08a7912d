/*
 * Stand-in for the Facebook SDK's Profile: the logged-in user's id and name, loaded after login
 * and kept per install; the picture URI is built from the id and the asked size.
 */
package com.facebook;

import android.net.Uri;

public final class Profile
{
    private final String m_id;
    private final String m_name;

    Profile(String id, String name)
    {
        m_id = id;
        m_name = name;
    }

    public static Profile getCurrentProfile()
    {
        return StandInStore.currentProfile();
    }

    public String getId()
    {
        return m_id;
    }

    public String getName()
    {
        return m_name;
    }

    public Uri getProfilePictureUri(int width, int height)
    {
        return StandInStore.pictureUri(m_id, width, height);
    }

    boolean sameAs(Profile other)
    {
        return other != null && m_id.equals(other.m_id) && m_name.equals(other.m_name);
    }

    @Override
    public String toString()
    {
        return "{Profile id:" + m_id + " name:" + m_name + "}";
    }
}
