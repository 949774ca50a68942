// Stand-in for the Amazon in-app purchasing SDK's Product: just its price.
package com.amazon.device.iap.model;

public final class Product {
    private final String price;

    public Product(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
