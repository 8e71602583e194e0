/*
 * Robolectric tests of the profile screen reached from the main screen's bottom sheet, each run
 * against the GameServer held by the harness. They check that the account, premium state and
 * sponsor are shown, and that edits reach both the server's user and the app's saved preferences.
 * They also check that a refused save leaves everything as it was, and that a picked photo is
 * uploaded and stored. Sign-out and upgrade go through returnResult, because their effects appear
 * on the main screen only once the profile's result is handed back to it. Every test first waits
 * in openProfile for the server's profile, since the fields are filled only after that answer.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import ir.selterex.beyteshekasteh.notification.InvitePollService;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends StandInHarness {

    /** The main screen's bottom sheet → btn_profile, and the profile as loaded from the server. */
    private ProfileActivity openProfile(MainActivity main) {
        ProfileActivity profile = openFromMenu(main, R.id.btn_profile);
        // The logout button being enabled is the signal that the server's profile has been
        // applied. Reading text fields before this point could see the layout's defaults rather
        // than the account.
        waitFor("the profile from the server", () -> root(profile).findViewById(R.id.logoutButton).isEnabled());
        return profile;
    }

    /** The profile's logoutButton, and the signed-out dialog on the main screen. */
    private void signOut(MainActivity main) {
        ProfileActivity profile = openProfile(main);
        click(root(profile), R.id.logoutButton);
        // The signed-out dialog belongs to the main screen, so it can only appear after the
        // profile's result has been delivered back to main.
        returnResult(main, profile);
        waitFor("the signed-out dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && main.getString(R.string.loggedout_msg).equals(text(latestDialog().getWindow().getDecorView(), R.id.dialog_message)));
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private GameServer.User reader() {
        // The login is a mobile number, so the same string is what the profile's phone field
        // should show later.
        GameServer.User user = server.newUser("09121234567", "secret12", "مینا");
        user.middleName = "دخت";
        return user;
    }

    @Test
    public void profileShowsAccountPremiumStateAndSponsor() {
        GameServer.User user = reader();
        // A premium user with a due date should get the premium card instead of the upgrade card.
        // The expiry line is a fixed prefix followed by the date as the server sent it.
        user.isPremium = true;
        user.premiumDueDate = "1404/12/29";
        server.profiles.sponsorShown = true;
        // The sponsor's logo URL points back at the same server, so the sponsor view can be
        // checked without any outside host.
        server.profiles.sponsorLogoUrl = server.url() + "/sponsor.png";
        ProfileActivity profile = openProfile(signedInMain(user));
        View screen = root(profile);

        assertEquals("مینا", text(screen, R.id.userName));
        assertEquals("دخت", text(screen, R.id.middleName));
        assertEquals("09121234567", text(screen, R.id.userPhone));
        assertTrue(shown(screen.findViewById(R.id.premiumCard)));
        assertFalse(shown(screen.findViewById(R.id.upgradeCard)));
        assertEquals("اعتبار اشتراک تا 1404/12/29", text(screen, R.id.premiumExpiryDate));
        assertTrue(shown(screen.findViewById(R.id.sponsor)));
    }

    @Test
    public void profileClosedBeforeTheServerAnswersTakesTheLateAnswerQuietly() {
        signIn(reader());
        ActivityController<ProfileActivity> closed;
        // Holding the server's monitor keeps the profile request made during setup unanswered
        // until the activity has been paused, stopped and destroyed. The answer therefore arrives
        // at a dead screen.
        synchronized (server) {   // the server answers only once the screen is gone
            closed = Robolectric.buildActivity(ProfileActivity.class).setup();
            closed.pause().stop().destroy();
        }
        View screen = root(closed.get());
        // The test passes if the late answer is still applied to the destroyed activity's views
        // without an exception ending the run.
        waitFor("the late profile answer", () -> screen.findViewById(R.id.logoutButton).isEnabled());
    }

    @Test
    public void editedNameMiddleNameAndPhoneAreSavedAndKept() {
        GameServer.User user = reader();
        // An empty middle name makes the screen show the R.string.middle_name placeholder instead
        // of a value.
        user.middleName = "";
        ProfileActivity profile = openProfile(signedInMain(user));
        View screen = root(profile);
        assertFalse(shown(screen.findViewById(R.id.sponsor)));
        assertEquals(profile.getString(R.string.middle_name), text(screen, R.id.middleName));

        // Fields not being edited are sent as shown, the middle name's placeholder as none.
        click(screen, R.id.editNameButton);
        type(screen, R.id.editUserName, "مینا رضایی");
        click(screen, R.id.editPhoneButton);
        type(screen, R.id.editUserPhone, "09350001122");
        click(screen, R.id.saveProfileButton);
        waitFor("the saved profile", () -> "اطلاعات حساب ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));
        // After the first save the server still holds an empty middle name, so the placeholder
        // text was not taken as input.
        assertEquals("", user.middleName);
        assertEquals(profile.getString(R.string.middle_name), text(screen, R.id.middleName));

        // The second save produces the same toast text as the first. Without this reset, the next
        // wait would be satisfied at once by the old toast.
        ShadowToast.reset();
        click(screen, R.id.editMiddleNameButton);
        type(screen, R.id.editMiddleName, "دخت");
        click(screen, R.id.saveProfileButton);
        waitFor("the saved middle name", () -> "اطلاعات حساب ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("مینا رضایی", text(screen, R.id.userName));
        assertEquals("دخت", text(screen, R.id.middleName));
        assertEquals("09350001122", text(screen, R.id.userPhone));
        // A successful save hides the save button again, which ends edit mode.
        assertFalse(shown(screen.findViewById(R.id.saveProfileButton)));
        assertEquals("مینا رضایی", user.name);
        assertEquals("دخت", user.middleName);
        assertEquals("09350001122", user.phone);
        // The middle name is also kept locally under "user_mid_name" in GoogleAuthPrefs, and the
        // mobile number through AppSettingsManager. Both must follow the server's new values.
        assertEquals("دخت", context.getSharedPreferences("GoogleAuthPrefs", Context.MODE_PRIVATE).getString("user_mid_name", null));
        assertEquals("09350001122", new AppSettingsManager(context).getUserMobile());
    }

    @Test
    public void refusedSaveKeepsTheOldValues() {
        GameServer.User user = reader();
        // A second account already owns 09350001122, so changing the reader's phone to it has to
        // be refused by the server.
        server.newUser("09350001122", "secret12", "دیگری");
        ProfileActivity profile = openProfile(signedInMain(user));
        View screen = root(profile);

        click(screen, R.id.editNameButton);
        type(screen, R.id.editUserName, "نام تازه");
        click(screen, R.id.editPhoneButton);
        type(screen, R.id.editUserPhone, "09350001122");
        click(screen, R.id.saveProfileButton);

        waitFor("the refusal", () -> "این شماره همراه از آنِ حساب دیگری است".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the displayed name and phone fall back to the old values, and the name
        // view is visible again.
        assertEquals("مینا", text(screen, R.id.userName));
        assertEquals("09121234567", text(screen, R.id.userPhone));
        assertTrue(shown(screen.findViewById(R.id.userName)));
        // The save button stays enabled so the user can try again. The server's user and the
        // stored "user_name" keep the old name.
        assertTrue(screen.findViewById(R.id.saveProfileButton).isEnabled());
        assertEquals("مینا", user.name);
        assertEquals("مینا", context.getSharedPreferences("GoogleAuthPrefs", Context.MODE_PRIVATE).getString("user_name", null));
    }

    @Test
    public void pickedPhotoIsCompressedUploadedAndShown() throws Exception {
        GameServer.User user = reader();
        ProfileActivity profile = openProfile(signedInMain(user));
        File picked = new File(context.getCacheDir(), "picked.png");
        // A plain 64×48 image filled with one colour is written to the cache as a PNG, so that it
        // can be handed back as the picked file.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(root(profile), R.id.editPhotoButton);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // This feeds the picker's answer straight into the profile, as if the user had chosen the
        // file through a content picker.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        waitFor("the uploaded photo", () -> profile.getString(R.string.profile_image_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(user.avatar.startsWith(server.url() + "/avatars/"));
        byte[] stored = server.profiles.avatarAt(user.avatar);
        // The stored bytes begin with 0xFF 0xD8, the JPEG start-of-image marker. This shows the
        // PNG was re-encoded as JPEG before it was uploaded.
        assertEquals(0xFF, stored[0] & 0xff);
        assertEquals(0xD8, stored[1] & 0xff);
        // The avatar URL the server assigned is also saved locally as "user_photo".
        assertEquals(user.avatar, context.getSharedPreferences("GoogleAuthPrefs", Context.MODE_PRIVATE).getString("user_photo", null));
    }

    @Test
    public void signOutClearsTheLoginStopsThePollAndOffersToSignInAgain() {
        MainActivity main = signedInMain(reader());
        signOut(main);
        assertNull(main.tokenManager.getToken());
        assertFalse(main.loginManager.isUserSignedIn());
        // The score is formatted with grouping for the default locale, the same way the main
        // screen shows it, so 0 appears as "0".
        assertEquals(String.format(Locale.getDefault(), "%,d", 0), text(root(main), R.id.textViewScore));
        // Signing out must stop InvitePollService. Robolectric records each stopped service, and
        // this reads the first one.
        Intent stopped = shadowOf((Application) context).getNextStoppedService();
        assertEquals(InvitePollService.class.getName(), stopped.getComponent().getClassName());

        ViewGroup buttons = latestDialog().findViewById(R.id.dialogButtons);
        // The first button of the signed-out dialog is the one that leads to the login dialog.
        buttons.getChildAt(0).performClick();
        waitFor("the login dialog", () -> main.loginDialog.isShowing());
    }

    @Test
    public void signingInAgainAfterSignOutStartsThePollAgain() {
        GameServer.User user = reader();
        MainActivity main = signedInMain(user);
        signOut(main);
        ((ViewGroup) latestDialog().findViewById(R.id.dialogButtons)).getChildAt(0).performClick();
        waitFor("the login dialog", () -> main.loginDialog.isShowing());
        Application app = (Application) context;
        // Starts recorded before this point, including the poll started by the first sign-in, are
        // drained. Otherwise the later wait could be satisfied by that old start instead of a new
        // one.
        while (shadowOf(app).getNextStartedService() != null) {
            // the starts before the sign-in
        }

        type(main.loginDialogView, R.id.login_email, user.login);
        type(main.loginDialogView, R.id.login_pass, "secret12");
        click(main.loginDialogView, R.id.btnSelectUserLogin);
        // Each check takes the next recorded service start, so any start that is not
        // InvitePollService is skipped until the poll's own start appears.
        waitFor("the poll started again", () -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(InvitePollService.class.getName());
        });
    }

    @Test
    public void upgradeOpensTheLampStoreFromTheMainScreen() {
        MainActivity main = signedInMain(reader());
        ProfileActivity profile = openProfile(main);
        // A newly created reader is not premium, so the upgrade card is the one on show.
        assertTrue(shown(root(profile).findViewById(R.id.upgradeCard)));

        click(root(profile), R.id.upgradeButton);
        // Tapping upgrade only closes the profile with a result. It is main that then opens the
        // store.
        returnResult(main, profile);

        Intent store = shadowOf(main).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(LampStoreActivity.class.getName(), store.getComponent().getClassName());
    }
}
