/*
 * Collects a mobile number and logs in off the main thread through AuthService. On success it
 * saves the number to a private file and opens WebViewActivity. The click handler hides the button
 * and shows a spinner before login runs. onPostExecute then either restores them and shows an
 * alert with a dial option, or saves the number, opens the web view and finishes so Back does not
 * return here. MainActivity later reads the same file to skip this screen.
 */
package com.dranedex.goodsdelivery;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoginActivity extends AppCompatActivity {

    private AccountManager accountManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        registerLoginButtonClickHandler();
    }

    /**
     * The spinner and button are passed in so the callback can swap them back when login fails.
     */
    private void login(final String mobileNumber, final View progress_bar, final View login_btn) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(final String... params) {
                String err_msg = null;
                try {
                    AuthService.login(mobileNumber);
                } catch(Exception e) {
                    e.printStackTrace();
                    // Some exceptions carry no message, so the toString form is used instead; a
                    // null return means success, which onPostExecute relies on.
                    err_msg = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                return err_msg;
            }

            @Override
            protected void onPostExecute(final String msg) {
                if (msg != null) {
                    showAlert(msg);
                    progress_bar.setVisibility(View.GONE);
                    login_btn.setVisibility(View.VISIBLE);
                } else {
                    // Stored before finishing, because this file is what lets MainActivity log in
                    // again without this screen.
                    storeMobileNumber(mobileNumber);
                    launchWebView();
                    finish();
                }
            }
        }.execute();
    }

    private void callus() {
        // The number is dialed with a +91 prefix; ACTION_DIAL only opens the dialer, and the user
        // still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+91" + Constants.customerCareNumber));
        startActivity(intent);
    }

    private void showAlert(String msg) {
        AlertDialog.Builder builder;
        // The Material alert theme exists only from Lollipop, so older devices get the default
        // dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Login")
                .setMessage(msg)
                .setPositiveButton("CALL US NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callus();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void storeMobileNumber(String mobNum) {
        // This is the same path MainActivity reads and WebViewActivity deletes; FileOutputStream
        // replaces any earlier number rather than appending.
        String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
        try (OutputStream writer = new FileOutputStream(new File(fpath))) {
            // A write failure is dropped, leaving the user to log in again on the next start.
            writer.write(mobNum.getBytes());
        } catch (IOException e) {
        }
    }

    private void registerLoginButtonClickHandler() {
        final Button login_button = findViewById(R.id.login_button);
        assert login_button != null;
        final LoginActivity activity = this;
        login_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView mobile_number = findViewById(R.id.mobileNumber);
                        String mobileNumber = mobile_number.getText().toString();
                        // Only an empty field is rejected; no other format check is made before
                        // the request.
                        if (mobileNumber.length() == 0) {
                            Toast.makeText(activity, "Please enter your mobile number", Toast.LENGTH_SHORT).show();
                        } else {
                            final View progress_bar = findViewById(R.id.login_progressbar);
                            // Hiding the button stops a second tap from starting another login
                            // while one is running.
                            login_button.setVisibility(View.GONE);
                            progress_bar.setVisibility(View.VISIBLE);
                            login(mobileNumber, progress_bar, login_button);
                        }
                    }
                });
    }

    private void launchWebView() {
        Intent i = new Intent(this, WebViewActivity.class);
        startActivity(i);
    }
}
