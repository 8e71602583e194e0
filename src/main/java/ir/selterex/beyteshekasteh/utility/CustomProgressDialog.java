/*
 * Shows a non-cancelable progress dialog while one task runs on a background thread, then closes
 * the dialog and reports the result on the main thread. A Builder collects the context, the
 * listener and optional texts and icon. show first displays the dialog and then submits the task
 * to the instance's own single-thread executor. When doInBackground returns or throws an
 * Exception, either onSuccess or onFailed is posted to the main looper, right after dismiss.
 */
package ir.selterex.beyteshekasteh.utility;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ir.selterex.beyteshekasteh.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomProgressDialog {

    private Context context;
    private BackgroundTaskListener taskListener;
    private String title;
    private String message;
    private int iconResId;
    private Dialog dialog;
    private final ExecutorService executorService;
    private final Handler mainHandler;

    private CustomProgressDialog(Builder builder) {
        this.context = builder.context;
        this.taskListener = builder.taskListener;
        this.title = builder.title;
        this.message = builder.message;
        this.iconResId = builder.iconResId;
        // Each instance owns its own executor, so tasks from separate dialogs do not wait for each
        // other; its thread stays alive until shutdown is called.
        this.executorService = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * doInBackground runs on the executor thread and must not touch views. onSuccess and onFailed
     * run on the main thread after the dialog is closed, and onFailed receives the exception
     * message, which may be null.
     */
    public interface BackgroundTaskListener {
        Object doInBackground() throws Exception;
        void onSuccess(Object result);
        void onFailed(String error);
    }

    public static class Builder {
        private Context context;
        private BackgroundTaskListener taskListener;
        private String title;
        private String message;
        private int iconResId;

        public Builder(Context context, BackgroundTaskListener listener) {
            this.context = context;
            this.taskListener = listener;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(@androidx.annotation.DrawableRes int resId) {
            this.iconResId = resId;
            return this;
        }

        public CustomProgressDialog build() {
            return new CustomProgressDialog(this);
        }
    }

    public void show() {
        createAndShowDialog();
        executeBackgroundTask();
    }

    private void createAndShowDialog() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_progress_dialog);
        // Back presses and outside touches cannot close the dialog; only dismiss, called when the
        // task ends, closes it.
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the layout's own shape visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageView icon = dialog.findViewById(R.id.dialog_icon);
        TextView titleTextView = dialog.findViewById(R.id.dialog_title);
        TextView messageTextView = dialog.findViewById(R.id.dialog_message);
        ProgressBar progressBar = dialog.findViewById(R.id.indeterminate_circular);

        if (iconResId != 0) {
            icon.setImageDrawable(ContextCompat.getDrawable(context, iconResId));
        }

        // A null title or message falls back to built-in default texts.
        titleTextView.setText(title != null ? title : "در حال پردازش");
        messageTextView.setText(message != null ? message : "لطفاً منتظر بمانید...");

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);

        dialog.show();
    }

    private void executeBackgroundTask() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any Exception from the task, checked ones included, goes to the catch branch
                    // below; the result may be null and is passed through unchanged.
                    final Object result = taskListener.doInBackground();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            taskListener.onSuccess(result);
                        }
                    });

                } catch (final Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            taskListener.onFailed(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Stops the executor from accepting new tasks. A task that is already running still completes
     * and its callbacks are still posted. Calling show after this makes the executor reject the
     * task.
     */
    public void shutdown() {
        executorService.shutdown();
    }
}
