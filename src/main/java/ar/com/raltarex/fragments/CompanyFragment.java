/*
 * Builds a screen for one company passed in as a parcelable argument: onCreate reads it back,
 * onCreateView titles the toolbar with its name and fills a vertical list with its contacts, and
 * showContacts preselects entries by looking each contact up in the local database. onPause posts
 * a CompanyEvent on the default EventBus with the adapter's selected items and the company's full
 * contact list, so a subscriber can compare the two. onCreate must run before onCreateView,
 * because the view code reads company.
 */
package ar.com.raltarex.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.ContactSelectionAdapter;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.events.CompanyEvent;
import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ContactPojo;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists one company's contacts and preselects those already stored locally and not pending
 * deletion. It reports the selection when onPause() runs.
 */
public class CompanyFragment extends BaseFragment {
    public static final String TAG = CompanyFragment.class.getSimpleName();

    private EmptyRecyclerView contactsList;
    private ContactSelectionAdapter adapter;
    private CompanyPojo company;

    /**
     * The company travels in the arguments bundle under the key "company", which onCreate reads
     * back, so the two key strings must match.
     */
    public static CompanyFragment newInstance(CompanyPojo company) {
        CompanyFragment fragment = new CompanyFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("company", company);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment made with the plain constructor instead of newInstance has no arguments and
        // fails here at once, rather than later with a null company.
        if (getArguments() == null) {
            throw new IllegalArgumentException("Missing arguments on " + TAG + " initialization");
        }

        company = getArguments().getParcelable("company");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_toolbar_recycler_view, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(company.getName());
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        // The toolbar becomes the activity's action bar first, so the following
        // getSupportActionBar call configures this toolbar.
        getBaseActivity().setSupportActionBar(toolbar);
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_menu_home);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        contactsList = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        contactsList.setLayoutManager(layoutManager);

        showContacts(company.getContacts());

        return view;
    }

    private void showContacts(List<ContactPojo> fromCompany) {
        // The list passed in is sorted in place by ContactPojo's own ordering before it is handed
        // to the adapter.
        Collections.sort(fromCompany);

        adapter = new ContactSelectionAdapter(fromCompany);
        contactsList.setAdapter(adapter);

        for (ContactPojo contactPojo: fromCompany) {
            // Each contact costs one database lookup by object id, so preselection time grows with
            // the number of contacts.
            Contact contact = AppQueries.findContactByObjectId(app.getDatabase(), contactPojo.getObjectId());
            // A contact is preselected only when a local row with the same object id exists and
            // its pending action is not DELETE, so contacts queued for removal start out
            // unselected.
            if (contact != null && !contact.getPendingAction().equals(Contact.ApiAction.DELETE)) {
                adapter.toggleSelection(contactPojo);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // adapter is set only in showContacts, so nothing is posted when no view was ever created.
        if (adapter != null) {
            EventBus.getDefault().post(new CompanyEvent(adapter.getSelectedItems(), company.getContacts()));
        }
    }
}
