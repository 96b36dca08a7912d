/*
 * Stand-in for the Google Play Billing library's SkuDetailsParams: the product ids and the product
 * type of a product details query.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
    final List<String> skus;
    final String type;

    private SkuDetailsParams( final List<String> skus, final String type )
    {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<String> m_skus = new ArrayList<String>();
        private String m_type = null;

        private Builder()
        {
        }

        public Builder setSkusList( final List<String> skus )
        {
            m_skus = new ArrayList<String>( skus );
            return this;
        }

        public Builder setType( final String type )
        {
            m_type = type;
            return this;
        }

        /**
         * Builds even with no type or sku list set, while the Billing library's build throws
         * IllegalArgumentException for either.
         */
        public SkuDetailsParams build()
        {
            return new SkuDetailsParams( m_skus, m_type );
        }
    }
}
