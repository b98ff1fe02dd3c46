// Stand-in for React Native's bridge (the served 0.20.1 needs a native bridge and a JavaScript engine).
// It plays the bridge for whoever plays JavaScript (the example, the tests): it creates the packages'
// native modules and view managers, hands calls through to @ReactMethod methods and creates
// components' views with their props.
package com.facebook.react;

import android.content.Context;
import android.view.View;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private final Map<String, ViewManager> viewManagers = new HashMap<>();

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                nativeModules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    /** Calls the @ReactMethod {@code method} of the native module named {@code module}. */
    public void callNativeMethod(String module, String method, Object... args) {
        NativeModule nativeModule = nativeModules.get(module);
        if (nativeModule == null) {
            throw new IllegalArgumentException("No native module " + module);
        }
        for (Method candidate : nativeModule.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)
                    && candidate.getParameterCount() == args.length) {
                try {
                    // The call runs at once on the caller's thread. React Native instead queues it
                    // onto its native modules thread.
                    candidate.invoke(nativeModule, args);
                    return;
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(module + "." + method + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(module + " has no method " + method);
    }

    /** Creates the view of the component {@code name} in {@code base} (an activity) with its props. */
    @SuppressWarnings("unchecked")
    public View createView(String name, Context base, Map<String, ?> props) {
        ViewManager manager = viewManagers.get(name);
        if (manager == null) {
            throw new IllegalArgumentException("No view manager " + name);
        }
        View view = manager.createView(new ThemedReactContext(reactContext, base));
        manager.updateProperties(view, props);
        return view;
    }

    public ViewManager getViewManager(String name) {
        return viewManagers.get(name);
    }
}
