/*
 * Image view that spins its drawable a full turn every 1.5 seconds around its center, linearly and
 * without end, and runs that animation only while visible.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import net.melronex.appcore.R;

public class LoadingIndicator extends AppCompatImageView {
    
    private static final String TAG = LoadingIndicator.class.getName();
    
    private Context context;
    protected RotateAnimation rotateAnimation;
    
    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        rotateAnimation = new RotateAnimation(0, 360f, RotateAnimation.RELATIVE_TO_SELF, .5f,
                RotateAnimation.RELATIVE_TO_SELF, .5f);
        rotateAnimation.setDuration(1500L);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        
        // Falls back to the library's loading drawable when no src came in through attrs.
        if (this.getDrawable() == null) {
            setImageResource(R.drawable.appcore_loading_indicator);
        }

        startAnimation(rotateAnimation);
    }
    
    @Override
    public void setVisibility(int visibility) {
        // Any state other than VISIBLE, including INVISIBLE, clears the animation; becoming
        // visible restarts it.
        if (visibility == VISIBLE) {
            startAnimation(rotateAnimation);
        } else {
            clearAnimation();
        }
        super.setVisibility(visibility);
    }
    
}
