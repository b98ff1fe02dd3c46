// Stand-in for React Native's bridge (the served 0.20.1 needs a native bridge and a JavaScript engine).
// The host activity: it starts the bridge and shows an empty root view, into which whoever plays
// JavaScript puts the views of its components.
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {
    /** The name of the JavaScript component that this activity shows. */
    protected String getMainComponentName() {
        return null;
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactInstanceManager();
        // React Native shows a ReactRootView running the component.
        setContentView(new FrameLayout(this));
    }
}
