/*
 * Builds dialogs without showing them: a progress dialog, an OK alert, a one-button dialog and a
 * list of choices. The two listener interfaces let callers react to a button or a row without
 * using DialogInterface.OnClickListener themselves; each is called from an anonymous click
 * listener.
 */
package com.valrorio.appviewer.utils.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Builds the app's dialogs; callers show them.
 */
public class DialogUtils {

    public interface DialogClickListener {
        void onClick(DialogInterface dialog, int which);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Spinner with no percentage; not cancelable, so Back does not close it and the caller must
     * dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * A null listener on OK means the button just closes the dialog.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The listener is called only when the button is tapped, and it must not be null then.
     */
    public static AlertDialog createDialog(Context context, String title, String message, String buttonLabel,
                                           final DialogClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the button's id, passed on as it is.
                        listener.onClick(dialog, which);
                    }
                })
                .create();
    }

    /**
     * A dialog with no title or buttons that shows the items as rows.
     */
    public static AlertDialog createItemsDialog(Context context, String[] items, final ItemClickListener listener) {
        return new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped row in items.
                        listener.onItemClick(which);
                    }
                })
                .create();
    }
}
