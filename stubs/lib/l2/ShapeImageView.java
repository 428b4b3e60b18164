package l2;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the missing l2.ShapeImageView. LoadingImageView only constructs it and uses it as
 * a plain ImageView.
 */
public class ShapeImageView extends ImageView {

    public ShapeImageView(Context context) {
        super(context);
    }
}
