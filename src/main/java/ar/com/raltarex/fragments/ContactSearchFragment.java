/*
 * Lists the device's phone contacts and narrows them as the user types in a search field placed in
 * the toolbar menu. The view is built with an empty filter, so every phone entry shows at once.
 * Each text change from the SearchView calls the loader again, which queries the contacts
 * provider, copies each row into an AndroidContact and replaces the list's adapter with a new one.
 * The search field exists only after onCreateOptionsMenu runs, which the setHasOptionsMenu call in
 * onCreate makes possible.
 */
package ar.com.raltarex.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.AndroidContactAdapter;
import ar.com.raltarex.db.AndroidContact;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    public static final String TAG = ContactSearchFragment.class.getSimpleName();
    private EmptyRecyclerView contactList;

    public static ContactSearchFragment newInstance() {
        return new ContactSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_toolbar_recycler_view, container, false);
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        setupToolbar(toolbar, "", false);

        contactList = (EmptyRecyclerView) rootView.findViewById(R.id.recyclerView);
        // Shown in place of the rows when the adapter holds none, such as when a search matches no
        // name.
        contactList.setEmptyView(R.layout.empty_search);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactList.setLayoutManager(layoutManager);
        loadContacts("");

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuItem searchItem = menu.add(getString(R.string.menu_hint_search));
        searchItem.setIcon(R.drawable.ic_menu_search);

        // The SearchView is built with the action bar's themed context so it takes the toolbar's
        // styling, and its text is then turned white.
        SearchView searchView = new SearchView(getBaseActivity().getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(getResources().getColor(R.color.white));
        // Kept always visible as an action view, so the search field sits in the toolbar rather
        // than in the overflow menu.
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionView(searchItem, searchView);
    }

    private void loadContacts(String filter) {
        List<AndroidContact> results = new ArrayList<>();
        Cursor c = null;
        if (filter.isEmpty()) {
            // Rows come from the phone data table, so a contact with two numbers yields two
            // entries, and names sort by the device locale's collation.
            c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } else {
            String FILTER = ContactsContract.Data.DISPLAY_NAME
                    + " LIKE ?";
            // The filter is bound as a parameter wrapped in % wildcards, so typing "ana" matches
            // any name containing it, such as "Mariana".
            String[] FILTER_PARAMS = new String[] { '%' + filter + '%' };
            c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, FILTER, FILTER_PARAMS, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }

        while(c.moveToNext()){
            String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String photoUri = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

            results.add(new AndroidContact(displayName, phoneNumber, photoUri));
        }
        c.close();
        // Each load sets a new adapter instead of updating the old one.
        AndroidContactAdapter adapter = new AndroidContactAdapter(getActivity(), results);
        contactList.setAdapter(adapter);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing more, since the list already follows each change, and returning
        // true marks the event handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called on each keystroke, and cleared or null text becomes the empty filter, which
        // restores the full list.
        loadContacts(TextUtils.isEmpty(newText) ? "" : newText);
        return true;
    }
}
