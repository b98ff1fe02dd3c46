// Stand-in for React Native's bridge (the served 0.20.1 needs a native bridge and a JavaScript engine).
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

/** A view manager whose views hold the views of JavaScript child components. */
public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
    public void addView(T parent, View child, int index) {
        parent.addView(child, index);
    }

    public boolean needsCustomLayoutForChildren() {
        return false;
    }
}
