/*
 * Starts the app by giving React Native BoardPackage as its only package and by starting
 * BeaconKoin when the application is created.
 */
package pm.ora.mobile;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import app.di.BeaconKoin;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * One host is kept for the whole process, so every getReactNativeHost call returns the same
     * host.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.singletonList(new BoardPackage());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate and passes the application itself to BeaconKoin.
        BeaconKoin.start(this);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
