/*
 * Drives MainActivity and LoginActivity under Robolectric against a GoodsServer that listens on a
 * free loopback port, with Constants pointed at it before each test. setUp clears the shared
 * cookie store and makes AsyncTask background work run inline, so the result of a login waits on
 * the main looper until idle() drains it. startWithSavedNumber puts a number on file before
 * MainActivity starts, and clickLogin types a number into LoginActivity and presses the button.
 * Outcomes are read from the next started intent, toasts, alert dialogs and the number file. The
 * last test calls AuthService.login directly.
 */
package com.dranedex.goodsdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import goodsserver.GoodsServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, call us and the session, against the stub goods server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * The only number the server is given; any other number, such as "1234", gets a 403 whose body
     * is the text the app shows.
     */
    private static final String REGISTERED = "9876543210";

    private GoodsServer server;
    private File numberFile;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the server take a free port, and getPort reads it back so that Constants
        // points each test at its own server.
        server = new GoodsServer(0, Collections.singletonList(REGISTERED));
        Constants.httpScheme = "http";
        Constants.domainName = "127.0.0.1:" + server.getPort();
        // The cookie store is static and shared, so clearing it keeps a session cookie from an
        // earlier test out of this one.
        ServiceParent.getCookieManager().getCookieStore().removeAll();
        // The activities' AsyncTasks run their background part at once; the result waits on the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The file where the app keeps the saved number; tests write it to act as a saved login
        // and read it to see what a login saved.
        numberFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.mobileNumFname);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the class name of the next started activity, or null when there is none; each call
     * takes the next intent from the queue, so a second call sees the following one.
     */
    private static String startedActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The number must be on file before setupActivity runs the activity's start; idle then
     * delivers the login result that the inline AsyncTask left on the main looper.
     */
    private MainActivity startWithSavedNumber(String number) throws IOException {
        try (FileWriter writer = new FileWriter(numberFile)) {
            writer.write(number);
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    /**
     * Does not idle, so the caller can check the state while the login is still pending before it
     * lets the result arrive.
     */
    private LoginActivity clickLogin(String number) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) activity.findViewById(R.id.mobileNumber)).setText(number);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void startWithoutSavedNumberOpensLogin() {
        // No number is written here, so MainActivity goes straight to LoginActivity and finishes
        // without calling the server.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), startedActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithSavedNumberLogsInAndOpensWebView() throws IOException {
        MainActivity activity = startWithSavedNumber(REGISTERED);
        assertEquals(WebViewActivity.class.getName(), startedActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithRefusedNumberShowsToastAndStays() throws IOException {
        // "1234" is not among the server's numbers, so the server's 403 text ends up in a toast,
        // and MainActivity neither starts anything nor finishes.
        MainActivity activity = startWithSavedNumber("1234");
        assertEquals("The number 1234 is not registered with us.", ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginWithEmptyFieldAsksForNumber() {
        LoginActivity activity = clickLogin("");
        assertEquals("Please enter your mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity(activity));
    }

    @Test
    public void loginWithRegisteredNumberSavesItAndOpensWebView() throws IOException {
        LoginActivity activity = clickLogin(REGISTERED);
        // These are checked before idle: the click has already swapped the button for the progress
        // bar while the result still waits on the looper.
        assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_progressbar).getVisibility());
        idle();
        // After idle the file holds exactly the typed number, with no newline or other text.
        assertEquals(REGISTERED, new String(Files.readAllBytes(numberFile.toPath())));
        assertEquals(WebViewActivity.class.getName(), startedActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLoginShowsAlertAndBringsButtonBack() {
        // On a refusal the alert carries the server's 403 body as its message, the button comes
        // back and nothing is written to the number file.
        LoginActivity activity = clickLogin("1234");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(alert).getTitle().toString());
        assertEquals("The number 1234 is not registered with us.", shadowOf(alert).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progressbar).getVisibility());
        assertFalse(numberFile.exists());
    }

    @Test
    public void networkErrorShowsAlertWithItsMessage() {
        server.stop();
        clickLogin(REGISTERED);
        idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains(Constants.domainName));
    }

    @Test
    public void callUsDialsCustomerCareAndCancelOnlyCloses() {
        LoginActivity activity = clickLogin("1234");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog and starts no activity.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(alert.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same dialog is shown again so the positive button can be pressed; that button starts
        // ACTION_DIAL with the tel: URI checked below.
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919000000000", dial.getDataString());
    }

    @Test
    public void authServiceSessionCookieLandsInSharedStore() throws Exception {
        // Runs on the test thread rather than through an activity, so no looper idling is needed;
        // the server's "session=<uuid>; Path=/" header is then stored under the server's URI.
        AuthService.login(REGISTERED);
        assertEquals(REGISTERED, ServiceParent.getCurrentUser());
        List<HttpCookie> cookies = ServiceParent.getCookieManager().getCookieStore()
                .get(new URI(Constants.httpScheme + "://" + Constants.domainName));
        assertEquals("session", cookies.get(0).getName());
    }
}
