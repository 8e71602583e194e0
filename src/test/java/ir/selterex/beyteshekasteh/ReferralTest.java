/*
 * Checks the invite screen reached from the main menu. It shows the signed-in user's code, which
 * is the user's id plus 1000: for id 2 it would read "1002". The test waits for the server's count
 * of friends who named this user as referrer. It then checks that share and copy both produce the
 * same message, built from R.string.ref_share_txt with the code and the app link.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest extends StandInHarness {

    @Test
    public void inviteShowsCodeFromTokenSharesAndCopiesItAndCountsJoinedFriends() {
        server.newUser("first@example.com", "secret12", "نخست");
        GameServer.User user = server.newUser("09121234567", "secret12", "مینا");
        server.newUser("friend1@example.com", "secret12", "دوست یک").referrerId = user.id;
        server.newUser("friend2@example.com", "secret12", "دوست دو").referrerId = user.id;
        // This account names referrer 1 and not the signed-in user's id, so the count should be 2,
        // not 3.
        server.newUser("other@example.com", "secret12", "دیگری").referrerId = 1;
        MainActivity main = signedInMain(user);

        ReferralActivity referral = openFromMenu(main, R.id.btn_share);
        View screen = referral.getWindow().getDecorView();

        assertEquals(String.valueOf(user.id + 1000), text(screen, R.id.ref_code));
        waitFor("the count of joined friends", () -> text(screen, R.id.ref_count_value).equals("2"));

        String message = referral.getString(R.string.ref_share_txt, user.id + 1000, new UtilityMethods(referral).getAppLink());
        click(screen, R.id.btnShare);
        // The share button opens a chooser, and the ACTION_SEND intent carrying the message is
        // wrapped inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(message, share.getStringExtra(Intent.EXTRA_TEXT));

        click(screen, R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying places the same message as the first item of the primary clip.
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
