/*
 * Shared base for the app's fragments. In onCreate it caches the host activity's application as
 * DexApplication, so subclasses can reach its database through app. setupToolbar installs a given
 * toolbar as the host's support action bar with a fixed home icon, a white title colour and the
 * given title.
 */
package ar.com.raltarex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;

/**
 * {@link Fragment} base class with common functionality and dependencies.
 *
 */
public class BaseFragment extends Fragment {

    protected DexApplication app;
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the application class is DexApplication; any other application class
        // makes onCreate throw ClassCastException.
        app = (DexApplication)getActivity().getApplication();
    }

    protected AppCompatActivity getBaseActivity() {
        return (AppCompatActivity)getActivity();
    }

    /**
     * The host must be an AppCompatActivity, because getBaseActivity casts to it.
     */
    protected void setupToolbar(Toolbar toolbar, String title, boolean homeAsUp) {
        this.toolbar = toolbar;
        // This must run before the getSupportActionBar calls below, which configure the bar
        // created from this toolbar.
        getBaseActivity().setSupportActionBar(toolbar);

        // Show back button
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_menu_home);
        //noinspection ResourceAsColor
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        // Set toolbar title
        getBaseActivity().getSupportActionBar().setTitle(title);

    }

}
