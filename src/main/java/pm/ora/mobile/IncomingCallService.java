/*
 * Foreground service that shows the incoming-call notification. The start action parses the call
 * JSON, builds a high-priority full-screen notification whose intents open CallingActivity or send
 * the stop action back here, and promotes the service to the foreground. The stop action leaves
 * the foreground, stops the service for that start id and cancels all of the app's notifications.
 * The static id counter ties each notification to the id handed to CallingActivity.
 */
package pm.ora.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;

public class IncomingCallService extends Service {
    /**
     * buildNotification reads this before startForeground posts under it and before it is
     * incremented. The id put in CallingActivity's intent therefore equals the id the notification
     * is posted under.
     */
    static int id = 1;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Notification notification;

        // Both branches need a non-null intent with an action. START_NOT_STICKY keeps the system
        // from restarting the service with a null intent.
        if (intent.getAction().equals(Constants.STARTFOREGROUND_ACTION)) {

            String meetingJson = intent.getStringExtra("call");
            notification = buildNotification(meetingJson);

            startForeground(id, notification);
            id++;

            // Broadcasts a request to close system dialogs such as the notification shade.
            Intent dismiss = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(dismiss);

        } else if (intent.getAction().equals(Constants.STOPTFOREGROUND_ACTION)) {
            stopForeground(true);
            // stopSelfResult stops only if startId is the latest start request, so a newer start
            // that arrived meanwhile keeps the service running.
            stopSelfResult(startId);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.cancelAll();
        }

        return Service.START_NOT_STICKY;
    }

    private Notification buildNotification(String meetingJson) {
        Meeting meeting = new Gson().fromJson(meetingJson, Meeting.class);

        Intent onDismissIntent = new Intent(getApplicationContext(), IncomingCallService.class);
        onDismissIntent.setAction(Constants.STOPTFOREGROUND_ACTION);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier dismiss PendingIntent.
        // FLAG_UPDATE_CURRENT on the open intent refreshes the extras of the existing one, so the
        // latest call's meeting and id win.
        PendingIntent dismissIntent = PendingIntent.getService(this, 0, onDismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent onClickIntent = new Intent(this, CallingActivity.class);
        onClickIntent.putExtra("notification_id", id);
        onClickIntent.putExtra("meeting", meetingJson);
        PendingIntent openIntent = PendingIntent.getActivity(this, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Type 3 yields the caller-only text; other types also name the channel.
        String desc = meeting.channel.type == 3 ? meeting.user.full_name + " is calling you" : meeting.user.full_name + " is calling channel " + meeting.channel.name;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ora_icon)
                .setContentTitle("Incoming call from " + meeting.user.full_name)
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(openIntent, true)
                .addAction(R.drawable.ora_icon, "Open", openIntent)
                .addAction(R.drawable.ora_icon, "Dismiss", dismissIntent);
        builder.setAutoCancel(true);
        // From API 26 notifications need a channel; creating the calls channel again on later
        // calls leaves the existing one in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("calls", "Incoming call", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("calls");
        }

        return builder.build();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    /**
     * Action strings matched in onStartCommand and set on the intents built here and in
     * CallingActivity.
     */
    public interface Constants {
        String STARTFOREGROUND_ACTION = "start";
        String STOPTFOREGROUND_ACTION = "stop";
    }
}
