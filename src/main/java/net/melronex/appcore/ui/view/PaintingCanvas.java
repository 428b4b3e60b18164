/*
 * A drawing surface that records finger strokes into one Path, shows them on screen, and places a
 * small clear button in the top-end corner. Each touch adds a point to the path and widens a
 * padded bounding box around everything drawn so far. onDraw paints the path on screen. getBitmap
 * and getImage paint the same path again onto an offscreen bitmap, crop it to that box, and return
 * a Bitmap or PNG bytes. clear empties both the path and the box, so the export methods return
 * null until new strokes arrive.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import net.melronex.appcore.R;

import java.io.ByteArrayOutputStream;

public class PaintingCanvas extends FrameLayout
{
    private Paint paint;
    private Path path;

    private int strokeWidth = 5;

    private Point minPoint, maxPoint;
    private Float lastX, lastY;

    public PaintingCanvas(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A FrameLayout skips onDraw by default, so without this call the path would never be
        // painted.
        setWillNotDraw(false);

        paint = new Paint();
        path = new Path();

        // The one Paint is used for both the screen and the exports, so any change made through
        // getPaint shows up in both.
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);

        // The button is a child view and is not part of the path, so it never appears in exported
        // images.
        Button clearBtn = new Button(context);
        clearBtn.setText(R.string.clearLabel);
        clearBtn.setTextColor(Color.BLACK);
        clearBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        clearBtn.setBackgroundColor(Color.TRANSPARENT);
        clearBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clear();
            }
        });

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.END;

        addView(clearBtn);
        clearBtn.setLayoutParams(params);
    }

    public void clear()
    {
        path.reset();
        // With the box nulled, getBitmap and getImage return null until the next touch.
        minPoint = null;
        maxPoint = null;
        invalidate();
    }

    public Bitmap getBitmap()
    {
        Bitmap croppedImage = null;
        if (minPoint != null && maxPoint != null)
        {
            // The crop is clamped to the view. For example, a box from (-3,10) to (50,40) on a
            // 100x100 view gives x=0, y=10, width=min(50,100)=50 and height=min(30,90)=30.
            int x = Math.max(0, minPoint.x);
            int y = Math.max(0, minPoint.y);
            int width = Math.min(maxPoint.x - x, getWidth() - x);
            int height = Math.min(maxPoint.y - y, getHeight() - y);

            // The export uses a fresh transparent bitmap the size of the view, so it holds only
            // the strokes, not the background or the button.
            Bitmap fullImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullImage);
            canvas.drawPath(path, paint);

            croppedImage = Bitmap.createBitmap(fullImage, x, y, width, height);
            // Only the full-size bitmap is released here; the cropped one goes to the caller.
            fullImage.recycle();
        }

        return croppedImage;
    }

    /**
     * Same crop as getBitmap, encoded as PNG. It returns null when nothing has been drawn or when
     * compress reports failure.
     */
    public byte[] getImage()
    {
        if (minPoint != null && maxPoint != null)
        {
            int x = Math.max(minPoint.x, 0);
            int y = Math.max(minPoint.y, 0);
            int width = Math.min(maxPoint.x-x, getWidth() - x);
            int height = Math.min(maxPoint.y-y, getHeight() - y);

            Bitmap fullImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullImage);
            canvas.drawPath(path, paint);

            Bitmap croppedImage = Bitmap.createBitmap(fullImage, x, y, width, height);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (croppedImage.compress(Bitmap.CompressFormat.PNG, 100, stream))
                return stream.toByteArray();
        }

        return null;
    }

    public Paint getPaint()
    {
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        // Track the bounding box of the drawing, padded by the stroke width
        if (minPoint == null)
            minPoint = new Point((int)(x - strokeWidth), (int)(y - strokeWidth));

        if (maxPoint == null)
            maxPoint = new Point((int)(x + strokeWidth + 1), (int)(y + strokeWidth + 1));

        // Each bound moves by the stroke width past the new point. With width 5, a first touch at
        // (20,30) gives min (15,25) and max (26,36).
        if (x < minPoint.x) minPoint.x = (int)(x - strokeWidth);
        if (x > maxPoint.x) maxPoint.x = (int)(x + strokeWidth + 1);

        if (y < minPoint.y) minPoint.y = (int)(y - strokeWidth);
        if (y > maxPoint.y) maxPoint.y = (int)(y + strokeWidth);

        // Any action not handled below, such as a cancel, falls to the default and returns false.
        // The event is then not consumed and lastX/lastY stay unchanged.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;

            case MotionEvent.ACTION_UP:
                // An UP at exactly the previous event's position, such as a tap with no movement,
                // adds a circle so a dot appears. Its radius uses integer division, so width 5
                // gives radius 2.
                if (lastX != null && x == lastX && lastY != null && y == lastY)
                {
                    paint.setStyle(Paint.Style.FILL);
                    path.addCircle(x, y, strokeWidth/2, Path.Direction.CCW);
                    paint.setStyle(Paint.Style.STROKE);
                }
                else
                    path.lineTo(x, y);
                break;

            default:
                return false;
        }

        // These are kept only for the tap check at the next UP.
        lastX = x;
        lastY = y;

        // invalidate schedules onDraw. Returning true for DOWN makes this view receive the rest of
        // the gesture's events.
        invalidate();
        return true;
    }
}
