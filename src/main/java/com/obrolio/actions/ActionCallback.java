package com.obrolio.actions;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.actions.model.Action;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.logging.Logger;
import com.obrolio.services.DocumentService;
import com.obrolio.services.QrServiceState;
import com.obrolio.services.VideoService;
import com.obrolio.widgets.GnEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs the gn:* event actions of layout views; a tap fires a view's gn:event_onClick. An action's
 * value names a device capture (startCapture) or a screen
 * ("screenLogin" or "@+id/screenLogin"): that root screen is shown in LayoutActivity's pager and
 * the previous pager index is pushed on LayoutActivity.pagerStack, which back navigation
 * (LayoutActivity.goScreenBack) pops. Running actions are tracked per activity.
 */
public class ActionCallback {

    private static final String TAG = ActionCallback.class.getName();

    private static ActionCallback instance;

    /**
     * Scope of stopActions: every action, or those using device hardware.
     */
    public enum Scope {
        ALL,
        HARDWARE
    }

    /**
     * Set by an action that takes the back press; LayoutActivity clears it after each press.
     */
    public boolean backConsumed;

    /**
     * These maps have weak keys. A view or activity that is no longer referenced drops out without
     * being removed.
     */
    private final Map<View, Map<String, String>> events = new WeakHashMap<>();
    private final Map<Activity, List<Action>> activeActions = new WeakHashMap<>();
    private final Map<Activity, Action> currentActions = new WeakHashMap<>();

    public static synchronized ActionCallback getInstance() {
        if (instance == null) {
            instance = new ActionCallback();
        }
        return instance;
    }

    /**
     * Remembers the event attributes (gn:act_*, gn:event_*) of the view and its descendants.
     */
    public synchronized void initActions(View view) {
        // The tag holds the view's parsed attributes. A view with any other tag gets no events,
        // but its children are still scanned.
        if (view.getTag() instanceof Map) {
            Map<String, String> viewEvents = new HashMap<>();
            for (Map.Entry<?, ?> attribute : ((Map<?, ?>) view.getTag()).entrySet()) {
                String name = String.valueOf(attribute.getKey());
                if (name.startsWith("gn:act_") || name.startsWith("gn:event_")) {
                    viewEvents.put(name, String.valueOf(attribute.getValue()));
                }
            }
            // A view with no event attribute is left out, so fireEvent ignores it.
            if (!viewEvents.isEmpty()) {
                events.put(view, viewEvents);
            }
            if (viewEvents.containsKey("gn:event_onClick")) {
                // Only onClick gets a listener here. Other events run only when fired by name.
                view.setOnClickListener(v -> fireEvent(v, "gn:event_onClick", null));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                initActions(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Runs the view's action for the event, if it has one. parent is the action that fired the
     * event, or null.
     */
    public void fireEvent(View view, String event, Action parent) {
        String value;
        // Only the lookup is locked. execute runs outside the lock, so a long action does not
        // block other callers.
        synchronized (this) {
            Map<String, String> viewEvents = events.get(view);
            value = viewEvents == null ? null : viewEvents.get(event);
        }
        if (value == null) {
            return;
        }
        Logger.log(Logger.LogLevel.ACTION, TAG, "fireEvent " + event + (parent == null ? "" : " from " + parent));
        execute(new Action(event, value), view);
    }

    public void execute(Action action, View view) {
        // When there is no view, or the view is not in an Activity, the action is filed under
        // LayoutActivity.instance.
        Activity activity = view != null && view.getContext() instanceof Activity
                ? (Activity) view.getContext() : LayoutActivity.instance;
        synchronized (this) {
            // The action is registered before it runs, so getActiveActions sees it while it runs.
            actionsOf(activity).add(action);
            currentActions.put(activity, action);
        }
        try {
            Logger.log(Logger.LogLevel.ACTION, TAG, "execute " + action);
            // The trimmed value is matched against capture names. The untrimmed value goes to
            // openScreen, which trims it itself.
            if (!startCapture(action.getXmlValue().trim(), view)) {
                openScreen(action.getXmlValue());
            }
        } finally {
            // The action is always unregistered, even when it throws. The current entry is cleared
            // only if it still holds this action, so a newer action set meanwhile stays current.
            synchronized (this) {
                actionsOf(activity).remove(action);
                if (currentActions.get(activity) == action) {
                    currentActions.remove(activity);
                }
            }
        }
    }

    /**
     * Starts the device capture that the action's value names for the view, if it names one
     * (else the value names a screen). Returns whether it did. A QR scan, video or document pick
     * registers its holder with the view's LayoutActivity before the system intent starts with its
     * request code; the holder puts the result in the view's text.
     */
    private boolean startCapture(String value, View view) {
        // The request codes are 1 for the QR scan, 3 for video and 8 for the document pick. Each
        // activity result comes back with its code.
        switch (value) {
            case "qrScan":
                // The holder is set before the intent starts, so it is in place when the result
                // arrives.
                layoutActivity(view).setQrListener(new QrServiceState(textOf(view)));
                layoutActivity(view).startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 1);
                return true;
            case "videoCapture":
                layoutActivity(view).setVideoService(new VideoService(textOf(view)));
                layoutActivity(view).startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 3);
                return true;
            case "documentPick":
                layoutActivity(view).setDocumentService(new DocumentService(textOf(view)));
                layoutActivity(view).startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 8);
                return true;
            case "nfcScan":
                // NFC has no result intent. The view's reader waits for a tag instead.
                ActionHandler.startNfcScan(view);
                return true;
            default:
                return false;
        }
    }

    private static LayoutActivity layoutActivity(View view) {
        // Precondition: the view's context is a LayoutActivity. Any other context throws
        // ClassCastException.
        return (LayoutActivity) view.getContext();
    }

    /**
     * The text view of a layout field: a GnEditText's EditText, else the view itself.
     */
    public static TextView textOf(View view) {
        // Precondition: the view is a GnEditText or a TextView. Any other view throws
        // ClassCastException.
        return view instanceof GnEditText ? ((GnEditText) view).getEditText() : (TextView) view;
    }

    private void openScreen(String value) {
        LayoutActivity activity = LayoutActivity.instance;
        // Everything up to the first '/' is dropped, so both "@+id/screenLogin" and "screenLogin"
        // give "screenLogin".
        String name = value.trim().substring(value.trim().indexOf('/') + 1);
        Integer screenId = activity == null || activity.screenIds == null ? null : (Integer) activity.screenIds.get(name);
        // For an unknown name, a missing screen view or no pager, nothing switches and nothing is
        // pushed.
        if (screenId == null || LayoutUtils.getScreenView(screenId) == null || activity.viewPager == null) {
            Logger.log(Logger.LogLevel.ACTION, TAG, "No screen named " + name);
            return;
        }
        FragmentViewPager pager = activity.viewPager;
        int index = pageOf(activity, screenId);
        // Opening the screen already shown pushes nothing, so back does not stop on the same page
        // twice.
        if (index < 0 || index == pager.getCurrentItem()) {
            return;
        }
        // The push comes before the switch, so the stack holds the page to return to.
        activity.pagerStack.push(pager.getCurrentItem());
        pager.setCurrentItem(index);
        Logger.log(Logger.LogLevel.INFO, TAG, "Switching to view: " + name + " (" + index + "), pagerStack: " + activity.pagerStack);
    }

    /**
     * The pager index of a screen: its place in rootIds, or among the pager's children while the
     * root ids are not loaded yet.
     */
    private static int pageOf(LayoutActivity activity, int screenId) {
        if (activity.rootIds != null) {
            // This gives -1 when the id is not among the roots. There is no fallback to the
            // pager's children then.
            return activity.rootIds.indexOf(screenId);
        }
        for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
            if (activity.viewPager.getChildAt(i).getId() == screenId) {
                return i;
            }
        }
        return -1;
    }

    private List<Action> actionsOf(Activity activity) {
        // The list is created on first use, so callers never get null. Every caller holds the
        // lock.
        List<Action> actions = activeActions.get(activity);
        if (actions == null) {
            actions = new ArrayList<>();
            activeActions.put(activity, actions);
        }
        return actions;
    }

    public synchronized List<Action> getActiveActions(Activity activity) {
        // A copy is returned, so callers can iterate while actions are added or removed.
        return new ArrayList<>(actionsOf(activity));
    }

    public synchronized void cancelActions(List<Action> actions) {
        for (List<Action> running : activeActions.values()) {
            running.removeAll(actions);
        }
        // This drops every activity's entry whose current action is in the list.
        currentActions.values().removeAll(actions);
    }

    public synchronized void setCurrentAction(Activity activity, Action action) {
        if (action == null) {
            currentActions.remove(activity);
        } else {
            currentActions.put(activity, action);
        }
    }

    /**
     * Stops the activity's running actions. Screen actions use no hardware, so HARDWARE finds
     * none to stop.
     */
    public synchronized void stopActions(Activity activity, Scope scope) {
        if (scope == Scope.ALL) {
            actionsOf(activity).clear();
            currentActions.remove(activity);
        }
    }

    /**
     * Back was pressed: the screen an action opened is left by LayoutActivity.goScreenBack,
     * which pops pagerStack right after this, so the press is not consumed here.
     */
    public void onBackNavigation(Activity activity) {
        // Reset on every back press, so a value left by an earlier action is not used.
        backConsumed = false;
        Logger.log(Logger.LogLevel.ACTION, TAG, "onBackNavigation " + activity.getClass().getSimpleName());
    }

    public void onActivityPaused(Activity activity) {
        Logger.log(Logger.LogLevel.ACTION, TAG, "onActivityPaused, running actions: " + getActiveActions(activity).size());
    }

    public void onActivityResumed(Activity activity) {
        Logger.log(Logger.LogLevel.ACTION, TAG, "onActivityResumed, running actions: " + getActiveActions(activity).size());
    }
}
