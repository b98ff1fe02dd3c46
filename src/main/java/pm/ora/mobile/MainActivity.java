package pm.ora.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

/**
 * Hosts the React Native app and hands it the link of the notification that opened it.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers an activity started cold by the notification.
        openLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers a tap while the activity is already running; the new intent is used, since
        // getIntent still holds the old one.
        openLink(intent);
    }

    private void openLink(Intent intent) {
        String link = intent.getStringExtra("link");
        // A launch without the extra opens nothing.
        if (link != null) {
            UpdaterModule.openLink(link);
        }
    }
}
