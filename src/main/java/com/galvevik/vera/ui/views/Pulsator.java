/*
 * Draws concentric circles behind the layout's other children and animates them as pulses that
 * grow and fade. The constructor reads settings from XML attributes. It then calls build, which
 * creates one PulseView per pulse, a static inner circle, and a single AnimatorSet that scales
 * each pulse from 0.8 to 1 and fades it from 0.4 to 0, with staggered start delays. All PulseViews
 * share one Paint and the centre and radius computed in onMeasure. The count, duration and
 * interpolator setters call reset, which tears down and rebuilds views and animators and restarts
 * them if they were running; the listener keeps mIsStarted in step with the set.
 */
package com.galvevik.vera.ui.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Pulsator is a layout that displays animated pulsating circles in the background
 */
public class Pulsator extends RelativeLayout {

    /**
     * Non-pulsing circle drawn at the pulses' starting scale and alpha; it is added last, so it
     * sits above the other children, and it is not in mViews.
     */
    private View innerCircle;
    /**
     * A repeat value equal to this is turned into ValueAnimator.INFINITE in build, so the default
     * repeat of 0 pulses forever.
     */
    public static final int INFINITE = 0;
    /**
     * Codes accepted by setInterpolator and the pulse_interpolator attribute; createInterpolator
     * maps any other value to a linear interpolator.
     */
    public static final int INTERP_LINEAR = 0;
    public static final int INTERP_ACCELERATE = 1;
    public static final int INTERP_DECELERATE = 2;
    public static final int INTERP_ACCELERATE_DECELERATE = 3;
    private static final int DEFAULT_COUNT = 4;
    private static final int DEFAULT_DURATION = 6000;
    private static final int DEFAULT_REPEAT = 0;
    private static final boolean DEFAULT_START_FROM_SCRATCH = true;
    private static final int DEFAULT_COLOR = Color.rgb(0, 116, 193);
    private static final int DEFAULT_INTERPOLATOR = INTERP_DECELERATE;
    /**
     * Pulse views created by build and removed by clear, in start-delay order; the inner circle is
     * tracked separately.
     */
    private final List<View> mViews = new ArrayList<>();
    private int mCount;
    private int mDuration;
    private int mRepeat;
    private boolean mStartFromScratch;
    private int mColor;
    private int mInterpolator;
    private Paint mPaint;
    /**
     * Centre and radius shared by every PulseView's onDraw, set on each measure pass; they stay 0
     * until the first measure.
     */
    private float mCenterX;
    private float mCenterY;
    private float mRadius;
    private AnimatorSet mAnimatorSet;
    /**
     * Written only by mAnimatorListener, so it follows the set's real start, end and cancel
     * events.
     */
    private boolean mIsStarted;

    /**
     * Fraction of the screen width read from pulse_size_as_screen_width_ratio, 0.6 when absent.
     */
    private float sizeAsScreenWidthRatio;

    private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            mIsStarted = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            mIsStarted = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            mIsStarted = false;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    public Pulsator(Context context) {
        this(context, null);
    }

    public Pulsator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Pulsator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final Resources.Theme theme = context.getTheme();
        // No default style attribute or style resource is passed, so only explicit attributes and
        // the theme supply values.
        final TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.Pulsator, 0, 0);
        mCount = DEFAULT_COUNT;
        mDuration = DEFAULT_DURATION;
        mRepeat = DEFAULT_REPEAT;
        mStartFromScratch = DEFAULT_START_FROM_SCRATCH;
        mColor = DEFAULT_COLOR;
        mInterpolator = DEFAULT_INTERPOLATOR;
        try {
            mCount = array.getInteger(R.styleable.Pulsator_pulse_count, DEFAULT_COUNT);
            mDuration = array.getInteger(R.styleable.Pulsator_pulse_duration, DEFAULT_DURATION);
            mRepeat = array.getInteger(R.styleable.Pulsator_pulse_repeat, DEFAULT_REPEAT);
            mStartFromScratch = array.getBoolean(R.styleable.Pulsator_pulse_startFromScratch, DEFAULT_START_FROM_SCRATCH);
            mColor = array.getColor(R.styleable.Pulsator_pulse_color, DEFAULT_COLOR);
            mInterpolator = array.getInteger(R.styleable.Pulsator_pulse_interpolator, DEFAULT_INTERPOLATOR);
            sizeAsScreenWidthRatio = array.getFloat(R.styleable.Pulsator_pulse_size_as_screen_width_ratio, 0.6f);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            array.recycle();
        }

        // One Paint shared by all pulse views; filled by default, with a 6 dp stroke that widens
        // each circle's edge.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(Ui.dpToPx(context, 6));
        mPaint.setColor(mColor);
        // Built before any child inflated from XML is added, so the pulses sit at the lowest child
        // indices and draw underneath.
        build();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setWidthAndHeight((int) (Ui.getScreenSize(getContext()).getWidth() * sizeAsScreenWidthRatio));
    }

    /**
     * Replaces the shared Paint with a fresh one in the current colour; PulseViews read mPaint
     * when they draw, so the new style applies on their next draw. Returns without change if there
     * is no context.
     */
    public void setFilled(boolean filled) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(Ui.dpToPx(context, 6));
        mPaint.setColor(mColor);
        if (filled) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Creates the pulse views and animators from the current fields; reset calls clear first so
     * the old views and set are gone.
     */
    private void build() {
        final LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Example: mRepeat 0 gives INFINITE, mRepeat 3 plays each animator four times in total.
        final int repeat = (mRepeat == INFINITE) ? ValueAnimator.INFINITE : mRepeat;
        final List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < mCount; i++) {
            final PulseView pulseView = new PulseView(getContext());
            pulseView.setScaleX(0.8f);
            pulseView.setScaleY(0.8f);
            pulseView.setAlpha(0.4f);
            // Inserted at index i rather than appended, so on a rebuild the pulses go in front of
            // existing children in child order and therefore draw behind them.
            addView(pulseView, i, rlp);
            mViews.add(pulseView);

            // Spreads pulse starts evenly over one cycle in integer arithmetic, e.g. duration 6000
            // and count 4 give delays 0, 1500, 3000 and 4500. The loop does not run when mCount is
            // 0, so that value never divides here.
            final long delay = mDuration * i / mCount;

            // ObjectAnimator resolves the property name to setScaleX/getScaleX on the view by
            // reflection.
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(pulseView, "ScaleX", 0.8f, 1f);
            scaleXAnimator.setRepeatCount(repeat);
            scaleXAnimator.setRepeatMode(ValueAnimator.RESTART);
            scaleXAnimator.setStartDelay(delay);
            animators.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(pulseView, "ScaleY", 0.8f, 1f);
            scaleYAnimator.setRepeatCount(repeat);
            scaleYAnimator.setRepeatMode(ValueAnimator.RESTART);
            scaleYAnimator.setStartDelay(delay);
            animators.add(scaleYAnimator);

            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(pulseView, "Alpha", 0.4f, 0f);
            alphaAnimator.setRepeatCount(repeat);
            alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
            alphaAnimator.setStartDelay(delay);
            animators.add(alphaAnimator);
        }

        // Given the same starting scale and alpha as the pulses, but no animator targets it.
        innerCircle = new PulseView(getContext());
        innerCircle.setScaleX(0.8f);
        innerCircle.setScaleY(0.8f);
        innerCircle.setAlpha(0.4f);
        addView(innerCircle, rlp);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(animators);
        // Interpolator and duration set on the AnimatorSet override those of every child animator.
        mAnimatorSet.setInterpolator(createInterpolator(mInterpolator));
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.addListener(mAnimatorListener);
    }

    /**
     * Stops the animator.
     *
     * <p/>
     * This ends all animations associated
     * with the underlying views.
     */
    public synchronized void stop() {
        // end jumps every child to its final values, so the pulses are left at scale 1 and alpha
        // 0.
        if (mAnimatorSet != null && mIsStarted) {
            mAnimatorSet.end(); // will invoke onAnimationEnd and set mIsStarted to false
        }
    }

    /**
     * Checks if the pulse animation is currently running or not.
     *
     * @return {@code true} if the pulse animation is currently
     * running otherwise {@code false}
     */
    public synchronized boolean isStarted() {
        return mAnimatorSet != null && mIsStarted;
    }

    /**
     * Returns the number of views that pulsate around the center.
     *
     * @return the number of views that pulsate around the center
     */
    public int getCount() {
        return mCount;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Sets the number of views that pulsate around the center.
     *
     * @param count number of views that pulsate around the center
     */
    public void setCount(int count) {
        // Negative counts are rejected; an unchanged count skips the rebuild.
        if (count < 0) {
            throw new IllegalArgumentException("Count cannot be negative");
        }
        if (count != mCount) {
            mCount = count;
            reset();
            invalidate();
        }
    }

    /**
     * Starts the pulsator.
     */
    public synchronized void start() {
        // Guarded by mIsStarted so a second call while running does not restart the set.
        if (mAnimatorSet != null && !mIsStarted) {
            mAnimatorSet.start();

            // Starts mid-cycle: each child's delay is dropped and it is moved forward by duration
            // minus delay, e.g. a 1500 ms delay in a 6000 ms cycle puts that pulse at 4500 ms. The
            // delays stay at zero on these animators until build creates new ones.
            if (!mStartFromScratch) {
                final List<Animator> animators = mAnimatorSet.getChildAnimations();
                for (Animator animator : animators) {
                    final ObjectAnimator objectAnimator = (ObjectAnimator) animator;
                    final long startDelay = objectAnimator.getStartDelay();
                    objectAnimator.setStartDelay(0);
                    objectAnimator.setCurrentPlayTime(mDuration - startDelay);
                }
            }
        }
    }

    /**
     * Rebuilds the pulsating views and the animator with the current settings.
     *
     * <p/>
     * If the animator was running, it will be restarted.
     */
    public void reset() {
        // The running state is read before clear, because clear stops the set and mIsStarted
        // becomes false.
        final boolean isStarted = isStarted();
        clear();
        build();
        if (isStarted) {
            start();
        }
    }

    /**
     * Sets the duration of the animation.
     *
     * @param duration the duration of the animation
     */
    public void setDuration(int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Duration cannot be negative");
        }
        if (duration != mDuration) {
            mDuration = duration;
            reset();
            invalidate();
        }
    }

    /**
     * Returns the color of the circles.
     *
     * @return the color of the circles
     */
    public int getColor() {
        return mColor;
    }

    /**
     * Sets the color of all the pulsating views.
     *
     * @param color the color of the circles to pulsate around
     */
    public void setColor(int color) {
        // Updates the shared Paint in place, so no rebuild is needed.
        if (color != mColor) {
            mColor = color;
            if (mPaint != null) {
                mPaint.setColor(color);
            }
        }
    }

    /**
     * Returns the interpolation scheme for the animation.
     *
     * @return the interpolation scheme for the animation
     */
    public int getInterpolator() {
        return mInterpolator;
    }

    /**
     * Sets the interpolation scheme for the animation.
     *
     * @param interpolator scheme for the animation.
     */
    public void setInterpolator(int interpolator) {
        if (interpolator != mInterpolator) {
            mInterpolator = interpolator;
            reset();
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is subtracted and not added back, since the MATCH_PARENT pulse views fill only
        // the padded content area. Example: 400 by 300 after padding gives centre (200, 150) and
        // radius 144.
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        mCenterX = width * .5f;
        mCenterY = height * .5f;
        mRadius = Math.min(width, height) * .48f;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Removes all the view from Pulsator.
     */
    public void clear() {
        // Stops first so no animator is left driving a view that is being removed.
        stop();

        for (final View view : mViews) {
            removeView(view);
        }
        // The inner circle reference is kept after removal; the next build replaces it.
        if(innerCircle != null) {
            removeView(innerCircle);
        }

        mViews.clear();
    }

    private static Interpolator createInterpolator(int interpolator) {
        // The default label comes first, but the switch still picks a matching case; only
        // unmatched codes reach it.
        switch (interpolator) {
            default:
                return new LinearInterpolator();

            case INTERP_ACCELERATE:
                return new AccelerateInterpolator();

            case INTERP_DECELERATE:
                return new DecelerateInterpolator();

            case INTERP_ACCELERATE_DECELERATE:
                return new AccelerateDecelerateInterpolator();

        }
    }

    /**
     * Every pulse draws the same circle from the outer fields, so pulses differ only through their
     * animated scale and alpha.
     */
    private class PulseView extends View {

        public PulseView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
        }
    }

    private void setWidthAndHeight(int s) {
    }
}
