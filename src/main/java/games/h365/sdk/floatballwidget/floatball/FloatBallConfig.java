/*
 * Settings for the float ball, given to FloatBallManager.init and shared by the ball and its menu:
 * the ball size in pixels, whether a resting ball slides half past the screen edge, and where the
 * ball first appears.
 */
package games.h365.sdk.floatballwidget.floatball;

public class FloatBallConfig {

    /**
     * Ball size in pixels; the ball is mSize by mSize and FloatMenu's window is 3 * mSize tall.
     */
    public int mSize;
    /**
     * When true, a resting ball (see FloatBall.postSleepRunnable) also moves half past its edge.
     */
    public boolean mHideHalfLater;
    public Gravity mGravity;

    public FloatBallConfig(int size, boolean hideHalfLater, Gravity gravity) {
        this.mSize = size;
        this.mHideHalfLater = hideHalfLater;
        this.mGravity = gravity;
    }

    /**
     * 悬浮球初始停靠位置
     */
    public enum Gravity {
        LEFT_BOTTOM
    }
}
