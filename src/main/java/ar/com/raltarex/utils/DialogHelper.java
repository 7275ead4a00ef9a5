/*
 * Starts an AlertDialog.Builder with a title and message and returns it unshown, so callers add
 * buttons and call show themselves.
 */
package ar.com.raltarex.utils;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

public class DialogHelper {

    public static AlertDialog.Builder createAlertDialog(Activity activity, String title, String text) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text);
    }

    /**
     * The CharSequence overload keeps styled text such as a Spanned message.
     */
    public static AlertDialog.Builder createAlertDialog(Activity activity, String title, CharSequence text) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text);
    }
}
