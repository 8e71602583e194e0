/*
 * Shows a page of the app's own site in a WebView. It finishes at once if the intent's "url" extra
 * is missing or is not an https address on that host. Links within the site stay in the view, and
 * others are handed to an outside viewer, while a progress bar follows page loading. Before
 * loading it sets cookies that mark the request as coming from the app and carry the current dark
 * or light theme. Back steps through the WebView history before closing the screen.
 */
package ir.selterex.beyteshekasteh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.MyApplication;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Read only to choose the theme cookie value.
     */
    AppSettingsManager appSettingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_webview);

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        // ✅ تنظیم نوار پایین با رنگ ثابت و Light/Dark Icons
        UtilityMethods.setupEdgeToEdge(
                this,
                ContextCompat.getColor(this, R.color.navigation_bar_color),
                UtilityMethods.getLightModeStatus(this)
        );

        // ✅ Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The cast requires the application object to be a MyApplication.
        appSettingsManager = ((MyApplication) getApplication()).getSettingsManager();


        String url = getIntent().getStringExtra("url");
        // The title is optional; without it the toolbar keeps its default title.
        String title = getIntent().getStringExtra("title");

        // فقط آدرس‌های سایت خود برنامه بارگذاری می‌شوند
        if(url == null || !isOwnSite(Uri.parse(url))){
            finish();
            return;
        }

        // The toolbar is set up only after the address check, so a rejected address exits before
        // any setup.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (title != null) {
                getSupportActionBar().setTitle(title);
            }
        }


        // تنظیمات WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar even if the progress callback never reported 100.
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    Uri uri = request.getUrl();
                    // Pages of the app's own site open here; other links go to an outside viewer.
                    if (isOwnSite(uri)) return false;
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
            }
        });

        // WebChromeClient برای progress bar
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Values under 100 show and advance the bar; 100 hides it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // ✅ تنظیم Cookie قبل از لود وب‌سایت
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // 🔹 فعال کردن flag اپ
        String domain = "https://webapp.example";
        // Both cookies are scoped to the site root and marked Secure, so they go only over https;
        // they are set before loadUrl so the first request carries them.
        cookieManager.setCookie(domain, "from_app=true; Path=/; Secure");

        // 🔹 ارسال تم برنامه
        String theme = appSettingsManager.isDarkMode() ? "dark" : "light";
        cookieManager.setCookie(domain, "app_theme=" + theme + "; Path=/; Secure");

        // 🔹 اعمال کوکی‌ها
        cookieManager.flush();

        // 🔹 لود URL
        webView.loadUrl(url);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back goes through the page history first and closes the screen only when there
                // is nothing to go back to.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Both comparisons are exact, so http addresses, other hosts and subdomains all count as
     * outside; an address without a scheme yields a null scheme and fails.
     */
    private static boolean isOwnSite(Uri uri) {
        return "https".equals(uri.getScheme()) && "webapp.example".equals(uri.getHost());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Unlike back, toolbar up closes the screen at once without going back through the page
        // history.
        finish();
        return true;
    }
}
