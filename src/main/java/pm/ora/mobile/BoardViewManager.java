/*
 * Registers the board with React Native as CMKanban and links it with JavaScript both ways. React
 * props arrive through the @ReactProp setters and are passed on to BoardView. Static methods send
 * board actions back to JavaScript as device events, with every value as a string. Each
 * createViewInstance stores the React context and the new board in static fields and clears
 * BoardView's shared state, so the senders use the context of the most recently created board.
 */
package pm.ora.mobile;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nullable;

public class BoardViewManager extends ViewGroupManager<BoardView> {

    public static final String REACT_CLASS = "CMKanban";
    /**
     * Null until createViewInstance runs; every event sender reads it.
     */
    public static ThemedReactContext reactContext;

    public static BoardView loadedView;

    @Override
    public boolean needsCustomLayoutForChildren() {
        // Returning false leaves child layout to React Native's normal handling; BoardView also
        // lays out its children on each frame.
        return false;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected BoardView createViewInstance(ThemedReactContext reactContext) {
        BoardViewManager.reactContext = reactContext;
        BoardView.clearData();
        loadedView = new BoardView(reactContext);
        return loadedView;
    }

    @Override
    public void addView(BoardView parent, View child, int index){
        if (index == 0){
            BoardView.emptyView = child;
            if(BoardView.currentProject.lists.size() == 0){
                loadedView.loadView();
            }
        }
    }

    @ReactProp(name = "projectData")
    public void setProject(BoardView view, String project){
        view.setProjectData(project);
    }

    @ReactProp(name = "updatedData")
    public void setUpdatedProjectData(BoardView view, String project) {
        // A null updatedData prop is ignored, so clearing the prop leaves the board's update flag
        // as it is.
        if(project == null) {
            return;
        }
        view.setUpdatedProjectData(project);
    }

    @ReactProp(name = "filteredTasks")
    public void setFilteredTasks(BoardView view, String tasks){
        view.setFilteredTasks(tasks);
    }

    @ReactProp(name = "selectedTasks")
    public void setSelectedTasks(BoardView view, String tasks){
        view.setSelectedTasks(tasks);
    }

    public static void openTask(String taskId){
        WritableMap event = Arguments.createMap();
        event.putString("taskId", taskId);
        emitDeviceEvent("OPEN_TASK", event);
    }

    public static void moveTask(Integer taskId, Integer listId, Integer newIndex){
        WritableMap event = Arguments.createMap();
        event.putString("taskId", String.valueOf(taskId));
        event.putString("listId", String.valueOf(listId));
        event.putString("newIndex", String.valueOf(newIndex));
        emitDeviceEvent("MOVE_TASK", event);
    }

    /**
     * The top flag is sent negated as the string top, and viewId travels under the key sprintId
     * when present.
     */
    public static void addTask(Integer projectId, Integer listID, Integer viewId, Boolean top){
        WritableMap event = Arguments.createMap();
        event.putString("projectId", String.valueOf(projectId));
        event.putString("listId", String.valueOf(listID));
        event.putString("top", String.valueOf(!top));
        if (viewId != null){
            event.putString("sprintId", String.valueOf(viewId));
        }
        emitDeviceEvent("ADD_TASK", event);
    }

    public static void addList(Integer projectId, Integer viewId, String title){
        WritableMap event = Arguments.createMap();
        event.putString("projectId", String.valueOf(projectId));
        if (viewId != null){
            event.putString("viewId", String.valueOf(viewId));
        }
        // String.valueOf turns a null title into the text null.
        event.putString("title", String.valueOf(title));
        emitDeviceEvent("ADD_LIST", event);
    }

    public static void deleteList(Integer projectId, Integer listId){
        WritableMap event = Arguments.createMap();
        event.putString("projectId", String.valueOf(projectId));
        event.putString("listId", String.valueOf(listId));
        emitDeviceEvent("DELETE_LIST", event);
    }


    public static void editList(Integer projectId, Integer listId){
        WritableMap event = Arguments.createMap();
        event.putString("projectId", String.valueOf(projectId));
        event.putString("listId", String.valueOf(listId));
        emitDeviceEvent("EDIT_LIST", event);
    }

    /**
     * Emits through React Native's device event emitter, using the context saved by
     * createViewInstance; every sender goes through here.
     */
    private static void emitDeviceEvent(String eventName, @Nullable WritableMap eventData) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
    }
}
