/*
 * Tests the lamp store screen with Robolectric: the store is opened from MainActivity's bottom
 * sheet, its store frame or its out-of-lamps dialog, lists three packages, and each purchase
 * outcome is checked on screen and in server.store.savedPurchases. Payment.setNextPurchase chooses
 * the next purchase's outcome, an exception or a signed PurchaseInfo; the first test sets none and
 * gets a cancellation. The paid case calls submitPurchase directly and hands the store's result
 * back to main with returnResult.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.selterex.beyteshekasteh.model.PurchaseRecord;
import ir.selterex.beyteshekasteh.model.PurchaseResponse;
import ir.selterex.beyteshekasteh.sync.OnlineScoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Locale;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LampStoreTest extends StandInHarness {

    private static String count(int n) {
        return String.format(Locale.getDefault(), "%,d", n);
    }

    /** The store once it lists the packages that the server sells through this store. */
    private LampStoreActivity storeWithPackages(MainActivity main) {
        LampStoreActivity store = openStartedFrom(main);
        RecyclerView list = store.findViewById(R.id.lampPackageRecycler);
        // Three laid-out rows mean all the packages have loaded and bound.
        waitFor("the lamp packages", () -> list.getChildCount() == 3);
        return store;
    }

    private void buy(LampStoreActivity store, int position) {
        RecyclerView list = store.findViewById(R.id.lampPackageRecycler);
        // The position must be laid out, or findViewHolderForAdapterPosition returns null and the
        // click throws.
        click(list.findViewHolderForAdapterPosition(position).itemView, R.id.buyButton);
    }

    private void assertToast(int message) {
        waitFor("the toast " + context.getString(message), () -> context.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        // Resetting after each match keeps an older toast with the same text from satisfying the
        // next wait, as with the two payment_failed checks in a row.
        ShadowToast.reset();
    }

    @Test
    public void storeFromMenuListsPackagesAndCancelledPurchaseIsNotSaved() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        MainActivity main = signedInMain(user);
        // The store is reached through the bottom sheet's store button.
        click(main.getWindow().getDecorView(), R.id.btn_show_bottom_sheet);
        click(main.bottomSheetView, R.id.btn_store);
        LampStoreActivity store = storeWithPackages(main);

        RecyclerView list = store.findViewById(R.id.lampPackageRecycler);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("بستهٔ میانه", text(row, R.id.title));
        // Package strings are filled with String.format, the price with the default locale's
        // grouping separators.
        assertEquals(String.format(context.getString(R.string.package_life_count), 50), text(row, R.id.lampCount));
        assertEquals(String.format(context.getString(R.string.package_price), count(80000)), text(row, R.id.price));
        assertEquals("پنجاه چراغ، با تخفیف", text(row, R.id.description));

        buy(store, 1);   // the billing stand-in answers cancelled unless told otherwise
        assertToast(R.string.payment_canceled);
        assertFalse(store.isFinishing());
        assertTrue(server.store.savedPurchases.isEmpty());
        // A cancelled purchase leaves the store open, records nothing and keeps the 10 lamps.
        assertEquals(10, user.lampCount);
    }

    /** A purchase as the store would sign it, but under a key made here, not the app's. */
    private static PurchaseInfo signedElsewhere(String sku) throws Exception {
        // A fresh 1024-bit RSA key pair per call signs the JSON with SHA1withRSA, Base64 without
        // line breaks, so the purchase is well-formed but verifies only under this key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String json = "{\"orderId\":\"o-2\",\"purchaseToken\":\"t-2\",\"productId\":\"" + sku + "\",\"purchaseTime\":1}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new PurchaseInfo("o-2", "t-2", sku, 1L, json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    @Test
    public void failedOrUnverifiedPurchaseShowsPaymentFailedAndSavesNothing() throws Exception {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        user.lampCount = 0;
        MainActivity main = signedInMain(user);
        click(main.getWindow().getDecorView(), R.id.frame_store);
        LampStoreActivity store = storeWithPackages(main);

        // An exception from the payment side is shown as payment_failed.
        Payment.setNextPurchase(new Exception("درگاه پاسخ نداد"));
        buy(store, 0);
        assertToast(R.string.payment_failed);

        // The purchase check stays in force: a signature the app's key does not verify is refused.
        Payment.setNextPurchase(signedElsewhere("lamp_10"));
        buy(store, 0);
        assertToast(R.string.payment_failed);

        assertFalse(store.isFinishing());
        assertTrue(server.store.savedPurchases.isEmpty());
        // Neither failure adds lamps, so the count stays at 0.
        assertEquals(0, user.lampCount);
    }

    @Test
    public void paidPurchaseIsSavedAndItsScoreReachesTheMainScreen() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        user.lampCount = 0;
        user.score = 340;
        MainActivity main = signedInMain(user);   // with no lamps, loading a verse asks to buy some
        waitFor("the out-of-lamps dialog", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(context.getString(R.string.out_of_life_title), text(latestDialog().getWindow().getDecorView(), R.id.dialog_title));
        ((ViewGroup) latestDialog().findViewById(R.id.dialogButtons)).getChildAt(0).performClick();   // buy lamps
        // storeWithPackages waits on the store that the dialog's first button started.
        LampStoreActivity store = storeWithPackages(main);

        // What the app does once the store reports the purchase paid (the signature check is passed here).
        store.submitPurchase(new OnlineScoreManager.PurchaseCallback() {
            @Override
            public void onSuccess(PurchaseResponse response) {
                // Mirrors the app's success path: the private static getResultIntent, called by
                // reflection, builds the result from the server's response.
                store.setResult(Activity.RESULT_OK, ReflectionHelpers.callStaticMethod(LampStoreActivity.class,
                        "getResultIntent", ClassParameter.from(PurchaseResponse.class, response)));
                store.finish();
            }

            @Override
            public void onError(String error, int statusCode) {
                // Any server rejection fails the test with its status code and message.
                throw new AssertionError(statusCode + " " + error);
            }
        }, new PurchaseRecord("lamp_50", "t-1", "o-1", System.currentTimeMillis(), 50));
        // savedPurchases maps the token t-1 to the buyer's id once the server accepts it.
        returnResult(main, store);

        assertEquals(Integer.valueOf(user.id), server.store.savedPurchases.get("t-1"));
        assertEquals(50, user.lampCount);
        View screen = main.getWindow().getDecorView();
        assertEquals(count(50), text(screen, R.id.textViewHeartCount));
        assertEquals(count(340), text(screen, R.id.textViewScore));
        // With 50 lamps the main screen hides the store frame, and the score of 340 is unchanged.
        assertEquals(View.GONE, screen.findViewById(R.id.frame_store).getVisibility());
    }
}
