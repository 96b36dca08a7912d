/*
 * Stand-in for the Facebook SDK's ShareLinkContent: the link to share, made with its Builder.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent
{
    private final Uri m_contentUrl;

    private ShareLinkContent(Builder b)
    {
        m_contentUrl = b.m_contentUrl;
    }

    public Uri getContentUrl()
    {
        return m_contentUrl;
    }

    public static class Builder
    {
        private Uri m_contentUrl;

        public Builder setContentUrl(Uri contentUrl)
        {
            m_contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build()
        {
            return new ShareLinkContent(this);
        }
    }
}
