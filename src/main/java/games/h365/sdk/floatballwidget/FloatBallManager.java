/*
 * Singleton that owns the floating ball, its pop-up menu and a status-bar helper view, and adds
 * them to or removes them from one WindowManager. init runs in one of two modes: with an Activity
 * the windows live inside that activity, and with any other Context they are global overlays, so
 * show() first consults an IFloatBallPermission. show and hide flip isShowing and store the choice
 * through SPUtils under SP_LAST_STATUS, so showFromAttach can restore it later. Ball clicks open
 * the menu, and menu item clicks are forwarded to the registered listeners.
 */
package games.h365.sdk.floatballwidget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import games.h365.sdk.floatballwidget.floatball.FloatBall;
import games.h365.sdk.floatballwidget.floatball.FloatBallConfig;
import games.h365.sdk.floatballwidget.floatball.StatusBarView;
import games.h365.sdk.floatballwidget.menu.FloatMenu;
import games.h365.sdk.floatballwidget.utils.SPUtils;

public class FloatBallManager {

    private WindowManager mWindowManager;
    /**
     * Display size in pixels, filled by computeScreenSize on init and on every configuration
     * change, so it follows rotation.
     */
    public int mScreenWidth;
    public int mScreenHeight;
    private FloatBall floatBall;
    private FloatMenu floatMenu;
    private StatusBarView statusBarView;
    private Context mContext;
    private Activity mActivity;

    private IFloatBallPermission mPermission;
    private OnFloatBallClickListener mFloatballClickListener;
    private OnFloatBallItemClickListener mFloatballItemClickListener;
    /**
     * True from a show that attached the windows until the next hide; it guards both, so repeated
     * calls do nothing.
     */
    private boolean isShowing;
    private int mLastStatus;
    public static final String SP_LAST_STATUS = "last_status";
    /**
     * Stored status values. INIT is the fallback when nothing was stored, so showFromAttach
     * re-shows only after an explicit show.
     */
    public static final int LAST_STATUS_INIT = -1;
    public static final int LAST_STATUS_HIDE = 0;
    public static final int LAST_STATUS_SHOW = 1;


    private FloatBallManager() {
        this.isShowing = false;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that thread-safe without locks.
     */
    private static class FloatBallManagerHolder {
        private static final FloatBallManager instance = new FloatBallManager();
    }

    public static FloatBallManager getInstance() {
        return FloatBallManagerHolder.instance;
    }

    /**
     * Global mode. It must run before any other method, because they all dereference floatBall,
     * floatMenu, statusBarView or mWindowManager. The application context is kept so that the
     * process-wide singleton holds no activity.
     */
    public void init(Context context, FloatBallConfig floatBallConfig) {
        mContext =  context.getApplicationContext();
        FloatBallUtil.inSingleActivity = false;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Computed before the views are built, so the size fields are already set when the views
        // are handed this manager.
        computeScreenSize();
        floatBall = new FloatBall(mContext, this, floatBallConfig);
        floatMenu = new FloatMenu(mContext, this, floatBallConfig);
        statusBarView = new StatusBarView(mContext, this);
        mLastStatus = (int) SPUtils.get(mContext, SP_LAST_STATUS, LAST_STATUS_INIT);
    }

    /**
     * Single-activity mode. mActivity becomes non-null, which is what show() tests to skip the
     * permission check, and the windows go through the activity's WindowManager.
     */
    public void init(Activity activity, FloatBallConfig floatBallConfig) {
        mContext = this.mActivity = activity;
        isShowing = false; // a new activity has none of the windows yet, so show() must attach them
        FloatBallUtil.inSingleActivity = true;
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        computeScreenSize();
        floatBall = new FloatBall(mActivity, this, floatBallConfig);
        floatMenu = new FloatMenu(mActivity, this, floatBallConfig);
        statusBarView = new StatusBarView(mActivity, this);
        mLastStatus = (int) SPUtils.get(mActivity, SP_LAST_STATUS, LAST_STATUS_INIT);
    }

    public void showRedPoint(boolean show){
        floatBall.showRedPoint(show);
    }

    public int getBallSize(){
        return floatBall.getSize();
    }

    public void computeScreenSize() {
        Point point = new Point();
        mWindowManager.getDefaultDisplay().getSize(point);
        mScreenWidth = point.x;
        mScreenHeight = point.y;
    }

    public int getStatusBarHeight() {
        return statusBarView.getStatusBarHeight();
    }

    public void onStatusBarHeightChange() {
        floatBall.onLayoutChange();
    }

    public boolean isShow() {
        return this.isShowing;
    }

    public void show() {
        // Only global mode needs overlay permission. With no permission object nothing is shown.
        // Without the permission, the request is started and the method returns, so the caller
        // must call show() again once permission is granted.
        if (mActivity == null) {
            // 全局模式下没有权限接口时不显示
            if (mPermission == null) {
                return;
            }
            // 申请权限
            if (!mPermission.hasFloatBallPermission(mContext)) {
                mPermission.onRequestFloatBallPermission();
                return;
            }
        }
        if (!isShowing) {
            this.isShowing = true;
            // SHOW is stored before attaching, so a later showFromAttach brings the ball back.
            SPUtils.put(mContext, SP_LAST_STATUS, LAST_STATUS_SHOW);
            floatBall.setVisibility(View.VISIBLE);
            // The status bar view is attached first, then the ball without focus; any open menu is
            // detached so the ball starts alone.
            statusBarView.attachToWindow(mWindowManager);
            floatBall.attachToWindow(mWindowManager,false);
            floatMenu.detachFromWindow(mWindowManager);
        }
    }

    /**
     * 上次状态为显示时重新显示悬浮球
     */
    public void showFromAttach() {
        // mContext is null until init runs, and then nothing happens. Example: after hide() the
        // stored value is 0 and this does nothing; after hideFromAttach(true) it stays 1 and the
        // ball comes back.
        if (mContext != null) {
            int lastStatus = (int) SPUtils.get(mContext, SP_LAST_STATUS, LAST_STATUS_INIT);
            if (lastStatus == LAST_STATUS_SHOW) {
                show();
            }
        }
    }

    public void closeMenu () {
        floatMenu.closeMenu();
    }

    public void setHCoinsItemVisibility(boolean visible){
        floatMenu.setHCoinsItemVisibility(visible);
    }

    public void setAccountItemVisibility(boolean visible){
        floatMenu.setAccountItemVisibility(visible);
    }

    public void setFAQItemVisibility(boolean visible){
        floatMenu.setFAQItemVisibility(visible);
    }

    public void setCSItemVisibility(boolean visible){
        floatMenu.setCSItemVisibility(visible);
    }

    public void setNoticeItemVisibility(boolean visible){
        floatMenu.setNoticeItemVisibility(visible);

    }

    public void setNoticeItemRedDot(boolean visible){
        floatMenu.setNoticeItemRedDot(visible);
    }

    public void setNotificationItemVisibility(boolean visible){
        floatMenu.setNotificationItemVisibility(visible);
    }

    public void setNotificationItemRedDot(int number){
        floatMenu.setNotificationItemRedDot(number);
    }

    /**
     * Returns to the resting state: ball visible, its sleep runnable posted, menu removed.
     */
    public void reset() {
        floatBall.setVisibility(View.VISIBLE);
        floatBall.postSleepRunnable();
        floatMenu.detachFromWindow(mWindowManager);
    }

    public void onFloatBallClick() {
        // The click listener fires only when attaching the menu reports true, so a click that does
        // not add the menu is not reported.
        if (floatMenu.attachToWindow(mWindowManager)) {
            if (mFloatballClickListener != null) {
                mFloatballClickListener.onClick();
            }
        }
    }

    public void onFloatItemClick(View itemView, int which) {
        // Item clicks are forwarded only when a listener is set. The menu then closes for which
        // greater than 0, while which of 0 or less leaves it open.
        if (mFloatballItemClickListener != null) {
            mFloatballItemClickListener.onClick(itemView, which);
            if (which > 0) {
                closeMenu();
            }
        }
    }

    public FloatBall getFloatBall() {
        return this.floatBall;
    }

    public void hide() {
        hideFromAttach(false);
    }

    /**
     * 隐藏悬浮球，isFromAttch 为 true 时不记录隐藏状态
     */
    public void hideFromAttach(boolean isFromAttch) {
        // Removes the ball, menu and status bar view together. hide() passes false and stores
        // HIDE. Passing true keeps the stored status, so a detach-driven hide can be undone by
        // showFromAttach.
        if (isShowing) {
            isShowing = false;
            floatBall.detachFromWindow(mWindowManager);
            floatMenu.detachFromWindow(mWindowManager);
            statusBarView.detachFromWindow(mWindowManager);
            if (!isFromAttch) {
                if (mContext != null) {
                    SPUtils.put(mContext, SP_LAST_STATUS, LAST_STATUS_HIDE);
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputed first because rotation swaps the sides (1080x1920 becomes 1920x1080); reset
        // then puts the ball back in its resting state.
        computeScreenSize();
        reset();
    }

    public void setPermission(IFloatBallPermission permission) {
        this.mPermission = permission;
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        this.mFloatballClickListener = listener;
    }

    public void setOnFloatBallItemClickListener(OnFloatBallItemClickListener listener) {
        this.mFloatballItemClickListener = listener;
    }

    public void updateHCoinsBalanceText(String newText) {
        floatMenu.updateHCoinsBalanceText(newText);
    }

    /**
     * 权限接口类
     */
    public interface IFloatBallPermission {

        /**
         * @param context 上下文
         */
        boolean hasFloatBallPermission(Context context);

        /**
         * 请求权限
         *
         * @param activity 用于请求权限的 Activity
         */
        void requestFloatBallPermission(Activity activity);

        /**
         * 请求权限，没有权限时由库自动调用
         */
        boolean onRequestFloatBallPermission();
    }

    /**
     * 点击悬浮球监听事件
     */
    public interface OnFloatBallClickListener {
        void onClick();
    }

    public interface OnFloatBallItemClickListener {
        void onClick(View itemView, int which);
    }

    public int floatballX;
    public int floatballY;
}
