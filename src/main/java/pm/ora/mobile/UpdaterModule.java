/*
 * Exposes static methods to React Native JavaScript under the module name "CMKanbanUpdater". Most
 * forward a change, an id plus a data string, to the board's current project, and only when
 * BoardViewManager.loadedView and BoardView.currentProject are both non-null. getFirebaseToken
 * returns the messaging token through a callback. openLink and checkShouldOpenLink share the
 * static OPENURL and openInApp fields, so a link reaches JavaScript whichever of the two runs
 * first.
 */
package pm.ora.mobile;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.messaging.FirebaseMessaging;

public class UpdaterModule extends ReactContextBaseJavaModule{
    /**
     * Static, so each newly constructed module replaces it for all.
     */
    private static ReactApplicationContext context;
    /**
     * A link that arrived before JavaScript registered a callback; null means none is waiting.
     */
    public static String OPENURL = null;
    /**
     * Set by checkShouldOpenLink until it takes one link: a bridge callback may be invoked only
     * once, so a later link is stored for the next checkShouldOpenLink.
     */
    public static Callback openInApp;

    public UpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName()
    {
        // JavaScript finds this module under this name among its native modules.
        return "CMKanbanUpdater";
    }

    /**
     * Like each board method below, returns without effect when no board or project is loaded, so
     * a change sent in that state is lost rather than queued.
     */
    @ReactMethod
    public static void updateTask(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.updateTask(id, data);
        }
    }

    @ReactMethod
    public static void newTask(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.newTask(id, data);
        }
    }

    @ReactMethod
    public static void removeTask(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.removeTask(id, data);
        }
    }
    @ReactMethod
    public static void updateList(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.updateList(id, data);
        }
    }

    @ReactMethod
    public static void removeList(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.removeList(id, data);
        }
    }

    /**
     * JavaScript's newList maps to the project's addList.
     */
    @ReactMethod
    public static void newList(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.addList(id, data);
        }
    }

    @ReactMethod
    public static void newView(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.newView(id, data);
        }
    }

    @ReactMethod
    public static void updateView(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.updateView(id, data);
        }
    }

    @ReactMethod
    public static void removeView(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.removeView(id, data);
        }
    }

    /**
     * The callback is invoked only on a successful fetch with a non-null token; on failure it is
     * never called.
     */
    @ReactMethod
    public static void getFirebaseToken(final Callback callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null)
                return;
            callback.invoke(task.getResult());
        });
    }

    @ReactMethod
    public static void removeSprint(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.removeSprint(id, data);
        }
    }

    /**
     * newSprint maps to the project's addSprint.
     */
    @ReactMethod
    public static void newSprint(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.addSprint(id, data);
        }
    }

    @ReactMethod
    public static void updateSprint(Integer id, String data){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.updateSprint(id, data);
        }
    }

    /**
     * If openLink("a") ran first, OPENURL is "a", so the callback gets "a" at once and both fields
     * clear; if no link is waiting, the callback stays in openInApp for the next openLink.
     */
    @ReactMethod
    public static void checkShouldOpenLink(Callback callback){
        openInApp = callback;
        if(OPENURL != null) {
            callback.invoke(OPENURL);
            OPENURL = null;
            openInApp = null;
        }
    }

    /**
     * Called from Java, not JavaScript. With a callback waiting it delivers url and clears the
     * callback, which cannot be invoked twice; otherwise url is stored, and another openLink
     * before any check overwrites it, so only the latest link is kept.
     */
    public static void openLink(String url){
        if(openInApp != null) {
            openInApp.invoke(url);
            OPENURL = null;
            openInApp = null;
        }
        else OPENURL = url;
    }

    /**
     * Forwards to removeTaskPlaceholders under the same loaded-board guard.
     */
    @ReactMethod
    public static void removeAllPlaceholders(){
        if(BoardViewManager.loadedView != null) {
            if(BoardView.currentProject != null)
                BoardViewManager.loadedView.currentProject.removeTaskPlaceholders();
        }
    }
}
