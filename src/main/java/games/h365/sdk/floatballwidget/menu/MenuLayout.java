/*
 * Lays out and slides the menu panel inside FloatMenu. Its two children are inflated panels, one
 * per side. isLeft, derived from the arc that setArc stores, picks which panel is VISIBLE, and
 * every layout pass gives both panels the same frame from computeChildFrame. switchState flips the
 * expanded flag and drives a ScrollRunner: its onMove callbacks re-lay the panel at each
 * horizontal offset, and its onDone tells FloatMenu to remove the menu after a collapse. Item taps
 * reach FloatBallManager with FloatMenu's MENU codes, and both red-dot flags are stored through
 * SPUtils so the ball's red point reflects either one.
 */
package games.h365.sdk.floatballwidget.menu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import games.h365.sdk.R;
import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.floatball.FloatBallConfig;
import games.h365.sdk.floatballwidget.runner.ICarrier;
import games.h365.sdk.floatballwidget.runner.ScrollRunner;
import games.h365.sdk.floatballwidget.utils.SPUtils;

public class MenuLayout extends ViewGroup implements ICarrier {

    /**
     * Constructed with this view as its ICarrier, whose onMove and onDone are implemented below.
     */
    private ScrollRunner mRunner;

    //记录动画的开始角度
    private float mFromDegrees;
    //记录动画的结束角度
    private float mToDegrees;
    //是否是展开状态
    private boolean mExpanded = false;
    //记录当前动画是不是正在执行
    private boolean isMoving = false;

    /**
     * Side code from FloatMenu; it starts as LEFT_CENTER until switchState or setArc sets it.
     */
    private int position = FloatMenu.LEFT_CENTER;
    //圆心坐标
    private int centerX = 0;
    private int centerY = 0;
    //半径，从子View里面获取
    private int mRadius;
    //父布局宽高，从构造函数获取
    private int screenWidth;
    private int screenHeight;

    private FloatBallManager mFloatBallManager;
    private FloatBallConfig floatBallConfig;

    private View floatLeftView;
    private View floatRightView;

    //根据设置的位置来计算圆心
    public void computeCenterXY(int p) {
        int pw = screenWidth;
        int ph = screenHeight;
        // Left and right place the center on the matching screen edge at half the screen height;
        // any other code leaves the previous center in place.
        switch (p) {
            case FloatMenu.LEFT_CENTER:
                centerX = 0;
                centerY = ph / 2;
                break;
            case FloatMenu.CENTER:
                centerX = pw / 2;
                centerY = ph / 2;
                break;
            case FloatMenu.RIGHT_CENTER:
                centerX = pw;
                centerY = ph / 2;
                break;
        }
    }


    public MenuLayout(Context context, FloatBallManager floatBallManager, FloatBallConfig floatBallConfig) {
        this(context, floatBallManager, floatBallConfig, null);
    }

    public MenuLayout(Context context, FloatBallManager floatBallManager, FloatBallConfig floatBallConfig, AttributeSet attrs) {
        super(context, attrs);
        mFloatBallManager = floatBallManager;
        this.floatBallConfig = floatBallConfig;
        screenWidth = mFloatBallManager.mScreenWidth;
        screenHeight = mFloatBallManager.mScreenHeight;

        mRunner = new ScrollRunner(this);

        // Turns on getChildDrawingOrder below, which reverses the draw order on the right side.
        setChildrenDrawingOrderEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching and then added with wrap-content params, so each panel takes
        // its size from its own content.
        floatLeftView = inflater.inflate(R.layout.view_float_left, this, false);
        LayoutParams paramsLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(floatLeftView, paramsLeft);

        floatRightView = inflater.inflate(R.layout.view_float_right, this, false);
        LayoutParams paramsRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(floatRightView, paramsRight);
        // Must run after both panels exist, since it looks up items in each one and also restores
        // the stored notice red-dot flag.
        setItemClickAction();
    }

    private void setItemClickAction() {
        // Each item is wired in both panels with the same code, so a tap behaves the same on
        // whichever side is showing.
        floatLeftView.findViewById(R.id.h_coins_balance_left).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_SYNC_H_COINS_BALANCE));
        floatRightView.findViewById(R.id.h_coins_balance_right).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_SYNC_H_COINS_BALANCE));

        floatLeftView.findViewById(R.id.h_coins_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_TOP_UP));
        floatRightView.findViewById(R.id.h_coins_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_TOP_UP));

        floatLeftView.findViewById(R.id.transaction_record_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_TRANSACTION_RECORD));
        floatRightView.findViewById(R.id.transaction_record_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_TRANSACTION_RECORD));

        floatLeftView.findViewById(R.id.account_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_FORGOT_PASSWORD));
        floatRightView.findViewById(R.id.account_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_FORGOT_PASSWORD));

        floatLeftView.findViewById(R.id.faq_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_FAQ));
        floatRightView.findViewById(R.id.faq_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_FAQ));

        floatLeftView.findViewById(R.id.cs_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CS));
        floatRightView.findViewById(R.id.cs_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_CS));

        // Restores the notice dot from storage at construction; this also writes the flag back and
        // refreshes the ball's red point.
        setNoticeItemRedDot((boolean) SPUtils.get(getContext(), SP_IS_SHOW_NOTICE_RED, false));
        floatLeftView.findViewById(R.id.notice_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_NOTICE));
        floatRightView.findViewById(R.id.notice_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_NOTICE));

        floatLeftView.findViewById(R.id.notification_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_NOTIFICATION));
        floatRightView.findViewById(R.id.notification_item).setOnClickListener(v -> mFloatBallManager.onFloatItemClick(v, FloatMenu.MENU_NOTIFICATION));
    }

    /**
     * 返回每个子View的矩形，表示它的位置和大小。
     *
     * @param centerX    圆心坐标x
     * @param centerY    圆形坐标y
     * @param paddingRaw 水平偏移
     * @return 子View的矩形
     */
    private Rect computeChildFrame(int centerX, int centerY, int paddingRaw) {
        //y是圆心纵坐标
        double y = centerY;

        //首先计算该子View的x坐标，有左右两种情况
        if (isLeft()) {
            // On the left the view_float_right panel is shown. Its frame ends at paddingRaw and is
            // centered on centerY: with width 300, padding 0 places it at -300..0 (off screen),
            // and padding 300 at 0..300 (fully shown).
            floatRightView.setVisibility(VISIBLE);
            floatLeftView.setVisibility(GONE);
            //初始状态在左侧
            int width = floatRightView.getMeasuredWidth();
            int height = floatRightView.getMeasuredHeight() / 2;
            return new Rect(paddingRaw - width,
                    (int) (y - height),
                    paddingRaw,
                    (int) (y + height));
        } else {
            // On the right the view_float_left panel is shown, shifted right of the screen edge by
            // paddingRaw: with screen width 1080 and width 300, padding 0 gives 780..1080 and
            // padding 300 gives 1080..1380, off screen.
            floatRightView.setVisibility(GONE);
            floatLeftView.setVisibility(VISIBLE);
            int width = floatLeftView.getMeasuredWidth();
            int height = floatLeftView.getMeasuredHeight() / 2;
            return new Rect((screenWidth - width) + paddingRaw,
                    (int) (y - height),
                    screenWidth + paddingRaw,
                    (int) (y + height));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Children wrap their content with no size limit; their measured sizes feed
            // computeChildFrame and switchState.
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        //该控件的大小就是父布局的大小，相当于全屏的Layout
        setMeasuredDimension(screenWidth, screenHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // During a slide onMove owns positioning, so laying out here would snap the panel back to
        // its resting offset.
        if (isMoving) {
            return;
        }

        computeCenterXY(position);
        //计算padding的值
        int padding = isLeft() ? 0 : mFloatBallManager.mScreenWidth;

        // Resting offsets: collapsed puts the panel off screen (0 on the left, the full screen
        // width on the right), and expanded shows it (the panel width on the left, 0 on the
        // right). The width comes from floatLeftView in both cases, the same measure switchState
        // uses.
        if (isExpanded()) {
            padding = isLeft() ? floatLeftView.getMeasuredWidth() : 0;
        }
        layoutItem(padding);
    }

    /**
     * With two children, the right side draws them in reverse index order.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        //左侧和右侧绘制方向不同
        return isLeft() ? i : childCount - i - 1;
    }

    //当前View的位置是否在父View的左侧
    private boolean isLeft() {
        // Arc start divided by 90: 0 (CENTER) and 3 (LEFT_CENTER at 270) are left, and 1
        // (RIGHT_CENTER at 90) is right. Before setArc runs mFromDegrees is 0, so the default is
        // left.
        int start = (int) (mFromDegrees / 90);
        return start == 0 || start == 3;
    }

    //计算子View的位置
    private void layoutItem(int padding) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            // Every child gets the same frame because computeChildFrame ignores the child; the
            // other side's panel is GONE, so only one panel shows.
            View child = getChildAt(isLeft() ? i : count - i - 1);
            Rect rect = computeChildFrame(centerX, centerY, padding);
            child.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    public void requestLayout() {
        // Ignored while moving, matching the early return in onLayout, so layout requests raised
        // during a slide are dropped rather than queued.
        if (!isMoving)
            super.requestLayout();
    }

    public void switchState(final int position, final int duration) {
        this.position = position;
        // Flipped before animating, so isExpanded reports the target state during the slide and in
        // onDone.
        mExpanded = !mExpanded;
        isMoving = true;

        // Measured explicitly because the panel may not have been laid out yet; its width is the
        // slide distance.
        floatLeftView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mRadius = floatLeftView.getMeasuredWidth();

        if (isLeft()) {
            //处理左侧的情况
            //初始状态不展开 在左侧，需要往右移动mRadius，展开的话不用移动，所以初始坐标是0
            int startX = mExpanded ? 0 : mRadius;
            //结束状态是收缩，相对于初始坐标就是0，展开就是往右移
            int endX = mExpanded ? mRadius : -mRadius;
            // Reading the end value as a distance from the start, as the comments above describe:
            // a left expand moves the offset from 0 to mRadius, and a collapse moves it from
            // mRadius back to 0. With width 300 the panel travels from -300..0 to 0..300.
            mRunner.start(startX, 0, endX, 0, duration);
        } else {
            //收起时需要往左移到尽头，左移长度是mRadius，展开时不用移动，所以十mRadius，收起时还是0
            int startX = mExpanded ? mRadius : 0;
            //相对于初始位置收起时是0，展开是往左移，所以是-mRadius，收起时是mRadius
            int endX = mExpanded ? -mRadius : mRadius;
            // On the right, expanding runs the offset from mRadius to 0 and collapsing runs it
            // from 0 to mRadius, so the panel slides in from the right edge and back out past it.
            mRunner.start(startX, 0, endX, 0, duration);
        }
    }

    @Override
    public void onMove(int currX, int currY, int disX, int disY) {
        // Each runner step re-lays the panel at the horizontal offset the runner reports.
        layoutItem(disX);
    }

    @Override
    public void onDone() {
        isMoving = false;
        if (!mExpanded) {
            // Runs only after a collapse. The cast requires this view's parent to be a FloatMenu,
            // whose remove then resets the manager.
            FloatMenu floatMenu = (FloatMenu) getParent();
            floatMenu.remove();
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setArc(float fromDegrees, float toDegrees, int position) {
        this.position = position;
        // position is always updated, but an unchanged arc skips the center recompute and the
        // layout request.
        if (mFromDegrees == fromDegrees && mToDegrees == toDegrees) {
            return;
        }
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        computeCenterXY(position);
        requestLayout();
    }

    /**
     * 根据设置显示或隐藏 H Coins 按钮
     */
    public void setHCoinsItemVisibility(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden item takes no space and the wrap-content panel
        // shrinks.
        int visibilityType = isVisible ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.h_coins_item).setVisibility(visibilityType);
        floatRightView.findViewById(R.id.h_coins_item).setVisibility(visibilityType);
    }

    /**
     * 根据设置显示或隐藏 Forgot Password 按钮
     */
    public void setAccountItemVisibility(boolean isVisible) {
        int visibilityType = isVisible ? VISIBLE : GONE;
        // Both panels are updated together, so the item set stays the same when the menu switches
        // sides.
        floatLeftView.findViewById(R.id.account_item).setVisibility(visibilityType);
        floatRightView.findViewById(R.id.account_item).setVisibility(visibilityType);
    }

    /**
     * 根据设置显示或隐藏 FAQ 按钮
     */
    public void setFAQItemVisibility(boolean isVisible) {
        int visibilityType = isVisible ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.faq_item).setVisibility(visibilityType);
        floatRightView.findViewById(R.id.faq_item).setVisibility(visibilityType);
    }

    /**
     * 根据设置显示或隐藏 CS 按钮
     */
    public void setCSItemVisibility(boolean isVisible) {
        int visibilityType = isVisible ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.cs_item).setVisibility(visibilityType);
        floatRightView.findViewById(R.id.cs_item).setVisibility(visibilityType);
    }

    /**
     * 根据设置显示或隐藏 Notice 按钮
     */
    public void setNoticeItemVisibility(boolean isVisible) {
        int visibilityType = isVisible ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.notice_item).setVisibility(visibilityType);
        floatRightView.findViewById(R.id.notice_item).setVisibility(visibilityType);
    }

    public void setNoticeItemRedDot(boolean isVisible) {
        int visibilityType = isVisible ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.notice_red_dot).setVisibility(visibilityType);
        floatRightView.findViewById(R.id.notice_red_dot).setVisibility(visibilityType);
        // The flag is stored before showRedPoint because isRedPointEnable reads both flags back
        // from storage.
        SPUtils.put(getContext(), SP_IS_SHOW_NOTICE_RED, isVisible);
        mFloatBallManager.showRedPoint(isRedPointEnable());
    }

    public void setNotificationItemVisibility(boolean isVisible) {
        int visibilityType = isVisible ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.notification_item).setVisibility(visibilityType);
        floatRightView.findViewById(R.id.notification_item).setVisibility(visibilityType);
    }

    /**
     * Example: 5 shows the dot with text 5, and 99 or more shows 99+. A count of 0 or less hides
     * the dot, though the text is still set, for example to 0.
     */
    public void setNotificationItemRedDot(int remainCount) {
        // 改变可见性
        int visibilityType = remainCount > 0 ? VISIBLE : GONE;
        floatLeftView.findViewById(R.id.notification_red_dot).setVisibility(visibilityType);
        floatRightView.findViewById(R.id.notification_red_dot).setVisibility(visibilityType);
        SPUtils.put(getContext(), SP_IS_SHOW_NOTIFICATION_RED, remainCount > 0);
        mFloatBallManager.showRedPoint(isRedPointEnable());
        // 更新展示文本
        String text = remainCount < 99 ? String.valueOf(remainCount) : "99+";
        ((TextView) floatLeftView.findViewById(R.id.notification_unread_text)).setText(text);
        ((TextView) floatRightView.findViewById(R.id.notification_unread_text)).setText(text);
    }

    /**
     * Sets the flag without animating; FloatMenu.remove uses it after a collapse.
     */
    public void setExpand(boolean isExpand) {
        mExpanded = isExpand;
    }

    /**
     * The same balance text goes on both panels, so switching sides shows the current value.
     */
    public void setHCoinsBalanceText(String hCoinsBalance) {
        ((TextView) floatLeftView.findViewById(R.id.h_coins_balance_text)).setText(hCoinsBalance);
        ((TextView) floatRightView.findViewById(R.id.h_coins_balance_text)).setText(hCoinsBalance);
    }

    /**
     * Keys under which SPUtils stores the notice and notification red-dot flags.
     */
    public final static String SP_IS_SHOW_NOTICE_RED = "isShowNoticeRed";
    public final static String SP_IS_SHOW_NOTIFICATION_RED = "isShowNotificationRed";
    /**
     * True if either dot was last set visible; a missing entry counts as false.
     */
    public boolean isRedPointEnable() {
        return (boolean) SPUtils.get(getContext(), SP_IS_SHOW_NOTICE_RED, false)
                || (boolean) SPUtils.get(getContext(), SP_IS_SHOW_NOTIFICATION_RED, false);
    }


}
