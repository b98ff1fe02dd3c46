// Stand-in for the unserved androidx.databinding:viewbinding artifact: its one interface.
package androidx.viewbinding;

import android.view.View;

/** A generated binding of a layout, holding its root view. */
public interface ViewBinding {
    View getRoot();
}
