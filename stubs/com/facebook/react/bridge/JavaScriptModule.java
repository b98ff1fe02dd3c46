// Stand-in for React Native's bridge (the served 0.20.1 needs a native bridge and a JavaScript engine).
package com.facebook.react.bridge;

/** A JavaScript module that native code calls through {@link ReactContext#getJSModule}. */
public interface JavaScriptModule {
}
