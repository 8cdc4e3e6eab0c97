/*
 * Entry screen that routes by saved login state. With no stored mobile number it opens
 * LoginActivity; otherwise it logs in again in the background and opens WebViewActivity. Both of
 * those routes finish this activity so it is left off the back stack. On a failed re-login it only
 * shows a toast and stays open.
 */
package com.dranedex.goodsdelivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends Activity {
    private String getMobileNumber() {
        String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
        String content = null;
        try {
            File file = new File(fpath);
            InputStreamReader fr = new InputStreamReader(new FileInputStream(file));
            // The buffer is sized by byte length; the digits LoginActivity writes take one char
            // per byte, so the buffer length matches the number.
            char[] chars = new char[(int) file.length()];
            fr.read(chars);
            fr.close();
            content = new String(chars);
        } catch (IOException e) {
            // Do nothing. That is the case when log-in is not done
        }
        // Null here means the file could not be read, which onCreate treats as never logged in.
        return content;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // RGBA_8888 with dithering reduces colour banding on this screen.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        String mobileNumber = getMobileNumber();
        if (mobileNumber == null) {
            launchLoginActivity();
        } else {
            login(mobileNumber);
        }
    }

    private void launchLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private void launchWebView() {
        Intent i = new Intent(this, WebViewActivity.class);
        startActivity(i);
        finish();
    }

    private void login(final String mobileNumber) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(final String... params) {
                String err_msg = null;
                try {
                    AuthService.login(mobileNumber);
                } catch(Exception e) {
                    err_msg = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                return err_msg;
            }

            @Override
            protected void onPostExecute(final String err) {
                if (err != null) {
                    // On failure the stored number is kept, so the next start tries the login
                    // again.
                    Toast.makeText(getBaseContext(), err, Toast.LENGTH_LONG).show();
                } else {
                    launchWebView();
                }
            }
        }.execute("");
    }
}
