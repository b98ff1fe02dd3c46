// Stand-in for React Native's bridge (the served 0.20.1 needs a native bridge and a JavaScript engine).
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** Creates the native view of a JavaScript component and applies its props. */
public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Calls the {@link ReactProp} setter of each prop, in the order given. */
    public void updateProperties(T view, Map<String, ?> props) {
        for (Map.Entry<String, ?> prop : props.entrySet()) {
            Method setter = findSetter(prop.getKey());
            try {
                setter.invoke(this, view, prop.getValue());
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Prop " + prop.getKey() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Method findSetter(String name) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                return method;
            }
        }
        // An unknown prop throws here, whereas React Native skips props without a setter.
        throw new IllegalArgumentException(getName() + " has no prop " + name);
    }
}
