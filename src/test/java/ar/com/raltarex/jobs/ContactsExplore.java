package ar.com.raltarex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.activities.SearchActivity;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.views.EmptyRecyclerView;

import android.support.v7.recyclerview.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsExplore extends AppTestCase {

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> next() throws Exception {
        android.content.Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        AndroidHost.settle();
        return c;
    }

    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        AndroidHost.backend();
        Robolectric.buildActivity(LoginActivity.class).setup();
        AndroidHost.settle();
        Activity main = AndroidHost.nextActivity();
        System.out.println("main " + main + " " + (System.currentTimeMillis() - t0));
        Activity search = AndroidHost.nextActivity();
        System.out.println("search " + search);
        if (search != null) search.finish();
        SearchActivity.startSearch(main, "B2C3D4");
        ActivityController<Activity> codeCtl = next();
        Activity byCode = codeCtl.get();
        System.out.println("bycode " + byCode);
        AndroidHost.screenshot(byCode, "contacts-0-code");
        EmptyRecyclerView list = (EmptyRecyclerView) byCode.findViewById(R.id.recyclerView);
        RecyclerView rv = list.getRecyclerView();
        System.out.println("rows " + rv.getChildCount() + " adapter " + rv.getAdapter().getItemCount());
        for (int i = 0; i < rv.getChildCount(); i++) rv.getChildAt(i).performClick();
        AndroidHost.settle();
        byCode.onBackPressed();
        codeCtl.pause().stop().destroy();
        AndroidHost.settle();
        for (Company c : app.getDatabase().getCompanyDao().loadAll()) {
            System.out.println("company " + c.getTitle() + " " + c.getContacts().size());
            for (Contact k : c.getContacts()) System.out.println("  " + k.getName() + " " + k.getPendingAction() + " " + k.getObjectId());
        }
        android.support.v4.app.Fragment companies = null;
        for (android.support.v4.app.Fragment f : ((android.support.v7.app.AppCompatActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof ar.com.raltarex.fragments.CompanyListFragment) companies = f;
        RecyclerView crv = ((EmptyRecyclerView) companies.getView().findViewById(R.id.recyclerView)).getRecyclerView();
        System.out.println("companies rows " + crv.getChildCount());
        crv.getChildAt(0).performClick();
        ActivityController<Activity> cc = next();
        AndroidHost.screenshot(cc.get(), "contacts-1-company");
        RecyclerView krv = ((EmptyRecyclerView) cc.get().findViewById(R.id.recyclerView)).getRecyclerView();
        System.out.println("contacts rows " + krv.getChildCount());
        krv.getChildAt(0).performClick();
        AndroidHost.settle();
        AndroidHost.screenshot(cc.get(), "contacts-2-detail");
        System.out.println("t " + (System.currentTimeMillis() - t0));
    }
}
