package ir.selterex.beyteshekasteh.data;

/**
 * Poet row, from the server's poets-categories list or from the local poet table.
 */
public class Poet {
    public int id;
    public String name;
    /**
     * Category id as it came in the same row.
     */
    public int cat_id;

    public Poet(int id, String name, int cat_id) {
        this.id = id;
        this.name = name;
        this.cat_id = cat_id;
    }

}
