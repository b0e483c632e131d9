/*
 * A PromptView that starts hidden; its image, text and styling come from PromptView, so callers
 * only switch its visibility.
 */
package com.prirovik.widgets.prompt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DataEmptyView extends PromptView {

    public DataEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        setVisibility(View.GONE);
    }
}
