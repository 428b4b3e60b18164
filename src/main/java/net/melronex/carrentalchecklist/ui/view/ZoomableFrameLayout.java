package net.melronex.carrentalchecklist.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children the user zooms with a pinch and pans with a drag. The children are
 * scaled from their top left corner, so a point on screen maps back to a child as
 * (screen - child's screen location) / getScale().
 */
public class ZoomableFrameLayout extends FrameLayout {
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private float scale = 1f;
    private float panX = 0f;
    private float panY = 0f;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    public ZoomableFrameLayout(Context context) {
        this(context, null);
    }

    public ZoomableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // The point under the fingers stays in place.
                panX = detector.getFocusX() - (detector.getFocusX() - panX) * newScale / scale;
                panY = detector.getFocusY() - (detector.getFocusY() - panY) * newScale / scale;
                scale = newScale;
                applyZoom();
                return true;
            }
        });
    }

    public float getScale() {
        return scale;
    }

    public void resetZoom() {
        scale = 1f;
        panX = panY = 0f;
        applyZoom();
    }

    /**
     * Takes the gesture from the children once a second finger comes down or the finger moves
     * further than a tap.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
            downY = lastY = ev.getY();
        }
        scaleDetector.onTouchEvent(ev);
        return ev.getPointerCount() > 1 || Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pan goes on from the finger that stays down.
                int index = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(index);
                lastY = ev.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    panX += ev.getX() - lastX;
                    panY += ev.getY() - lastY;
                    applyZoom();
                }
                lastX = ev.getX();
                lastY = ev.getY();
                break;
        }
        return true;
    }

    private void applyZoom() {
        // The content never leaves a gap inside the view.
        panX = Math.max(getWidth() * (1f - scale), Math.min(0f, panX));
        panY = Math.max(getHeight() * (1f - scale), Math.min(0f, panY));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(0f);
            child.setPivotY(0f);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(panX + child.getLeft() * (scale - 1f));
            child.setTranslationY(panY + child.getTop() * (scale - 1f));
        }
    }
}
