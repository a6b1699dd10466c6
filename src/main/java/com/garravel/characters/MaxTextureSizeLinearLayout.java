/*
 * Reads the canvas's maximum bitmap width and height into TextureLimits during the first draw. The
 * constructors turn drawing on so onDraw runs, and onDraw turns it off after one pass.
 */
package com.garravel.characters;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so without this the limits would never be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The limits are only known from a hardware-accelerated canvas; draw once to read them
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // This runs after the first pass whether or not the canvas was accelerated, so an
        // unaccelerated first draw leaves TextureLimits unchanged.
        setWillNotDraw(true);
    }
}
