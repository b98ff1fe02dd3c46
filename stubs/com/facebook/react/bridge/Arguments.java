// Stand-in for React Native's bridge (the served 0.20.1 needs a native bridge and a JavaScript engine).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
