// Small stand-in written for this project for the unserved library biz.kasual.materialnumberpicker, with only the members the app calls.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * A NumberPicker configured through {@link Builder}: range, value, wrapping, background colour,
 * focusability and text colour/size. The separator colour is kept but not drawn, since the
 * platform picker offers no public way to tint its divider.
 */
public class MaterialNumberPicker extends NumberPicker {

    private int separatorColor = Color.TRANSPARENT;
    private int textColor = Color.BLACK;
    private float textSize = 0f;

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    private void applySeparatorColor(int color) {
        separatorColor = color;
    }

    /** Text colour and size (in sp) for the selected value and, where the platform allows, the wheel. */
    private void applyText(int color, float sizeSp) {
        textColor = color;
        textSize = sizeSp;
        float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(color);
            if (sizePx > 0) setTextSize(sizePx);
        }
        applyToInput(this, color, sizePx);
        invalidate();
    }

    private static void applyToInput(ViewGroup group, int color, float sizePx) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                EditText input = (EditText) child;
                input.setTextColor(color);
                if (sizePx > 0) input.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            } else if (child instanceof ViewGroup) {
                applyToInput((ViewGroup) child, color, sizePx);
            }
        }
    }

    /** Chained settings applied to a new picker by {@link #build()}. */
    public static class Builder {
        private final Context context;
        private int minValue = 0;
        private int maxValue = 10;
        private int defaultValue = 0;
        private int backgroundColor = Color.TRANSPARENT;
        private int separatorColor = Color.TRANSPARENT;
        private int textColor = Color.BLACK;
        private float textSize = 0f;
        private boolean enableFocusability = false;
        private boolean wrapSelectorWheel = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder minValue(int minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder maxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder defaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder separatorColor(int color) {
            this.separatorColor = color;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        /** Text size in sp. */
        public Builder textSize(float size) {
            this.textSize = size;
            return this;
        }

        /** When false, the picker's text field cannot take focus (no keyboard input). */
        public Builder enableFocusability(boolean enable) {
            this.enableFocusability = enable;
            return this;
        }

        public Builder wrapSelectorWheel(boolean wrap) {
            this.wrapSelectorWheel = wrap;
            return this;
        }

        public MaterialNumberPicker build() {
            MaterialNumberPicker picker = new MaterialNumberPicker(context);
            picker.setMinValue(minValue);
            picker.setMaxValue(Math.max(minValue, maxValue));
            picker.setValue(Math.min(Math.max(defaultValue, minValue), Math.max(minValue, maxValue)));
            picker.setWrapSelectorWheel(wrapSelectorWheel);
            picker.setBackgroundColor(backgroundColor);
            picker.setDescendantFocusability(enableFocusability
                    ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.applySeparatorColor(separatorColor);
            picker.applyText(textColor, textSize);
            return picker;
        }
    }
}
