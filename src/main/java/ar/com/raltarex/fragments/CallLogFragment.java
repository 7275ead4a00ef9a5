/*
 * Shows the call log as a vertical list. Entries are read from the app database in onCreate and
 * handed to the adapter. onCreateView wires that adapter into an EmptyRecyclerView with a call-log
 * empty layout. While started, the fragment listens on the default EventBus for CallLogResult
 * events, and each one triggers a full reload of the same list.
 */
package ar.com.raltarex.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.CallLogAdapter;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.CallLogEntry;
import ar.com.raltarex.events.CallLogResult;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that encloses the app call log list.
 *
 */
public class CallLogFragment extends BaseFragment {

    public static final String TAG = CallLogFragment.class.getSimpleName();

    private List<CallLogEntry> entries;
    private CallLogAdapter adapter;

    public static CallLogFragment newInstance() {
        return new CallLogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, because BaseFragment sets app there and the query needs
        // its database.
        entries = AppQueries.listAllCallLogs(app.getDatabase());
        adapter = new CallLogAdapter(app, entries);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate view
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        EmptyRecyclerView recyclerView = (EmptyRecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setEmptyView(R.layout.empty_call_log);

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
        // EventBus rejects a second registration of the same subscriber, hence the isRegistered
        // guard. Registering here and unregistering in onStop limits delivery to the time the
        // fragment is started.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN delivers on the UI thread, which the adapter notification needs. The event's contents
     * are never read; it only signals a reload. The list instance given to the adapter in onCreate
     * is cleared and refilled rather than replaced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallLogResult result) {
        // Check if adapter and results are available
        if (adapter != null) {
            entries.clear();
            entries.addAll(AppQueries.listAllCallLogs(app.getDatabase()));
            adapter.notifyDataSetChanged();
        }
    }

}
