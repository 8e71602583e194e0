/*
 * Purchasable lamp package: title, lamp amount, price, store, SKU and an integer active flag.
 */
package ir.selterex.beyteshekasteh.model;

public class LampPackage {
    public int id;
    public String title;
    public String description;
    public int lamp_count;
    public int price;
    public String store;
    public int is_active;
    public String sku;
}
