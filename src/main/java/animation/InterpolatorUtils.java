/*
 * Shared interpolator instances and plain linear blending helpers for animations. Each constant is
 * one static object handed to every caller. The three lerp methods compute in-between values, and
 * clampedLerp maps a sub-window of the overall fraction onto the full start-to-end range.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class InterpolatorUtils {
    public static final TimeInterpolator LINEAR = new LinearInterpolator();

    public static final TimeInterpolator FAST_OUT_SLOW_IN        = new FastOutSlowInInterpolator();
    public static final TimeInterpolator FAST_OUT_LINEAR_IN      = new FastOutLinearInInterpolator();
    public static final TimeInterpolator LINEAR_OUT_SLOW_IN      = new LinearOutSlowInInterpolator();

    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();


    /**
     * Only the offset is rounded, so lerpInt(10, 20, 0.25f) gives 10 + round(2.5) = 13. Fractions
     * outside 0 to 1 extrapolate past the ends.
     */
    public static int lerpInt(final int start, final int end, final float fraction) {
        return start + Math.round(fraction * (end - start));
    }

    public static float lerp(final float start, final float end, final float fraction) {
        return start + (fraction * (end - start));
    }

    public static float clampedLerp(final float startValue, final float endValue, final float startFraction, final float endFraction, final float fraction) {
        if (fraction <= startFraction) {
            return startValue;
        }
        if (fraction >= endFraction) {
            return endValue;
        }
        // Remaps the window to 0..1. With values 0 to 100 and fractions 0.2 to 0.6, a fraction of
        // 0.4 gives (0.4 - 0.2) / 0.4 = 0.5, so 50. When the start and end fractions are equal,
        // one of the two checks above always returns first, so this division is never reached.
        return lerp(startValue, endValue, (fraction - startFraction) / (endFraction - startFraction));
    }


}
