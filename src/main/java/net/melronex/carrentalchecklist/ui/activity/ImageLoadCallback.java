/*
 * Receives the result of the asynchronous category image download and hands it, with the activity,
 * density, category and the image view's layout params, to an ImageDisplayTask run on the UI
 * thread; onStart does nothing.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.widget.FrameLayout;

import app.checklist.model.Category;
import app.net.WebClient;

class ImageLoadCallback implements WebClient.CacheCallback {
  final ChecklistActivity activity;
  final float density;
  final Category category;
  final FrameLayout.LayoutParams params;

  ImageLoadCallback(ChecklistActivity activity, float density, Category category,
                    FrameLayout.LayoutParams params) {
    this.activity = activity;
    this.density = density;
    this.category = category;
    this.params = params;
  }

  @Override
  public void onStart() { }

  @Override
  public void onResult(final String errorMessage, final String imagePath) {
    activity.runOnUiThread(new ImageDisplayTask(this, imagePath, errorMessage));
  }
}
