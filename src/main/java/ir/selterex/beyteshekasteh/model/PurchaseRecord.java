/*
 * Records one store purchase by SKU, token, order id, purchase time and lamp amount, all set in
 * the constructor; only lamp_count is public.
 */
package ir.selterex.beyteshekasteh.model;

/**
 * مدل رکورد خرید
 */
public class PurchaseRecord {
    private String sku;
    private String token;
    private String orderId;
    private long purchaseTime;
    public int lamp_count;

    public PurchaseRecord(String sku, String token, String orderId, long purchaseTime, int lamp_count) {
        this.sku = sku;
        this.token = token;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.lamp_count = lamp_count;
    }

}
