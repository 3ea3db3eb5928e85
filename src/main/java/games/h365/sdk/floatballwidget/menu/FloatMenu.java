/*
 * Shows the float-ball menu in its own window: a FrameLayout that wraps a single MenuLayout and is
 * added to and removed from a WindowManager. attachToWindow picks a screen side from the ball's
 * position via computeMenuLayout and passes it to refreshPathMenu, which sets gravity and arc. It
 * then starts the expand animation through toggle, adds the window, and re-adds the ball's window
 * once the animation time has passed. A touch-up, the back key or closeMenu collapses the menu,
 * and MenuLayout calls remove when the collapse finishes. The item setters only forward to
 * MenuLayout, which keeps its left and right panels in step.
 */
package games.h365.sdk.floatballwidget.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.FloatBallUtil;
import games.h365.sdk.floatballwidget.floatball.FloatBallConfig;

public class FloatMenu extends FrameLayout {

    /**
     * Side codes are returned by computeMenuLayout and handed to refreshPathMenu and MenuLayout;
     * computeMenuLayout only ever returns LEFT_CENTER or RIGHT_CENTER.
     */
    public final static int LEFT_CENTER = 1;
    public final static int CENTER = 2;
    public final static int RIGHT_CENTER = 3;

    /**
     * Item codes that MenuLayout's click listeners pass to FloatBallManager.onFloatItemClick; each
     * item has its own value from 0 to 7.
     */
    public final static int MENU_SYNC_H_COINS_BALANCE = 0;
    public final static int MENU_TOP_UP = 1;
    public final static int MENU_TRANSACTION_RECORD = 2;
    public final static int MENU_FORGOT_PASSWORD = 3;
    public final static int MENU_FAQ = 4;
    public final static int MENU_CS = 5;
    public final static int MENU_NOTICE = 6;
    public final static int MENU_NOTIFICATION = 7;


    private MenuLayout mMenuLayout;

    private WindowManager.LayoutParams mLayoutParams;


    /**
     * Side chosen by the last attachToWindow; toggle reads it, so every switchState slides toward
     * the side the menu opened on.
     */
    private int mPosition;
    /**
     * Screen width taken at construction; it is the window width and enters the right-side x
     * offset in computeMenuLayout.
     */
    private int mSize;
    /**
     * Passed to toggle as the slide duration and also used as the postDelayed delay, in
     * milliseconds, before the ball window is re-added.
     */
    private int mDuration = 250;
    private int mBallSize;
    /**
     * Guards attach and detach, so the view is added to and removed from the WindowManager at most
     * once per cycle.
     */
    private boolean isAdded = false;
    private ImageView mIconView;
    /**
     * When true, init installs a back-key listener, and the flag is also passed when the window
     * params are built.
     */
    private boolean mListenBackEvent = true;
    private FloatBallManager floatBallManager;
    private FloatBallConfig ballConfig;

    public FloatMenu(Context context, FloatBallManager floatBallManager, FloatBallConfig config) {
        super(context);
        this.floatBallManager = floatBallManager;
        this.ballConfig = config;
        mSize = floatBallManager.mScreenWidth;
        init(context);
    }

    private void initLayoutParams(Context context) {
        mLayoutParams = FloatBallUtil.getLayoutParams(context, mListenBackEvent);
    }

    public void removeViewTreeObserver(ViewTreeObserver.OnGlobalLayoutListener victim) {
        getViewTreeObserver().removeOnGlobalLayoutListener(victim);
    }

    /**
     * Any touch that ends, is cancelled or lands outside and reaches this view collapses an open
     * menu; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_CANCEL) {
            if (mMenuLayout.isExpanded()) {
                toggle(mDuration);
            }
        }
        return false;
    }


    public boolean attachToWindow(final WindowManager windowManager) {
        if (!isAdded) {
            // The x and y set here are overwritten on the next line, because computeMenuLayout
            // writes its own x and y into the same params.
            mLayoutParams.x = floatBallManager.floatballX;
            mLayoutParams.y = floatBallManager.floatballY - mSize / 2;
            // mPosition must be stored before toggle runs, because toggle reads it.
            refreshPathMenu(mPosition = computeMenuLayout(mLayoutParams));
            // The view has no width yet, so toggle defers switchState to the first global layout
            // after addView, and expansion starts once the menu is laid out.
            toggle(mDuration);
            windowManager.addView(this, mLayoutParams);
            // After the animation time the ball's window is removed and added again, so it is
            // added after the menu's window.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatBallManager.getFloatBall().detachFromWindow(windowManager);
                    floatBallManager.getFloatBall().attachToWindow(windowManager, true);
                }
            }, mDuration);
            isAdded = true;
            return true;
        }
        return false;
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (isAdded) {
            // With duration 0, toggle acts only if the menu is expanded, so an open menu is
            // collapsed without animation before the window is removed.
            toggle(0);
            mMenuLayout.setVisibility(View.GONE);
            // Inside an Activity the view is removed synchronously; other contexts use the plain
            // removeView.
            if (getContext() instanceof Activity)
                windowManager.removeViewImmediate(this);
            else
                windowManager.removeView(this);
            isAdded = false;
        }
    }

    private void addMenuLayout(Context context) {

        mMenuLayout = new MenuLayout(context, floatBallManager, ballConfig);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mMenuLayout, layoutParams);
        // It starts INVISIBLE; toggle makes it VISIBLE just before each switchState.
        mMenuLayout.setVisibility(View.INVISIBLE);
    }

    private void init(Context context) {
        initLayoutParams(context);
        mBallSize = floatBallManager.getBallSize();

        // The window is three configured ball sizes tall and spans the full screen width.
        mLayoutParams.height = ballConfig.mSize*3;
        mLayoutParams.width = mSize;

        addMenuLayout(context);
        addControlLayout(context);

        if (mListenBackEvent) {
            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            floatBallManager.closeMenu();
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Being focusable in touch mode lets the view take focus, so the key listener above
            // can receive the back key.
            setFocusableInTouchMode(true);
        }
    }


    private void addControlLayout(Context context) {
    }


    public void setHCoinsItemVisibility(boolean isVisible) {
        mMenuLayout.setHCoinsItemVisibility(isVisible);
    }

    public void setAccountItemVisibility(boolean isVisible) {
        mMenuLayout.setAccountItemVisibility(isVisible);
    }

    public void setFAQItemVisibility(boolean isVisible) {
        mMenuLayout.setFAQItemVisibility(isVisible);
    }

    public void setCSItemVisibility(boolean isVisible) {
        mMenuLayout.setCSItemVisibility(isVisible);
    }

    public void setNoticeItemVisibility(boolean isVisible) {
        mMenuLayout.setNoticeItemVisibility(isVisible);
    }

    public void setNoticeItemRedDot(boolean isVisible) {
        mMenuLayout.setNoticeItemRedDot(isVisible);
    }

    public void setNotificationItemVisibility(boolean isVisible) {
        mMenuLayout.setNotificationItemVisibility(isVisible);
    }
    public void setNotificationItemRedDot(int remainCount) {
        mMenuLayout.setNotificationItemRedDot(remainCount);
    }

    /**
     * Collapses only when open, because calling toggle with a nonzero duration on a closed menu
     * would expand it.
     */
    public void closeMenu() {
        if (mMenuLayout.isExpanded()) {
            toggle(mDuration);
        }
    }


    /**
     * Called by MenuLayout.onDone after a collapse finishes; it resets the manager and forces the
     * collapsed flag.
     */
    public void remove() {
        floatBallManager.reset();
        mMenuLayout.setExpand(false);
    }

    private void toggle(final int duration) {
        // The only case skipped is collapsed with duration 0, so detachFromWindow never expands a
        // closed menu. switchState flips the expanded state on every call.
        if (mMenuLayout.isExpanded() || duration > 0) {
            mMenuLayout.setVisibility(View.VISIBLE);
            // Width 0 means no layout has happened yet. The listener runs switchState once after
            // layout and then unregisters itself, so later layouts do not toggle again.
            if (getWidth() == 0) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mMenuLayout.switchState(mPosition, duration);
                        removeViewTreeObserver(this);
                    }
                });
            } else {
                mMenuLayout.switchState(mPosition, duration);
            }
        }
    }


    public void refreshPathMenu(int position) {

        // addView converted the plain ViewGroup.LayoutParams from addMenuLayout into
        // FrameLayout.LayoutParams, so this cast holds.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMenuLayout.getLayoutParams();

        switch (position) {
            case LEFT_CENTER:
                params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                // The arc start decides MenuLayout.isLeft: 270 and 0 count as left, and 90 counts
                // as right.
                mMenuLayout.setArc(270, 450, position);
                break;
            case CENTER:
                params.gravity = Gravity.CENTER;
                mMenuLayout.setArc(0, 360, position);
                break;
            case RIGHT_CENTER:
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                mMenuLayout.setArc(90, 270, position);
                break;
        }
        mMenuLayout.setLayoutParams(params);
    }

    /**
     * Splits the screen into thirds by the ball's x. Example with screen width 1080 and ball size
     * 150: x 300 gives LEFT_CENTER and window x 100 (150/3*2). x 800 gives RIGHT_CENTER and x
     * 1080-1080-100 = -100, since mSize is the screen width. x 500 falls in the middle third, also
     * gets RIGHT_CENTER, and keeps x 500.
     */
    public int computeMenuLayout(WindowManager.LayoutParams layoutParams) {
        int centerX;
        int centerY;
        int radius = mBallSize / 2;
        int screenWidth = floatBallManager.mScreenWidth;
        int screenHeight = floatBallManager.mScreenHeight;
        centerY = floatBallManager.floatballY + radius;
        centerX = floatBallManager.floatballX;
        int position;
        if (centerX <= screenWidth / 3) {
            position = LEFT_CENTER;
            centerX = mBallSize / 3 * 2;
        } else if (centerX >= 2 * screenWidth / 3) {
            position = RIGHT_CENTER;
            centerX = screenWidth - mSize - (mBallSize / 3 * 2);
        } else {
            position = RIGHT_CENTER;
        }

        // In the lower half the window moves up by five half-sizes, in the upper half by one.
        // Example with config size 150, ball size 150 and ball y 1500: centerY 1575 becomes
        // 1575-375 = 1200.
        if (centerY >= screenHeight / 2) {
            centerY = centerY - ballConfig.mSize/2 * 5;
        } else {
            centerY = centerY - ballConfig.mSize/2;
        }

        layoutParams.x = centerX;
        layoutParams.y = centerY;
        return position;
    }

    public void updateHCoinsBalanceText(String hCoinsBalance) {
        mMenuLayout.setHCoinsBalanceText(hCoinsBalance);
    }
}
