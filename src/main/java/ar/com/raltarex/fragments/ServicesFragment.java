/*
 * Keeps only the contact's local id in its arguments. In onCreate it reloads that contact and
 * queries the services of the contact and its company, so the adapter exists before any view does.
 * onCreateView then attaches that adapter to a vertical list, and notifyServiceChanged passes
 * changes of a single service on to it.
 */
package ar.com.raltarex.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.ServiceAdapter;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.Service;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.List;

/**
 * Shows the services found by AppQueries.findServicesByContactOrCompany for one locally stored
 * contact and its company. An empty layout is shown when there are none.
 */
public class ServicesFragment extends BaseFragment {
    public static final String TAG = ServicesFragment.class.getSimpleName();

    private ServiceAdapter adapter;

    /**
     * Only the local id is stored, so the contact must still be in the database when onCreate
     * reloads it.
     */
    public static ServicesFragment newInstance(Contact contact) {
        ServicesFragment fragment = new ServicesFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("contactId", contact.getLocalId());
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            throw new IllegalArgumentException("Missing arguments on " + TAG + " initialization");
        }

        long contactId = getArguments().getLong("contactId");
        Contact contact = app.getDatabase().getContactDao().load(contactId);
        // A contact removed after newInstance fails here with NullPointerException instead of
        // showing an empty list.
        if (contact == null) {
            throw new NullPointerException("Contact not found");
        }

        // Services are matched by the contact's local id or by its company id.
        List<Service> services = AppQueries.findServicesByContactOrCompany(app.getDatabase(), contactId, contact.getCompanyId());

        adapter = new ServiceAdapter(services);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        EmptyRecyclerView servicesList = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        servicesList.setEmptyView(R.layout.empty_services);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        servicesList.setLayoutManager(layoutManager);
        servicesList.setAdapter(adapter);

        return view;
    }

    public void notifyServiceChanged(Service pojo) {
        // adapter is null before onCreate has run, and a change arriving then is ignored.
        if (adapter != null) {
            adapter.notifyServiceChanged(pojo);
        }
    }
}
