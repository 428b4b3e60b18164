package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * A ScrollView that centers its only child both ways while the child is shorter than the view, and
 * otherwise centers it horizontally only, so taller content starts at the top and scrolls
 * normally.
 */
public class CenteredScrollView extends ScrollView {
   
    public CenteredScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // when view is created and layout is complete determine in which layout mode to set the content view
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                // center the child if it is shorter than this view, otherwise center it horizontally only
                View childView = getChildAt(0);
                // Layout can finish before any child is added, so a missing child is skipped.
                if (childView != null) {
                    // Heights are measured by now, so the comparison is current. Equal height
                    // counts as not shorter and gets horizontal centering.
                    if (childView.getMeasuredHeight() < getMeasuredHeight()) {
                        // The child's params are FrameLayout params because ScrollView is a
                        // FrameLayout.
                        FrameLayout.LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
                        // Set only on a change: setLayoutParams requests another layout pass,
                        // which runs this listener again.
                        if (params.gravity == Gravity.CENTER) return;
                        params.gravity = Gravity.CENTER;
                        getChildAt(0).setLayoutParams(params);
                    } else {
                        FrameLayout.LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
                        if (params.gravity == Gravity.CENTER_HORIZONTAL) return;
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        getChildAt(0).setLayoutParams(params);
                    }
                }
            }
            
        });
        
    }
    
}
