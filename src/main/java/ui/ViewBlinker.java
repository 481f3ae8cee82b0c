/*
 * Runs one Runnable on the main looper that flips the view between VISIBLE and INVISIBLE and
 * reposts itself every interval milliseconds while the volatile flag is set. After the flag is
 * cleared, its next run leaves the view VISIBLE and stops reposting.
 */
package ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Toggles a view's visibility every interval while blinking; callable from any thread, the view
 * work runs on the main thread.
 */
public class ViewBlinker {
    private final View view;
    private final int interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean blinking;

    private final Runnable toggle = new Runnable() {
        @Override
        public void run() {
            // Dropping pending copies first keeps at most one run queued, so repeated start calls
            // don't speed the blinking up.
            handler.removeCallbacks(this);
            if (blinking) {
                view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                handler.postDelayed(this, interval);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    };

    public ViewBlinker(View view, int interval) {
        this.view = view;
        this.interval = interval;
    }

    public void startBlinking() {
        blinking = true;
        handler.post(toggle);
    }

    public void stopBlinking() {
        blinking = false;
        handler.post(toggle);
    }
}
