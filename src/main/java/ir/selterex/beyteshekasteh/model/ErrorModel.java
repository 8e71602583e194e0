/*
 * Error payload that pairs a message text with an integer code.
 */
package ir.selterex.beyteshekasteh.model;

/**
 * مدل خطا
 */
public class ErrorModel {
    public String message;
    public int code;
}
