/*
 * Lists the contacts of one company under a toolbar tinted with the company's colour. newInstance
 * stores only the company's database id. onCreate reloads the company and its contacts from the
 * database, so the company must still exist when the fragment is created. Contact selection goes
 * to the host activity, which must implement ContactSelectedListener. onAttach captures the host
 * as the listener before onCreate hands it to the adapter, and onDetach clears the field.
 */
package ar.com.raltarex.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.ContactAdapter;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.List;

/**
 * Dex app {@link Contact} list {@link android.support.v4.app.Fragment} definition.
 *
 */
public class CompanyContactsFragment extends BaseFragment {

    public static final String TAG = CompanyContactsFragment.class.getSimpleName();

    private Company company;
    protected ContactAdapter adapter;

    /**
     * Only the id goes into the Bundle, so the fragment can be rebuilt from its arguments when the
     * system recreates it.
     */
    public static CompanyContactsFragment newInstance(Company company) {
        CompanyContactsFragment fragment = new CompanyContactsFragment();

        Bundle arguments = new Bundle();
        // Add company arguments
        arguments.putLong("companyId", company.getDbId());
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without newInstance has no arguments. Failing here avoids a null
        // dereference on the next line.
        if (getArguments() == null) {
            throw new IllegalArgumentException("Missing arguments on " + TAG + " initialization");
        }
        // Gets company id from bundle
        long companyId = getArguments().getLong("companyId");
        // Get company object
        this.company = app.getDatabase().getCompanyDao().load(companyId);
        // A missing row, for example a company deleted after newInstance ran, ends creation with
        // an exception instead of showing an empty screen.
        if (company == null)
            throw new NullPointerException("Company not found");
        // Create list adapter
        List<Contact> contacts = AppQueries.findContactsByCompanyId(app.getDatabase(), companyId);
        // listener is already set here, because the fragment lifecycle calls onAttach before
        // onCreate.
        adapter = new ContactAdapter(contacts, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate view
        View view = inflater.inflate(R.layout.fragment_toolbar_recycler_view, container, false);

        // Setup toolbar
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        // The company loaded in onCreate supplies the title, so onCreateView relies on onCreate
        // having succeeded.
        setupToolbar(toolbar, company.getTitle(), true);

        // Setup recycler view
        EmptyRecyclerView recyclerView = (EmptyRecyclerView)view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Setup toolbar color
        toolbar.setBackgroundColor(Color.parseColor(company.getColor()));

        // The toolbar tint above uses Color.parseColor. It accepts strings such as "#RRGGBB" and
        // throws IllegalArgumentException for a colour string it cannot parse, so the company's
        // colour must be in such a form.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebound when the screen returns, but the contacts list is not queried again.
        // Only changes made to the existing Contact objects appear; added or removed contacts do
        // not.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * {@link CompanyContactsFragment} callbacks.
     */
    public interface ContactSelectedListener {
        void onContactSelected(Contact contact);
    }

    protected ContactSelectedListener listener;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            listener = (ContactSelectedListener)context;
        } catch (ClassCastException e) {
            // The exception is rethrown with the host's name, so a host that lacks the interface
            // fails at attach time rather than on the first click.
            throw new ClassCastException(context.toString() + " must implement ContactsFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
