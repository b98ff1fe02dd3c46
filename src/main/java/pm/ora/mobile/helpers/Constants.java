package pm.ora.mobile.helpers;

import pm.ora.mobile.R;

public class Constants {
    /**
     * The drawable for a task type's icon name. Every name shares one icon, which the card tints
     * with the type's colour.
     */
    public static int taskTypeIcons(String iconName) {
        // iconName is never read, so any name, null included, gives this same drawable.
        return R.drawable.task_type;
    }
}
