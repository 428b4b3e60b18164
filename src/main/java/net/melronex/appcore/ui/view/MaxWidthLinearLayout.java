/*
 * LinearLayout whose measure specs are clamped before normal measuring, first to fixed pixel
 * maxima and then to fractions of the parent's last measured size. Limits and fractions come from
 * XML attributes or setters; the setters only store the value, so a new limit applies at the next
 * measure pass.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melronex.appcore.R;

/**
 * A layout which measures itself less or equal to a given max dimension and, optionally, to a fraction of its
 * parent's size.
 */
public class MaxWidthLinearLayout extends LinearLayout {

    /**
     * Integer.MAX_VALUE means no limit; zero or negative values are ignored as well.
     */
    private int maxHeight = Integer.MAX_VALUE;
    private int maxWidth = Integer.MAX_VALUE;

    /**
     * Fraction of the parent's measured size; 1.0 turns the relative check off.
     */
    private float relativeHeight = 1.0f;
    private float relativeWidth = 1.0f;

    public MaxWidthLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray styledAttributes = getContext().obtainStyledAttributes(attributeSet,
                R.styleable.MaxWidthLinearLayout);

        maxHeight = styledAttributes.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxHeight, Integer.MAX_VALUE);
        maxWidth = styledAttributes.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
        relativeHeight = styledAttributes.getFloat(R.styleable.MaxWidthLinearLayout_relativeHeight, 1.0f);
        relativeWidth = styledAttributes.getFloat(R.styleable.MaxWidthLinearLayout_relativeWidth, 1.0f);

        styledAttributes.recycle();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public float getRelativeHeight() {
        return relativeHeight;
    }

    public float getRelativeWidth() {
        return relativeWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Example: maxWidth 800 with an offered width of 1080 gives a width spec of 800 in the
        // original mode.
        if (maxWidth > 0 && maxWidth < Integer.MAX_VALUE && maxWidth < specSize) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
            specSize = MeasureSpec.getSize(widthMeasureSpec);
        }
        // maxHeight applies when it is below the offered height, or to an unspecified height. An
        // exact height stays exact, any other becomes AT_MOST.
        if (maxHeight > 0 && maxHeight < Integer.MAX_VALUE && (maxHeight < specSizeHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        // Parent sizes come from the parent's most recent measurement, not from this pass.
        int parentWidth = ((ViewGroup) getParent()).getMeasuredWidth();
        int parentHeight = ((ViewGroup) getParent()).getMeasuredHeight();
        if (parentWidth > 0 && parentHeight > 0) {
            // Example: relativeWidth 0.5 under a 1080 px parent with maxWidth 800 gives min(800,
            // 540) = 540, which replaces the 800 spec because 800 > 540.
            int availableWidthInt = (int) Math.min((float) maxWidth, parentWidth * relativeWidth);
            int availableHeightInt = (int) Math.min((float) maxHeight, parentHeight * relativeHeight);
            // adjust width
            if (this.relativeWidth != 1.0f && specSize > parentWidth * this.relativeWidth) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(availableWidthInt, MeasureSpec.getMode(widthMeasureSpec));
            }
            // adjust height
            if (this.relativeHeight != 1.0f)
                if (specSizeHeight > parentHeight * this.relativeHeight) {
                    // Example: relativeHeight 0.8 under a 1000 px parent with no maxHeight gives
                    // 800; an offered 1000 exceeds it, so the spec becomes 800 in its original
                    // mode.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(availableHeightInt,
                            specSizeHeight < availableHeightInt ? MeasureSpec.EXACTLY
                                    : MeasureSpec.getMode(heightMeasureSpec));
                }
        } else {
            // Parent not measured yet: the relative limits are skipped for this pass and another
            // layout is requested so they can apply once the parent has a size.
            getParent().requestLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setRelativeHeight(float height) {
        this.relativeHeight = height;
    }

    public void setRelativeWidth(float width) {
        this.relativeWidth = width;
    }

}
