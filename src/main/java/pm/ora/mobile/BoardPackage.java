/*
 * Gives React Native one native module and one view manager, each built new whenever React Native
 * asks this package for them.
 */
package pm.ora.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the board view "CMKanban" and the module "CMKanbanUpdater" with React Native.
 */
public class BoardPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list from singletonList cannot be changed, so it holds exactly this one module.
        return Collections.singletonList(new UpdaterModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A single board view manager is the only view this package exposes.
        return Collections.singletonList(new BoardViewManager());
    }
}
