/*
 * Callback that receives a product SKU and lamp count for a purchase request.
 */
package ir.selterex.beyteshekasteh.billing;

public interface PurchaseHandler {
    void purchase(String sku, int lamp_count);
}
