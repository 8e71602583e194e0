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

        // وضعیت جدیدتر (بر اساس زمان) نگه داشته می‌شود؛ در زمان برابر، وضعیت محلی
        ScoreState newer = localState.timestamp >= cloudState.timestamp ? localState : cloudState;
        return new ScoreState(
                newer.score,
                newer.lampCount,
                Math.max(localState.timestamp, cloudState.timestamp)
        );
    }
}
