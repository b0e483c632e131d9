/*
 * Title bar with a back icon, a text label and a divider, all inflated from a layout into this
 * vertical LinearLayout. Both constructors call init, which looks up the child views that the
 * setters then act on.
 */
package com.prirovik.videos.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirovik.videos.R;

public class VideosBackTextTitleBar extends LinearLayout {
	private BackClickListener backClickListener;

	private ImageView back;
	private TextView text;
	private View divider;

	public VideosBackTextTitleBar(Context context) {
		super(context);
		init();
	}

	public VideosBackTextTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundResource(R.color.white_color);
		setOrientation(LinearLayout.VERTICAL);
		inflate(getContext(), R.layout.videos_widget_back_text_title_bar, this);

		back = (ImageView) findViewById(R.id.back);
		// The listener is read on every click, so it may be set or replaced after construction;
		// with none set, clicks do nothing.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backClickListener != null) {
					backClickListener.onClick(v);
				}
			}
		});
		text = (TextView) findViewById(R.id.text);
		divider = findViewById(R.id.divider);
	}

	public void setBackClickListener(BackClickListener backClickListener) {
		this.backClickListener = backClickListener;
	}

	public void setText(String value) {
		text.setText(value);
	}

	/**
	 * Takes a View visibility constant such as View.GONE.
	 */
	public void setDividerVisibility(int visibility) {
		divider.setVisibility(visibility);
	}

	public interface BackClickListener {
		public void onClick(View v);
	}
}
