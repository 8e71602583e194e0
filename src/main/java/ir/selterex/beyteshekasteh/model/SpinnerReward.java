/*
 * One wheel segment with a name, a lamp amount, a color text and a probability.
 */
package ir.selterex.beyteshekasteh.model;

import android.graphics.Color;

public class SpinnerReward {
    private String name;
    private int lamp_count;
    private String color;
    private float probability;

    public SpinnerReward() {}

    public SpinnerReward(String name, int lampCount, String color, float probability) {
        this.name = name;
        this.lamp_count = lampCount;
        this.color = color;
        this.probability = probability;
    }

    public String getName() {
        return name;
    }

    public int getLampCount() {
        return lamp_count;
    }

    public String getColorString() {
        return color;
    }

    /**
     * Parses the stored color text with Color.parseColor. Any exception from parsing falls back to
     * Color.GRAY, so callers always get a color int.
     */
    public int getColor() {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            // رنگ پیش‌فرض در صورت خطا
            return Color.GRAY;
        }
    }

    public float getProbability() {
        return probability;
    }

    /**
     * True for any positive lamp count; for example, 3 gives true and 0 gives false.
     */
    public boolean isJackpot() {
        return lamp_count > 0;
    }
}
