package com.fenlerel.msdict.viewer.dictionary.info;

/**
 * The product a dictionary is sold and registered as.
 */
public class ProductInfo {

    private final int productId;
    private final int subProductId;

    public ProductInfo(int productId, int subProductId) {
        this.productId = productId;
        this.subProductId = subProductId;
    }

    public int getProductId() {
        return productId;
    }

    public int getSubProductId() {
        return subProductId;
    }
}
