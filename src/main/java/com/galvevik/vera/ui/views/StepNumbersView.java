/*
 * Step indicator of up to five numbered circles joined by lines, inflated from a layout and
 * tracking a current step between 1 and maxStep. drawStepNumbers turns the two fields into
 * visibility, backgrounds and labels. It runs each time the window gains focus and after every
 * stepNext or stepBack. The two-argument and three-argument constructors read maxStep from the
 * number_of_steps attribute; resetStepView hides everything and resets the step without redrawing.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;

public class StepNumbersView extends ConstraintLayout {
    /**
     * Members - current step shown and number of steps
     **/
    private int currentStep = 1;
    /**
     * Highest step stepNext can reach and how many circles are shown; it stays 0 until set, either
     * from attributes or by setMaxStep.
     */
    private int maxStep;

    /**
     * Constructor - build step view
     */
    public StepNumbersView(Context context) {
        super(context);
        // This constructor does not call initView, so maxStep stays 0 until setMaxStep is called.
        View.inflate(context, R.layout.view_step_numbers, this);
    }

    /**
     * Constructor - build step view & read the number of steps
     */
    public StepNumbersView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(context, R.layout.view_step_numbers, this);

        initView(context, attrs);
    }

    /**
     * Constructor - build step view & read the number of steps
     */
    public StepNumbersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View.inflate(context, R.layout.view_step_numbers, this);

        initView(context, attrs);
    }

    /**
     * Constructor - build step view
     */
    public StepNumbersView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Like the one-argument constructor, attributes are not read here, so maxStep keeps its
        // default 0.
        View.inflate(context, R.layout.view_step_numbers, this);
    }

    /**
     * Read the number of steps from the attributes
     */
    private void initView(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StepNumbersView);
        // An absent attribute gives 0; stepNext then never leaves step 1, and drawStepNumbers
        // still shows circles 1 and 2.
        setMaxStep(typedArray.getInteger(R.styleable.StepNumbersView_number_of_steps, 0));
        typedArray.recycle();
    }

    /**
     * Whenever the main window view is on focus
     * Draw the step numbers
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        //The app is on focus or has been resumed
        if(hasWindowFocus) {
            // Redrawing on every gain of focus restores the view after resetStepView or after the
            // screen resumes.
            drawStepNumbers();
        }
    }

    /**
     * Step next step in the view
     */
    public void stepNext() {
        // Capped at maxStep, e.g. with maxStep 3 a call at step 3 keeps 3. The redraw runs even
        // when the step did not change.
        if(currentStep < maxStep) {
            currentStep++;
        }

        drawStepNumbers();
    }

    /**
     * Step back a step in the view
     */
    public void stepBack() {
        // Never goes below 1, the first step.
        if(currentStep > 1) {
            currentStep--;
        }

        drawStepNumbers();
    }

    /**
     * Get the current step shown on view
     */
    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * Set up & draw the correct step numbers to the view
     */
    public void drawStepNumbers() {
        // Circles 1 and 2 and the line between them are always shown; each higher circle and its
        // incoming line appear only if maxStep reaches that number, e.g. maxStep 4 shows circles 1
        // to 4 and hides circle 5.
        findViewById(R.id.step_number_1).setVisibility(VISIBLE);
        findViewById(R.id.step_line_1_to_2).setVisibility(VISIBLE);
        findViewById(R.id.step_number_2).setVisibility(VISIBLE);

        findViewById(R.id.step_line_2_to_3).setVisibility((getMaxStep() > 2) ? VISIBLE : GONE);
        findViewById(R.id.step_number_3).setVisibility((getMaxStep() > 2) ? VISIBLE : GONE);

        findViewById(R.id.step_line_3_to_4).setVisibility((getMaxStep() > 3) ? VISIBLE : GONE);
        findViewById(R.id.step_number_4).setVisibility((getMaxStep() > 3) ? VISIBLE : GONE);

        findViewById(R.id.step_line_4_to_5).setVisibility((getMaxStep() > 4) ? VISIBLE : GONE);
        findViewById(R.id.step_number_5).setVisibility((getMaxStep() > 4) ? VISIBLE : GONE);

        // Steps before the current one get the activated background with no text, the current one
        // the selected background with its number, and later ones the disabled background with
        // their number. Labels are set on all five circles even if gone, so they are correct when
        // shown. A currentStep outside 1 to 5 leaves backgrounds and labels as they were.
        switch(currentStep) {
            case 1: {
                findViewById(R.id.step_number_1).setBackgroundResource(R.drawable.step_number_selected);
                ((TextView) findViewById(R.id.step_number_1)).setText("1");
                findViewById(R.id.step_number_2).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_2)).setText("2");
                findViewById(R.id.step_number_3).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_3)).setText("3");
                findViewById(R.id.step_number_4).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_4)).setText("4");
                findViewById(R.id.step_number_5).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_5)).setText("5");
                break;
            }

            case 2: {
                findViewById(R.id.step_number_1).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_1)).setText("");
                findViewById(R.id.step_number_2).setBackgroundResource(R.drawable.step_number_selected);
                ((TextView) findViewById(R.id.step_number_2)).setText("2");
                findViewById(R.id.step_number_3).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_3)).setText("3");
                findViewById(R.id.step_number_4).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_4)).setText("4");
                findViewById(R.id.step_number_5).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_5)).setText("5");
                break;
            }

            case 3: {
                findViewById(R.id.step_number_1).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_1)).setText("");
                findViewById(R.id.step_number_2).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_2)).setText("");
                findViewById(R.id.step_number_3).setBackgroundResource(R.drawable.step_number_selected);
                ((TextView) findViewById(R.id.step_number_3)).setText("3");
                findViewById(R.id.step_number_4).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_4)).setText("4");
                findViewById(R.id.step_number_5).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_5)).setText("5");
                break;
            }

            case 4: {
                findViewById(R.id.step_number_1).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_1)).setText("");
                findViewById(R.id.step_number_2).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_2)).setText("");
                findViewById(R.id.step_number_3).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_3)).setText("");
                findViewById(R.id.step_number_4).setBackgroundResource(R.drawable.step_number_selected);
                ((TextView) findViewById(R.id.step_number_4)).setText("4");
                findViewById(R.id.step_number_5).setBackgroundResource(R.drawable.step_number_disabled);
                ((TextView) findViewById(R.id.step_number_5)).setText("5");
                break;
            }

            case 5: {
                findViewById(R.id.step_number_1).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_1)).setText("");
                findViewById(R.id.step_number_2).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_2)).setText("");
                findViewById(R.id.step_number_3).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_3)).setText("");
                findViewById(R.id.step_number_4).setBackgroundResource(R.drawable.step_number_activated);
                ((TextView) findViewById(R.id.step_number_4)).setText("");
                findViewById(R.id.step_number_5).setBackgroundResource(R.drawable.step_number_selected);
                ((TextView) findViewById(R.id.step_number_5)).setText("5");
                break;
            }
        }
    }

    /**
     * Reset the step numbers on the view
     */
    public void resetStepView() {
        // Circle 1 is made INVISIBLE rather than GONE, so it still takes up layout space while the
        // rest collapse.
        findViewById(R.id.step_number_1).setVisibility(INVISIBLE);
        findViewById(R.id.step_line_1_to_2).setVisibility(GONE);
        findViewById(R.id.step_number_2).setVisibility(GONE);

        findViewById(R.id.step_line_2_to_3).setVisibility(GONE);
        findViewById(R.id.step_number_3).setVisibility(GONE);

        findViewById(R.id.step_line_3_to_4).setVisibility(GONE);
        findViewById(R.id.step_number_4).setVisibility(GONE);

        findViewById(R.id.step_line_4_to_5).setVisibility(GONE);
        findViewById(R.id.step_number_5).setVisibility(GONE);
        // The visible state is not redrawn here; the view stays hidden until drawStepNumbers runs,
        // for example on the next focus gain or step change.
        currentStep = 1;
    }

    /**
     * Get the max step number for the view
     */
    public int getMaxStep() {
        return maxStep;
    }

    /**
     * Set the max step number for the view
     */
    public void setMaxStep(int maxStep) {
        // Neither redraws nor clamps currentStep; the new value shows on the next drawStepNumbers
        // call.
        this.maxStep = maxStep;
    }
}
