/*
 * Finishes an enlarged category image load on the UI thread: it hides the progress indicator, then
 * either shows the downloaded file fitted into the overlay or reports the download error. It acts
 * only while the image view's tag still equals the category URL, so a result for a closed image is
 * dropped.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;

import app.checklist.ChecklistSession;

import net.melronex.carrentalchecklist.R;

class ImageDisplayTask implements Runnable {
  final ImageLoadCallback callback;
  final String imagePath;
  final String errorMessage;

  ImageDisplayTask(ImageLoadCallback callback, String imagePath, String errorMessage) {
    this.callback = callback;
    this.imagePath = imagePath;
    this.errorMessage = errorMessage;
  }

  @Override
  public void run() {
    callback.activity.imageProgress.setVisibility(View.GONE);
    // The image fits into 90% of the overlay minus 20 dp on each axis, keeping its ratio. For
    // example, a 1000x800 overlay at density 2 gives an 860x680 box, and a 400x300 bitmap becomes
    // 860x645.
    double ratio = 0.9;
    int maxWidth = (int) (callback.activity.imageHolder.getMeasuredWidth() * ratio - callback.density * 20);
    int maxHeight = (int) (callback.activity.imageHolder.getMeasuredHeight() * ratio - callback.density * 20);
    Object img = callback.activity.imageView.getTag();
    // only show the image if it still belongs to the opened category
    if(imagePath != null && img != null && callback.category.imageUrl.compareTo((String) img) == 0) {
      Bitmap bmp = ChecklistSession.getInstance().loadScaledBitmap(callback.activity, Uri.fromFile(new File(callback.activity.getFilesDir(), imagePath)), maxWidth);
      if(bmp != null) {
        int calcHeight = (int) (((float) bmp.getHeight() / (float) bmp.getWidth()) * maxWidth);
        if (calcHeight > maxHeight) {
          calcHeight = maxHeight;
          maxWidth = (int) (((float) bmp.getWidth() / (float) bmp.getHeight()) * calcHeight);
        } else {
          maxHeight = calcHeight;
        }
        callback.params.width = maxWidth;
        callback.params.height = maxHeight;
        callback.activity.imageView.setImageBitmap(bmp);
        callback.activity.imageView.requestLayout();
        callback.activity.imageView.setVisibility(View.VISIBLE);
      } else {
        // A file that cannot be decoded closes the overlay.
        callback.activity.onImageCloseClick(null);
      }
    } else if(errorMessage != null && callback.category.imageUrl.equals(img)) {
      new AlertDialog.Builder(callback.activity)
              .setTitle(R.string.app_name)
              .setMessage(errorMessage)
              .setPositiveButton(R.string.label_ok, new CloseImageDialogListener(this))
              .show();
    }
  }
}
