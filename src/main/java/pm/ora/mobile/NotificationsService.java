/*
 * Receives Firebase data messages and sends each one down one of three paths. Messages with
 * "twi_action" go to PushMessageHandler. "call" messages start IncomingCallService in the
 * foreground with the meeting payload. All others become a system notification: the icon URL is
 * loaded through Utils.saveLoadImage into a Picasso Target, whose onBitmapLoaded crops the icon
 * round and posts the notification with a tap intent to MainActivity that carries the message's
 * link. The static id counter gives each posted notification its own id.
 */
package pm.ora.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import beacon.notification.PushMessageHandler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Locale;
import java.util.Map;

import pm.ora.mobile.helpers.Utils;

public class NotificationsService extends FirebaseMessagingService {
    /**
     * Shared by all instances and incremented after each notify, so a new notification gets a
     * fresh id instead of replacing the previous one.
     */
    static int id = 0;

    /**
     * Registers the high-importance "default" channel that the builder below posts to; it runs
     * before both call and notification messages are handled.
     */
    public void initChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("default",
                "Channel name", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Channel description");
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Passes the raw meeting payload as the "call" extra; a service started with
     * startForegroundService must call startForeground soon after, or the system treats it as an
     * error.
     */
    public void startCallService(String call){
        Intent intent = new Intent(this, IncomingCallService.class);
        intent.setAction(IncomingCallService.Constants.STARTFOREGROUND_ACTION);
        intent.putExtra("call", call);
        startForegroundService(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map data = remoteMessage.getData();

        if (data == null) return;

        // The support library's messages carry its "twi_action" key.
        if (data.containsKey("twi_action")) {
            new PushMessageHandler().handle(data);
            return;
        }

        initChannels(this);

        // Call messages take the service path and post no notification here.
        if (data.get("type").equals("call")) {
            startCallService((String) data.get("meeting"));
            return;
        }

        // The html payload is an argument of String.format, so a percent sign in it stays as it is;
        // a message without html gets empty content.
        Spanned content = Html.fromHtml(String.format(Locale.getDefault(), "%s", data.get("html") != null ? data.get("html") : ""));

        String text = (String) data.get("text");
        String message = (String) data.get("message");

        // Kept because inside the anonymous Target, this refers to the Target, not the service.
        final NotificationsService context = this;
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Title and body depend on message: with message "Hi" and text "Bob" the title is
                // "Bob" and the body "Hi"; with no message the title is the fixed string and the
                // body is the rendered html.
                NotificationCompat.Builder n = new NotificationCompat.Builder(context, "default")
                        .setLargeIcon(getRoundedCornerBitmap(bitmap))
                        .setSmallIcon(R.drawable.logo_red)
                        .setContentTitle((message == null ? "New Ora notification" : text))
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setContentText(message == null ? content : message)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

                NotificationManager notificationManager = ((NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE));
                // Request code and target are the same for every notification, so
                // FLAG_UPDATE_CURRENT rewrites the extras of one shared PendingIntent with this
                // link.
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("link", (String) data.get("link"));
                n.setContentIntent(PendingIntent.getActivity(context,
                        1, i, PendingIntent.FLAG_UPDATE_CURRENT));

                notificationManager.notify(id, n.build());
                id++;
            }

            // Returns a new ARGB copy clipped to a rounded rectangle with corner radius half the
            // width, so a 100x100 icon becomes a circle of radius 50; integer division makes a
            // 101-pixel width give 50 too.
            public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                        .getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final int color = 0xff424242;
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final RectF rectF = new RectF(rect);
                final float roundPx = bitmap.getWidth() / 2;

                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(color);
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

                // SRC_IN keeps bitmap pixels only where the canvas already has alpha, inside the
                // drawn shape, so the gray of color never shows and the cleared area stays
                // transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);

                return output;
            }

            // Only onBitmapLoaded builds a notification, so a failed load posts nothing.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };

        // The notification is posted from the Target callback, not here.
        Utils.saveLoadImage((String) data.get("icon"), target, this);
    }

}
