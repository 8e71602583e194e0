/*
 * Detects the soft keyboard from global layout changes and resizes a list view to fit between the
 * top bars, the input area and the keyboard, scrolling it to the last item when the keyboard
 * appears. lastKeyboardHeight holds the current state, so the layout changes only when the
 * keyboard goes from hidden to shown or back.
 */
package ir.selterex.beyteshekasteh.utility;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.R;
import androidx.recyclerview.widget.RecyclerView;

public class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View rootView;
    private final View recyclerView;
    private final View inputContainer;
    private final View progressContainer;
    private int lastKeyboardHeight = 0;

    public KeyboardHelper(View rootView, View recyclerView, View inputContainer, View progressContainer) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.inputContainer = inputContainer;
        this.progressContainer = progressContainer;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        // Whatever of the root lies below the visible frame counts as keyboard. For example, a
        // 2000 px root whose visible frame ends at 1200 gives 800, which is above the 15%
        // threshold of 300, so the keyboard is treated as shown.
        int keyboardHeight = screenHeight - r.bottom;

        if (keyboardHeight > screenHeight * 0.15) {
            // Only the first frame with the keyboard shown resizes the list; later height changes
            // just update the stored value.
            if (lastKeyboardHeight == 0) {
                adjustLayoutForKeyboard(keyboardHeight);
            }
            lastKeyboardHeight = keyboardHeight;
        } else {
            if (lastKeyboardHeight != 0) {
                resetLayout();
            }
            lastKeyboardHeight = 0;
        }
    }

    private void adjustLayoutForKeyboard(int keyboardHeight) {
        // The list's parent must be a FrameLayout, because its params are cast to that type.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        // Example: a 1900 root minus 150 for input, 60 for the status bar, 168 for the toolbar and
        // 800 for the keyboard gives 722 px.
        int newHeight = rootView.getHeight() - inputContainer.getHeight() - getStatusBarHeight() - getToolbarHeight() - keyboardHeight;
        params.height = newHeight;
        recyclerView.setLayoutParams(params);
        recyclerView.requestLayout();

        // Posted so the scroll runs after the new height is laid out; views that are not a
        // RecyclerView, and empty adapters, are left unscrolled.
        recyclerView.post(() -> {
            if (recyclerView instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) recyclerView;
                if (rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) {
                    rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
                }
            }
        });
    }

    private void resetLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        recyclerView.setLayoutParams(params);
        recyclerView.requestLayout();

    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = rootView.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = rootView.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getToolbarHeight() {
        return rootView.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
    }
}
