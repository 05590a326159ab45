/*
 * Immutable holder of one product id, fixed at construction and read through its getter.
 */
package app.listener.model;

/** One bought product. */
public class Purchase {
    private final String productId;

    public Purchase(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
