/*
 * Centered vertical panel with a spinning progress wheel above a text label, styled from XML
 * attributes with resource defaults. init reads every attribute once, builds the wheel and then
 * the label, and hides the whole panel until a caller shows it. The setters change the child views
 * directly and leave the fields read in init unchanged. setProgressWidthAndHeight is the one
 * exception: it reapplies the stored wheel size.
 */
package com.prirovik.widgets.prompt;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.prirovik.widgets.R;

public class LoadProgressView extends LinearLayout {

    private ProgressWheel pw;

    private int progressWidth;
    private int progressHeight;
    private int progressColor;
    private boolean progressIndeterminate;


    private TextView tv;
    private int progressTextColor;
    private CharSequence progressText;
    private float progressTextSize;
    private int progressTextMarginLeft;
    private int progressTextMarginRight;

    private int progressBackgroundColor;

    public LoadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        setGravity(Gravity.CENTER);

        // Attributes missing from the XML fall back to the dimension and color resources given as
        // second arguments. The array is recycled only after the last attribute has been read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LoadProgressView);
        progressWidth = array.getDimensionPixelSize(
                R.styleable.LoadProgressView_progressWidth,
                getResources().getDimensionPixelSize(R.dimen.loading_progress_view_default_progress_width));

        progressHeight = array.getDimensionPixelSize(
                R.styleable.LoadProgressView_progressHeight,
                getResources().getDimensionPixelSize(R.dimen.loading_progress_view_default_progress_height));

        progressColor = array.getColor(
                R.styleable.LoadProgressView_progressColor,
                getResources().getColor(R.color.primary_color));

        // Defaults to true, so the wheel spins unless the XML turns spinning off.
        progressIndeterminate = array.getBoolean(R.styleable.LoadProgressView_progressIndeterminate, true);

        // The wheel receives the same AttributeSet as this view; its size and bar color are then
        // set from the values read above.
        pw = new ProgressWheel(context, attrs);
        pw.setId(R.id.widget_progress_wheel);
        LayoutParams progressWheelParams = new LayoutParams(progressWidth, progressHeight);
        pw.setLayoutParams(progressWheelParams);
        pw.setBarColor(progressColor);
        if (progressIndeterminate) {
            pw.spin();
        }

        addView(pw);

        progressBackgroundColor = array.getColor(
                R.styleable.LoadProgressView_progressBackgroundColor,
                getResources().getColor(R.color.white_color));

        // getText returns null when the attribute is missing, which leaves the label empty.
        progressText = array.getText(R.styleable.LoadProgressView_progressText);
        // Read as whole pixels and applied with COMPLEX_UNIT_PX below, so the size is not scaled a
        // second time.
        progressTextSize = array.getDimensionPixelSize(
                R.styleable.LoadProgressView_progressTextSize,
                getResources().getDimensionPixelSize(R.dimen.prompt_default_text_size));

        progressTextColor = array.getColor(
                R.styleable.LoadProgressView_progressTextColor,
                getResources().getColor(R.color.primary_color));

        progressTextMarginLeft = array.getDimensionPixelSize(
                R.styleable.LoadProgressView_progressTextMarginLeft,
                getResources().getDimensionPixelSize(R.dimen.prompt_default_text_margin_left));

        progressTextMarginRight = array.getDimensionPixelSize(
                R.styleable.LoadProgressView_progressTextMarginRight,
                getResources().getDimensionPixelSize(R.dimen.prompt_default_text_margin_right));
        array.recycle();

        setBackgroundColor(progressBackgroundColor);

        tv = new TextView(context);
        tv.setText(progressText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, progressTextSize);
        tv.setTextColor(progressTextColor);
        tv.setGravity(Gravity.CENTER);

        addView(tv);

        // getLayoutParams is non-null only after addView has given the label LinearLayout's
        // default params. That is why the margins are set after the label is added.
        LayoutParams tvParams = (LayoutParams) tv.getLayoutParams();
        tvParams.leftMargin = progressTextMarginLeft;
        tvParams.rightMargin = progressTextMarginRight;
        tv.setLayoutParams(tvParams);

        // Goes through the override below, which needs pw to be built already.
        setVisibility(View.GONE);
    }


    /**
     * Mirrors the panel's visibility onto the wheel so that both hide and show together.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        pw.setVisibility(visibility);
    }

    /**
     * Reapplies the width and height read from XML in init. It takes no arguments, so it only
     * undoes size changes made to the wheel elsewhere.
     */
    public void setProgressWidthAndHeight() {
        LayoutParams progressWheelParams = (LayoutParams) pw.getLayoutParams();
        progressWheelParams.width = progressWidth;
        progressWheelParams.height = progressHeight;
        pw.setLayoutParams(progressWheelParams);
    }

    /**
     * Stops the wheel first in every case, so false leaves it still and true restarts spinning.
     */
    public void setProgressIndeterminate(boolean progressIndeterminate) {
        pw.stopSpinning();

        if (progressIndeterminate) {
            pw.spin();
        }
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setProgressText(int resource) {
        tv.setText(resource);
    }

    /**
     * The one-argument TextView.setTextSize reads the value as scaled pixels (sp), unlike the
     * pixel size used in init.
     */
    public void setProgressTextSize(float progressTextSize) {
        tv.setTextSize(progressTextSize);
    }

    public void setProgressTextColor(int progressTextColor) {
        tv.setTextColor(progressTextColor);
    }

    public void setProgressTextMarginLeft(int progressTextMarginLeft) {
        LayoutParams tvParams = (LayoutParams) tv.getLayoutParams();
        tvParams.leftMargin = progressTextMarginLeft;
        tv.setLayoutParams(tvParams);
    }

    public void setProgressTextMarginRight(int progressTextMarginRight) {
        LayoutParams tvParams = (LayoutParams) tv.getLayoutParams();
        tvParams.rightMargin = progressTextMarginRight;
        tv.setLayoutParams(tvParams);
    }

    /**
     * Sets both horizontal margins with a single layout update.
     */
    public void setProgressTextMargin(int leftMargin, int rightMargin) {
        LayoutParams tvParams = (LayoutParams) tv.getLayoutParams();
        tvParams.leftMargin = leftMargin;
        tvParams.rightMargin = rightMargin;
        tv.setLayoutParams(tvParams);
    }

    /**
     * Changes only the view background; progressBackgroundColor keeps its XML value.
     */
    public void setProgressBackgroundColor(int progressBackgroundColor) {
        setBackgroundColor(progressBackgroundColor);
    }
}
