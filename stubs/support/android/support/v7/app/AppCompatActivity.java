/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves: a plain
 * Activity, so that LoginActivity and WebViewActivity build and run on the platform Activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty body, unlike the support class, which requires an AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
