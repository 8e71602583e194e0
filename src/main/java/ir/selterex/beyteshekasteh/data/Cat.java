/*
 * Gson-mapped category record whose snake_case JSON keys fill camel-case fields; parentId is boxed
 * so it can be null.
 */
package ir.selterex.beyteshekasteh.data;

import com.google.gson.annotations.SerializedName;

public class Cat {
    public int id;
    @SerializedName("poet_id")
    public int poetId;
    public String text;
    @SerializedName("parent_id")
    public Integer parentId;
    @SerializedName("parent_path")
    public String parentPath;

    public boolean isSelected = false;
}
