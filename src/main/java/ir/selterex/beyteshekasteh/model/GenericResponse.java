package ir.selterex.beyteshekasteh.model;

/**
 * پاسخ ساده با پیام
 */
public class GenericResponse {
    /**
     * Reply that carries only a message.
     */
    public String message;
}
