package com.dranedex.goodsdelivery;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the customer in to the goods server; the session cookie it answers with lands in
 * ServiceParent's cookie store through the shared client.
 */
public class AuthService extends ServiceParent {

    /**
     * Throws an Exception whose message is the server's text when the number is refused.
     */
    public static void login(String mobileNumber) throws Exception {
        Request request = new Request.Builder()
                .url(Constants.httpScheme + "://" + Constants.domainName + "/aalam/goods/login")
                .post(new FormBody.Builder().add("mobile", mobileNumber).build())
                .build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            // The body is read before the status check so that a refusal's text becomes the
            // exception message.
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new Exception(text);
            }
        }
        // Reached only after a 2xx reply; a refusal or a network failure leaves currentUser as it
        // was.
        currentUser = mobileNumber;
    }
}
