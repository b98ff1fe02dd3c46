/*
 * Holds a project label's fields and turns one into a rounded, coloured TextView laid out for a
 * FlexboxLayout row. shapedLabel is the only behaviour, and a null result means there is nothing
 * to add.
 */
package pm.ora.mobile.projectData;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import pm.ora.mobile.helpers.Utils;

public class Labels {
    public Integer id;
    public Integer projectId;
    public String title;
    public String color;

    /**
     * The label as a small pill in its colour, or null when it has no title to show.
     */
    public TextView shapedLabel(Context context, int textSize) {
        // A null title and an empty title both yield null rather than an empty pill.
        if (title == null || title.isEmpty()) {
            return null;
        }
        TextView text = new TextView(context);
        text.setText(title);
        text.setTextSize(textSize);
        text.setTextColor(Color.WHITE);
        int padding = Utils.dpToPixels(context, 6);
        text.setPadding(padding, 0, padding, 0);

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(Utils.dpToPixels(context, 8));
        // A missing colour falls back to grey. A present colour must be a string Color.parseColor
        // accepts, such as "#RRGGBB", or parsing throws.
        background.setColor(color != null ? Color.parseColor(color) : Color.GRAY);
        text.setBackground(background);

        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        // The margins are 2 dp above and 4 dp to the right, so pills in a wrapping row get space
        // between them but no leading gap.
        params.setMargins(0, Utils.dpToPixels(context, 2), Utils.dpToPixels(context, 4), 0);
        text.setLayoutParams(params);
        return text;
    }
}
