package com.beldavio.sound.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.beldavio.sound.R;

/**
 * ExpandablePanel is an Android custom view which has a handle and a
 * content. The handle can either be a collapse handle which collapses the
 * content when tapped, or it can be an expand handle which expands the
 * content when tapped.
 *
 */
public class ExpandablePanel extends LinearLayout {

    private View mHandle;
    private View mContent;

    private View mButtonMore;
    private View mButtonClose;

    /**
     * The panel starts expanded, so the first toggle collapses it.
     */
    private boolean mExpanded = true;
    private int mCollapsedHeight = 0;
    private int mContentHeight = 0;
    private int mAnimationDuration = 0;
    /**
     * A no-op listener, so toggle never has to null-check; setOnExpandListener with null would
     * break that.
     */
    private OnExpandListener mListener = new DefaultOnExpandListener();

    private final int mHandleId;
    private final int mContentId;

    private final int mButtonMoreId;
    private final int mButtonCloseId;

    private static final String LOG_TAG = ExpandablePanel.class
            .getSimpleName();

    private class DefaultOnExpandListener implements OnExpandListener {

        @Override
        public void onCollapse(View handle, View content) {

        }

        @Override
        public void onExpand(View handle, View content) {

        }
    }

    /**
     * The ExpandablePanel Listener
     *
     *
     */
    public interface OnExpandListener {

        /**
         * Delegate method for the ExpandablePanel.This method is called when the
         * Content is expanded, or made visible to the user.
         *
         * @param handle  The handle view
         * @param content The content view
         *
         */
        public void onExpand(View handle, View content);

        /**
         * Delegate method for the ExpandablePanel.This method is called when the
         * Content is collapsed, or made invisible to the user.
         *
         * @param handle  The handle view
         * @param content The content view
         *
         */
        public void onCollapse(View handle, View content);
    }

    private class ExpandAnimation extends Animation {

        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transform) {

            ViewGroup.LayoutParams lp = mContent
                    .getLayoutParams();

            // Interpolated height; for example, start 400, end 100, time 0.5 gives 250.
            lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);

            // At the end of an expand, the height goes back to wrap content so later changes in
            // content size are not clipped to the measured height.
            if (mExpanded && interpolatedTime == 1) {
                lp.height = LayoutParams.WRAP_CONTENT;
            }
            mContent.setLayoutParams(lp);

        }

        /**
         * Tells the framework that this animation changes layout bounds.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }

    }

    private class PanelToggler implements OnClickListener {
        @Override
        public void onClick(View v) {

            toggle();
        }
    }

    public ExpandablePanel(Context context) {
        this(context, null);
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ExpandablePanel, 0, 0);

        mCollapsedHeight = (int) a.getDimension(R.styleable.ExpandablePanel_collapsedHeight, 0.0f);
        mAnimationDuration = a.getInteger(R.styleable.ExpandablePanel_animationDuration, 500);

        int handleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);

        // A zero resource id means the attribute was absent.
        if (handleId == 0) {
            throw new IllegalArgumentException(
                    "The handle attribute is required and must refer "
                            + "to a valid child.");
        }

        int contentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);

        if (contentId == 0) {
            throw new IllegalArgumentException(
                    "The content attribute is required and must refer to a valid child.");
        }

        // The more and close buttons are optional; zero leaves them unset.
        int buttonMoreId = a.getResourceId(R.styleable.ExpandablePanel_moreButton, 0);
        int buttonCloseId = a.getResourceId(R.styleable.ExpandablePanel_closeButton, 0);

        mHandleId = handleId;
        mContentId = contentId;

        mButtonMoreId = buttonMoreId;
        mButtonCloseId = buttonCloseId;

        // The TypedArray must be recycled after the last read.
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mHandle = findViewById(mHandleId);

        if (mHandle == null) {
            throw new IllegalArgumentException(
                    "The handle attribute is must refer to an"
                            + " existing view.");
        }

        mContent = findViewById(mContentId);

        if (mContent == null) {
            throw new IllegalArgumentException(
                    "The content attribute must refer to an"
                            + " existing child.");
        }

        // Only ids greater than zero are looked up, so a missing button stays null and every later
        // use checks for it.
        if (mButtonMoreId > 0) {
            mButtonMore = findViewById(mButtonMoreId);
        }

        if (mButtonCloseId > 0) {
            mButtonClose = findViewById(mButtonCloseId);
        }

        // As toggle leaves them: an expanded panel offers close, a collapsed one more.
        if (mExpanded) {
            if (mButtonMore != null) {
                mButtonMore.setVisibility(View.GONE);
            }
            if (mButtonClose != null) {
                mButtonClose.setVisibility(View.VISIBLE);
            }
        } else {
            if (mButtonMore != null) {
                mButtonMore.setVisibility(View.VISIBLE);
            }
            if (mButtonClose != null) {
                mButtonClose.setVisibility(View.GONE);
            }
        }

        mContentHeight = mContent.getMeasuredHeight();
        ViewGroup.LayoutParams lp = mContent
                .getLayoutParams();

        mContent.setLayoutParams(lp);

        mHandle.setOnClickListener(new PanelToggler());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measures the content with an unspecified height to learn its full natural height, which
        // toggle then uses as the expanded target.
        mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        mContentHeight = mContent.getMeasuredHeight();

        // When the content is shorter than the collapsed height, there is nothing to collapse, so
        // the handle is hidden.
        if (mContentHeight < mCollapsedHeight) {
            mHandle.setVisibility(View.GONE);
        } else {
            mHandle.setVisibility(View.VISIBLE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the listener that receives notifications when the expandable view
     * collapses or expands.
     *
     * @param onExpandListener Listener to receive notifications.
     */
    public void setOnExpandListener(OnExpandListener onExpandListener) {
        mListener = onExpandListener;
    }

    /**
     * Set the collapsed height
     *
     * @param collapsedHeight The collapsed height of the view
     */
    public void setCollapsedHeight(int collapsedHeight) {
        mCollapsedHeight = collapsedHeight;
    }

    /**
     * Set the animation duration
     *
     * @param animationDuration The duration of the expand/collapse animation
     */
    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    /**
     * Expand the view
     */
    public void expand() {
        if (mExpanded) {
            return;
        }
        toggle();
    }

    /**
     * Collapse the view
     */
    public void collapse() {
        if (!mExpanded) {
            return;
        }
        toggle();
    }


    /**
     * The flag is flipped before the animation starts, so applyTransformation sees the new state
     * when it decides whether to restore wrap content.
     */
    private void toggle() {
        Animation a = null;
        if (mExpanded) {
            a = new ExpandAnimation(mContentHeight, mCollapsedHeight);
            mListener.onCollapse(mHandle, mContent);
            if (mButtonMore != null) {
                mButtonMore.setVisibility(View.VISIBLE);
            }
            if (mButtonClose != null) {
                mButtonClose.setVisibility(View.GONE);
            }
        } else {
            a = new ExpandAnimation(mCollapsedHeight, mContentHeight);
            mListener.onExpand(mHandle, mContent);
            if (mButtonMore != null) {
                mButtonMore.setVisibility(View.GONE);
            }
            if (mButtonClose != null) {
                mButtonClose.setVisibility(View.VISIBLE);
            }
        }
        a.setDuration(mAnimationDuration);
        mExpanded = !mExpanded;
        mContent.startAnimation(a);
    }
}
