/*
 * Robolectric tests of the login dialog that the app shows on launch when no one is signed in.
 * They cover sign-in by mobile number and password, signing in again after the server revokes the
 * session, and sign-up with a referral code. They also cover password reset by one-time code,
 * sign-in with the device's Google account, and local refusal of bad input. Success is judged by
 * assertSignedInWithScoreOf: the dialog field is cleared, a token is held, and the score and lamp
 * count match the server's user, formatted with the default locale's grouping.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.CredentialServiceStandIn;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInHarness {

    private MainActivity openLoginDialog() {
        MainActivity main = launchApp();
        waitFor("the login dialog", () -> main.loginDialog != null && main.loginDialog.isShowing());
        return main;
    }

    private void assertSignedInWithScoreOf(MainActivity main, GameServer.User user) {
        // The main screen has settled only when the dialog reference is null, a token exists and
        // the score text matches. With score 120 that text is "120".
        waitFor("the signed-in main screen", () -> main.loginDialog == null
                && main.tokenManager.getToken() != null
                && text(main.getWindow().getDecorView(), R.id.textViewScore).equals(String.format(Locale.getDefault(), "%,d", user.score)));
        assertEquals(String.format(Locale.getDefault(), "%,d", user.lampCount),
                text(main.getWindow().getDecorView(), R.id.textViewHeartCount));
        assertTrue(main.loginManager.isUserSignedIn());
    }

    @Test
    public void signInWithEmailOrMobileAndPassword() {
        GameServer.User user = server.newUser("09121234567", "secret12", "مینا");
        user.score = 120;
        MainActivity main = openLoginDialog();
        View dialog = main.loginDialogView;

        type(dialog, R.id.login_email, "09121234567");
        type(dialog, R.id.login_pass, "secret12");
        click(dialog, R.id.btnSelectUserLogin);

        assertSignedInWithScoreOf(main, user);
    }

    @Test
    public void expiredEmailSessionAsksForTheLoginAgain() {
        GameServer.User user = server.newUser("09121234567", "secret12", "مینا");
        MainActivity main = openLoginDialog();
        type(main.loginDialogView, R.id.login_email, "09121234567");
        type(main.loginDialogView, R.id.login_pass, "secret12");
        click(main.loginDialogView, R.id.btnSelectUserLogin);
        assertSignedInWithScoreOf(main, user);
        String expired = main.tokenManager.getToken();
        // Revoking the token on the server, while the app still holds it, makes the next request
        // fail as unauthorised.
        server.revoke(expired);

        click(main.getWindow().getDecorView(), R.id.newPoemButton);
        waitFor("the sign-in offer", () -> {
            // The clock is advanced by 100 on each check, so work that is posted with a delay can
            // run before the dialog is looked for.
            advance(100);
            return latestDialog() != null && latestDialog().isShowing() && context.getString(R.string.error_auth)
                    .equals(text(latestDialog().getWindow().getDecorView(), R.id.dialog_title));
        });
        ((ViewGroup) latestDialog().findViewById(R.id.dialogButtons)).getChildAt(0).performClick();
        waitFor("the login dialog", () -> main.loginDialog != null && main.loginDialog.isShowing());
        type(main.loginDialogView, R.id.login_email, "09121234567");
        type(main.loginDialogView, R.id.login_pass, "secret12");
        click(main.loginDialogView, R.id.btnSelectUserLogin);
        // A fresh sign-in must store a token that differs from the revoked one.
        waitFor("a new session", () -> main.loginDialog == null && !expired.equals(main.tokenManager.getToken()));
    }

    @Test
    public void signUpWithReferralCode() {
        GameServer.User friend = server.newUser("friend@example.com", "secret12", "دوست");
        MainActivity main = openLoginDialog();
        View dialog = main.loginDialogView;

        ((TabLayout) dialog.findViewById(R.id.tabs)).getTabAt(1).select();
        type(dialog, R.id.login_email, "new.reader@example.com");
        type(dialog, R.id.login_full_name, "خواننده تازه");
        type(dialog, R.id.login_pass, "secret12");
        type(dialog, R.id.login_repeat_pass, "secret12");
        // The referral code is typed as the friend's id plus 1000. The check below expects the
        // plain id as the stored referrer, so the offset is removed somewhere between the dialog
        // and the account.
        type(dialog, R.id.ref_code, String.valueOf(friend.id + 1000));
        click(dialog, R.id.btnSelectSignup);

        waitFor("the new account", () -> server.userByLogin("new.reader@example.com") != null);
        GameServer.User user = server.userByLogin("new.reader@example.com");
        assertEquals(Integer.valueOf(friend.id), user.referrerId);
        assertSignedInWithScoreOf(main, user);
    }

    @Test
    public void resetForgottenPasswordShowsTheNewOne() {
        GameServer.User user = server.newUser("09351112233", "forgotten1", "سارا");
        MainActivity main = openLoginDialog();
        View dialog = main.loginDialogView;

        ((TabLayout) dialog.findViewById(R.id.tabs)).getTabAt(2).select();
        type(dialog, R.id.login_email, "09351112233");
        click(dialog, R.id.btnResetPass);
        waitFor("the one-time code field", () -> shown(main.loginDialogView.findViewById(R.id.otp_code)));

        // The code is taken from what the server recorded as sent to that number.
        type(dialog, R.id.otp_code, server.accounts.lastSentTo("09351112233"));
        click(dialog, R.id.btnSelectCheckOTP);
        waitFor("the new password", () -> shown(main.loginDialogView.findViewById(R.id.copy_code_area)));
        // The password shown to the user must be the one the server now stores, and it must differ
        // from the old one.
        assertEquals(user.password, text(dialog, R.id.new_pass));
        assertFalse("forgotten1".equals(user.password));

        ((TabLayout) dialog.findViewById(R.id.tabs)).getTabAt(0).select();
        type(dialog, R.id.login_pass, text(dialog, R.id.new_pass));
        click(dialog, R.id.btnSelectUserLogin);
        assertSignedInWithScoreOf(main, user);
    }

    @Test
    public void signInWithGoogleAccountOfTheDevice() {
        MainActivity main = openLoginDialog();

        // The account's email and id come from CredentialServiceStandIn. The server must end up
        // with a user whose googleId matches that id.
        click(main.loginDialogView, R.id.btnSelectGoogleLogin);

        waitFor("the Google account's user", () -> server.userByLogin(CredentialServiceStandIn.accountEmail) != null);
        GameServer.User user = server.userByLogin(CredentialServiceStandIn.accountEmail);
        assertEquals(CredentialServiceStandIn.accountId, user.googleId);
        assertSignedInWithScoreOf(main, user);
    }

    @Test
    public void loginDialogRefusesMalformedContactAndShortPassword() {
        server.newUser("ali@example.com", "secret12", "علی");
        MainActivity main = openLoginDialog();
        View dialog = main.loginDialogView;

        // "ali@example" has no dot after the at sign, and so it is refused before any request is
        // made.
        type(dialog, R.id.login_email, "ali@example");
        type(dialog, R.id.login_pass, "secret12");
        click(dialog, R.id.btnSelectUserLogin);
        assertEquals("آدرس ایمیل یا شماره همراه نادرست است!", ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.login_email, "ali@example.com");
        type(dialog, R.id.login_pass, "12345");
        click(dialog, R.id.btnSelectUserLogin);
        assertEquals("رمز عبور نباید کمتر از 6 کاراکتر باشد!", ShadowToast.getTextOfLatestToast());

        // The code contains letters, so it fails the local check.
        type(dialog, R.id.otp_code, "12ab56");
        click(dialog, R.id.btnSelectCheckOTP);
        assertEquals("کد یکبار مصرف نادرست است!", ShadowToast.getTextOfLatestToast());

        // After all three refusals the dialog is still up and no token was stored.
        assertTrue(main.loginDialog.isShowing());
        assertNull(main.tokenManager.getToken());
    }
}
