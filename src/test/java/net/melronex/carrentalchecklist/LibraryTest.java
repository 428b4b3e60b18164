package net.melronex.carrentalchecklist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Guideline;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import animation.InterpolatorUtils;
import app.collections.CollectionUtilsKt;
import app.util.StreamUtils;
import layout.WidgetGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library parts that no screen uses: WidgetGroup, CollectionUtilsKt, InterpolatorUtils, StreamUtils. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** Exposes the protected measuring pass. */
    static class Group extends WidgetGroup {
        boolean measure() {
            return measureChildren();
        }
    }

    @Test
    public void widgetGroupMeasuresChildrenThroughItsParentsMeasurer() {
        Group group = new Group();
        ConstraintWidget wrap = new ConstraintWidget(0, 0, 10, 10);
        ConstraintWidget skipped = new ConstraintWidget(0, 0, 10, 10);
        skipped.setHorizontalDimensionBehaviour(DimensionBehaviour.MATCH_CONSTRAINT);
        skipped.setVerticalDimensionBehaviour(DimensionBehaviour.MATCH_CONSTRAINT);
        ConstraintWidget halfMatch = new ConstraintWidget(0, 0, 10, 10);
        halfMatch.setHorizontalDimensionBehaviour(DimensionBehaviour.MATCH_CONSTRAINT);
        Guideline guideline = new Guideline();
        for (ConstraintWidget w : Arrays.asList(wrap, skipped, halfMatch, guideline))
            group.add(w);

        assertFalse("no parent, no measurer", group.measure());

        List<DimensionBehaviour> seen = new ArrayList<>();
        ConstraintWidgetContainer container = new ConstraintWidgetContainer(0, 0, 100, 100);
        container.setMeasurer(new BasicMeasure.Measurer() {
            @Override
            public void measure(ConstraintWidget widget, BasicMeasure.Measure measure) {
                seen.add(measure.horizontalBehavior);
                measure.measuredWidth = measure.horizontalDimension * 2;
                measure.measuredHeight = 7;
            }

            @Override
            public void didMeasures() {
            }
        });
        container.add(group);
        assertTrue(group.measure());
        // Both axes MATCH_CONSTRAINT is skipped, one such axis is measured as WRAP_CONTENT, and
        // guidelines are never measured.
        assertEquals(Arrays.asList(DimensionBehaviour.FIXED, DimensionBehaviour.WRAP_CONTENT), seen);
        assertEquals(20, wrap.getWidth());
        assertEquals(7, halfMatch.getHeight());
        assertEquals(10, skipped.getWidth());

        group.updateConstraints(container);
        assertTrue(wrap.isInVirtualLayout());
        group.setPaddingStart(4);
        group.setPaddingEnd(9);
        group.resolvePaddingDirection(true);
        assertEquals(9, group.getResolvedLeft());
        assertEquals(4, group.getResolvedRight());
        group.setPaddingLeft(3);
        group.setPaddingRight(8);
        group.setPaddingBottom(5);
        assertEquals(3, group.getResolvedLeft());
        assertEquals(8, group.getResolvedRight());
    }

    @Test
    public void collectionUtilsForwardToKotlinCollections() {
        List<Object> list = CollectionUtilsKt.listOf("a", "b", "c");
        assertEquals(2, CollectionUtilsKt.lastIndex(list));
        assertEquals(3, CollectionUtilsKt.findIndex(list, 5));
        assertEquals(5, CollectionUtilsKt.findIndex(() -> list.iterator(), 5));
        assertEquals(Arrays.asList("a", "b", "c", "a"), CollectionUtilsKt.plus(list, Arrays.asList("a")));
        assertEquals(3, CollectionUtilsKt.toSet(CollectionUtilsKt.plus(list, list)).size());
    }

    @Test
    public void interpolatorLerpsRoundAndClamp() {
        assertEquals(3, InterpolatorUtils.lerpInt(0, 10, 0.25f));
        assertEquals(-5, InterpolatorUtils.lerpInt(0, 10, -0.5f));
        assertEquals(5f, InterpolatorUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.4f), 1e-4);
        assertEquals(0f, InterpolatorUtils.clampedLerp(0, 10, 0.5f, 0.5f, 0.5f), 0);
        assertEquals(10f, InterpolatorUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.9f), 0);
    }

    @Test
    public void streamCopyCountsEveryByteAcrossBuffers() throws Exception {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(10000, StreamUtils.copyWithBufferSize(new ByteArrayInputStream(data), out, 3));
        assertArrayEquals(data, out.toByteArray());
        assertEquals(10000, StreamUtils.copyCapped(new ByteArrayInputStream(data), out));
        assertEquals(System.lineSeparator(), StreamUtils.lineSeparator);
    }
}
