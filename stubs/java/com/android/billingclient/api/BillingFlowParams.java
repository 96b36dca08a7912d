/*
 * Stand-in for the Google Play Billing library's BillingFlowParams: the product that a purchase
 * flow sells.
 */
package com.android.billingclient.api;

public final class BillingFlowParams
{
    final SkuDetails skuDetails;

    private BillingFlowParams( final SkuDetails skuDetails )
    {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private SkuDetails m_details = null;

        private Builder()
        {
        }

        public Builder setSkuDetails( final SkuDetails details )
        {
            m_details = details;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams( m_details );
        }
    }
}
