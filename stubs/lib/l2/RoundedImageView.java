package l2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the missing l2.RoundedImageView, with only what LoadingImageView calls: an
 * ImageView that draws its image clipped to rounded corners. A corner radius below 0 falls back
 * to the common corner radius.
 */
public class RoundedImageView extends ImageView {

    private float cornerRadius = 0;
    private float cornerRadiusTopLeft = -1;
    private float cornerRadiusTopRight = -1;
    private float cornerRadiusBottomRight = -1;
    private float cornerRadiusBottomLeft = -1;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setCornerRadiusTopLeft(float radius) {
        cornerRadiusTopLeft = radius;
        invalidate();
    }

    public void setCornerRadiusTopRight(float radius) {
        cornerRadiusTopRight = radius;
        invalidate();
    }

    public void setCornerRadiusBottomRight(float radius) {
        cornerRadiusBottomRight = radius;
        invalidate();
    }

    public void setCornerRadiusBottomLeft(float radius) {
        cornerRadiusBottomLeft = radius;
        invalidate();
    }

    private float radius(float corner) {
        return corner < 0 ? cornerRadius : corner;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float topLeft = radius(cornerRadiusTopLeft);
        float topRight = radius(cornerRadiusTopRight);
        float bottomRight = radius(cornerRadiusBottomRight);
        float bottomLeft = radius(cornerRadiusBottomLeft);
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
