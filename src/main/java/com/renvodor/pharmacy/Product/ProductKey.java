/*
 * Value object pairing an int product id with a name. Two keys are equal only when both fields
 * match, with two null names counting as equal, and hashCode combines the same two fields, so
 * instances work as hash keys.
 */
package com.renvodor.pharmacy.Product;

public class ProductKey {
    private int productId;
    private String productName;

    public ProductKey() {
    }

    public ProductKey(int productId, String productName) {
        this.productId = productId;
        this.productName = productName;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductKey that = (ProductKey) o;

        if (productId != that.productId) return false;
        return !(productName != null ? !productName.equals(that.productName) : that.productName != null);

    }

    @Override
    public int hashCode() {
        int result = productId;
        result = 31 * result + (productName != null ? productName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Returns only the name, which may be null.
        return productName;
    }
}
