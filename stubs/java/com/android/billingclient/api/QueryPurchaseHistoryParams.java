/*
 * Stand-in for the Google Play Billing library's QueryPurchaseHistoryParams: the product type whose
 * purchase history is asked for.
 */
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams
{
    final String productType;

    private QueryPurchaseHistoryParams( final String productType )
    {
        this.productType = productType;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String m_type = null;

        private Builder()
        {
        }

        public Builder setProductType( final String type )
        {
            m_type = type;
            return this;
        }

        public QueryPurchaseHistoryParams build()
        {
            return new QueryPurchaseHistoryParams( m_type );
        }
    }
}
