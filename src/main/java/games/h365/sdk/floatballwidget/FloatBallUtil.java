/*
 * Builds WindowManager.LayoutParams for the float ball widgets. Both methods choose the window
 * type from the context: an Activity gets an in-app window, and any other context gets a system
 * overlay type picked by API level. getLayoutParams yields a transparent, wrap-content window
 * anchored top-left that lets touches pass through, while getStatusBarLayoutParams yields a
 * zero-sized one.
 */
package games.h365.sdk.floatballwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

public class FloatBallUtil {

    /**
     * Set by FloatBallManager.init: true after the Activity variant, false after the Context one.
     */
    public static boolean inSingleActivity = false;

    public static WindowManager.LayoutParams getLayoutParams(Context context) {
        return getLayoutParams(context, false);
    }

    /**
     * Touches outside the window pass to the windows behind it, so the overlay does not block the
     * app. isFocus only clears NOT_FOCUSABLE and keeps the other flags.
     */
    public static WindowManager.LayoutParams getLayoutParams(Context context, boolean isFocus) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH // 接收窗口外部的触摸事件
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // 窗口外的触摸事件传递给后面的窗口
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不获取焦点，不拦截物理按键
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS; // 允许窗口超出屏幕边界
        if (isFocus) { // 需要获取焦点时
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 允许获取焦点
        }
        if (context != null && context instanceof Activity) { // 单个 Activity 中使用
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else { // 全局使用
            // Overlay type by SDK level: below N_MR1 (25) it is a toast window, except PHONE for
            // one manufacturer string; 25 takes PHONE; 26 and up need APPLICATION_OVERLAY, since
            // the platform refuses the older overlay types there. Example: SDK 24 gives TOAST, 25
            // gives PHONE, 28 gives APPLICATION_OVERLAY.
            int currentapiVersion = Build.VERSION.SDK_INT;
            if(currentapiVersion < Build.VERSION_CODES.N_MR1) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (currentapiVersion < Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        }
        layoutParams.format = PixelFormat.RGBA_8888; // 背景透明
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮球显示的停靠位置为左侧置顶
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return layoutParams;
    }

    public static WindowManager.LayoutParams getStatusBarLayoutParams(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Zero by zero, so this window covers no screen area.
        layoutParams.width = 0;
        layoutParams.height = 0;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮球显示的停靠位置为左侧置顶
        if (context != null && context instanceof Activity) { // 单个 Activity 中使用
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            int currentapiVersion = Build.VERSION.SDK_INT;
            // Same SDK ladder as getLayoutParams, but without the manufacturer exception.
            if(currentapiVersion < Build.VERSION_CODES.N_MR1) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else if (currentapiVersion < Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        }
        return layoutParams;
    }

}
