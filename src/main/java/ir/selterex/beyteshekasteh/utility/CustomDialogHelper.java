/*
 * Builds and shows styled alert dialogs from an inflated layout: a title, a message, an optional
 * header icon, an optional custom view, and a row of buttons generated from DialogButton
 * descriptions. The two show overloads do the work. showCustomErrorDialog turns plain texts, icons
 * and Runnables into a DialogButton list, fills in a default icon and button, and posts the call
 * to the main thread. Each generated button closes the dialog before running its callback, and
 * setAutoClose can also close it after a delay; the listeners and the timer all capture the same
 * dialog instance.
 */
package ir.selterex.beyteshekasteh.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ir.selterex.beyteshekasteh.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDialogHelper {
    /**
     * Must run on a thread with a Looper, normally the main thread, because it builds and shows a
     * dialog; the showCustomErrorDialog wrappers take care of that. buttons must not be null
     * because it is iterated directly. An empty list gives a dialog with no buttons, which can
     * only be closed by cancelling (when cancelable) or by the auto-close timer.
     */
    public static void show(Context context,
                            int iconResId,
                            String message,
                            String title,
                            List<DialogButton> buttons,
                            boolean cancelable,
                            long autoCloseAfterMs) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);

        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        LinearLayout buttonContainer = dialogView.findViewById(R.id.dialogButtons);
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        ImageView dialogIcon = dialogView.findViewById(R.id.dialog_icon);

        // A zero id leaves the icon view as the layout defines it.
        if (iconResId != 0) {
            Drawable icon = ContextCompat.getDrawable(context, iconResId);
            dialogIcon.setImageDrawable(icon);
        }

        // A null title becomes an empty string so the title view is cleared; message is passed as
        // given.
        if (title == null)
            title = "";
        dialogTitle.setText(title);
        dialogMessage.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        // The dialog is created before the buttons so that each click listener can capture it and
        // dismiss it.
        AlertDialog dialog = builder.create();
        dialog.setCancelable(cancelable);

        for (DialogButton dialogButton : buttons) {
            Button button = new Button(context);
            button.setText(dialogButton.text);
            button.setAllCaps(false);
            // BgResource is a drawable resource id, while color is an already resolved color
            // value, not a resource id.
            button.setBackgroundResource(dialogButton.BgResource);
            button.setTextColor(dialogButton.color);
            // These paddings and the margins below are raw pixels, not dp, so their visual size
            // shrinks on denser screens; only the icon size is scaled by density.
            button.setCompoundDrawablePadding(16);
            button.setPadding(32, 16, 32, 16);


            // A zero icon id gives a button without an icon; the icon is drawn only when a
            // drawable comes back.
            Drawable icon = dialogButton.iconResId != 0 ? ContextCompat.getDrawable(context, dialogButton.iconResId) : null;
            if (icon != null) {
                // Converts the dp size to pixels using the screen density; for example, 24 dp at
                // density 2.0 gives 48 px, and the int cast drops any fraction.
                int iconSizeInPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dialogButton.iconSizeDp,
                        context.getResources().getDisplayMetrics());
                // setCompoundDrawables uses the bounds set here rather than the drawable's
                // intrinsic size, so the icon is drawn as a square of the computed size at the
                // start of the text.
                icon.setBounds(0, 0, iconSizeInPx, iconSizeInPx);
                button.setCompoundDrawables(icon, null, null, null);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(16, 16, 16, 16);
            button.setLayoutParams(params);
            button.setMinWidth(100);

            // Dismissing first means every button click closes the dialog; a null callback makes
            // the button a plain close button.
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (dialogButton.callback != null) {
                    dialogButton.callback.onClick();
                }
            });

            buttonContainer.addView(button);
        }

        // Zero or a negative delay disables auto-close.
        if (autoCloseAfterMs > 0) {
            setAutoClose(dialog, autoCloseAfterMs);
        }

        dialog.show();
    }

    /**
     * Works like the other show overload, plus an optional customView placed in the layout's
     * custom group. customView must not already have a parent, because addView rejects a view that
     * is attached elsewhere.
     */
    public static void show(Context context, int iconResId, String message, String title,
                            List<DialogButton> buttons, boolean cancelable, long autoCloseAfterMs, View customView) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);

        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        LinearLayout customGroup = dialogView.findViewById(R.id.customGroup);
        LinearLayout buttonContainer = dialogView.findViewById(R.id.dialogButtons);
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        ImageView dialogIcon = dialogView.findViewById(R.id.dialog_icon);

        if (iconResId != 0) {
            Drawable icon = ContextCompat.getDrawable(context, iconResId);
            dialogIcon.setImageDrawable(icon);
        }

        // With null, the group keeps whatever visibility the layout gives it.
        if (customView != null) {
            customGroup.addView(customView);
            customGroup.setVisibility(View.VISIBLE);
        }

        if (title == null) title = "";
        dialogTitle.setText(title);
        dialogMessage.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(cancelable);

        for (DialogButton dialogButton : buttons) {
            Button button = new Button(context);
            button.setText(dialogButton.text);
            button.setAllCaps(false);
            button.setBackgroundResource(dialogButton.BgResource);
            button.setTextColor(dialogButton.color);
            button.setCompoundDrawablePadding(16);
            button.setPadding(32, 16, 32, 16);

            Drawable icon = dialogButton.iconResId != 0 ? ContextCompat.getDrawable(context, dialogButton.iconResId) : null;
            if (icon != null) {
                int iconSizeInPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dialogButton.iconSizeDp,
                        context.getResources().getDisplayMetrics());
                icon.setBounds(0, 0, iconSizeInPx, iconSizeInPx);
                button.setCompoundDrawables(icon, null, null, null);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(16, 16, 16, 16);
            button.setLayoutParams(params);
            button.setMinWidth(100);

            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (dialogButton.callback != null) {
                    dialogButton.callback.onClick();
                }
            });

            buttonContainer.addView(button);
        }

        if (autoCloseAfterMs > 0) {
            setAutoClose(dialog, autoCloseAfterMs);
        }

        dialog.show();
    }

    /**
     * Closes the dialog once, after duration milliseconds. Because the tick interval equals the
     * whole duration, onTick does nothing and only onFinish matters. The timer is not cancelled
     * when a button closes the dialog, so onFinish checks isShowing to skip a dialog that is
     * already gone.
     */
    public static void setAutoClose(AlertDialog dialog, long duration) {
        new CountDownTimer(duration, duration) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }.start();
    }


    /**
     * Click action for a DialogButton; it runs after the dialog has been dismissed.
     */
    public interface DialogButtonCallback {
        void onClick();
    }

    /**
     * Builds up to two buttons. The primary one comes first, with the normal background and text
     * color, followed by the secondary one in the cancel style. A null text omits that button,
     * while a null Runnable keeps the button but makes it only close the dialog. Icon ids of zero
     * give buttons without icons. Everything runs in a task posted to the main looper, so this may
     * be called from a background thread, and the dialog appears asynchronously.
     */
    public static void showCustomErrorDialog(Context context, int dialogIconResId, String title, String message,
                                             String btnText, Runnable onPositiveClick, int btnIconResId,
                                             String secondaryBtnText, Runnable onNegativeClick, int secondaryBtnIconResId,
                                             boolean cancelable, long autoCloseDelayMs) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<CustomDialogHelper.DialogButton> buttons = new ArrayList<>();

            if (btnText != null) {
                buttons.add(new CustomDialogHelper.DialogButton(
                        btnText,
                        btnIconResId,
                        24,
                        R.drawable.bg_dialog_button,
                        context.getColor(R.color.btnTextColor),
                        () -> {
                            if (onPositiveClick != null) onPositiveClick.run();
                        }
                ));
            }

            if (secondaryBtnText != null) {
                buttons.add(new CustomDialogHelper.DialogButton(
                        secondaryBtnText,
                        secondaryBtnIconResId,
                        24,
                        R.drawable.bg_dialog_button_cancel,
                        context.getColor(R.color.btnCancelTextColor),
                        () -> {
                            if (onNegativeClick != null) onNegativeClick.run();
                        }
                ));
            }

            // When both texts are null, a single OK button with a check icon and no callback is
            // added so the dialog can still be closed.
            if (buttons.isEmpty()) {
                buttons.add(new CustomDialogHelper.DialogButton(
                        context.getString(android.R.string.ok),
                        R.drawable.ic_check,
                        24,
                        R.drawable.bg_dialog_button,
                        context.getColor(R.color.btnTextColor),
                        null
                ));
            }

            // Zero falls back to the default error icon.
            int iconResId = dialogIconResId != 0 ? dialogIconResId : R.drawable.error_svgrepo_com;

            CustomDialogHelper.show(context, iconResId, message, title, buttons, cancelable, autoCloseDelayMs);
        });
    }

    /**
     * Same as the other showCustomErrorDialog, but forwards customView to the show overload that
     * adds it to the custom group.
     */
    public static void showCustomErrorDialog(Context context, int dialogIconResId, String title, String message,
                                             String btnText, Runnable onPositiveClick, int btnIconResId,
                                             String secondaryBtnText, Runnable onNegativeClick, int secondaryBtnIconResId,
                                             boolean cancelable, long autoCloseDelayMs, View customView) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<CustomDialogHelper.DialogButton> buttons = new ArrayList<>();

            if (btnText != null) {
                buttons.add(new CustomDialogHelper.DialogButton(
                        btnText,
                        btnIconResId,
                        24,
                        R.drawable.bg_dialog_button,
                        context.getColor(R.color.btnTextColor),
                        () -> {
                            if (onPositiveClick != null) onPositiveClick.run();
                        }
                ));
            }

            if (secondaryBtnText != null) {
                buttons.add(new CustomDialogHelper.DialogButton(
                        secondaryBtnText,
                        secondaryBtnIconResId,
                        24,
                        R.drawable.bg_dialog_button_cancel,
                        context.getColor(R.color.btnCancelTextColor),
                        () -> {
                            if (onNegativeClick != null) onNegativeClick.run();
                        }
                ));
            }

            if (buttons.isEmpty()) {
                buttons.add(new CustomDialogHelper.DialogButton(
                        context.getString(android.R.string.ok),
                        R.drawable.ic_check,
                        24,
                        R.drawable.bg_dialog_button,
                        context.getColor(R.color.btnTextColor),
                        null
                ));
            }

            int iconResId = dialogIconResId != 0 ? dialogIconResId : R.drawable.error_svgrepo_com;

            CustomDialogHelper.show(context, iconResId, message, title, buttons, cancelable, autoCloseDelayMs, customView);
        });
    }

    /**
     * Describes one generated button. The fields are public and are read only while show runs, so
     * changes made after that have no effect. iconSizeDp is in dp and is converted to pixels using
     * the screen density.
     */
    public static class DialogButton {
        public String text;
        public DialogButtonCallback callback;
        public int iconResId;
        public int iconSizeDp;
        public int BgResource;
        public int color;

        public DialogButton(String text,
                            int iconResId,
                            int iconSizeDp,
                            int BgResource,
                            int color,
                            DialogButtonCallback callback) {
            this.text = text;
            this.iconResId = iconResId;
            this.callback = callback;
            this.iconSizeDp = iconSizeDp;
            this.BgResource = BgResource;
            this.color = color;
        }
    }
}
