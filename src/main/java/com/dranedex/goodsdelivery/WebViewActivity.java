/*
 * Shows the site's home page once the login cookie from the shared java.net CookieManager is
 * copied into the WebView's cookie store. Without that cookie it deletes the saved number and
 * opens LoginActivity. Links to the app's host stay in the view, while other links go to an
 * outside app. Popups open as new WebViews stacked in mWebviewPopups, and Back closes them newest
 * first. Page script can call logout through the bridge to clear state and restart at
 * MainActivity.
 */
package com.dranedex.goodsdelivery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Open popup WebViews, oldest first; onCreateWindow appends entries, while onCloseWindow and
     * onBackPressed remove them.
     */
    ArrayList<WebView> mWebviewPopups;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setup();
        mWebviewPopups = new ArrayList<>();
    }

    private void launchLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private void setup() {
        try {
            List<HttpCookie> cookies = ServiceParent.getCookieManager().getCookieStore().get(new URI(Constants.httpScheme + "://" + Constants.domainName));
            if (cookies.size() > 0) {
                // Only the first cookie is copied, as name=value under its own domain, so any
                // other cookies for the site are not passed on.
                HttpCookie auth_cookie = cookies.get(0);
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().setCookie(auth_cookie.getDomain(), auth_cookie.getName() + "=" + auth_cookie.getValue());
                setupWebView();
            } else {
                // Remove mobileNumber file and call login page
                String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
                // Removing the file makes MainActivity route to login on later starts too.
                new File(fpath).delete();
                launchLoginActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static boolean isAppUrl(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        String host = uri.getHost().toLowerCase();
        String domain = Constants.domainName.toLowerCase();
        return Constants.httpScheme.equalsIgnoreCase(uri.getScheme())
                && (host.equals(domain) || host.endsWith("." + domain));
    }

    private void setupWebView() {
        String url = Constants.httpScheme + "://" + Constants.domainName + "/aalam/goods/h/";
        webView = findViewById(R.id.webview);
        setupWebView(webView, url);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(WebView webView, String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        // Page script reaches JSInterface as the global object aalam; only methods marked
        // @JavascriptInterface, here logout, can be called.
        webView.addJavascriptInterface(new JSInterface(this), "aalam");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                System.out.println("Should override url called - request " + request.getUrl().toString());
                // Site links stay in this WebView; any other URL is handed to an outside app, and
                // returning true stops the WebView loading it.
                if (isAppUrl(request.getUrl())) {
                    view.loadUrl(request.getUrl().toString());
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Requested resources are granted in full only to pages from the app's host; any
                // other origin is denied.
                if (isAppUrl(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onCloseWindow(WebView popup) {
                super.onCloseWindow(popup);
                // Only popups this activity created are removed; the main WebView is ignored here.
                if (mWebviewPopups.contains(popup)) {
                    RelativeLayout rel = findViewById(R.id.webview_layout);
                    rel.removeView(popup);
                    mWebviewPopups.remove(popup);
                }
            }

            @Override
            public boolean onCreateWindow(WebView parent, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView localWebView = new WebView(WebViewActivity.this);
                localWebView.setLayoutParams(parent.getLayoutParams());
                // Popups get the same settings, clients and script bridge as the main view; their
                // content arrives through the transport below.
                setupWebView(localWebView, null);

                RelativeLayout rel = findViewById(R.id.webview_layout);
                rel.addView(localWebView);
                mWebviewPopups.add(localWebView);

                // resultMsg carries a WebViewTransport; setting the new view on it and sending the
                // message lets the WebView load the opened window into that view.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(localWebView);
                resultMsg.sendToTarget();
                Animation anim = AnimationUtils.loadAnimation(
                        getBaseContext(),
                        android.R.anim.slide_in_left);
                anim.setStartOffset(0);
                localWebView.startAnimation(anim);
                return true;

            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebviewPopups.size() > 0) {
            // Back closes the newest popup first, then walks the main page's history, and only
            // then leaves the activity.
            WebView popup = mWebviewPopups.remove(mWebviewPopups.size()-1);
            popup.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.webview_layout)).removeView(popup);
        } else if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public class JSInterface {
        private Activity mCtx;
        public JSInterface(Activity ctxt) {
            mCtx = ctxt;
        }
        @JavascriptInterface
        public void logout() {
            String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
            File f = new File(fpath);
            f.delete();
            mCtx.finish();
            // Together with the deleted file, clearing the cookies makes MainActivity open the
            // login screen.
            ServiceParent.getCookieManager().getCookieStore().removeAll();

            Intent i = new Intent(mCtx, MainActivity.class);
            startActivity(i);
        }
    }
}
