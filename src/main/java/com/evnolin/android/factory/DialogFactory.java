/*
 * Builds and immediately shows the app's standard dialogs, returning each so the caller can
 * dismiss it later: a progress dialog with the loading message, and alerts with one OK button. The
 * context must be able to host a window.
 */
package com.evnolin.android.factory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnolin.android.R;

public class DialogFactory {
  public static ProgressDialog showLoadingDialog(Context context) {
    // ProgressDialog.show creates and displays the dialog in one call; the null title leaves only
    // the message.
    return ProgressDialog.show(context, null, context.getResources().getString(R.string.loading_message));
  }

  public static AlertDialog showServerFailedDialog(Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Not cancelable, so back and outside taps do nothing; the empty listener leaves OK's default
    // dismissal as the only way to close it.
    builder.setMessage(R.string.server_communication_failed).setCancelable(false)
            .setPositiveButton(context.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
    return alertDialog;
  }

  public static AlertDialog showAlertDialog(Context context, int messageId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(messageId).setCancelable(false).setPositiveButton(
            context.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
              }
            });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
    return alertDialog;
  }
}
