/*
 * The floating ball: a FrameLayout with the ball image and a small red dot at its top-right, shown
 * in its own WindowManager window. The first attach places it at the config's gravity, later
 * attaches keep its position. It can be dragged, snaps to the nearer side on release, and a tap
 * opens the menu through FloatBallManager.onFloatBallClick. Every move writes the window position
 * to FloatBallManager.floatballX/floatballY, which FloatMenu reads. After SLEEP_DELAY untouched
 * milliseconds it rests: dimmed, and with mHideHalfLater also half past its edge; a touch wakes it.
 */
package games.h365.sdk.floatballwidget.floatball;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import games.h365.sdk.R;
import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.FloatBallUtil;

public class FloatBall extends FrameLayout {

    private static final int SLEEP_DELAY = 3000;
    private static final float SLEEP_ALPHA = 0.5f;

    private final FloatBallManager floatBallManager;
    private final FloatBallConfig mConfig;
    private final View mRedPoint;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    private WindowManager mWindowManager;
    /**
     * Params of the last attach, null before the first one; they hold the current position.
     */
    private WindowManager.LayoutParams mLayoutParams;
    private boolean isAdded = false;
    /**
     * False until the first drag; until then a status bar change puts the ball back at its
     * gravity, afterwards it only keeps y on screen.
     */
    private boolean isMoved = false;
    private boolean isSleeping = false;
    private boolean isClick;
    private float mDownRawX;
    private float mDownRawY;
    private int mDownX;
    private int mDownY;

    private final Runnable mSleepRunnable = new Runnable() {
        @Override
        public void run() {
            sleep();
        }
    };

    public FloatBall(Context context, FloatBallManager floatBallManager, FloatBallConfig config) {
        super(context);
        this.floatBallManager = floatBallManager;
        this.mConfig = config;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int size = config.mSize;
        ImageView ball = new ImageView(context);
        ball.setImageResource(R.drawable.float_ball);
        ball.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(ball, new LayoutParams(size, size));
        // 右上角小红点，默认隐藏
        mRedPoint = new View(context);
        mRedPoint.setBackgroundResource(R.drawable.red_dot);
        mRedPoint.setVisibility(GONE);
        addView(mRedPoint, new LayoutParams(size / 4, size / 4, Gravity.TOP | Gravity.RIGHT));
    }

    public void showRedPoint(boolean show) {
        mRedPoint.setVisibility(show ? VISIBLE : GONE);
    }

    public int getSize() {
        return mConfig.mSize;
    }

    /**
     * Called when the status bar height changes: re-places the ball at its gravity if it was
     * never dragged, otherwise keeps y within the screen.
     */
    public void onLayoutChange() {
        if (mLayoutParams != null) {
            moveTo(mLayoutParams.x, isMoved ? clampY(mLayoutParams.y) : maxY());
        }
    }

    public void attachToWindow(WindowManager windowManager, boolean isFocus) {
        if (!isAdded) {
            WindowManager.LayoutParams params = FloatBallUtil.getLayoutParams(getContext(), isFocus);
            params.width = params.height = getSize();
            if (mLayoutParams == null) {
                // LEFT_BOTTOM（唯一的 Gravity）：左边缘，屏幕底部
                params.x = 0;
                params.y = maxY();
            } else {
                params.x = mLayoutParams.x;
                params.y = mLayoutParams.y;
            }
            mLayoutParams = params;
            mWindowManager = windowManager;
            moveTo(params.x, params.y);
            windowManager.addView(this, params);
            isAdded = true;
            // show() attaches without focus, so the ball rests later; FloatMenu re-attaches it
            // with focus while the menu is open, and then it stays awake.
            if (!isFocus) {
                postSleepRunnable();
            }
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (isAdded) {
            mHandler.removeCallbacks(mSleepRunnable);
            if (getContext() instanceof Activity)
                windowManager.removeViewImmediate(this);
            else
                windowManager.removeView(this);
            isAdded = false;
        }
    }

    /**
     * (Re)starts the rest countdown. FloatBallManager.reset calls it when the menu closes, so the
     * focus FloatMenu gave the ball is dropped here and key events go back to the app.
     */
    public void postSleepRunnable() {
        if (mLayoutParams != null && (mLayoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
            mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            moveTo(mLayoutParams.x, mLayoutParams.y);
        }
        mHandler.removeCallbacks(mSleepRunnable);
        mHandler.postDelayed(mSleepRunnable, SLEEP_DELAY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayoutParams == null) {
            return false;
        }
        int dx = (int) (event.getRawX() - mDownRawX);
        int dy = (int) (event.getRawY() - mDownRawY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                wakeUp();
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = mLayoutParams.x;
                mDownY = mLayoutParams.y;
                isClick = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // 超过 touch slop 才算拖动
                if (isClick && Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
                    break;
                }
                isClick = false;
                isMoved = true;
                moveTo(mDownX + dx, clampY(mDownY + dy));
                break;
            case MotionEvent.ACTION_UP:
                if (isClick && Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
                    // The menu resets the ball when it closes, which restarts the countdown.
                    floatBallManager.onFloatBallClick();
                    break;
                }
                // fall through: settle like a cancel
            case MotionEvent.ACTION_CANCEL:
                moveTo(edgeX(), mLayoutParams.y);
                postSleepRunnable();
                break;
        }
        return true;
    }

    private void sleep() {
        if (mLayoutParams == null) {
            return;
        }
        isSleeping = true;
        setAlpha(SLEEP_ALPHA);
        // Settles to the nearer edge first, which also repairs the position after a rotation.
        int x = edgeX();
        if (mConfig.mHideHalfLater) {
            x += isLeftSide() ? -getSize() / 2 : getSize() / 2;
        }
        moveTo(x, clampY(mLayoutParams.y));
    }

    private void wakeUp() {
        mHandler.removeCallbacks(mSleepRunnable);
        setAlpha(1f);
        if (isSleeping && mConfig.mHideHalfLater) {
            moveTo(edgeX(), mLayoutParams.y);
        }
        isSleeping = false;
    }

    private boolean isLeftSide() {
        return mLayoutParams.x + getSize() / 2 <= floatBallManager.mScreenWidth / 2;
    }

    /**
     * x of the nearer side: 0 on the left, screen width minus size on the right.
     */
    private int edgeX() {
        return isLeftSide() ? 0 : floatBallManager.mScreenWidth - getSize();
    }

    /**
     * Lowest y; window y is counted from below the status bar.
     */
    private int maxY() {
        return Math.max(0, floatBallManager.mScreenHeight - floatBallManager.getStatusBarHeight() - getSize());
    }

    private int clampY(int y) {
        return Math.max(0, Math.min(y, maxY()));
    }

    /**
     * Single place that changes the position: params, the manager's fields, and the window when
     * it is added.
     */
    private void moveTo(int x, int y) {
        mLayoutParams.x = floatBallManager.floatballX = x;
        mLayoutParams.y = floatBallManager.floatballY = y;
        if (isAdded) {
            mWindowManager.updateViewLayout(this, mLayoutParams);
        }
    }
}
