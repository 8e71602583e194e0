/*
 * Sponsor block with a logo link, a target link and a show flag.
 */
package ir.selterex.beyteshekasteh.model;

public class SponsorModel {
    public String logoUrl;
    public String Url;
    public boolean isShow;
}
