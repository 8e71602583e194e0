package ir.selterex.beyteshekasteh.model;

/**
 * منطق ادغام داده‌های امتیاز محلی و ابری
 */
public class ScoreMerger {

    /**
     * ادغام امتیاز محلی و ابری
     * @param localState وضعیت محلی
     * @param cloudState وضعیت ابری
     * @return وضعیت نهایی ادغام شده
     */
    public static ScoreState merge(ScoreState localState, ScoreState cloudState) {
        // A missing side returns the other as it is; both null gives null.
        if (localState == null) return cloudState;
        if (cloudState == null) return localState;

        // Computed but not used by the result.
        long timeDiff = Math.abs(localState.timestamp - cloudState.timestamp);

        // مقادیر همیشه جمع می‌شوند و جدیدترین زمان نگه داشته می‌شود
        ScoreState merged = new ScoreState(
                localState.score + cloudState.score,
                localState.lampCount + cloudState.lampCount,
                Math.max(localState.timestamp, cloudState.timestamp)
        );
        return merged;
    }
}
