/*
 * Base prompt panel: a vertical, centered LinearLayout showing an optional image above a text
 * label, both styled from XML attributes with resource defaults. The constructor runs init, which
 * reads the attributes, sets the background and adds the two children. Subclasses add their own
 * views after these two. The setters change the children directly and leave the fields read in
 * init unchanged.
 */
package com.prirovik.widgets.prompt;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirovik.widgets.R;

public class PromptView extends LinearLayout {

    private ImageView iv;
    private TextView tv;

    private int promptBackgroundColor;

    private int promptImage;

    private CharSequence promptText;
    private float promptTextSize;
    private int promptTextColor;
    private int promptTextMarginLeft;
    private int promptTextMarginTop;
    private int promptTextMarginRight;

    public PromptView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * This init is private, so a subclass's own init does not replace it. It runs first, from the
     * PromptView constructor, before any subclass code.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PromptView);

        promptBackgroundColor = array.getColor(
                R.styleable.PromptView_promptBackgroundColor,
                getResources().getColor(R.color.white_color));

        // -1 marks a missing attribute. The check below sets an image only for positive ids, so
        // without one the ImageView is added empty.
        promptImage = array.getResourceId(R.styleable.PromptView_promptImage, -1);

        // null when absent, which leaves the label empty.
        promptText = array.getText(R.styleable.PromptView_promptText);
        // A pixel size, applied below with COMPLEX_UNIT_PX.
        promptTextSize = array.getDimensionPixelSize(
                R.styleable.PromptView_promptTextSize,
                getResources().getDimensionPixelSize(R.dimen.prompt_default_text_size));
        promptTextColor = array.getColor(
                R.styleable.PromptView_promptTextColor,
                getResources().getColor(R.color.prompt_default_text_color));
        promptTextMarginLeft = array.getDimensionPixelSize(
                R.styleable.PromptView_promptTextMarginLeft,
                getResources().getDimensionPixelSize(R.dimen.prompt_default_text_margin_left));
        promptTextMarginTop = array.getDimensionPixelSize(
                R.styleable.PromptView_promptTextMarginTop,
                getResources().getDimensionPixelSize(R.dimen.prompt_default_text_margin_top));
        promptTextMarginRight = array.getDimensionPixelSize(
                R.styleable.PromptView_promptTextMarginRight,
                getResources().getDimensionPixelSize(R.dimen.prompt_default_text_margin_right));
        array.recycle();


        setOrientation(LinearLayout.VERTICAL);

        setGravity(Gravity.CENTER);
        setBackgroundColor(promptBackgroundColor);

        iv = new ImageView(context);

        if (promptImage > 0)
            iv.setImageResource(promptImage);

        addView(iv);

        tv = new TextView(context);

        tv.setText(promptText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptTextSize);
        tv.setTextColor(promptTextColor);
        tv.setGravity(Gravity.CENTER);

        // WRAP_CONTENT in both directions, so the label is as wide as its text and the parent's
        // center gravity places it. The margins come from the XML or from the prompt_default_*
        // dimensions.
        LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = promptTextMarginLeft;
        tvParams.topMargin = promptTextMarginTop;
        tvParams.rightMargin = promptTextMarginRight;

        tv.setLayoutParams(tvParams);

        addView(tv);
    }


    public void setPromptImage(int promptImage) {
        iv.setImageResource(promptImage);
    }

    /**
     * Takes a string resource id.
     */
    public void setPromptText(int promptText) {
        tv.setText(promptText);
    }

    /**
     * Uses sp units through the one-argument setTextSize, not the pixel units from init.
     */
    public void setPromptTextSize(float promptTextSize) {
        tv.setTextSize(promptTextSize);
    }

    public void setPromptTextColor(int promptTextColor) {
        tv.setTextColor(promptTextColor);
    }

    /**
     * Each margin setter edits the params created in init and reassigns them, so the other margins
     * stay as they were.
     */
    public void setPromptTextMarginLeft(int promptTextMarginLeft) {
        LayoutParams tvParams = (LayoutParams) tv.getLayoutParams();
        tvParams.leftMargin = promptTextMarginLeft;
        tv.setLayoutParams(tvParams);
    }

    public void setPromptTextMarginTop(int promptTextMarginTop) {
        LayoutParams tvParams = (LayoutParams) tv.getLayoutParams();
        tvParams.topMargin = promptTextMarginTop;
        tv.setLayoutParams(tvParams);
    }

    public void setPromptTextMarginRight(int promptTextMarginRight) {
        LayoutParams tvParams = (LayoutParams) tv.getLayoutParams();
        tvParams.rightMargin = promptTextMarginRight;
        tv.setLayoutParams(tvParams);
    }

    /**
     * Sets all three margins with a single layout update; this class never sets a bottom margin.
     */
    public void setPromptTextMargin(int leftMargin, int topMargin, int rightMargin) {
        LayoutParams tvParams = (LayoutParams) tv.getLayoutParams();
        tvParams.leftMargin = leftMargin;
        tvParams.topMargin = topMargin;
        tvParams.rightMargin = rightMargin;
        tv.setLayoutParams(tvParams);
    }
}
