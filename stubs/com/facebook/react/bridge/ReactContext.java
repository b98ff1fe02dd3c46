// Stand-in for React Native's bridge (the served 0.20.1 needs a native bridge and a JavaScript engine).
// In place of JavaScript, it records each event that native code emits and hands it to listeners.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** Receives each event emitted to JavaScript. */
    public interface EventListener {
        void onEvent(String eventName, Object data);
    }

    private final List<Pair<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        // Only the device event emitter is served here. React Native hands back a module for any
        // registered JavaScript module interface.
        if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + moduleInterface.getName());
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = this::emit;
        return (T) emitter;
    }

    protected void emit(String eventName, Object data) {
        emittedEvents.add(Pair.create(eventName, data));
        for (EventListener listener : listeners) {
            listener.onEvent(eventName, data);
        }
    }

    /** Every event emitted to JavaScript so far, oldest first. */
    public List<Pair<String, Object>> getEmittedEvents() {
        return new ArrayList<>(emittedEvents);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }
}
