/*
 * Checks the links on a signed-in player's main screen and in the app's in-app web page: the
 * update banner and its store link, the rating link, the about and help pages, and which link taps
 * stay inside the WebView. Each test that needs the main screen starts from withBottomSheet, which
 * creates a user on the test server, signs in and opens the bottom sheet. The results are read
 * from what Robolectric records: the activities started from an activity and the last URL a
 * WebView loaded.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.selterex.beyteshekasteh.notification.InvitePollService;
import ir.selterex.beyteshekasteh.utility.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainLinksTest extends StandInHarness {

    /** The main screen of a signed-in player, with its bottom sheet open. */
    private MainActivity withBottomSheet() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        MainActivity main = signedInMain(user);
        // The sheet is not open yet, so its button is found through the window's decor view; after
        // this click the tests reach its views through main.bottomSheetView.
        click(main.getWindow().getDecorView(), R.id.btn_show_bottom_sheet);
        return main;
    }

    @Test
    public void updateBannerShowsForANewerVersionAndOpensTheStorePage() {
        MainActivity main = withBottomSheet();
        View banner = main.bottomSheetView.findViewById(R.id.new_update_layer);
        // The device runs the service that the app starts; Robolectric only records the start.
        ServiceController<InvitePollService> poll = Robolectric.buildService(InvitePollService.class).create().startCommand(0, 1);

        // An online count of 1, which is only this user, shows that the first poll's answer has
        // been handled.
        waitFor("the first poll", () -> MyApplication.getInstance().getOnlineUsersCount() == 1);
        assertEquals(View.GONE, banner.getVisibility());   // the server's version is the app's own

        // One more than the app's own version code is enough to count as newer; advance(5000)
        // below lets a later poll see it.
        server.matches.appVersionCode = BuildConfig.VERSION_CODE + 1;
        advance(5000);
        waitFor("the update banner", () -> banner.getVisibility() == View.VISIBLE);
        click(main.bottomSheetView, R.id.btn_update);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The store page is built from the package name, so it points at this app under any
        // application id.
        assertEquals("https://cafebazaar.ir/app/" + context.getPackageName(), opened.getDataString());
        // Stops the service built above, so that no poll runs past the end of this test.
        poll.destroy();
    }

    @Test
    public void rateTheAppInTheStore() {
        MainActivity main = withBottomSheet();
        click(main.bottomSheetView, R.id.btn_rating);

        Intent opened = shadowOf(main).getNextStartedActivity();
        // The intent names the store's package, so only that app can handle it, and it carries a
        // details URI rather than a web page.
        assertEquals(Intent.ACTION_EDIT, opened.getAction());
        assertEquals("bazaar://details?id=" + context.getPackageName(), opened.getDataString());
        assertEquals("com.farsitel.bazaar", opened.getPackage());
    }

    @Test
    public void aboutAndHelpPagesStayOpenOnTheAppsSite() {
        MainActivity main = withBottomSheet();
        click(main.bottomSheetView, R.id.btn_about);
        // assertPageShown checks three things: that the page stayed open, that its title is the
        // given string, and that the WebView loaded the URL with "?from=app" added.
        assertPageShown(openStartedFrom(main), R.string.about, "https://webapp.example/about-app?from=app");

        assertPageShown(openFromMenu(main, R.id.btn_help), R.string.help, "https://webapp.example/help-app?from=app");
    }

    @Test
    public void onlyTheSitesOwnPagesOpenInTheApp() {
        // "webapp.example.other.test" starts with the site's host but is a different host, and the
        // page finishes during create instead of showing it.
        Intent foreign = new Intent(context, WebViewActivity.class).putExtra("url", "https://webapp.example.other.test/about-app");
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, foreign).create().get().isFinishing());

        MainActivity main = withBottomSheet();
        click(main.bottomSheetView, R.id.btn_about);
        WebViewActivity page = openStartedFrom(main);
        WebView web = page.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Drains the starts recorded so far, so the null and equality checks below see only starts
        // caused by the two link taps.
        while (shadowOf(page).getNextStartedActivity() != null) {
            // the starts before the page's links are tapped
        }
        // False lets the WebView load the site's own page itself, and no activity is started for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://webapp.example/help-app")));
        assertNull(shadowOf(page).getNextStartedActivity());
        // True means the client took the link over, and the page hands the foreign URL to a
        // started view intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/poem")));
        assertEquals("https://example.org/poem", shadowOf(page).getNextStartedActivity().getDataString());
    }

    /** A tap on a link to {@code url} in the page. */
    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers, not a redirect, as a tapped link
        // would produce.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The title is compared as a String because getTitle returns a CharSequence.
     */
    private void assertPageShown(WebViewActivity page, int title, String url) {
        assertFalse(page.isFinishing());
        assertEquals(context.getString(title), page.getSupportActionBar().getTitle().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
