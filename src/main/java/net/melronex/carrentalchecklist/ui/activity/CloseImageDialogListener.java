/*
 * Closes the enlarged image overlay when the image error dialog's button is pressed, using the
 * activity held by the task's callback.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.content.DialogInterface;

class CloseImageDialogListener implements DialogInterface.OnClickListener {
  final ImageDisplayTask task;

  CloseImageDialogListener(ImageDisplayTask task) {
    this.task = task;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    task.callback.activity.onImageCloseClick(null);
  }
}
