/*
 * Sizes an ImageView from its drawable's aspect ratio. The constructor reads which dimensions to
 * fix, plus an optional ancestor id and two scale factors, from styled attributes. onMeasure first
 * works out the space available inside the padding, can shrink it to a fraction of a chosen
 * ancestor's size, then derives the fixed dimension or dimensions from the drawable's intrinsic
 * size. Each case without enough data falls back to ImageView's own measuring.
 */
package com.garravel.characters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags are fixed at construction; when both are set, the image is fitted inside the
     * available box at its own aspect ratio.
     */
    private final boolean fixWidthToRatio;
    private final boolean fixHeightToRatio;
    /**
     * An id of -1 means no ancestor limits the size.
     */
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load the attributes
        TypedArray attrArray = context.obtainStyledAttributes(attrs,
                ResourceIds.styleable.AspectRatioImageView, defStyle, 0);

        // The attribute is a bit set: 1 fixes the width, 2 fixes the height, and 3 fixes both.
        int fixed = attrArray.getInt(0, 0);
        fixWidthToRatio = (fixed & 1) == 1;
        fixHeightToRatio = (fixed & 2) == 2;

        ratioViewId = attrArray.getResourceId(2, -1);
        widthRatio = attrArray.getFloat(3, 1.0f);
        heightRatio = attrArray.getFloat(1, 1.0f);

        attrArray.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - (double)paddingX;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - (double)paddingY;

        // The ancestor search runs only when an ancestor id is set and at least one scale factor
        // differs from 1.0, since factors of 1.0 are treated as no limit.
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = getParent() instanceof View ? (View)getParent() : null;
            while (parent != null) {
                if (parent.getId() == ratioViewId) {
                    // Found the ratio parent
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double pw;
                        // A positive layout width is an explicit pixel size; match_parent and
                        // wrap_content are negative constants, so the ancestor's measured width is
                        // used instead.
                        if (lp.width > 0) {
                            pw = lp.width * widthRatio - paddingX;
                        } else {
                            pw = parent.getMeasuredWidth() * widthRatio - paddingX;
                        }

                        double ph;
                        if (lp.height > 0) {
                            ph = lp.height * heightRatio - paddingY;
                        } else {
                            ph = parent.getMeasuredHeight() * heightRatio - paddingY;
                        }

                        // The ancestor can only tighten the limit, never loosen it. Example:
                        // ancestor 400 px wide, widthRatio 0.5 and 20 px padding give pw = 180;
                        // with 300 px available, parentWidth becomes 180.
                        if (pw > 0.0 && parentWidth > pw) {
                            parentWidth = pw;
                        }

                        if (ph > 0.0 && parentHeight > ph) {
                            parentHeight = ph;
                        }
                    }

                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fixWidthToRatio && fixHeightToRatio) {
                // Fix both width and height to ratio
                double drawWidth = drawable.getIntrinsicWidth();
                double drawHeight = drawable.getIntrinsicHeight();

                if (drawWidth > 0.0 && drawHeight > 0.0) {

                    // Scale the drawable width/height to fit
                    double xScale = Math.abs(parentWidth / drawWidth);
                    double yScale = Math.abs(parentHeight / drawHeight);
                    // Taking the smaller scale makes the image fit both limits. Example: a 200x100
                    // drawable in a 300x300 space gives xScale 1.5 and yScale 3.0, so scale is
                    // 1.5. Math.abs keeps the scale non-negative if padding exceeds the spec size.
                    double scale = Math.min(xScale, yScale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel. The example
                    // gives 300x150, plus padding, both measured EXACTLY.
                    int width = (int)(drawWidth * scale + 0.5) + paddingX;
                    int height = (int)(drawHeight * scale + 0.5) + paddingY;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Not enough information to fix either width or height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (fixWidthToRatio) {
                // Only fix width to ratio
                double drawWidth = drawable.getIntrinsicWidth();

                if (drawWidth > 0.0) {

                    // The width spec stays as given, and the height follows the ratio: 300 px
                    // available for a 200x100 drawable gives (300 * 100) / 200 + 0.5, which
                    // truncates to 150, then padding is added.
                    int height = (int)((parentWidth * drawable.getIntrinsicHeight()) / drawWidth + 0.5);

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height + paddingY, MeasureSpec.EXACTLY));
                } else {
                    // Not enough information to fix width
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (fixHeightToRatio) {
                // Only fix height to ratio
                double drawHeight = drawable.getIntrinsicHeight();

                if (drawHeight > 0.0) {

                    // This mirrors the width case: the width is derived from the available height
                    // times intrinsic width over intrinsic height, while the height spec passes
                    // through unchanged.
                    int width = (int)((parentHeight * drawable.getIntrinsicWidth()) / drawHeight + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // Not enough information to fix height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {
                // Nothing to fix
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            // No drawable
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


}
