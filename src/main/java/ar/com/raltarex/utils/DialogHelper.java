package ar.com.raltarex.utils;

import android.app.Activity;
import android.support.v7.app.d;

/**
 * Builds alert dialog builders with a title and body; callers add buttons and show them.
 */
public class DialogHelper {

    public static d.a_2 createAlertDialog(Activity activity, String title, String text) {
        return new d.a_2(activity)
                .a(title)
                .b(text);
    }

    /**
     * The CharSequence overload keeps styled text such as spans, which a String would lose.
     */
    public static d.a_2 createAlertDialog(Activity activity, String title, CharSequence text) {
        return new d.a_2(activity)
                .a(title)
                .b(text);
    }
}
