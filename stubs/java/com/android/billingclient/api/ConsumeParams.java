/*
 * Stand-in for the Google Play Billing library's ConsumeParams: the token of the purchase to
 * consume.
 */
package com.android.billingclient.api;

public final class ConsumeParams
{
    final String purchaseToken;

    private ConsumeParams( final String purchaseToken )
    {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String m_token = null;

        private Builder()
        {
        }

        public Builder setPurchaseToken( final String token )
        {
            m_token = token;
            return this;
        }

        public ConsumeParams build()
        {
            return new ConsumeParams( m_token );
        }
    }
}
