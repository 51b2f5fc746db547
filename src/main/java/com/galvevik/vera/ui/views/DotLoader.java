/*
 * The constructor builds the dots and a single AnimatorSet once; attaching, detaching and
 * visibility changes then start or cancel that one set. Attach and visibility changes go through
 * updateAnimation, which compares the wanted state with whether the set is already started, so
 * repeated calls do not restart it. Detaching cancels the set directly.
 */
package com.galvevik.vera.ui.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Loading indicator: three dots in a row that fade in turn. It is a RelativeLayout because some
 * screens look the same id up as one. The dots only animate while the loader is shown.
 */
public class DotLoader extends RelativeLayout {

    private static final int DOT_COUNT = 3;
    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 3;
    /**
     * Milliseconds for one fade from full alpha to 0.2; with REVERSE the dot takes as long again
     * to come back, so a full pulse lasts 800 ms.
     */
    private static final int DURATION = 400;

    private AnimatorSet animatorSet;

    public DotLoader(Context context) {
        this(context, null);
    }

    public DotLoader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int size = Ui.dpToPx(context, DOT_SIZE_DP);
        int margin = Ui.dpToPx(context, DOT_MARGIN_DP);
        List<Animator> animators = new ArrayList<>();
        int previousId = View.NO_ID;
        for (int i = 0; i < DOT_COUNT; i++) {
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(ContextCompat.getColor(context, R.color.blue));

            View dot = new View(context);
            // A generated id is needed so the next dot's RIGHT_OF rule can point at this one.
            dot.setId(View.generateViewId());
            dot.setBackground(disc);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            // The first dot gets no rule and sits at the left edge; each later dot is placed right
            // of the one before.
            if (previousId != View.NO_ID) {
                lp.addRule(RIGHT_OF, previousId);
            }
            addView(dot, lp);
            previousId = dot.getId();

            // Each dot starts a third of a cycle after the previous one.
            ObjectAnimator fade = ObjectAnimator.ofFloat(dot, "Alpha", 1f, 0.2f);
            fade.setDuration(DURATION);
            // Integer arithmetic gives delays of 0, 133 and 266 ms for dots 0, 1 and 2.
            fade.setStartDelay(DURATION * i / DOT_COUNT);
            fade.setRepeatCount(ValueAnimator.INFINITE);
            fade.setRepeatMode(ValueAnimator.REVERSE);
            animators.add(fade);
        }
        animatorSet = new AnimatorSet();
        // All fades start together as one set, and their start delays produce the offsets.
        animatorSet.playTogether(animators);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled here directly, because the fades repeat without end and would otherwise keep
        // running after the view leaves the window.
        animatorSet.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // The super constructor can report a visibility change before the animators exist.
        if (animatorSet == null) {
            return;
        }
        // isShown is true only when this view and every ancestor are visible, so hiding a parent
        // also stops the dots.
        boolean run = isAttachedToWindow() && isShown();
        // The isStarted checks keep a repeated call from restarting the set, which would reset the
        // staggered start.
        if (run && !animatorSet.isStarted()) {
            animatorSet.start();
        } else if (!run && animatorSet.isStarted()) {
            animatorSet.cancel();
        }
    }
}
