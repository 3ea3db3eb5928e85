/*
 * Moves a position from (startX, startY) by (dx, dy) over a duration, stepping on the main thread
 * about every 16 ms with a decelerating curve. Each step reports the position to the ICarrier, the
 * last step lands exactly on the end, and onDone follows once. A new start cancels the previous
 * run, whose onDone then never comes.
 */
package games.h365.sdk.floatballwidget.runner;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class ScrollRunner implements Runnable {

    private static final int FRAME_DELAY = 16;

    private final ICarrier mCarrier;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mStartX;
    private int mStartY;
    private int mDx;
    private int mDy;
    private int mDuration;
    private long mStartTime;

    public ScrollRunner(ICarrier carrier) {
        this.mCarrier = carrier;
    }

    /**
     * Even a duration of 0 is posted rather than run here: MenuLayout's onDone can lead to
     * FloatMenu.detachFromWindow, which must not run again inside its own toggle(0).
     */
    public void start(int startX, int startY, int dx, int dy, int duration) {
        mHandler.removeCallbacks(this);
        mStartX = startX;
        mStartY = startY;
        mDx = dx;
        mDy = dy;
        mDuration = duration;
        mStartTime = SystemClock.uptimeMillis();
        mHandler.post(this);
    }

    @Override
    public void run() {
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        if (elapsed >= mDuration) {
            mCarrier.onMove(mStartX + mDx, mStartY + mDy, mStartX + mDx, mStartY + mDy);
            mCarrier.onDone();
            return;
        }
        float t = elapsed / (float) mDuration;
        t = 1 - (1 - t) * (1 - t); // 减速
        int x = mStartX + Math.round(mDx * t);
        int y = mStartY + Math.round(mDy * t);
        mCarrier.onMove(x, y, x, y);
        mHandler.postDelayed(this, FRAME_DELAY);
    }
}
