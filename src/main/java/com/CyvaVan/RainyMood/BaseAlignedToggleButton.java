package com.CyvaVan.RainyMood;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A ToggleButton whose baseline is its full height, as getBaseline below reports. The constructors
 * only pass their arguments through to ToggleButton.
 */
public class BaseAlignedToggleButton extends ToggleButton {

    public BaseAlignedToggleButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseAlignedToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAlignedToggleButton(Context context) {
        super(context);
    }

    @Override
    public int getBaseline() {
        // Report the bottom edge as the baseline, so baseline alignment
        // lines the buttons up at their bottoms.
        return getHeight();
    }

}
