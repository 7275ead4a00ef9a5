/*
 * Lists a contact's description rows in a vertical RecyclerView. onCreate reloads the contact from
 * the local id in the arguments, queries its description items once and builds the adapter, so
 * onCreateView only attaches a layout manager and that adapter.
 */
package ar.com.raltarex.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.DescriptionAdapter;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.DescriptionItem;

import java.util.List;

public class DetailInfoFragment extends BaseFragment {
    public static final String TAG = DetailInfoFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DescriptionAdapter adapter;

    /**
     * Loaded once in onCreate; when the view is recreated, this list is reused rather than queried
     * again.
     */
    private List<DescriptionItem> items;

    public DetailInfoFragment() {
        //Required default constructor
    }

    public static DetailInfoFragment newInstance(Contact contact) {
        DetailInfoFragment detailInfoFragment = new DetailInfoFragment();

        Bundle args = new Bundle();
        args.putLong("contactId", contact.getLocalId());
        detailInfoFragment.setArguments(args);

        return detailInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // This key, "contactId", is not the one ContactDetailFragment uses. Because no default
            // is given, a missing key reads as 0.
            long contactId = getArguments().getLong("contactId");
            Contact contact = app.getDatabase().getContactDao().load(contactId);

            items = AppQueries.listDescriptionsForContact(this.app.getDatabase(),
                    contact.getLocalId());

            adapter = new DescriptionAdapter(getActivity(), items);
        } else {
            throw new IllegalArgumentException("Missing arguments on " + TAG + " initialization");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_detail_info, container, false);

        //Set up recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        return rootView;
    }
}
