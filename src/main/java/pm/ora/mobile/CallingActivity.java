/*
 * Full-screen incoming-call screen opened from the call notification. It reads the notification id
 * and meeting JSON from the intent, shows the caller's picture and a calling message, and turns
 * the screen on over the lock screen. Accept and decline both send IncomingCallService the stop
 * action and cancel the notification by id. Accept then opens MainActivity with the meeting link,
 * while decline only closes this screen.
 */
package pm.ora.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;

import pm.ora.mobile.helpers.Utils;

public class CallingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
        this.setShowWhenLocked(true);
        this.setTurnScreenOn(true);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing. It names the notification to cancel on accept
        // or decline.
        final int notificationId = intent.getIntExtra("notification_id", 0);
        // Keeps the screen on while this screen shows, and adds keyguard dismissal and the flag
        // forms of show-when-locked and turn-screen-on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        final ImageView acceptBtn = findViewById(R.id.accept);
        final String meetingJson = intent.getStringExtra("meeting");

        // Parsed once and used by the accept handler and the caller text below; the JSON must hold
        // user and channel objects.
        final Meeting meeting = new Gson().fromJson(meetingJson, Meeting.class);

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting the service with the stop action reaches its onStartCommand, which
                // leaves the foreground and clears the app's notifications.
                Intent stopIntent = new Intent(getApplicationContext(), IncomingCallService.class);
                stopIntent.setAction(IncomingCallService.Constants.STOPTFOREGROUND_ACTION);

                startService(stopIntent);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(notificationId);

                Intent openIntent = new Intent(getApplicationContext(), MainActivity.class);
                // Passes the meeting link as the link extra. Unlike decline, this screen is not
                // finished here.
                openIntent.putExtra("link", meeting.link);
                startActivity(openIntent);
            }
        });

        ImageView dismissBtn = findViewById(R.id.decline);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent stopIntent = new Intent(getApplicationContext(), IncomingCallService.class);
                stopIntent.setAction(IncomingCallService.Constants.STOPTFOREGROUND_ACTION);

                startService(stopIntent);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(notificationId);
                finish();
            }
        });

        ImageView profileImg = findViewById(R.id.imageView);
        Utils.saveLoadImage(meeting.user.profile_picture, profileImg, this);

        TextView callingText = findViewById(R.id.callingText);

        // Channel type 3 gets the plain message; any other type also names the channel.
        if(meeting.channel.type == 3) {
            callingText.setText(meeting.user.full_name + " is calling you");
        }
        else {
            callingText.setText(meeting.user.full_name + " is calling you in channel " + meeting.channel.name);
        }

    }
}
