/*
 * Draws a wheel of equal pie slices, one per reward, each filled with the reward's colour and
 * labelled with its name, with white dividers and a fixed pointer above the top of the rim. The
 * rotation field is the shared state: spin animates it and onDraw reads it on every frame to
 * offset all slices. Nothing is drawn, and spin does nothing, until setRewards supplies a
 * non-empty list. When a spin ends, the target index is stored and passed to the listener, if one
 * is set.
 */
package ir.selterex.beyteshekasteh.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.res.ResourcesCompat;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.SpinnerReward;

import java.util.List;

public class SpinnerWheelView extends View {

    private List<SpinnerReward> rewards;
    private Paint paint;
    private Paint textPaint;
    private RectF rectF;
    private Path pointerPath;

    /**
     * Canvas angle in degrees of the first slice's start edge; it only grows across spins and is
     * never wrapped back into 0..360.
     */
    private float rotation = 0;
    /**
     * Stays -1 until the first spin finishes.
     */
    private int selectedIndex = -1;

    public interface OnSpinCompleteListener {
        void onSpinComplete(int index);
    }

    private OnSpinCompleteListener spinCompleteListener;

    public SpinnerWheelView(Context context) {
        super(context);
        init();
    }

    public SpinnerWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.mikhak_fd_regular);
        textPaint.setTypeface(typeface);

        rectF = new RectF();
        pointerPath = new Path();
    }

    public void setRewards(List<SpinnerReward> rewards) {
        this.rewards = rewards;
        invalidate();
    }

    public void setOnSpinCompleteListener(OnSpinCompleteListener listener) {
        this.spinCompleteListener = listener;
    }

    /**
     * Angles are canvas degrees, with 0 at three o'clock and growing clockwise, so the pointer
     * sits at 270. Slice i's centre lies at rotation + i*a + a/2, and targetAngle makes that equal
     * 270. With 4 rewards (a = 90), index 1 gives 270 - 135 = 135, and 135 + 90 + 45 = 270; index
     * 3 gives -45, which is lifted to 315.
     */
    public void spin(final int targetIndex) {
        if (rewards == null || rewards.isEmpty()) return;
        
        final float anglePerItem = 360f / rewards.size();
        float targetAngle = (270 - (targetIndex * anglePerItem + anglePerItem / 2)) % 360;
        if (targetAngle < 0) {
            targetAngle += 360;
        }
        
        // Normalize current rotation
        float normRotation = rotation % 360;
        
        // Calculate target with extra full rotations (e.g., 5 full spins)
        float finalAngle = rotation + (360 * 5) + (targetAngle - normRotation);
        
        // rotation minus its remainder is a whole number of turns, so finalAngle equals
        // targetAngle modulo 360 and is always ahead of rotation. From 315 to a target of 135, the
        // wheel turns 1800 - 180 = 1620 degrees over three decelerating seconds.
        ValueAnimator animator = ValueAnimator.ofFloat(rotation, finalAngle);
        animator.setDuration(3000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            rotation = (float) animation.getAnimatedValue();
            invalidate();
        });
        // onAnimationEnd runs after the last update, so selectedIndex and the callback see the
        // wheel already at rest on the target.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                selectedIndex = targetIndex;
                if (spinCompleteListener != null) {
                    spinCompleteListener.onSpinComplete(targetIndex);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rewards == null || rewards.isEmpty()) return;

        int width = getWidth();
        int height = getHeight();
        int cx = width / 2;
        int cy = height / 2;
        // The 50 px margin keeps the pointer, which is drawn 10 to 30 px above the rim, inside the
        // view.
        int radius = Math.min(width, height) / 2 - 50;

        rectF.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float sweepAngle = 360f / rewards.size();
        float currentAngle = rotation;

        for (int i = 0; i < rewards.size(); i++) {
            SpinnerReward reward = rewards.get(i);
            paint.setColor(reward.getColor());

            // Draw segment
            canvas.drawArc(rectF, currentAngle, sweepAngle, true, paint);

            // Draw Text
            float textAngle = currentAngle + sweepAngle / 2;
            // The label centre sits at 70% of the radius on the slice's bisector; rotating by
            // textAngle + 90 lays the text perpendicular to that radius.
            float textX = cx + (float) (radius * 0.7 * Math.cos(Math.toRadians(textAngle)));
            float textY = cy + (float) (radius * 0.7 * Math.sin(Math.toRadians(textAngle)));
            
            canvas.save();
            canvas.rotate(textAngle + 90, textX, textY);
            canvas.drawText(reward.getName(), textX, textY, textPaint);
            canvas.restore();
            
            // Draw Divider line
            paint.setColor(Color.WHITE);
            // The fill paint is reused for the divider at each slice's start edge, so its style
            // goes back to FILL right after; the next slice's setColor resets the colour.
            paint.setStrokeWidth(3f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(Math.toRadians(currentAngle))), 
                                 cy + (float) (radius * Math.sin(Math.toRadians(currentAngle))), paint);
            paint.setStyle(Paint.Style.FILL);

            currentAngle += sweepAngle;
        }

        // Draw Pointer
        drawPointer(canvas, cx, cy, radius);
    }

    /**
     * Triangle centred on cx above the top of the rim, the 270-degree position that spin aims at;
     * it is filled red, then outlined in white.
     */
    private void drawPointer(Canvas canvas, int cx, int cy, int radius) {
        pointerPath.reset();
        pointerPath.moveTo(cx, cy - radius - 30);
        pointerPath.lineTo(cx - 20, cy - radius - 10);
        pointerPath.lineTo(cx + 20, cy - radius - 10);
        pointerPath.close();
        
        Paint pPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pPaint.setColor(Color.RED);
        pPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(pointerPath, pPaint);
        
        pPaint.setColor(Color.WHITE);
        pPaint.setStyle(Paint.Style.STROKE);
        pPaint.setStrokeWidth(2f);
        canvas.drawPath(pointerPath, pPaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec with the smaller size, mode included, is passed for both dimensions, so the
        // view measures square: a width of exactly 800 and a height of at most 1200 give 800 by
        // 800.
        int size = MeasureSpec.getSize(widthMeasureSpec) <= MeasureSpec.getSize(heightMeasureSpec) ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(size, size);
    }
}
