package pm.ora.mobile.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pm.ora.mobile.projectData.Task;

public final class Utils {
    /** Picasso holds targets weakly, so each one is kept here until its load ends. */
    private static final Set<Target> loadingTargets = new HashSet<>();
    /**
     * This is built once from the application context, so the shared instance never holds an
     * activity.
     */
    private static Picasso picasso;

    private Utils() {
    }

    /**
     * This is synchronized so that two first calls on different threads still build only one
     * instance.
     */
    private static synchronized Picasso picasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }

    public static void saveLoadImage(String url, ImageView view, Context context) {
        saveLoadImage(url, view, context, false);
    }

    /**
     * Loads the picture at url into the view; with fit, it is scaled to fill the view's size.
     */
    public static void saveLoadImage(String url, ImageView view, Context context, boolean fit) {
        RequestCreator request = picasso(context).load(url);
        if (fit) {
            request.fit().centerCrop();
        }
        request.into(view);
    }

    /**
     * Loads the picture at url into the target, from any thread; the target is told on the main
     * thread.
     */
    public static void saveLoadImage(String url, final Target target, Context context) {
        // Picasso and the set hold this wrapper, not the caller's target. It leaves the set once
        // the load succeeds or fails.
        final Target kept = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                loadingTargets.remove(this);
                target.onBitmapLoaded(bitmap, from);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                loadingTargets.remove(this);
                target.onBitmapFailed(e, errorDrawable);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // The load is still running here, so the wrapper stays in the set.
                target.onPrepareLoad(placeHolderDrawable);
            }
        };
        // Picasso's into() must be called on the main thread. Its callbacks also come there, so
        // the plain HashSet is only touched on one thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            loadingTargets.add(kept);
            picasso(context).load(url).into(kept);
        });
    }

    public static int dpToPixels(Context context, float dp) {
        // This rounds to the nearest pixel: 6dp at density 2.625 is 15.75, which gives 16.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A duration given as "hours:minutes[:seconds]" as a short label, such as "2h 30m", "45m" or
     * "3h"; null when it is empty, zero or not in that form.
     */
    public static String timeToString(String value) {
        // value must not be null. Parts after the second are ignored, so "1:30:59" gives "1h 30m".
        String[] parts = value.split(":");
        if (parts.length < 2) {
            return null;
        }
        int hours, minutes;
        try {
            hours = Integer.parseInt(parts[0].trim());
            minutes = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // A negative part counts as absent: "-1:20" gives "20m", and "0:00" gives null.
        if (hours > 0 && minutes > 0) {
            return hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h";
        }
        return minutes > 0 ? minutes + "m" : null;
    }

    /**
     * A short date: with the month ("Mar 12") when withMonth is set, otherwise the day alone ("12"),
     * for the start of a range within one month.
     */
    public static String toCalendarDate(Date date, boolean withMonth) {
        // A new format is built on each call because SimpleDateFormat is not safe to share between
        // threads. The default locale names the month.
        return new SimpleDateFormat(withMonth ? "MMM d" : "d", Locale.getDefault()).format(date);
    }

    /**
     * The index in items of the task with the same id, or -1.
     */
    public static int getTaskIndex(List<Task> items, Task task) {
        for (int i = 0; i < items.size(); i++) {
            // Tasks are matched by id, not identity. A task in items with a null id throws here.
            if (items.get(i).id.equals(task.id)) {
                return i;
            }
        }
        return -1;
    }
}
