/*
 * Holds one process-wide HTTP setup. A cookie manager that accepts all cookies is installed as the
 * default CookieHandler, and an OkHttpClient is built on it with a 10-second connect timeout. The
 * static block runs once, on first use of the class, so the client and shared cookies are ready
 * before any subclass sends a request. WebViewActivity reads the same cookie store to pass the
 * login cookie to its web view.
 */
package com.dranedex.goodsdelivery;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class ServiceParent {

    private static CookieManager cookieManager = new CookieManager();
    protected static SSLContext sslContext;
    protected static OkHttpClient okHttpClient;
    protected static String currentUser;

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        OkHttpClient.Builder  clientBuilder = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(cookieManager));
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        okHttpClient = configureClient(clientBuilder).build();
    }

    public static CookieManager getCookieManager() {
        return cookieManager;
    }

    public static SSLContext getSslContext() {
        // Built once and cached in the static field; later calls return the same context.
        if (sslContext != null) {
            return sslContext;
        }
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Platform default trust managers validate the server certificate
            sslContext.init(null, null, new SecureRandom());
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
        }
        return sslContext;
    }

    public static OkHttpClient.Builder configureClient(final OkHttpClient.Builder clientBuilder) {
        try {
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Delegates to the platform default verifier, so hostnames are checked the
                    // same way HttpsURLConnection checks them.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            clientBuilder.hostnameVerifier(hostnameVerifier);
            clientBuilder.sslSocketFactory(getSslContext().getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientBuilder;
    }


    public static String getCurrentUser() {
        return currentUser;
     }
}
