// Stand-in for React Native's bridge (the served 0.20.1 needs a native bridge and a JavaScript engine).
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a view manager's setter for the JavaScript prop {@link #name()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    /**
     * Lacks React Native's default-value elements.
     */
    String name();
}
