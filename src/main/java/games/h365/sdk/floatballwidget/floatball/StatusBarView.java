/*
 * Zero-size helper window that measures the status bar: its window sits at the top-left of the
 * area windows are placed in, so its y on screen is the height of the status bar above that area
 * (0 in full screen). Each layout re-reads it and tells FloatBallManager when it changes, so the
 * ball can re-place itself.
 */
package games.h365.sdk.floatballwidget.floatball;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.FloatBallUtil;

public class StatusBarView extends View {

    private final FloatBallManager floatBallManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final int[] mLocation = new int[2];
    private boolean isAdded = false;
    /**
     * 0 until the first layout after attachToWindow.
     */
    private int mStatusBarHeight = 0;

    public StatusBarView(Context context, FloatBallManager floatBallManager) {
        super(context);
        this.floatBallManager = floatBallManager;
        mLayoutParams = FloatBallUtil.getStatusBarLayoutParams(context);
    }

    public int getStatusBarHeight() {
        return mStatusBarHeight;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getLocationOnScreen(mLocation);
        if (mLocation[1] != mStatusBarHeight) {
            mStatusBarHeight = mLocation[1];
            floatBallManager.onStatusBarHeightChange();
        }
    }

    public void attachToWindow(WindowManager windowManager) {
        if (!isAdded) {
            windowManager.addView(this, mLayoutParams);
            isAdded = true;
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (isAdded) {
            // 与 FloatMenu 相同：Activity 内同步移除
            if (getContext() instanceof Activity)
                windowManager.removeViewImmediate(this);
            else
                windowManager.removeView(this);
            isAdded = false;
        }
    }
}
