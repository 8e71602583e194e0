package ir.selterex.beyteshekasteh.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.ErrorModel;
import ir.selterex.beyteshekasteh.report.ReportRepository;
import ir.selterex.beyteshekasteh.report.ReportableResponse;
import ir.selterex.beyteshekasteh.report.VerseReportResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;

import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Helpers shared by the screens: links, sharing, the clipboard, system bars, error texts, and the
 * report and player-card dialogs.
 */
public class UtilityMethods {

    /**
     * Called when the user sends a report dialog. The dialog stays open; the listener locks and
     * unlocks its controls and dismisses it when the report is accepted.
     */
    public interface ReportDialogListener {
        void onSubmit(String text, AlertDialog dialog, ProgressBar progressBar, Button reportButton, Button cancelButton);
    }

    private final Activity activity;

    public UtilityMethods(Activity activity) {
        this.activity = activity;
    }

    /**
     * The app's page in the store it was built for.
     */
    public String getAppLink() {
        String packageName = activity.getPackageName();
        if (AppSettingsManager.STORE_MYKET.equals(AppSettingsManager.STORE)) {
            return "https://myket.ir/app/" + packageName;
        }
        return "https://cafebazaar.ir/app/" + packageName;
    }

    public void openUrl(String url) {
        openUrl(url, activity);
    }

    /**
     * Opens the store's rating page for the app, or its web page when the store app is missing.
     */
    public void gotoRating() {
        Intent intent;
        if (AppSettingsManager.STORE_MYKET.equals(AppSettingsManager.STORE)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myket://comment?id=" + activity.getPackageName()));
        } else {
            intent = new Intent(Intent.ACTION_EDIT, Uri.parse("bazaar://details?id=" + activity.getPackageName()))
                    .setPackage("com.farsitel.bazaar");
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(getAppLink());
        }
    }

    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void openUrl(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    public static void copyText(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Colours the navigation bar and picks dark system-bar icons on a light theme and light icons
     * on a dark one.
     */
    public static void setupEdgeToEdge(Activity activity, int navigationBarColor, boolean lightMode) {
        activity.getWindow().setNavigationBarColor(navigationBarColor);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(lightMode);
        controller.setAppearanceLightNavigationBars(lightMode);
    }

    /**
     * True when the app shows its light theme.
     */
    public static boolean getLightModeStatus(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The server's own message from the error body ({"message": ...}) when it has one; otherwise a
     * text for the status code.
     */
    public static String getErrorMsgFromResponse(Response<?> response, Context context) {
        if (response.code() == 429) {
            return context.getString(R.string.error_server_too_many);
        }
        try {
            if (response.errorBody() != null) {
                ErrorModel error = new Gson().fromJson(response.errorBody().charStream(), ErrorModel.class);
                if (error != null && error.message != null && !error.message.trim().isEmpty()) {
                    return error.message;
                }
            }
        } catch (Exception e) {
            // Not a JSON error body; fall through to the text for the status code.
        }
        if (response.code() == 401) {
            return context.getString(R.string.error_auth_des);
        }
        if (response.code() >= 500) {
            return context.getString(R.string.error_server_response);
        }
        return context.getString(R.string.unexpected_error);
    }

    /**
     * Another player's card: the avatar, the name and a button to report the player.
     */
    public static void showImageBottomSheet(Context context, String avatarUrl, int userId, String name) {
        BottomSheetDialog sheet = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_full_image, null);
        sheet.setContentView(view);

        ImageView fullImageView = view.findViewById(R.id.fullImageView);
        Glide.with(context)
                .load(avatarUrl)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .into(fullImageView);
        ((TextView) view.findViewById(R.id.txtName)).setText(name);
        view.findViewById(R.id.dismissDialog).setOnClickListener(v -> sheet.dismiss());
        view.findViewById(R.id.report_profile).setOnClickListener(v -> {
            sheet.dismiss();
            ReportRepository repository = new ReportRepository(RetrofitClient.getClient(context).create(ApiService.class));
            showReportDialog(context, context.getString(R.string.report) + " " + name, context.getString(R.string.enter_report_des), null,
                    (text, dialog, progressBar, reportButton, cancelButton) -> {
                        lockReportDialog(progressBar, reportButton, cancelButton, true);
                        repository.sendUserReport(reportCallback(context, (ReportableResponse body) -> body.message,
                                dialog, progressBar, reportButton, cancelButton), userId, "other", text);
                    });
        });
        sheet.show();
    }

    /**
     * Reports a verse with the user's description; the verse text is shown above it.
     */
    public static void showVerseReportDialog(Context context, ReportRepository reportRepository, String verseText, int verseId, int poemId) {
        showReportDialog(context, context.getString(R.string.report_verse), context.getString(R.string.enter_report_des), verseText,
                (text, dialog, progressBar, reportButton, cancelButton) -> {
                    lockReportDialog(progressBar, reportButton, cancelButton, true);
                    reportRepository.sendVerseReport(reportCallback(context, (VerseReportResponse body) -> body.message,
                            dialog, progressBar, reportButton, cancelButton), verseId, poemId, text);
                });
    }

    public static void showReportDialog(Activity activity, String title, String hint, ReportDialogListener listener) {
        showReportDialog(activity, title, hint, null, listener);
    }

    /**
     * An empty description is refused before the listener is called.
     */
    private static void showReportDialog(Context context, String title, String hint, String subjectText, ReportDialogListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_report_message, null);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();

        TextView titleView = view.findViewById(R.id.dlg_title);
        TextView subjectView = view.findViewById(R.id.dialog_message);
        EditText description = view.findViewById(R.id.editTextDescription);
        ProgressBar progressBar = view.findViewById(R.id.dialog_progress);
        Button reportButton = view.findViewById(R.id.btnSelectSend);
        Button cancelButton = view.findViewById(R.id.btnSelectCancel);

        titleView.setText(title);
        description.setHint(hint);
        if (subjectText == null || subjectText.isEmpty()) {
            subjectView.setVisibility(View.GONE);
        } else {
            subjectView.setText(subjectText);
        }
        progressBar.setVisibility(View.GONE);

        reportButton.setOnClickListener(v -> {
            String text = description.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(context, R.string.enter_report_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            listener.onSubmit(text, dialog, progressBar, reportButton, cancelButton);
        });
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * A sent report's answer: the server's message and the dialog closed, or the error with the
     * dialog's controls unlocked again.
     */
    private static <T> Callback<T> reportCallback(Context context, Function<T, String> message, AlertDialog dialog,
                                                  ProgressBar progressBar, Button reportButton, Button cancelButton) {
        return new Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Toast.makeText(context, message.apply(response.body()), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, getErrorMsgFromResponse(response, context), Toast.LENGTH_SHORT).show();
                    lockReportDialog(progressBar, reportButton, cancelButton, false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                Toast.makeText(context, R.string.error_conn, Toast.LENGTH_SHORT).show();
                lockReportDialog(progressBar, reportButton, cancelButton, false);
            }
        };
    }

    private static void lockReportDialog(ProgressBar progressBar, Button reportButton, Button cancelButton, boolean locked) {
        progressBar.setVisibility(locked ? View.VISIBLE : View.GONE);
        reportButton.setEnabled(!locked);
        cancelButton.setEnabled(!locked);
    }
}
