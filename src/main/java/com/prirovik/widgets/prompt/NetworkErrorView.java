/*
 * Network-error prompt: a PromptView image and text with a reload button appended beneath them.
 * The superclass constructor builds the image and text first. This class's init then reads its own
 * attributes, builds the button and hides the whole view. Button clicks are forwarded to a
 * listener that may be set at any time.
 */
package com.prirovik.widgets.prompt;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.prirovik.widgets.R;

public class NetworkErrorView extends PromptView {

    private Button reloadButton;

    private int reloadButtonBackground;
    private int reloadButtonWidth;
    private int reloadButtonHeight;
    private int reloadButtonMarinTop;

    private CharSequence reloadButtonText;
    private int reloadButtonTextSize;
    private int reloadButtonTextColor;

    private ReloadButtonClickListener reloadButtonClickListener;


    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Reads only the NetworkErrorView styleable, because PromptView already read its own
        // attributes from the same AttributeSet in its constructor.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NetworkErrorView);

        reloadButtonWidth = array.getDimensionPixelSize(
                R.styleable.NetworkErrorView_reloadButtonWidth,
                getResources().getDimensionPixelSize(R.dimen.network_error_default_reload_button_width));
        reloadButtonHeight = array.getDimensionPixelSize(
                R.styleable.NetworkErrorView_reloadButtonHeight,
                getResources().getDimensionPixelSize(R.dimen.network_error_default_reload_button_height));
        // Holds a resource id rather than a color, since it is passed to setBackgroundResource;
        // the default is a drawable.
        reloadButtonBackground = array.getResourceId(
                R.styleable.NetworkErrorView_reloadButtonBackground,
                R.drawable.network_error_reload_button_bg);
        reloadButtonMarinTop = array.getDimensionPixelSize(
                R.styleable.NetworkErrorView_reloadButtonMarinTop,
                getResources().getDimensionPixelSize(R.dimen.network_error_default_reload_button_margin_top));

        // Unlike the other attributes, getText has no default here, so a missing or empty value is
        // replaced by the network_error_reload string.
        reloadButtonText = array.getText(R.styleable.NetworkErrorView_reloadButtonText);
        if(TextUtils.isEmpty(reloadButtonText)) {
            reloadButtonText = getResources().getText(R.string.network_error_reload);
        }
        // Kept in pixels and applied with COMPLEX_UNIT_PX, so no sp scaling happens.
        reloadButtonTextSize = array.getDimensionPixelSize(
                R.styleable.NetworkErrorView_reloadButtonTextSize,
                getResources().getDimensionPixelSize(R.dimen.network_error_default_reload_button_text_size));
        reloadButtonTextColor = array.getColor(
                R.styleable.NetworkErrorView_reloadButtonTextColor,
                getResources().getColor(R.color.black_color));
        array.recycle();

        reloadButton = new Button(context);
        reloadButton.setGravity(Gravity.CENTER);
        reloadButton.setBackgroundResource(reloadButtonBackground);
        reloadButton.setText(reloadButtonText);
        reloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, reloadButtonTextSize);
        reloadButton.setTextColor(reloadButtonTextColor);
        // Shows the text in its given case instead of any all-caps style the theme applies to
        // buttons.
        reloadButton.setAllCaps(false);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets clicks made before a listener is set pass without effect.
                if(reloadButtonClickListener != null) {
                    reloadButtonClickListener.onClick(v);
                }
            }
        });

        // The LinearLayout params carry the top margin that separates the button from the prompt
        // text above it.
        LayoutParams reloadButtonParams = new LayoutParams(reloadButtonWidth, reloadButtonHeight);
        reloadButtonParams.topMargin = reloadButtonMarinTop;
        reloadButton.setLayoutParams(reloadButtonParams);

        addView(reloadButton);

        // Hidden until the caller shows it, like DataEmptyView.
        setVisibility(View.GONE);
    }

    public void setReloadButtonBackground(int reloadButtonBackground) {
        reloadButton.setBackgroundResource(reloadButtonBackground);
    }

    /**
     * Takes a string resource id.
     */
    public void setReloadButtonText(int reloadButtonText) {
        reloadButton.setText(reloadButtonText);
    }

    /**
     * The one-argument setTextSize uses sp units, whereas init applied pixels.
     */
    public void setReloadButtonTextSize(float reloadButtonTextSize) {
        reloadButton.setTextSize(reloadButtonTextSize);
    }

    public void setReloadButtonTextColor(int reloadButtonTextColor) {
        reloadButton.setTextColor(reloadButtonTextColor);
    }

    /**
     * Edits the params set in init in place and reassigns them, so the button is laid out again.
     */
    public void setReloadButtonWidthAndHeight(int reloadButtonWidth, int reloadButtonHeight) {
        LayoutParams reloadButtonParams = (LayoutParams) reloadButton.getLayoutParams();
        reloadButtonParams.width = reloadButtonWidth;
        reloadButtonParams.height = reloadButtonHeight;
        reloadButton.setLayoutParams(reloadButtonParams);
    }

    public void setReloadButtonMarinTop(int reloadButtonMarinTop) {
        LayoutParams reloadButtonParams = (LayoutParams) reloadButton.getLayoutParams();
        reloadButtonParams.topMargin = reloadButtonMarinTop;
        reloadButton.setLayoutParams(reloadButtonParams);
    }

    public void setReloadButtonClickListener(ReloadButtonClickListener reloadButtonClickListener) {
        this.reloadButtonClickListener = reloadButtonClickListener;
    }

    public interface ReloadButtonClickListener {
        void onClick(View v);
    }
}
