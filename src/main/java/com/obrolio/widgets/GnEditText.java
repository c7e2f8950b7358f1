package com.obrolio.widgets;

import android.content.Context;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.services.GpsService;
import com.obrolio.utils.ArrayUtils;

/**
 * Text field element: an EditText two levels down (GnEditText > LinearLayout > EditText), as
 * LayoutActivity.dispatchTouchEvent expects. The tag attribute gn:event_onFocusLost marks a
 * field that acts when it loses focus; gn:gps marks a field that shows the device's location
 * ("lat, lon") while its screen shows.
 */
public class GnEditText extends LinearLayout {

    private final EditText editText;
    private GpsService gpsService;

    public GnEditText(Context context) {
        this(context, null);
    }

    public GnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout container = new LinearLayout(context);
        editText = new EditText(context);
        container.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public boolean isActionSetOnFocusLost() {
        return ArrayUtils.hasKey("gn:event_onFocusLost", getTag());
    }

    /**
     * The GPS service that fills this field, or null (plain fields have none).
     */
    public GpsService getGpsServiceLauncher() {
        return gpsService;
    }

    /**
     * A GPS field starts its GpsService when its screen shows and releases it when the screen is
     * left; pausing the activity stops and restarts the service (LayoutActivity).
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isShown() && gpsService == null && ArrayUtils.hasKey("gn:gps", getTag())) {
            gpsService = new GpsService(getContext(), false,
                    result -> editText.setText(result.getString("ASYNC_LATITUDE") + ", " + result.getString("ASYNC_LONGITUDE")),
                    false, true, new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER},
                    null, null, null, true);
            gpsService.start();
        } else if (!isShown()) {
            releaseGps();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseGps();
        super.onDetachedFromWindow();
    }

    private void releaseGps() {
        if (gpsService != null) {
            gpsService.release();
            gpsService = null;
        }
    }
}
