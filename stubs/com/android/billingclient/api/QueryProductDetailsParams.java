// Stand-in for Google Play Billing's QueryProductDetailsParams: the products a query asks for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    List<Product> getProductList() {
        return productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> productList;

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            // Only emptiness is checked here. Play Billing's builder also throws when the list
            // mixes product types, such as one inapp and one subs product; this stub lets that
            // through.
            if (productList == null || productList.isEmpty()) {
                throw new IllegalArgumentException("no products to query");
            }
            return new QueryProductDetailsParams(productList);
        }
    }

    /** One product id with its type ("inapp" or "subs"). */
    public static final class Product {
        private final String productId;
        private final String productType;

        String getProductId() {
            return productId;
        }

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Product build() {
                if (productId == null) {
                    throw new IllegalArgumentException("product id is not set");
                }
                if (productType == null) {
                    throw new IllegalArgumentException("product type is not set");
                }
                return new Product(productId, productType);
            }
        }
    }
}
