/*
 * Shows pending interns and flagged phones together as one grid of three columns, sorted by label.
 * The list is rebuilt from the database on every onResume. The hosting activity must implement
 * Listener, which onAttach checks, so that it receives the selections made through the adapter.
 */
package ar.com.raltarex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.FavoriteAdapter;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Selectable;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavoritesFragment extends BaseFragment {
    public static final String TAG = FavoritesFragment.class.getSimpleName();

    private FavoriteAdapter adapter;
    /**
     * The same list instance is kept for the fragment's whole life. loadFavorites clears and
     * refills it instead of replacing it, so the field still refers to the list that was handed to
     * the adapter in onCreate.
     */
    private ArrayList<Selectable> favorites;
    private Listener listener;

    public FavoritesFragment() {
        //Required empty constructor
    }

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        favorites = new ArrayList<>();
        // onAttach runs before onCreate, so listener already holds the activity at this point.
        adapter = new FavoriteAdapter(favorites, listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made to interns or phones while another
        // screen was showing.
        loadFavorites();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        //Set up recycler view
        EmptyRecyclerView recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setEmptyView(R.layout.empty_favorites);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    private void loadFavorites() {
        favorites.clear();

        Log.e(TAG, "Refreshing db favorites");

        // Interns are added first and phones second, but the sort below reorders the combined
        // list.
        favorites.addAll(AppQueries.listFavoriteInterns(app.getDatabase()));
        favorites.addAll(AppQueries.listFavoritePhones(app.getDatabase()));

        // Labels are compared with String.compareTo, which is case-sensitive and puts capitals
        // first: "ana", "Bob" and "Zoe" sort as "Bob", "Zoe", "ana".
        Collections.sort(favorites, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareFavorites((Selectable) o1, (Selectable) o2);
            }

            public int compareFavorites(Selectable m1, Selectable m2) {
                return m1.getLabel().compareTo(m2.getLabel());
            }
        });

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Listener fails at attach time, with a message that names
        // the activity.
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FavoriteAdapter.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface Listener {
        void onFavoriteSelected(Selectable contact);
    }
}
