/*
 * Shows companies and user companies together in one searchable list. onCreate makes an empty list
 * that is shared with the adapter. Every refresh goes through filterCompanies, which clears that
 * list, refills it from two database searches and notifies the adapter. A refresh runs in onStart
 * with an empty query, again with the current query after each Company event received while
 * started, and on every query text change. The options menu adds a search item that records a flag
 * in shared preferences and opens SearchActivity.
 */
package ar.com.raltarex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.SearchActivity;
import ar.com.raltarex.adapters.CompanyAdapter;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.TitledItem;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that encloses the app {@link Company} list.
 *
 */
public class CompanyListFragment extends BaseFragment
        implements SearchView.OnQueryTextListener {

    private static final String TAG = CompanyListFragment.class.getSimpleName();

    /**
     * This holds the last filter applied by filterCompanies. A Company event reuses it, so the
     * list keeps the current search.
     */
    private String query;
    private ArrayList<TitledItem> companies;
    protected CompanyAdapter adapter;
    /**
     * This is set in onCreateView, and filterCompanies dereferences it. Refreshes therefore depend
     * on onCreateView having run; onStart, the first caller, comes after it in the lifecycle.
     */
    private View emptyView;

    public static CompanyListFragment newInstance() {
        CompanyListFragment fragment = new CompanyListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked. The listener passed to the
        // adapter below was captured in onAttach, which runs before onCreate.
        this.setHasOptionsMenu(true);

        // Create new dataset
        companies = new ArrayList<>();
        // Create recycler view adapter
        adapter = new CompanyAdapter(getActivity(), companies, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate view
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        emptyView = view.findViewById(R.id.emptySearch);
        EmptyRecyclerView recyclerView = (EmptyRecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setEmptyView(R.layout.empty_phonebook);

        // Setup recycler view list manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Set list manager and adapter
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects duplicate registration, hence the guard. The empty-query refresh that
        // follows reloads the whole list on every start, which also clears any earlier search.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // Start db query/update
        filterCompanies("");
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * {@link CompanyListFragment} callbacks.
     */
    public interface CompanySelectedListener {
        void onCompanySelected(TitledItem company);
    }

    protected CompanySelectedListener listener;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            listener = (CompanySelectedListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CompanyFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is created in code rather than inflated from a menu resource, and it is always
        // shown in the action bar.
        MenuItem item = menu.add(getString(R.string.menu_hint_search));
        item.setIcon(R.drawable.ic_menu_search);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Get user shared preferences
                SharedPreferences.Editor editor = getActivity()
                        .getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE).edit();
                // commit writes synchronously and returns whether it succeeded; that result is not
                // checked here.
                editor.putBoolean("fabPressed", true);
                editor.commit();
                // Start searching
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
                // Returning false does not consume the click, so normal menu handling still runs
                // after SearchActivity has been started.
                return false;
            }
        });
    }

    /**
     * If onCreate has not yet built the list and adapter, nothing happens, and query is not
     * updated either. For example, query "" loads every company and then every user company and
     * hides emptyView. Query "xyz" that matches nothing in either search leaves the list empty and
     * shows emptyView.
     */
    private void filterCompanies(String query) {
        // Check if adapter and results are available
        if (companies != null && adapter != null) {
            companies.clear();
            this.query = query;
            // Check if filter is active
            if (query.isEmpty()) {
                Log.e(TAG, "Refreshing db companies");
                // Plain companies are added first and user companies after them, and the adapter
                // shows them in that order.
                companies.addAll(AppQueries.searchCompaniesByName(app.getDatabase(), ""));
                companies.addAll(AppQueries.searchUserCompaniesByName(app.getDatabase(), ""));
                emptyView.setVisibility(View.GONE);
            } else {
                companies.addAll(AppQueries.searchCompaniesByName(app.getDatabase(), query));
                companies.addAll(AppQueries.searchUserCompaniesByName(app.getDatabase(), query));
                if (companies.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Company company) {
        // query stays null until filterCompanies has run once, so a null query is treated as the
        // unfiltered list.
        if (query == null) query = "";
        filterCompanies(query);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is consumed with no further action, because filtering already follows each
        // text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Null or empty text becomes "", so filterCompanies never calls isEmpty on null.
        String query = TextUtils.isEmpty(newText) ? "" : newText;
        filterCompanies(query);
        return true;
    }

}
