/*
 * Pairs the list of poets with the list of categories in one reply.
 */
package ir.selterex.beyteshekasteh.model;

import ir.selterex.beyteshekasteh.data.Cat;
import ir.selterex.beyteshekasteh.data.Poet;

import java.util.List;

public class PoetCategoriesResponse {
    public List<Poet> poets;
    public List<Cat> categories;
}
