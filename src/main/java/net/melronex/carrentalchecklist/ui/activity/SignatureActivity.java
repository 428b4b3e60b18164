/*
 * Collects a hand-drawn signature on a painting canvas and returns it to the calling screen.
 * Submit sends the canvas image bytes back under the "data" extra with RESULT_OK, and an empty
 * image is treated as a cancel. Every exit slides the screen out. A layout hook keeps the
 * signature holder's top and bottom margins at a fixed share of the holder's height.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import net.melronex.appcore.ui.view.PaintingCanvas;
import net.melronex.carrentalchecklist.R;

public class SignatureActivity extends BaseActivity {

    private FrameLayout.LayoutParams holderParams;
    private View holderView;
    private PaintingCanvas paintingCanvas;

    @Override
    public void onBackPressed() {
        // A visible popup is dismissed first; otherwise the screen closes without setting a
        // result, so the caller receives the default cancel.
        if (popupBackground != null && popupBackground.getVisibility() != View.GONE)
            onDismissPopup(popupBackground);
        else {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    public void onCancelClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        paintingCanvas = (PaintingCanvas) findViewById(R.id.signature_paintingCanvas);

        initViews();
        holderView = findViewById(R.id.signature_holder);
        // These parameters are changed in onGlobalLayout to set the margins.
        holderParams = (FrameLayout.LayoutParams) holder.getLayoutParams();

        // Draws the signature in the app's label color.
        paintingCanvas.getPaint().setColor(ContextCompat.getColor(this, R.color.labelColor));

        // Without a checklist, the checklist header is removed from the holder.
        if (checklist == null) {
            ViewGroup holder = (ViewGroup) findViewById(R.id.signature_holder);
            holder.removeView(findViewById(R.id.checklist_header));
        }
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();

        // The margin is 4% of the holder's height, so a 1000 px holder gets 40 px above and below.
        int margin = (int)((double) holder.getMeasuredHeight() * 0.04);
        // Only a changed margin triggers requestLayout, so the layout passes it causes do not
        // repeat the update.
        if (holderParams.topMargin != margin) {
            holderParams.topMargin = margin;
            holderParams.bottomMargin = margin;
            holderView.requestLayout();
        }
    }

    public void onSubmitClick(View v) {
        byte[] signature = paintingCanvas.getImage();
        // A null or zero-length image ends the screen the same way as Cancel.
        if (signature != null && signature.length > 0) {
            Intent data = new Intent();
            data.putExtra("data", signature);
            setResult(Activity.RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
        else
            onCancelClick(null);
    }
}
