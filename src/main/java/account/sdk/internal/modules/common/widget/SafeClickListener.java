/*
 * Base class for click handlers that drop repeated taps; subclasses put their action in
 * onSafeClick.
 */
package account.sdk.internal.modules.common.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a tap on to onSafeClick unless it follows the last one within MIN_INTERVAL.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    public static final long MIN_INTERVAL = 1000;
    /**
     * Starting at minus the interval lets the first tap through, since elapsedRealtime is never
     * negative: 0 - (-1000) = 1000.
     */
    private long lastClickTime = -MIN_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            onSafeClick(v);
        }
    }

    public abstract void onSafeClick(View v);
}
