/*
 * One user from a search reply: id, name, avatar string and block flags in both directions.
 */
package ir.selterex.beyteshekasteh.privatemessage;

// مدل‌های پاسخ API
public class UserItem {
    public int id;
    public String name;
    public String avatar;
    public boolean blocked_by_me;
    public boolean blocked_by_them;
}
