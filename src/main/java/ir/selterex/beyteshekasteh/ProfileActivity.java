/*
 * Shows and edits the signed-in user's account. On create it sets up the views in read-only mode,
 * disables the buttons and requests the profile from the server. The response fills the labels and
 * the hidden edit fields, stores the values through GoogleLogin, AppSettingsManager and
 * MyApplication, and shows either the premium card or the upgrade card plus an optional sponsor
 * banner. Each edit button swaps one label for its EditText, and Save sends all three values
 * together before returning every field to label mode. A picked photo is compressed on a single
 * background thread and uploaded as multipart. Store, sign-in and logout actions end the activity
 * with a result Intent whose extra tells the caller what to do next.
 */
package ir.selterex.beyteshekasteh;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;

import ir.selterex.beyteshekasteh.auth.GoogleLogin;
import ir.selterex.beyteshekasteh.model.ProfileResponse;
import ir.selterex.beyteshekasteh.model.ProfileUpdateRequest;
import ir.selterex.beyteshekasteh.model.SponsorModel;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.MyApplication;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends BaseActivity {
    ImageButton editNameButton, editPhoneButton, editMiddleNameButton;
    Button saveButton;
    private Button upgradeButton;
    ProgressBar progressBar;
    private View premiumCard, upgradeCard, sponsor;
    private View loadingOverlay;
    //dashboard header section
    ShapeableImageView profileImage;
    //information section
    TextView userName, middleName, userPhone, userEmail;
    private TextView premiumExpiryDate;
    EditText editUserName, editUserPhone, editMiddleName;
    GoogleLogin googleLogin;
    AppSettingsManager appSettingsManager;
    /**
     * Boxed so it can be null. It is seeded from MyApplication in onCreate and replaced by the
     * profile response, and showPremium treats null as not premium.
     */
    private Boolean isPremiumUser;
    private ImageView sponsor_logo;
    /**
     * A single thread, so several picks are compressed one after another and never write the
     * shared cache file at the same time. It is shut down in onDestroy.
     */
    private ExecutorService executorService;
    /**
     * Launcher for picking an image from gallery.
     */
    ActivityResultLauncher<String> mGetContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // The GetContent contract delivers null when the user leaves the picker without
                // choosing, and then nothing happens. Decoding and re-encoding the bitmap can be
                // slow, so that work runs on the executor rather than the UI thread.
                if (uri != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    executorService.execute(() -> {
                        File compressedFile = compressImage(uri);
                        if (compressedFile != null) {
                            // Upload the compressed file
                            uploadImageToServer(compressedFile);
                        } else {
                            // This branch runs on the executor thread, so hiding the progress bar
                            // and showing the toast are posted back to the UI thread.
                            runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u0641\u0634\u0631\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0639\u06a9\u0633", Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                }
            });
    /**
     * Built once in onCreate and used by updateProfile and logOut. getProfile and
     * uploadImageToServer create their own ApiService from RetrofitClient instead.
     */
    ApiService api;
    private Button logoutButton;
    /**
     * Stays 0 until getProfile succeeds. It is passed to the image bottom sheet, which can open
     * before that.
     */
    private int user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_profile);
        //using utility method
        UtilityMethods.setupEdgeToEdge(this, ContextCompat.getColor(this, R.color.navigation_bar_color),
                UtilityMethods.getLightModeStatus(this));
        appSettingsManager = ((MyApplication) getApplication()).getSettingsManager();
        isPremiumUser = MyApplication.getInstance().getIsPremiumUser();
        // Needs the Context because RetrofitClient.getClient takes this activity, so it is created
        // here and not in a field initializer.
        api = RetrofitClient.getClient(this).create(ApiService.class);
        googleLogin = new GoogleLogin(this); // sign in stuff
        executorService = Executors.newSingleThreadExecutor();

        Toolbar profileToolbar = findViewById(R.id.profileToolbar);
        setSupportActionBar(profileToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.my_account);
        }

        // initViews must run first, because the listeners and showLoading dereference the view
        // fields it assigns. showLoading keeps the buttons disabled until getProfile's callback
        // calls hideLoading.
        initViews();
        setupClickListeners();
        setupBackPressedCallback();

        // نمایش وضعیت لودینگ و دریافت پروفایل از سرور
        showLoading();
        getProfile();
    }

    private void initViews() {
        profileImage = findViewById(R.id.profileImage);
        editUserName = findViewById(R.id.editUserName);
        middleName = findViewById(R.id.middleName);
        editMiddleName = findViewById(R.id.editMiddleName);
        editUserPhone = findViewById(R.id.editUserPhone);
        userName = findViewById(R.id.userName);
        userPhone = findViewById(R.id.userPhone);
        userEmail = findViewById(R.id.userEmail);
        editNameButton = findViewById(R.id.editNameButton);
        editMiddleNameButton = findViewById(R.id.editMiddleNameButton);
        editPhoneButton = findViewById(R.id.editPhoneButton);
        logoutButton = findViewById(R.id.logoutButton);
        saveButton = findViewById(R.id.saveProfileButton);
        progressBar = findViewById(R.id.profileProgressBar);
        upgradeButton = findViewById(R.id.upgradeButton);
        premiumCard = findViewById(R.id.premiumCard);
        upgradeCard = findViewById(R.id.upgradeCard);
        premiumExpiryDate = findViewById(R.id.premiumExpiryDate);
        sponsor = findViewById(R.id.sponsor);
        sponsor_logo = findViewById(R.id.sponsor_logo);

        // Both cards stay hidden until showPremium picks one after the profile request ends. Save
        // stays hidden until a field enters edit mode.
        premiumCard.setVisibility(View.GONE);
        upgradeCard.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        sponsor.setVisibility(View.GONE);
        disableEditName();
        disableMidName();
        disableEditPhone();
    }

    @SuppressLint("CheckResult")
    private void setSponsorInfo(SponsorModel sponsor) {
        // Only a sponsor with isShow set makes the banner visible and clickable. Otherwise the
        // banner is hidden, so a later profile without a sponsor removes an earlier one.
        if (sponsor.isShow) {
            this.sponsor.setVisibility(View.VISIBLE);
            this.sponsor.setOnClickListener(v -> {
                UtilityMethods.openUrl(sponsor.Url, this);
            });
            // The banner is already visible at this point, so on a destroyed activity only the
            // logo load is skipped.
            if (isDestroyed()) return;
            Glide.with(this)
                    .asDrawable()
                    .load(sponsor.logoUrl)
                    .into(sponsor_logo);
        } else {
            this.sponsor.setVisibility(View.GONE);
        }
    }

    //set all listeners to buttons
    private void setupClickListeners() {
        ImageView editPhotoButton = findViewById(R.id.editPhotoButton);

        // The same button logs out a signed-in user and otherwise hands sign-in back to the
        // caller, so its meaning depends on GoogleLogin's state at click time.
        logoutButton.setOnClickListener(v -> {
            if (googleLogin.isUserSignedIn())
                logOut();
            else
                signIn();
        });

        // The result arrives in mGetContent's callback, which compresses and uploads the image.
        editPhotoButton.setOnClickListener(v -> mGetContent.launch("image/*"));

        profileImage.setOnClickListener(v -> {
            // The bottom sheet opens only when a photo URL has been saved. That URL is refreshed
            // by getProfile and by a successful upload.
            if (googleLogin.isUserSignedIn() && googleLogin.getUserPhotoUrl() != null)
                UtilityMethods.showImageBottomSheet(v.getContext(), googleLogin.getUserPhotoUrl(), user_id, userName.getText().toString());
        });

        upgradeButton.setOnClickListener(v -> openHeartStore());

        editNameButton.setOnClickListener(v -> enableEditName());
        editMiddleNameButton.setOnClickListener(v -> enableEditMiddleName());
        editPhoneButton.setOnClickListener(v -> enableEditPhone());
        saveButton.setOnClickListener(v -> {
            // Each value comes from the EditText if that field is being edited, otherwise from its
            // label, so one Save always sends all three fields. For example, editing only the
            // phone to "0912" sends the label's name unchanged and the phone "0912". The name
            // label text is not trimmed.
            String newName = (editUserName.getVisibility() == View.VISIBLE) ? editUserName.getText().toString().trim() : userName.getText().toString();
            String newPhone = (editUserPhone.getVisibility() == View.VISIBLE) ? editUserPhone.getText().toString().trim() : userPhone.getText().toString().trim();
            // If the middle name was never entered, the displayed text is the R.string.middle_name
            // placeholder; as in enableEditMiddleName, it is not taken as a value.
            String newMiddleName = (editMiddleName.getVisibility() == View.VISIBLE) ? editMiddleName.getText().toString().trim() : middleName.getText().toString().equals(getString(R.string.middle_name)) ? "" : middleName.getText().toString().trim();
            // Save stays disabled until updateProfile's callback re-enables it, which blocks a
            // second submit while one is in flight. An empty phone is sent as null rather than "".
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setEnabled(false);
            updateProfile(newName, newPhone.isEmpty() ? null : newPhone, newMiddleName);
        });
    }

    private void setupBackPressedCallback() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back while any field is in edit mode cancels every edit without saving and keeps
                // the activity open. The typed text stays in the EditTexts but is replaced from
                // the label the next time that field is edited, except for a middle name whose
                // label shows the placeholder.
                boolean isEditing = editUserName.getVisibility() == View.VISIBLE || editMiddleName.getVisibility() == View.VISIBLE || editUserPhone.getVisibility() == View.VISIBLE;
                if (isEditing) {
                    saveButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    disableEditName();
                    disableMidName();
                    disableEditPhone();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Paired with hideLoading. The four action buttons stay disabled while the initial profile
     * request is pending.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        logoutButton.setEnabled(false);
        editNameButton.setEnabled(false);
        editMiddleNameButton.setEnabled(false);
        editPhoneButton.setEnabled(false);
        if (upgradeButton != null) upgradeButton.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        logoutButton.setEnabled(true);
        editNameButton.setEnabled(true);
        editMiddleNameButton.setEnabled(true);
        editPhoneButton.setEnabled(true);
        if (upgradeButton != null) upgradeButton.setEnabled(true);
    }

    private void showPremium() {
        // A null value counts as not premium. The avatar ring uses the accent color for premium
        // users and gray otherwise.
        if (isPremiumUser != null && isPremiumUser) {
            upgradeCard.setVisibility(View.GONE);
            premiumCard.setVisibility(View.VISIBLE);
            profileImage.setStrokeColor(ColorStateList.valueOf(getColor(R.color.colorAccent)));
            // Get the premium due date from the saved data
            String dueDate = MyApplication.getInstance().getPremiumDueDate();
            // The due date is read from MyApplication, which getProfile fills before calling this
            // method. A null or empty date shows the generic active text instead of an expiry
            // date.
            if (dueDate != null && !dueDate.isEmpty()) premiumExpiryDate.setText(getString(R.string.premium_expiry_date, dueDate));
            else premiumExpiryDate.setText(R.string.premium_active);
        } else {
            premiumCard.setVisibility(View.GONE);
            upgradeCard.setVisibility(View.VISIBLE);
            profileImage.setStrokeColor(ColorStateList.valueOf(getColor(R.color.gray)));
        }
    }

    @SuppressLint("CheckResult")
    private void setProfileImage(String imageUrl) {
        // A reply may arrive after the screen is closed, and Glide refuses a destroyed activity.
        if (isDestroyed()) return;
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(profileImage);
    }

    // get profile from server and update UI
    private void getProfile() {
        Call<ProfileResponse> call = RetrofitClient.getClient(this)
                .create(ApiService.class)
                .getProfile();
        // hideLoading runs first in every outcome, so the buttons come back even on error. Every
        // path also ends in showPremium, so one of the two cards becomes visible even when no
        // profile arrived.
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProfileResponse> call, @NonNull Response<ProfileResponse> response) {
                hideLoading();
                if (!response.isSuccessful() || response.body() == null) {
                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, ProfileActivity.this);
                    Toast.makeText(ProfileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    showPremium();
                    return;
                }
                // Only 200 is treated as success. Any other 2xx code with a body falls to default
                // and is shown as an error.
                switch (response.code()) {
                    case 200:
                        ProfileResponse profile = response.body();
                        user_id = profile.user_id;
                        // The name, middle name and avatar are also saved through GoogleLogin. The
                        // avatar is saved only when present, so a null avatar keeps the previously
                        // saved URL.
                        googleLogin.saveUserFullName(profile.name);
                        googleLogin.saveUserMidName(profile.middle_name);
                        if (profile.avatar != null)
                            googleLogin.saveUserPhotoUrl(profile.avatar);
                        editUserName.setText(profile.name);
                        userName.setText(profile.name);
                        // A blank middle name shows the R.string.middle_name placeholder in the
                        // label and leaves the EditText empty. Save and enableEditMiddleName
                        // detect this case by comparing the label to that string.
                        if (profile.middle_name != null && !profile.middle_name.trim().isEmpty()) {
                            middleName.setText(profile.middle_name);
                            editMiddleName.setText(profile.middle_name);

                        } else {
                            middleName.setText(getString(R.string.middle_name));
                            editMiddleName.setText("");
                        }
                        userEmail.setText(profile.email);
                        // A null or empty phone leaves the phone label, the phone EditText and the
                        // stored mobile unchanged.
                        if (profile.phone != null && !profile.phone.isEmpty()) {
                            userPhone.setText(profile.phone);
                            editUserPhone.setText(profile.phone);
                            appSettingsManager.saveUserMobile(profile.phone);
                        }
                        setProfileImage(profile.avatar);
                        // The premium flag, due date and sponsor are written to MyApplication
                        // before showPremium runs, because showPremium reads the due date from
                        // there.
                        isPremiumUser = profile.is_premium;
                        MyApplication.getInstance().setIsPremiumUser(isPremiumUser);
                        // Save the due date to the application class
                        MyApplication.getInstance().setPremiumDueDate(profile.premium_due_date);
                        MyApplication.getInstance().setSponsor(profile.sponsor);
                        setSponsorInfo(profile.sponsor);
                        showPremium();
                        break;
                    default:
                        String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, ProfileActivity.this);
                        Toast.makeText(ProfileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        showPremium();
                }
            }
            @Override
            public void onFailure(@NonNull Call<ProfileResponse> call, @NonNull Throwable t) {
                hideLoading();
                Toast.makeText(ProfileActivity.this, getString(R.string.error_server_conn), Toast.LENGTH_SHORT).show();
                showPremium();
            }
        });
    }

    /**
     * Sets no local state. The caller receives RESULT_OK with goToStore true and decides where to
     * navigate.
     */
    private void openHeartStore() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("goToStore", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Compresses an image from the given URI.
     *
     * @param imageUri The URI of the image to be compressed.
     * @return The compressed image file, or null if an error occurs.
     */
    private File compressImage(Uri imageUri) {
        try {
            // Decodes the full image into memory before any compression happens.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

            // Create a new file to store the compressed image
            File compressedFile = new File(getCacheDir(), "profile_image.jpg");
            FileOutputStream fos = new FileOutputStream(compressedFile);

            // Starts at quality 90. The loop lowers it in steps of 10 down to 10, so there are at
            // most nine encodes.
            int quality = 90;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);

            // Lower the quality step by step until the file is at most 512 KB
            while (compressedFile.length() > 524288L && quality > 10) {
                quality -= 10;
                fos.close();
                // Reopening the stream truncates the file, so each pass rewrites it from empty
                // rather than appending.
                fos = new FileOutputStream(compressedFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            }

            fos.flush();
            fos.close();
            return compressedFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the compressed image to the server.
     *
     * @param imageFile The compressed image file to be uploaded.
     */
    private void uploadImageToServer(File imageFile) {
        RequestBody requestFile = RequestBody.create(imageFile, MediaType.parse("image/jpeg"));
        // The part name profile_image is the form field the upload sends, and the part's filename
        // comes from the cache file's name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("profile_image", imageFile.getName(), requestFile);

        Call<ProfileResponse> call = RetrofitClient.getClient(ProfileActivity.this)
                .create(ApiService.class)
                .updateProfileImage(body);

        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProfileResponse> call, @NonNull Response<ProfileResponse> response) {
                // The progress bar started by the picker callback is hidden in every outcome,
                // including transport failure.
                progressBar.setVisibility(View.GONE);
                if (!response.isSuccessful() || response.body() == null) {
                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, ProfileActivity.this);
                    Toast.makeText(ProfileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (response.code()) {
                    case 200:
                        // Only the avatar is taken from this response. It is saved so that tapping
                        // the profile image shows the new photo.
                        String newImageUrl = response.body().avatar;
                        googleLogin.saveUserPhotoUrl(newImageUrl);
                        setProfileImage(newImageUrl);
                        Toast.makeText(ProfileActivity.this, R.string.profile_image_updated, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, ProfileActivity.this);
                        Toast.makeText(ProfileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ProfileResponse> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ProfileActivity.this, getString(R.string.error_server_conn), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a compression already running finish but accepts no new tasks.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

    /**
     * Returns the name to label mode. The three disable methods only change visibility and never
     * save.
     */
    private void disableEditName() {
        userName.setVisibility(View.VISIBLE);
        editUserName.setVisibility(View.GONE);
        editNameButton.setVisibility(View.VISIBLE);
    }

    private void disableMidName() {
        editMiddleName.setVisibility(View.GONE);
        middleName.setVisibility(View.VISIBLE);
        editMiddleNameButton.setVisibility(View.VISIBLE);
    }

    private void disableEditPhone() {
        editUserPhone.setVisibility(View.GONE);
        userPhone.setVisibility(View.VISIBLE);
        editPhoneButton.setVisibility(View.VISIBLE);
    }

    private void enableEditName() {
        // Copies the label into the EditText, which discards any unsaved text from an earlier
        // cancelled edit.
        editUserName.setText(userName.getText().toString());
        userName.setVisibility(View.GONE);
        editUserName.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        editNameButton.setVisibility(View.GONE);
        // Sets the focus of the edit text
        editUserName.requestFocus();
    }

    private void enableEditMiddleName() {
        // The placeholder is never copied, so a user with no middle name starts from an empty
        // field or from earlier unsaved text.
        if (!middleName.getText().toString().equals(getString(R.string.middle_name)))
           editMiddleName.setText(middleName.getText().toString());

        middleName.setVisibility(View.GONE);
        editMiddleName.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        editMiddleNameButton.setVisibility(View.GONE);
        // Sets the focus of the edit text
        editMiddleName.requestFocus();
    }

    private void enableEditPhone() {
        editUserPhone.setText(userPhone.getText().toString());
        userPhone.setVisibility(View.GONE);
        editUserPhone.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        editPhoneButton.setVisibility(View.GONE);
        // Sets the focus of the edit text
        editUserPhone.requestFocus();
    }

    /**
     * Performs no sign-in here. The caller reads profile_cmd = signIn from the result and starts
     * the flow.
     */
    private void signIn() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("profile_cmd", "signIn");
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Any HTTP response, success or error, re-enables Save and returns all three fields to label
     * mode. Only a transport failure leaves the fields in edit mode with Save enabled, so the user
     * can retry.
     */
    private void updateProfile(String name, String phone, String middleName) {
        ProfileUpdateRequest request = new ProfileUpdateRequest(name, phone, middleName);
        api.updateProfile(request).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProfileResponse> call, @NonNull Response<ProfileResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    // 429 has its own message. Every other error message comes from
                    // UtilityMethods.
                    if (response.code() == 429)
                        Toast.makeText(ProfileActivity.this, getString(R.string.error_server_too_many), Toast.LENGTH_SHORT).show();
                    else {
                        String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, ProfileActivity.this);
                        Toast.makeText(ProfileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // Labels are updated only for 200. Another success code still resets edit
                    // mode, and the labels then keep their pre-edit values.
                    switch (response.code()) {
                        case 200:
                            Toast.makeText(ProfileActivity.this, response.body().message, Toast.LENGTH_SHORT).show();
                            googleLogin.saveUserFullName(response.body().name);
                            googleLogin.saveUserMidName(response.body().middle_name);
                            ProfileActivity.this.userName.setText(response.body().name);
                            // Same placeholder rule as getProfile, so the placeholder checks in
                            // Save and enableEditMiddleName keep working after an update.
                            if (response.body().middle_name != null && !response.body().middle_name.trim().isEmpty()) {
                                ProfileActivity.this.middleName.setText(response.body().middle_name);
                            } else {
                                ProfileActivity.this.middleName.setText(getString(R.string.middle_name));
                            }
                            // A null phone in the response leaves the label and the stored mobile
                            // unchanged, which matches the null sent when the user cleared the
                            // field.
                            if (response.body().phone != null) {
                                userPhone.setText(response.body().phone);
                                appSettingsManager.saveUserMobile(response.body().phone);
                            }
                            break;
                    }
                }
                saveButton.setEnabled(true);
                saveButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                disableEditName();
                disableEditPhone();
                disableMidName();
            }
            @Override
            public void onFailure(@NonNull Call<ProfileResponse> call, @NonNull Throwable t) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conn), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                saveButton.setEnabled(true);
            }
        });
    }

    private void logOut() {
        // Any HTTP response, including error codes, ends the screen with profile_cmd = logged_out.
        // Only a transport failure keeps the screen open and shows a toast.
        api.logout().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("profile_cmd", "logged_out");
                setResult(RESULT_OK, resultIntent);
                finish();
            }
            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Toast.makeText(ProfileActivity.this, R.string.sign_out_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow repeats the back callback's rule: it first cancels open edits,
            // and only when none are open does it finish with RESULT_CANCELED.
            if (editUserName.getVisibility() == View.VISIBLE
                    || editMiddleName.getVisibility() == View.VISIBLE
                    || editUserPhone.getVisibility() == View.VISIBLE) {
                saveButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                disableEditName();
                disableMidName();
                disableEditPhone();
            }
            else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
