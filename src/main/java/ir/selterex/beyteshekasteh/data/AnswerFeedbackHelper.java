/*
 * Marks the answer choices after the user picks one, and clears them for the next question. Each
 * answer TextView pairs with the FrameLayout at the same index, and that frame's tag holds the
 * choice's text. showFeedback compares the tags against the selected and correct strings to set
 * icons and backgrounds. reset blanks the tags, texts and icons and re-enables the frames. Callers
 * must fill every frame's tag before calling showFeedback, and frameViews needs at least as many
 * entries as answerViews.
 */
package ir.selterex.beyteshekasteh.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ir.selterex.beyteshekasteh.R;

public class AnswerFeedbackHelper {

    private final Context context;
    private final TextView[] answerViews;
    /**
     * Parallel to answerViews, so index i frames answer i and carries its text in the tag.
     */
    private final FrameLayout[] frameViews;

    public AnswerFeedbackHelper(Context context, TextView[] answerViews, FrameLayout[] frameViews) {
        this.context = context;
        this.answerViews = answerViews;
        this.frameViews = frameViews;
    }

    /**
     * Display feedback icons based on what the user selected
     */
    public void showFeedback(String selectedText, String correctText) {
        // Both icons are fetched once per call and shared by every view that gets marked.
        Drawable correctIcon = ContextCompat.getDrawable(context, R.drawable.ic_check);
        Drawable wrongIcon = ContextCompat.getDrawable(context, R.drawable.ic_cancel2);

        for (int i = 0; i < answerViews.length; i++) {
            TextView answerView = answerViews[i];
            FrameLayout frameLayout = frameViews[i];
            // The tag must not be null here, or toString throws; after reset it is the empty
            // string.
            String currentText = frameLayout.getTag().toString();

            // Correctness is decided by string equality. On a right pick only the chosen frame
            // changes. On a wrong pick the correct frame gets the check with its own background
            // and the chosen frame gets the cross. For example, picking B when C is right marks C
            // and B and leaves A untouched.
            if (selectedText.equals(correctText)) {
                // Correct answer selected
                if (currentText.equals(selectedText)) {
                    answerView.setCompoundDrawablesWithIntrinsicBounds(correctIcon, null, null, null);
                    frameLayout.setBackgroundResource(R.drawable.correct_answer_background);
                }
            } else {
                // Wrong answer selected
                if (currentText.equals(correctText)) {
                    answerView.setCompoundDrawablesWithIntrinsicBounds(correctIcon, null, null, null);
                    frameLayout.setBackgroundResource(R.drawable.correct_but_not_selected_background);
                } else if (currentText.equals(selectedText)) {
                    answerView.setCompoundDrawablesWithIntrinsicBounds(wrongIcon, null, null, null);
                    frameLayout.setBackgroundResource(R.drawable.wrong_answer_background);
                }
            }

            // The text is rewritten from the tag for every view, whether or not it was marked.
            answerView.setText(currentText);
        }

    }

    /**
     * Reset all answer views to default and enable them (always runs on the UI thread)
     */
    public void reset() {
        // Views may only be changed on the main thread, so a call from another thread posts itself
        // there and returns at once. The reset then happens later, not before this call returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::reset);
            return;
        }

        for (int i = 0; i < answerViews.length; i++) {
            TextView answerView = answerViews[i];
            FrameLayout frameLayout = frameViews[i];

            frameLayout.setEnabled(true);
            // An empty tag keeps the later getTag().toString() in showFeedback from throwing on
            // null.
            frameLayout.setTag("");
            answerView.setText("");
            answerView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            frameLayout.setBackgroundResource(R.drawable.button_state_selector);
        }
    }
}
