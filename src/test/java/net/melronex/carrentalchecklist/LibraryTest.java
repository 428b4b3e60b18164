/*
 * Unit tests for shared layout, collection, animation, stream and view helpers. The nested Group
 * subclass opens WidgetGroup's protected measuring calls, so tests can run them with or without a
 * parent container whose measurer records what it is asked. Other tests measure LoadingImageView
 * and MaxWidthLinearLayout with fixed specs, and load an image over HTTP through a context that
 * records each file it opens. The rest check lerp, the collection helpers and stream copying with
 * exact numbers.
 */
package net.melronex.carrentalchecklist;

import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Guideline;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import animation.InterpolatorUtils;
import app.collections.CollectionUtilsKt;
import app.util.StreamUtils;
import layout.WidgetGroup;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.appcore.ui.view.MaxWidthLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library parts: WidgetGroup, CollectionUtilsKt, InterpolatorUtils, StreamUtils, LoadingImageView, MaxWidthLinearLayout. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** Exposes the protected measuring pass. */
    static class Group extends WidgetGroup {
        /**
         * Returns measureChildren's result, which the tests expect to be false when no measurer
         * can be found through a parent.
         */
        boolean measure() {
            return measureChildren();
        }

        /**
         * Requests a fixed 30 x 40 measure of one widget. The first test uses it to see whether a
         * missing measurer leaves the widget untouched.
         */
        void measureOne(ConstraintWidget widget) {
            measureWidget(widget, DimensionBehaviour.FIXED, 30, DimensionBehaviour.FIXED, 40);
        }
    }

    @Test
    public void widgetGroupWithoutParentMeasurerMeasuresNothing() throws Exception {
        Group group = new Group();
        // This container has no measurer set, so the group has a parent but nothing to measure
        // with.
        new ConstraintWidgetContainer(0, 0, 100, 100).add(group);
        ConstraintWidget child = new ConstraintWidget(0, 0, 10, 10);
        // Runs on a daemon thread joined for at most 10 s, so a hang fails the assertion instead
        // of blocking the run.
        Thread thread = new Thread(() -> group.measureOne(child));
        thread.setDaemon(true);
        thread.start();
        thread.join(10000);
        assertFalse("hangs", thread.isAlive());
        // The width stays at the constructed 10, not the requested 30.
        assertEquals(10, child.getWidth());
    }

    @Test
    public void ratioAndMaxHeightStayInsideTheOfferedSpace() {
        Context context = RuntimeEnvironment.getApplication();
        LoadingImageView image = new LoadingImageView(context, null);
        // Ratio 2 makes the width twice the height. With an exact width of 400 and a height of at
        // most 100, the height cap wins and the width shrinks to 100 × 2 = 200.
        image.setRatio(2);
        image.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(100, AT_MOST));
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
        // Forced vertical derives the height from the width. With a width of at most 100 the
        // height becomes 100 / 2 = 50, even though 400 was offered exactly.
        image.setRatioForceVertical(true);
        image.measure(makeMeasureSpec(100, AT_MOST), makeMeasureSpec(400, EXACTLY));
        assertEquals(50, image.getMeasuredHeight());

        MaxWidthLinearLayout layout = new MaxWidthLinearLayout(context, null);
        new FrameLayout(context).addView(layout);
        layout.addView(new View(context), new LinearLayout.LayoutParams(10, 200));
        layout.setMaxHeight(300);
        // A 200-tall child under an AT_MOST 100 spec still measures 100, because the offered space
        // limits the result.
        layout.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(100, AT_MOST));
        assertEquals(100, layout.getMeasuredHeight());
        layout.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(500, EXACTLY));
        // With an exact 500, the max height of 300 caps the result.
        assertEquals(300, layout.getMeasuredHeight());
    }

    /** Loads, clears with a null URL, lets a stale fetch return over a newer drawable, then sets a bitmap. */
    @Test
    public void loadingImageViewClosesItsFilesAndKeepsTheNewerImage() throws Exception {
        TestSupport.gateway();
        List<FileInputStream> opened = new ArrayList<>();
        // The wrapper records each FileInputStream the view opens, so the test can check that all
        // of them were closed.
        LoadingImageView image = new LoadingImageView(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                FileInputStream in = super.openFileInput(name);
                opened.add(in);
                return in;
            }
        }, null);
        String url = "http://127.0.0.1:8765/img/logo.png";
        image.loadImage(url, null);
        // One load opens two files. Waiting for that count means the loader has finished with them
        // before their channels are checked.
        TestSupport.waitFor(() -> opened.size() == 2);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        for (FileInputStream in : opened)
            assertFalse(in.getChannel().isOpen());

        // A null URL clears the drawable.
        image.setImageUrl(null);
        assertNull(image.getDrawable());
        image.loadImage(url, null);
        // The resource drawable is set while the second load is in flight. After that load has
        // opened its two files, the view must still hold the resource, not the fetched bitmap.
        image.setResourceDrawable(R.drawable.ic_image);
        TestSupport.waitFor(() -> opened.size() == 4);
        assertFalse(image.getDrawable() instanceof BitmapDrawable);
        // A directly set bitmap replaces the resource drawable.
        image.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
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

        // Before being added to a container, the group has no measurer to use.
        assertFalse("no parent, no measurer", group.measure());

        List<DimensionBehaviour> seen = new ArrayList<>();
        ConstraintWidgetContainer container = new ConstraintWidgetContainer(0, 0, 100, 100);
        container.setMeasurer(new BasicMeasure.Measurer() {
            @Override
            public void measure(ConstraintWidget widget, BasicMeasure.Measure measure) {
                seen.add(measure.horizontalBehavior);
                // The stub measurer doubles the requested width and always reports a height of 7,
                // so the results show which widgets it saw: wrap goes from 10 to 20.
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
        // Never measured, so it keeps its constructed width of 10.
        assertEquals(10, skipped.getWidth());

        // updateConstraints marks the group's children as being inside a virtual layout.
        group.updateConstraints(container);
        assertTrue(wrap.isInVirtualLayout());
        group.setPaddingStart(4);
        group.setPaddingEnd(9);
        // Resolving with true swaps start and end: the end padding of 9 goes to the left and the
        // start padding of 4 goes to the right.
        group.resolvePaddingDirection(true);
        assertEquals(9, group.getResolvedLeft());
        assertEquals(4, group.getResolvedRight());
        group.setPaddingLeft(3);
        group.setPaddingRight(8);
        group.setPaddingBottom(5);
        // Explicit left and right padding, set afterwards, replace the values resolved from start
        // and end.
        assertEquals(3, group.getResolvedLeft());
        assertEquals(8, group.getResolvedRight());
    }

    @Test
    public void collectionUtilsForwardToKotlinCollections() {
        List<Object> list = CollectionUtilsKt.listOf("a", "b", "c");
        // lastIndex is size − 1, here 2. For a list, collectionSizeOrDefault returns its real size
        // 3 instead of the default 5.
        assertEquals(2, CollectionUtilsKt.lastIndex(list));
        assertEquals(3, CollectionUtilsKt.collectionSizeOrDefault(list, 5));
        // An Iterable built from a lambda has no size, so the default 5 comes back.
        assertEquals(5, CollectionUtilsKt.collectionSizeOrDefault(() -> list.iterator(), 5));
        assertEquals(Arrays.asList("a", "b", "c", "a"), CollectionUtilsKt.plus(list, Arrays.asList("a")));
        // plus keeps duplicates, giving six elements, while toSet collapses them back to three.
        assertEquals(3, CollectionUtilsKt.toSet(CollectionUtilsKt.plus(list, list)).size());
    }

    @Test
    public void interpolatorLerpsRoundAndClamp() {
        // lerpInt rounds, so 0 + 10 × 0.25 = 2.5 becomes 3. It does not clamp, so t = -0.5 gives
        // -5.
        assertEquals(3, InterpolatorUtils.lerpInt(0, 10, 0.25f));
        assertEquals(-5, InterpolatorUtils.lerpInt(0, 10, -0.5f));
        // clampedLerp maps t from the range 0.2..0.6 onto 0..10. t = 0.4 is halfway and gives 5,
        // and t = 0.9 is past the end and is clamped to 10.
        assertEquals(5f, InterpolatorUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.4f), 1e-4);
        // With an empty range of 0.5..0.5, the result is the start value, 0.
        assertEquals(0f, InterpolatorUtils.clampedLerp(0, 10, 0.5f, 0.5f, 0.5f), 0);
        assertEquals(10f, InterpolatorUtils.clampedLerp(0, 10, 0.2f, 0.6f, 0.9f), 0);
    }

    @Test
    public void streamCopyCountsEveryByteAcrossBuffers() throws Exception {
        // The bytes cycle through every byte value, and a 3-byte buffer makes the last read
        // partial: 10000 = 3 × 3333 + 1.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(10000, StreamUtils.copyWithBufferSize(new ByteArrayInputStream(data), out, 3));
        assertArrayEquals(data, out.toByteArray());
        // copyCapped on the same 10000 bytes also reports the full count.
        assertEquals(10000, StreamUtils.copyCapped(new ByteArrayInputStream(data), out));
        assertEquals(System.lineSeparator(), StreamUtils.lineSeparator);
    }
}
