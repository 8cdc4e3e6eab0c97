package com.dranedex.goodsdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web app in WebViewActivity: session, links, permissions, popups, Back and log out. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private File numberFile;

    @Before
    public void setUp() throws IOException {
        // The shadow WebView records the URLs it is asked to load instead of fetching them, so
        // this host needs no server.
        Constants.httpScheme = "https";
        Constants.domainName = "goods.example";
        ServiceParent.getCookieManager().getCookieStore().removeAll();
        numberFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.mobileNumFname);
        // The file is made up front so that tests can check whether the activity deletes it.
        numberFile.createNewFile();
    }

    /** Opens the activity with a session cookie set as the login response sets it. */
    private WebViewActivity openWithSession() throws IOException {
        // put parses the Set-Cookie header as if it came in the response to the login URL, so the
        // cookie is stored for goods.example with Path=/ and also covers the app's /aalam/goods/h/
        // URL.
        ServiceParent.getCookieManager().put(URI.create("https://goods.example/aalam/goods/login"),
                Collections.singletonMap("Set-Cookie", Collections.singletonList("session=abc; Path=/")));
        return Robolectric.setupActivity(WebViewActivity.class);
    }

    /**
     * A dynamic proxy whose every method returns the parsed Uri, so only methods that return a
     * Uri, such as getUrl, can be called on it; a method with another return type would throw
     * ClassCastException.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Records the chrome client's decision in answer: grant sets "granted" and deny sets "denied",
     * and the request always asks for video capture alone.
     */
    private static class Permission extends PermissionRequest {
        final String origin;
        String answer;

        Permission(String origin) {
            this.origin = origin;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "granted";
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }

    @Test
    public void withSessionCookieLoadsAppWithCookie() throws IOException {
        WebViewActivity activity = openWithSession();
        WebView webView = activity.findViewById(R.id.webview);
        // The app URL is the scheme and host followed by /aalam/goods/h/. The WebView's own
        // CookieManager is separate from ServiceParent's java.net store, so the next line checks
        // that the activity copied the session into it.
        assertEquals("https://goods.example/aalam/goods/h/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("session=abc", CookieManager.getInstance().getCookie("https://goods.example/aalam/goods/h/"));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(shadowOf(webView).getJavascriptInterface("aalam") instanceof WebViewActivity.JSInterface);
    }

    @Test
    public void withoutSessionCookieDeletesNumberAndOpensLogin() {
        // No cookie was put, so the activity deletes the saved number, opens LoginActivity and
        // finishes.
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        assertFalse(numberFile.exists());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLinksStayOthersOpenOutsideOrAreDropped() throws IOException {
        WebViewActivity activity = openWithSession();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A subdomain such as shop.goods.example counts as the app: the method returns false and
        // the page loads in place, with no outside intent started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.goods.example/cart")));
        assertEquals("https://shop.goods.example/cart", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // goods.example.net only begins with the app's host, so it goes to an ACTION_VIEW intent
        // for the same URL and the method returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://goods.example.net/")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://goods.example.net/", outside.getDataString());

        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the mailto case checks that the link is dropped: the method returns true and no
        // intent is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:shop@goods.example")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionsGrantedToAppDomainOnly() throws IOException {
        WebView webView = openWithSession().findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The two origins differ only in scheme, so only the https origin of the app's domain is
        // granted.
        Permission app = new Permission("https://goods.example/");
        Permission other = new Permission("http://goods.example/");
        chrome.onPermissionRequest(app);
        chrome.onPermissionRequest(other);
        assertEquals("granted", app.answer);
        assertEquals("denied", other.answer);
    }

    /**
     * Acts as the WebView asking for a new window: onCreateWindow must place a new WebView into
     * the transport carried by the message, and the helper reads it back from there.
     */
    private static WebView openPopup(WebView webView) {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);
        return transport.getWebView();
    }

    @Test
    public void pageOpensAndClosesPopup() throws IOException {
        WebViewActivity activity = openWithSession();
        WebView webView = activity.findViewById(R.id.webview);
        RelativeLayout layout = activity.findViewById(R.id.webview_layout);
        WebView popup = openPopup(webView);
        // The popup is added to the layout after the main WebView, as its second child.
        assertSame(popup, layout.getChildAt(1));
        shadowOf(webView).getWebChromeClient().onCloseWindow(popup);
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void backClosesPopupThenGoesBackThenLeaves() throws IOException {
        WebViewActivity activity = openWithSession();
        WebView webView = activity.findViewById(R.id.webview);
        RelativeLayout layout = activity.findViewById(R.id.webview_layout);
        openPopup(webView);
        // The back history is set by hand through the shadow; the three presses then show the
        // order: first the popup closes, then the WebView goes back, and only then does the
        // activity finish.
        shadowOf(webView).setCanGoBack(true);

        activity.onBackPressed();
        assertEquals(1, layout.getChildCount());
        // The first Back only removed the popup and made no history step.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutForgetsNumberAndSessionAndRestarts() throws IOException {
        WebViewActivity activity = openWithSession();
        WebView webView = activity.findViewById(R.id.webview);
        ((WebViewActivity.JSInterface) shadowOf(webView).getJavascriptInterface("aalam")).logout();
        assertFalse(numberFile.exists());
        // The only cookie was the session cookie, and after logout the whole shared store is
        // empty.
        assertTrue(ServiceParent.getCookieManager().getCookieStore().getCookies().isEmpty());
        assertTrue(activity.isFinishing());
        // Logout restarts at MainActivity, which, with no number on file, goes on to
        // LoginActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
