package ar.com.raltarex.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.ContactActivity;
import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.activities.SearchActivity;
import ar.com.raltarex.db.TitledItem;
import ar.com.raltarex.fragments.CompanyListFragment;
import ar.com.raltarex.views.EmptyRecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest extends AppTestCase {

    private static ActivityController<Activity> next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        System.out.println("STARTED " + intent + " extras=" + (intent.getExtras() == null ? null : intent.getExtras().keySet()));
        if (intent.getComponent() == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> c = Robolectric.buildActivity(type, intent).setup();
            AndroidHost.settle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static String vis(View v) {
        return v == null ? "null" : v.getVisibility() == View.VISIBLE ? "VISIBLE" : "hidden";
    }

    public static class Catcher {
        @org.greenrobot.eventbus.Subscribe
        public void onEvent(org.greenrobot.eventbus.SubscriberExceptionEvent e) {
            System.out.println("SUBSCRIBER EXCEPTION in " + e.causingSubscriber + " for " + e.causingEvent);
            e.throwable.printStackTrace(System.out);
        }
    }

    @Test
    public void explore() throws Exception {
        AndroidHost.backend();
        org.greenrobot.eventbus.EventBus.getDefault().register(new Catcher());
        Robolectric.buildActivity(LoginActivity.class).setup();
        AndroidHost.settle();
        ActivityController<Activity> mainC = next();
        MainActivity main = (MainActivity) mainC.get();
        ActivityController<Activity> first = next();
        System.out.println("first=" + first.get().getClass().getSimpleName());
        System.out.println("fab balloon " + vis(main.findViewById(R.id.fab_onboarding_ballon)) + " weather balloon " + vis(main.findViewById(R.id.weather_onboarding_balloon)));
        AndroidHost.screenshot(main, "mainscreen-main");
        AndroidHost.screenshot(first.get(), "mainscreen-firstsearch");
        mainC.pause().stop();
        first.get().finish();
        first.pause().stop().destroy();
        shadowOf(main).receiveResult(first.getIntent(), Activity.RESULT_CANCELED, null);
        mainC.start().resume();
        AndroidHost.settle();
        System.out.println("after first: weather balloon " + vis(main.findViewById(R.id.weather_onboarding_balloon)));
        main.findViewById(R.id.map_onboarding_ballon_close).performClick();
        main.findViewById(R.id.fab_onboarding_ballon_close).performClick();
        System.out.println("after close: " + vis(main.findViewById(R.id.weather_onboarding_balloon)) + " " + vis(main.findViewById(R.id.fab_onboarding_ballon)));

        // FAB and search bar
        main.findViewById(R.id.fab).performClick();
        System.out.println("fabPressed=" + main.getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE).getAll());
        Intent i1 = shadowOf(app).getNextStartedActivity();
        System.out.println("fab -> " + i1);
        main.findViewById(R.id.activity_companies_search_bar).performClick();
        System.out.println("bar -> " + shadowOf(app).getNextStartedActivity());

        // code search
        NavigationView nav = (NavigationView) main.findViewById(R.id.drawer);
        nav.getMenu().performIdentifierAction(R.id.action_code_search, 0);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText code = (EditText) d.getCustomView().findViewById(R.id.code);
        code.setText(" a1b2 ");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        System.out.println("invalid: showing=" + d.isShowing() + " error=" + code.getError() + " next=" + shadowOf(app).getNextStartedActivity());
        code.setText(" a1b2c3 ");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        System.out.println("valid: showing=" + d.isShowing());
        mainC.pause().stop();
        ActivityController<Activity> sc = next();
        SearchActivity search = (SearchActivity) sc.get();
        AndroidHost.screenshot(search, "mainscreen-codesearch");
        Fragment f = search.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("fragment " + f);
        RecyclerView rv = ((EmptyRecyclerView) f.getView().findViewById(R.id.recyclerView)).getRecyclerView();
        System.out.println("rows " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        for (int k = 0; k < rv.getChildCount(); k++) rv.getChildAt(k).performClick();
        System.out.println("selected " + ((ar.com.raltarex.adapters.ContactSelectionAdapter) rv.getAdapter()).getSelectedItems());
        search.finish();
        sc.pause().stop().destroy();
        AndroidHost.settle();
        System.out.println("companies in db " + app.getDatabase().getCompanyDao().loadAll().size() + " contacts " + app.getDatabase().getContactDao().loadAll().size());
        for (ar.com.raltarex.db.Company co : app.getDatabase().getCompanyDao().loadAll()) System.out.println(" company " + co.getDbId() + " " + co.getTitle() + " " + co.getObjectId());
        for (ar.com.raltarex.db.Contact co : app.getDatabase().getContactDao().loadAll()) System.out.println(" contact " + co.getLocalId() + " " + co.getName() + " companyId=" + co.getCompanyId() + " " + co.getPendingAction());
        System.out.println("search '' -> " + ar.com.raltarex.db.AppQueries.searchCompaniesByName(app.getDatabase(), "").size());

        // unknown code
        mainC.start().resume();
        AndroidHost.settle();
        nav.getMenu().performIdentifierAction(R.id.action_code_search, 0);
        d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.getCustomView().findViewById(R.id.code)).setText("z9z9z9");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        mainC.pause().stop();
        sc = next();
        System.out.println("unknown: finishing=" + sc.get().isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast());
        mainC.start().resume();
        AndroidHost.settle();

        // new contact
        nav.getMenu().performIdentifierAction(R.id.action_new_contact, 0);
        ActivityController<Activity> cc = next();
        System.out.println("new contact fragment " + ((ContactActivity) cc.get()).getSupportFragmentManager().findFragmentById(R.id.container));
        AndroidHost.screenshot(cc.get(), "mainscreen-newcontact");
        cc.pause().stop().destroy();

        // companies tab
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        AndroidHost.screenshot(main, "mainscreen-companies");
        CompanyListFragment clf = null;
        for (Fragment fr : main.getSupportFragmentManager().getFragments()) if (fr instanceof CompanyListFragment) clf = (CompanyListFragment) fr;
        RecyclerView list = ((EmptyRecyclerView) clf.getView().findViewById(R.id.recyclerView)).getRecyclerView();
        list.measure(0, 0); list.layout(0, 0, 320, 480);
        System.out.println("company rows " + list.getAdapter().getItemCount());
        for (int k = 0; k < list.getChildCount(); k++) System.out.println(" row " + ((TextView) list.getChildAt(k).findViewById(R.id.title)).getText());
        list.getChildAt(0).performClick();
        cc = next();
        System.out.println("company fragment " + ((ContactActivity) cc.get()).getSupportFragmentManager().findFragmentById(R.id.container));
        AndroidHost.screenshot(cc.get(), "mainscreen-company");
        for (int p = 0; p < 4; p++) {
            pager.setCurrentItem(p);
            AndroidHost.settle();
            AndroidHost.screenshot(main, "mainscreen-tab" + p);
        }
    }
}
