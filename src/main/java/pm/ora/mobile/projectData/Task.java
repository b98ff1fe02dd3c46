/*
 * Task holds the data of one task card and renders it into a recycled list row. populateCell
 * rebuilds the row on each call. It sets the selection border, cover image, title, labels and
 * assignee avatars, then a separator and a run of detail icons and counts. It reads the shared
 * static BoardView.currentProject for feature flags and for the label, member, task type and
 * milestone tables. styleDetailsImage, styleDetailsText and addSeparator build the small views;
 * addSeparator uses the context stored by populateCell, so it depends on populateCell having run
 * first. styleAsPlaceholder and style switch a row between a faded look and its normal look.
 */
package pm.ora.mobile.projectData;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.Date;
import java.util.Map;

import pm.ora.mobile.BoardView;
import pm.ora.mobile.R;
import pm.ora.mobile.adapters.ListAdapter;
import pm.ora.mobile.helpers.Constants;
import pm.ora.mobile.helpers.SortableElement;
import pm.ora.mobile.helpers.Utils;

public class Task extends SortableElement {

    /**
     * Stored by populateCell so that addSeparator, which only receives the parent, can create
     * views; transient keeps it out of the serialized form.
     */
    transient Context context;
    /**
     * The holder most recently bound by populateCell; transient like the context, since both are
     * view-side state.
     */
    transient ListAdapter.ListViewHolder currentHolder;

    public String title;
    public String description;
    public String color;

    /**
     * Shown as given in the detail row; the exact value "0/0" hides the checklist detail.
     */
    public String checklist;
    /**
     * Passed through Utils.timeToString and shown only when that returns non-null; no icon
     * precedes it.
     */
    public String timeTracked;

    /**
     * Converted like timeTracked; a null conversion result hides both the estimate icon and its
     * text.
     */
    public String estimated;

    /**
     * Shown in a blue badge only when above zero and on API 21 or later; whole values print
     * without a decimal part.
     */
    public Float points;
    public Float pointsDone;
    public Float value;

    public Integer coverWidth;
    /**
     * Read as dp and capped at 180dp when sizing the cover; without it the cover gets the full
     * 180dp.
     */
    public Integer coverHeight;

    /**
     * Treated as a relative key and prefixed with the fixed attachment host by getCover; it takes
     * precedence over the external URL.
     */
    public String lastPicture;
    public String lastPictureExternalUrl;

    /**
     * Rendered as "#" plus the number when the project's visibleId feature is on.
     */
    public Integer secondId;

    /**
     * Key into currentProject.taskTypes; the icon is drawn only when the key exists there and the
     * taskTypes feature is on.
     */
    public Integer taskType;

    public Integer projectId;

    public Integer state;

    public Integer listId;
    public Integer sprintId;
    public Integer likes;
    public Integer attachments;
    public Integer commits;
    public Integer supportTickets;
    public Integer comments;
    public Integer publicComments;

    public Boolean archived;
    public Boolean deleted;

    public Date updatedAt;
    public Date createdAt;
    public Date dueDate;

    public Integer milestoneId;
    public Integer creator;

    /**
     * Chooses between the selected and plain row border in populateCell.
     */
    public Boolean selected = false;

    /**
     * Keyed by member id; only entries whose value is true get an avatar, but the visibility check
     * and the "+N" count use the full map size.
     */
    Map<Integer, Boolean> assignees;
    /**
     * Only the start and end of each value are read, to build one overall date span.
     */
    Map<String, Schedule> schedules;
    /**
     * Label ids mapped to flags; only ids flagged true and present in currentProject.labels are
     * drawn.
     */
    Map<Integer, Boolean> labels;

    public class TaskRelations {
        Integer id;
        Integer projectId;
        Integer taskId;
        Integer relatedTask;
        Integer relationType;
        Date updatedAt;
        Boolean deleted;
    }

    /**
     * Inner non-static class, so each instance belongs to an enclosing Task instance.
     */
    public class Schedule {
        Integer id;
        Integer taskId;
        Integer userId;
        Integer projectId;
        Integer estimate;
        Integer dailyEstimate;
        Date start;
        Date end;
        Boolean deleted;
    }

    /**
     * A value counts as present only when longer than one character, so a one-character
     * lastPicture falls through to the external URL, and null is returned when neither qualifies.
     */
    public String getCover() {
        String cover = lastPicture;
        if(cover != null && cover.length() > 1) {
            return "https://ora-attachments.s3.amazonaws.com/" + cover;
        } else {
            if(lastPictureExternalUrl != null && lastPictureExternalUrl.length() > 1) {
                return lastPictureExternalUrl;
            }
        }
        return null;
    }

    /**
     * Rows are recycled, so every dynamic child is removed and re-added here rather than updated,
     * keeping the row free of views left from the previous task.
     */
    public void populateCell(final ListAdapter.ListViewHolder holder, final Context context) {
        this.currentHolder  = holder;
        this.context        = context;

        if(selected) {
            holder.frameLayout.setBackgroundResource(R.drawable.list_row_border_selected);
        } else {
            holder.frameLayout.setBackgroundResource(R.drawable.list_row_border);
        }

        ProjectStore.Members member;
        // Dereferenced immediately, so BoardView.currentProject must be set before any cell is
        // bound.
        ProjectManager currentProject = BoardView.currentProject;
        ProjectStore.Features features = currentProject.features();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.frameLayout.setClipToOutline(true);
        }

        // Clears the previous task's chips and icons; the title view is re-added first so it stays
        // the first child.
        holder.content.removeAllViewsInLayout();

        holder.content.addView(holder.text);

        // Handle cover picture
        String cover = getCover();
        if(cover != null && features.covers) {
            // The cover height is the smaller of 180dp and coverHeight in dp: coverHeight 120
            // gives 120dp, 300 gives 180dp.
            int max = Utils.dpToPixels(context, 180);
            if (coverHeight != null) {
                int desired = Utils.dpToPixels(context, coverHeight);

                if(desired <= max) {
                    max = desired;
                }
                holder.cover.getLayoutParams().height = max;
            } else {
                holder.cover.getLayoutParams().height = max;
            }
            Utils.saveLoadImage(cover, holder.cover, context, true);
        } else {
            // Clearing the image and collapsing the height to 0 stops a recycled row from showing
            // another task's cover.
            holder.cover.setImageDrawable(null);
            holder.cover.getLayoutParams().height = 0;
        }


        // Sizes are in sp, since TextView.setTextSize(float) uses scaled pixels.
        int detailTextSize  = 12;

        holder.text.setText(this.title);
        holder.text.setTextSize(14);

        if(labels != null) {
            for (Integer i : labels.keySet()) {

                if (labels.get(i) != true) {
                    continue;
                }

                Labels label = currentProject.labels.get(i);
                if (label == null) {
                    continue;
                }

                // shapedLabel may return null, in which case that label is skipped.
                TextView text = label.shapedLabel(context, detailTextSize);
                if(text == null) {
                    continue;
                }

                holder.content.addView(text);
            }
        }

        // Avatars are rebuilt from scratch for the same recycling reason as the content area.
        holder.assigneesContainer.removeAllViewsInLayout();

        int avatarSize = Utils.dpToPixels(context, 26);
        // A negative right margin of half the 26dp avatar makes neighbouring avatars overlap by
        // half.
        int avatarOverlap = Utils.dpToPixels(context, 13) * -1;

        // Add assignees

        if(assignees == null || assignees.keySet().size() == 0) {
            holder.assigneesContainer.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    5);
            // Without assignees the content gets layout weight 5; with them it gets 4, ceding
            // space in the row.
            holder.content.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    4);
            holder.content.setLayoutParams(params);

            holder.assigneesContainer.setVisibility(View.VISIBLE);
        }

        if(assignees != null) {
            int index = 0;
            // Each avatar is inserted at position 0, so later ones appear to the left; setZ(index)
            // draws them above earlier ones, and the overlap margin applies from the second avatar
            // on.
            for (Integer i : assignees.keySet()) {

                if (assignees.get(i) != true) {
                    continue;
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                params.gravity = Gravity.CENTER;

                if (index > 0) {
                    params.setMargins(0, 0, avatarOverlap, 0);
                }

                member = currentProject.members.get(i);
                if (member == null) {
                    // An unknown member ends the loop, so no later assignees are drawn either.
                    break;
                }

                // At most three avatars, or two plus a counter: with 4 true assignees, index 2
                // gives 2 > 1 and 3 < 4, so "+2" is shown and the loop stops; with 3, 3 < 3 fails
                // and the third avatar is drawn.
                if (index > 1 && index + 1 < assignees.size()) {

                    TextView number = new TextView(context);
                    number.setText("+" + String.valueOf(assignees.size() - index));
                    number.setLayoutParams(params);
                    number.setGravity(Gravity.CENTER);
                    number.setBackgroundResource(R.drawable.assignee_border);
                    number.setTextColor(context.getResources().getColor(R.color.subtle));

                    number.setClipToOutline(true);

                    number.setZ(index);

                    holder.assigneesContainer.addView(number, 0);

                    break;
                }

                ImageView imageView = new ImageView(context);
                Utils.saveLoadImage(member.profilePicture,
                        imageView,
                        context, true);
                imageView.setLayoutParams(params);

                imageView.setBackgroundResource(R.drawable.assignee_border);
                imageView.setScaleType(ImageView.ScaleType.CENTER);

                imageView.setClipToOutline(true);

                imageView.setZ(index);

                holder.assigneesContainer.addView(imageView, 0);

                index++;
            }
        }

        // margin spaces each detail group from the previous one; marginSmall spaces a count from
        // its own icon.
        int margin          = Utils.dpToPixels(context, 6);
        int marginSmall     = Utils.dpToPixels(context, 2);

        // Add Visible Id

        if(secondId != null && features.visibleId) {
            holder.content.addView(
                    styleDetailsText(context, Float.valueOf(secondId), detailTextSize, "#", margin)
                );
        }

        // Divides the title, label and id area from the detail icons that follow.
        addSeparator(holder.content);

        // Child count after the separator; if no detail is added, the trailing separator is
        // removed at the end.
        int startChildCount = holder.content.getChildCount();

        int smallTextSize = 11;

        // Add Task Type

        if(taskType != null && features.taskTypes && currentProject.taskTypes.containsKey(taskType)) {

            ProjectStore.TaskTypes tType = currentProject.taskTypes.get(taskType);

            ImageView taskTypeIcon = new ImageView(context);
            taskTypeIcon.setImageResource(Constants.taskTypeIcons(tType.icon));
            taskTypeIcon.setColorFilter(Color.parseColor(tType.color));
            int size = Utils.dpToPixels(context, 16);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, 0, 0);
            taskTypeIcon.setLayoutParams(params);
            holder.content.addView(taskTypeIcon);

            // A second separator follows the task type icon, and the baseline moves to it, so only
            // this last separator is dropped when no further details follow.
            addSeparator(holder.content);
            startChildCount = holder.content.getChildCount();
        }

        // Add description

        if(description != null && description.length() > 0) {
            holder.content.addView(styleDetailsImage(context,
                    R.drawable.task_description,
                    margin
                )
            );
        }

        // Add Attachments

        if(attachments != null && attachments > 0) {
            holder.content.addView(styleDetailsImage(context,
                            R.drawable.task_attachments,
                            margin
                    )
            );
            // The count follows its icon with the small margin; styleDetailsText drops ".0" from
            // whole numbers.
            holder.content.addView(styleDetailsText(context, Float.valueOf(attachments), smallTextSize, null, marginSmall));
        }

        // Add Comments

        if(comments != null && comments > 0) {
            holder.content.addView(styleDetailsImage(context,
                            R.drawable.task_comments,
                            margin
                    )
            );
            holder.content.addView(styleDetailsText(context, Float.valueOf(comments), smallTextSize, null, marginSmall));
        }

        // Add Estimate

        if(estimated != null) {
            String time = Utils.timeToString(estimated);
            if(time != null) {
                holder.content.addView(styleDetailsImage(context,
                        R.drawable.task_estimate,
                        margin));
                holder.content.addView(styleDetailsText(context, null, smallTextSize,time, marginSmall));
            }
        }

        // Add Commits

        if(commits != null && commits > 0) {
            holder.content.addView(styleDetailsImage(context,
                            R.drawable.task_commits,
                            margin
                    )
            );
            holder.content.addView(styleDetailsText(context, Float.valueOf(commits), smallTextSize, null, marginSmall));
        }

        // Add Zendesk tickets

        if(supportTickets != null && supportTickets > 0) {
            holder.content.addView(styleDetailsImage(context,
                            R.drawable.task_zendesk,
                            margin
                    )
            );
            holder.content.addView(styleDetailsText(context, Float.valueOf(supportTickets), smallTextSize, null, marginSmall));
        }

        // Add Likes

        if(likes != null && likes > 0) {
            holder.content.addView(styleDetailsImage(context,
                            R.drawable.task_votes,
                            margin
                    )
            );
            holder.content.addView(styleDetailsText(context, Float.valueOf(likes), smallTextSize, null, marginSmall));
        }

        // Work Points
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(margin, 0, 0, 0);

            if(points != null && points > 0) {
                // A margin of 0 makes styleDetailsText skip layout params, which are then set
                // here.
                TextView pointsText = styleDetailsText(context, points, smallTextSize, null, 0);

                pointsText.setBackground(context.getDrawable(R.drawable.blue_background));
                pointsText.setGravity(Gravity.CENTER);
                pointsText.setTextColor(context.getResources().getColor(R.color.storyPoints));
                pointsText.setLayoutParams(params);
                pointsText.setIncludeFontPadding(false);

                holder.content.addView(pointsText);
            }

            if(value != null && value > 0) {
                TextView valueText = styleDetailsText(context, value.floatValue(), smallTextSize, null, 0);

                valueText.setBackground(context.getDrawable(R.drawable.green_background));
                valueText.setGravity(Gravity.CENTER);
                valueText.setLayoutParams(params);
                valueText.setIncludeFontPadding(false);
                valueText.setTextColor(context.getResources().getColor(R.color.businessValue));

                holder.content.addView(valueText);
            }
        }

        // Checklist

        if(checklist != null && !checklist.equals("0/0")) {
            holder.content.addView(styleDetailsImage(context,
                            R.drawable.task_checklist,
                            margin
                    )
            );
            holder.content.addView(styleDetailsText(context, null, smallTextSize, checklist, marginSmall));
        }

        // Milestone

        if(milestoneId != null && currentProject.milestones.containsKey(milestoneId)) {

            holder.content.addView(styleDetailsImage(context,
                            R.drawable.task_milestone,
                            margin
                    )
            );
            ProjectStore.Milestones milestone = currentProject.milestones.get(milestoneId);
            holder.content.addView(styleDetailsText(context, null, smallTextSize, milestone.title, marginSmall));
        }

        // Time Tracked

        if(timeTracked != null) {
            String td = Utils.timeToString(timeTracked);
            if(td != null) {
                // Time tracked is shown as text only, with the wider margin and no icon.
                TextView text = styleDetailsText(context, null, smallTextSize, td, margin);

                holder.content.addView(text);
            }
        }

        // Due Date

        if(dueDate != null) {
            TextView text = styleDetailsText(context, null, smallTextSize, Utils.toCalendarDate(dueDate, true), margin);

            // Compared against the current time at bind time; Context.getColor needs API 23, so
            // older devices use plain red and green.
            if(dueDate.before(new Date())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    text.setTextColor(context.getColor(R.color.overdue));
                } else {
                    text.setTextColor(Color.RED);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    text.setTextColor(context.getColor(R.color.onTime));
                } else {
                    text.setTextColor(Color.GREEN);
                }
            }

            holder.content.addView(text);
        }

        // Schedule

        if(schedules != null) {
            // Combines all schedules with both dates into the earliest start and latest end: spans
            // of days 3–5 and 4–10 give 3 to 10.
            Date start = null, end = null;

            for (Schedule row : schedules.values()) {

                if (row.end == null || row.start == null) {
                    continue;
                }

                if (start == null || start.after(row.start)) {
                    start = row.start;
                }

                if(end == null || end.before(row.end)) {
                    end = row.end;
                }
            }

            if(start != null && end != null) {
                holder.content.addView(styleDetailsImage(context,
                        R.drawable.ic_scheduled,
                        margin
                        )
                );

                // The flag is true only when start and end fall in different months or years. It is
                // passed for the start date, while the end date always gets true.
                boolean differentMonth = start.getMonth() == end.getMonth() && start.getYear() == end.getYear() ? false : true;

                // The end date is always formatted with the flag true.
                String startDate = Utils.toCalendarDate(start, differentMonth);
                String endDate = Utils.toCalendarDate(end, true);

                // " ... " marks more than one schedule entry, counting entries skipped for missing
                // dates, while " - " marks a single one.
                TextView text = styleDetailsText(context, null, smallTextSize, startDate + (schedules.keySet().size() > 1 ? " ... " : " - ") + endDate,
                        margin);

                holder.content.addView(text);
            }
        }

        // No detail was added after the last separator, so it is removed to avoid a dangling
        // divider.
        if(startChildCount == holder.content.getChildCount()) {
            holder.content.removeViewAt(startChildCount - 1);
        }

    }

    /**
     * Returns an icon view sized to its drawable with the given left margin; foreground gravity is
     * set only on API 23 and later, where it exists.
     */
    public ImageView styleDetailsImage(Context context, Integer img, int margin) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(margin, 0, 0, 0);
        imageView.setLayoutParams(params);
        imageView.setImageResource(img);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            imageView.setForegroundGravity(Gravity.CENTER);
        }

        return imageView;
    }

    /**
     * Builds the text as the optional prefix followed by the optional number: prefix "#" and 42.0
     * give "#42", and 2.5 with no prefix gives "2.5". Layout params are set only when margin is
     * positive.
     */
    public TextView styleDetailsText(Context context, Float number, Integer textSize, String text, Integer margin) {
        TextView detailsText = new TextView(context);

        if(text == null) {
            text = "";
        }
        if(number != null) {
            text += "";
            // A float equal to its ceiling is whole, so Math.round prints it without a decimal
            // part.
            if(number == Math.ceil(number)) {
                text += Math.round(number);
            } else {
                text += number;
            }
        }
        detailsText.setText(text);
        if(margin > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(margin, 0, 0, 0);
            detailsText.setLayoutParams(params);
        }
        detailsText.setTextColor(context.getResources().getColor(R.color.subtle));
        detailsText.setTextSize(textSize);
        detailsText.setGravity(Gravity.CENTER);

        return detailsText;
    }

    /**
     * Adds a 1dp wide, 12dp tall divider, centred inside a wrapper with a 4dp left margin; it uses
     * the context field set by populateCell.
     */
    public void addSeparator(FlexboxLayout parent) {
        LinearLayout wrapper = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(Utils.dpToPixels(context, 4), 0, 0, 0);
        params.gravity = Gravity.CENTER;
        wrapper.setLayoutParams(params);

        LinearLayout separator = new LinearLayout(context);
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.height = Utils.dpToPixels(context, 12);
        params.gravity = Gravity.CENTER;
        separator.setLayoutParams(params);

        separator.setBackground(context.getResources().getDrawable(R.drawable.separator));
        separator.setMinimumWidth(Utils.dpToPixels(context, 1));

        wrapper.addView(separator);

        parent.addView(wrapper);
    }

    /**
     * Hides the content, assignees and cover while keeping the row's space, and halves the
     * background opacity (128 of 255); a null holder is ignored.
     */
    public void styleAsPlaceholder(ListAdapter.ListViewHolder holder) {
        if(holder == null) {
            return;
        }

        Drawable background = holder.frameLayout.getBackground();
        holder.content.setAlpha(0);
        holder.cover.setVisibility(View.INVISIBLE);
        holder.assigneesContainer.setAlpha(0);

        background.setAlpha(128);
    }

    /**
     * Undoes styleAsPlaceholder, then resets the background to the plain border even when selected
     * is true.
     */
    public void style(ListAdapter.ListViewHolder holder) {
        if(holder == null) {
            return;
        }

        Drawable background = holder.frameLayout.getBackground();
        holder.content.setAlpha(1);
        holder.cover.setVisibility(View.VISIBLE);
        holder.assigneesContainer.setAlpha(1);

        background.setAlpha(255);

        holder.frameLayout.setBackgroundResource(R.drawable.list_row_border);
    }
}
