/*
 * A constraint-layout helper widget that holds padding, a measured size and a validated flag for a
 * group of child widgets, and measures those children through the parent container's measurer.
 * Padding has left, right, start and end forms. The side setters and resolvePaddingDirection all
 * write resolvedLeft and resolvedRight, so the last such call decides which value each side keeps.
 * updateConstraints marks every child as placed by a virtual layout. measureWidget and
 * measureChildren share one reusable Measure record: it is filled as input, passed to the
 * measurer, and its results are copied back into the child.
 */
package layout;

import java.util.HashSet;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Guideline;
import androidx.constraintlayout.core.widgets.HelperWidget;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public class WidgetGroup extends HelperWidget {

    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int paddingStart;

    private int paddingEnd;
    // left and right depends on LTR / RTL
    private int resolvedLeft;
    private int resolvedRight;
    private boolean validated;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Reused by every measure call as both input and output. Its results must be read before the
     * next call overwrites them.
     */
    protected BasicMeasure.Measure measure;

    /**
     * Filled lazily from the parent by measureWidget. measureChildren fetches its own measurer on
     * each call and does not set this field.
     */
    BasicMeasure.Measurer measurer;

    public WidgetGroup() {
        this.paddingLeft = 0;
        this.paddingTop = 0;
        this.paddingRight = 0;
        this.paddingBottom = 0;
        this.paddingStart = 0;
        this.paddingEnd = 0;
        this.resolvedLeft = 0;
        this.resolvedRight = 0;
        this.validated = false;
        this.measuredWidth = 0;
        this.measuredHeight = 0;
        this.measure = new BasicMeasure.Measure();
        this.measurer = null;
    }



    /**
     * Stores the size this group reports, which getMeasuredWidth and getMeasuredHeight return.
     */
    public void setMeasuredDimension(final int width, final int height) {
        this.measuredWidth = width;
        this.measuredHeight = height;
    }

    /**
     * Sets all six padding values but neither resolved side. Those change only through the side
     * setters or resolvePaddingDirection.
     */
    public void setPadding(final int padding) {
        this.paddingRight = padding;
        this.paddingLeft = padding;
        this.paddingBottom = padding;
        this.paddingTop = padding;
        this.paddingStart = padding;
        this.paddingEnd = padding;
    }

    public void setPaddingTop(final int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingEnd(final int paddingEnd) {
        this.paddingEnd = paddingEnd;
    }

    public void setPaddingRight(final int paddingRight) {
        // Right padding also becomes the resolved right side immediately.
        this.resolvedRight = (this.paddingRight = paddingRight);
    }

    public void setPaddingBottom(final int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingStart(final int paddingStart) {
        // Start padding is copied to both resolved sides until resolvePaddingDirection assigns it
        // a side. After setPaddingStart(4), setPaddingEnd(10) and resolvePaddingDirection(true),
        // resolvedLeft is 10 and resolvedRight is 4.
        this.resolvedRight = (this.resolvedLeft = (this.paddingStart = paddingStart));
    }

    public void setPaddingLeft(final int paddingLeft) {
        // Left padding becomes the resolved left side immediately, replacing any value that came
        // from start padding.
        this.resolvedLeft = (this.paddingLeft = paddingLeft);
    }

    @Override
    public void updateConstraints(final ConstraintWidgetContainer layoutContainer) {
        // Any container update marks every child as placed by this virtual layout.
        this.invalidateChildren();
    }

    /**
     * Takes effect only when start or end padding is positive, otherwise the resolved values stay
     * as they are. When isRtl is true the sides swap as for right-to-left: end goes to the left, start
     * to the right.
     */
    public void resolvePaddingDirection(final boolean isRtl) {
        if (this.paddingStart > 0 || this.paddingEnd > 0) {
            if (isRtl) {
                this.resolvedLeft = this.paddingEnd;
                this.resolvedRight = this.paddingStart;
            } else {
                this.resolvedLeft = this.paddingStart;
                this.resolvedRight = this.paddingEnd;
            }
        }
    }

    /**
     * Walks the first mWidgetsCount slots of the helper's widget array and flags each non-null
     * child. Null slots are skipped.
     */
    public void invalidateChildren() {
        for (int i = 0; i < super.mWidgetsCount; ++i) {
            final ConstraintWidget layoutElement = super.mWidgets[i];
            if (layoutElement != null) {
                layoutElement.setInVirtualLayout(true);
            }
        }
    }

    public void setBounds(final int left, final int top, final int right, final int bottom) {
    }

    /**
     * Returns true as soon as one of the first mWidgetsCount children is in set, and false for an
     * empty group.
     */
    public boolean containsAnyChild(final HashSet<ConstraintWidget> set) {
        for (int i = 0; i < super.mWidgetsCount; ++i) {
            if (set.contains(super.mWidgets[i])) {
                return true;
            }
        }
        return false;
    }

    public int getMeasuredHeight() {
        return this.measuredHeight;
    }

    public int getMeasuredWidth() {
        return this.measuredWidth;
    }

    public int getPaddingTop() {
        return this.paddingTop;
    }

    public int getResolvedLeft() {
        return this.resolvedLeft;
    }

    public int getResolvedRight() {
        return this.resolvedRight;
    }

    protected void measureWidget(final ConstraintWidget layoutElement, final ConstraintWidget.DimensionBehaviour horizontalBehavior, final int horizontalDimension, final ConstraintWidget.DimensionBehaviour verticalBehavior, final int verticalDimension) {
        // The measurer is fetched from the parent once and cached for later calls. Without one,
        // nothing is measured, as in measureChildren.
        if (this.measurer == null && getParent() != null) {
            this.measurer = ((ConstraintWidgetContainer) getParent()).getMeasurer();
        }
        if (this.measurer == null) {
            return;
        }
        // The inputs are written into the shared record, the measurer fills in its measured
        // fields, and those are copied into the child's width, height and baseline.
        final BasicMeasure.Measure measure = this.measure;
        measure.horizontalBehavior = horizontalBehavior;
        measure.verticalBehavior = verticalBehavior;
        measure.horizontalDimension = horizontalDimension;
        measure.verticalDimension = verticalDimension;
        this.measurer.measure(layoutElement, measure);
        layoutElement.setWidth(this.measure.measuredWidth);
        layoutElement.setHeight(this.measure.measuredHeight);
        layoutElement.setHasBaseline(this.measure.measuredHasBaseline);
        layoutElement.setBaselineDistance(this.measure.measuredBaseline);
    }

    /**
     * Returns false without touching any child when there is no parent or the parent has no
     * measurer. It returns true once the loop has run.
     */
    protected boolean measureChildren() {
        BasicMeasure.Measurer measurer = null;
        if (this.mParent != null) {
            measurer = ((ConstraintWidgetContainer) this.mParent).getMeasurer();
        }
        if (measurer == null) {
            return false;
        }
        for (int i = 0; i < super.mWidgetsCount; ++i) {
            final ConstraintWidget layoutElement = super.mWidgets[i];
            if (layoutElement != null) {
                // Guidelines and null slots are never measured.
                if (!(layoutElement instanceof Guideline)) {
                    ConstraintWidget.DimensionBehaviour horizontalBehavior = layoutElement.getDimensionBehaviour(HORIZONTAL);
                    ConstraintWidget.DimensionBehaviour verticalBehavior = layoutElement.getDimensionBehaviour(VERTICAL);
                    final ConstraintWidget.DimensionBehaviour matchConstraint = ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
                    // A child is skipped only when both axes are MATCH_CONSTRAINT and neither
                    // default is MATCH_CONSTRAINT_WRAP. Otherwise any MATCH_CONSTRAINT axis is
                    // measured as WRAP_CONTENT.
                    if (horizontalBehavior != matchConstraint || layoutElement.mMatchConstraintDefaultWidth == MATCH_CONSTRAINT_WRAP || verticalBehavior != matchConstraint || layoutElement.mMatchConstraintDefaultHeight == MATCH_CONSTRAINT_WRAP) {
                        if (horizontalBehavior == matchConstraint) {
                            horizontalBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                        }
                        if (verticalBehavior == matchConstraint) {
                            verticalBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                        }
                        final BasicMeasure.Measure measure = this.measure;
                        measure.horizontalBehavior = horizontalBehavior;
                        measure.verticalBehavior = verticalBehavior;
                        // The child's current size is passed as the dimension hint for each axis.
                        measure.horizontalDimension = layoutElement.getWidth();
                        measure.verticalDimension = layoutElement.getHeight();
                        measurer.measure(layoutElement, this.measure);
                        layoutElement.setWidth(this.measure.measuredWidth);
                        layoutElement.setHeight(this.measure.measuredHeight);
                        // Unlike measureWidget, this does not copy the has-baseline flag into the
                        // child.
                        layoutElement.setBaselineDistance(this.measure.measuredBaseline);
                    }
                }
            }
        }
        return true;
    }

    public int getPaddingLeft()
    {
        return paddingLeft;
    }


    /**
     * Starts false and changes only through setValidated.
     */
    public boolean isValidated() {
        return this.validated;
    }

    protected void setValidated(final boolean validated) {
        this.validated = validated;
    }
}
