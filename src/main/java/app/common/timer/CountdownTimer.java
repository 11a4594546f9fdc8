/*
 * Wraps Android's CountDownTimer so a screen can restart a countdown and ask whether it is
 * running. Set duration before start(), which cancels any earlier run first.
 */
package app.common.timer;

import android.os.CountDownTimer;

/**
 * Counts down duration milliseconds in one-second ticks; active while it runs.
 */
public class CountdownTimer {
    public final CountdownListener listener;
    public long duration;
    public boolean active;
    private CountDownTimer timer;

    public CountdownTimer(CountdownListener listener) {
        this.listener = listener;
    }

    public void start() {
        cancel();
        active = true;
        // Ticks come every 1000 ms; a duration of 60000 gives a first tick near 60000, counting
        // down, then onFinish.
        timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                active = false;
                listener.onFinish();
            }
        }.start();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // cancel never calls onFinish, so listeners see only the flag drop.
        active = false;
    }

    public interface CountdownListener {
        void onFinish();

        void onTick(long millisUntilFinished);
    }
}
