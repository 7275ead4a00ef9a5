/*
 * Shows the welcome dialog from the welcome_dialog layout on a transparent, untitled window. Its
 * continue button writes the WelcomeDialogWasShown flag to the app's private preferences, which
 * SearchFragment reads to decide whether to show it again.
 */
package ar.com.raltarex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import android.support.v7.recyclerview.R;

public class WelcomeDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_dialog, container, false);

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is embedded instead of shown as a dialog, and the
        // window styling is skipped then.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature must run before the window's content is set, which is still the case
            // here in onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        Button button = (Button) view.findViewById(R.id.welcome_dialog_continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button stores the flag; dismissing the dialog any other way leaves it
                // unset, so SearchFragment shows it again the next time it builds its view.
                getActivity().getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("WelcomeDialogWasShown", true)
                        .apply();
                dismiss();
            }
        });

        return view;
    }
}
