/*
 * Shows a list of notifications: all of them from an ordered database query, or only those of one
 * service when a service id is given. In the full list a pull-down gesture posts a refresh request
 * on the EventBus, and the list reloads when a Notification event arrives. Taps on rows come back
 * as NotificationHolder events and open NotificationDialogFragment. Both event handlers receive
 * events only between onResume and onPause, while the fragment is registered. Pull-to-refresh
 * exists only in the full list and is enabled only while the list is scrolled to its top.
 */
package ar.com.raltarex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.NotificationAdapter;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Notification;
import ar.com.raltarex.db.Service;
import ar.com.raltarex.events.NotificationHolder;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.services.AppUtils;
import ar.com.raltarex.services.gcm.GcmIntentService;
import ar.com.raltarex.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = NotificationListFragment.class.getSimpleName();

    private Service service;
    private String contactName;
    private NotificationAdapter adapter;
    private List<Notification> notifications;
    private EmptyRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;

    /**
     * An empty bundle is still set because onCreate rejects null arguments, and with no service id
     * the fragment shows every notification.
     */
    public static NotificationListFragment newInstance() {
        NotificationListFragment fragment = new NotificationListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public static NotificationListFragment newInstanceForService(long serviceId, String contactName) {
        NotificationListFragment fragment = new NotificationListFragment();

        Bundle args = new Bundle();
        args.putLong("serviceId", serviceId);
        args.putString("contactName", contactName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if(getArguments() == null)
            throw new IllegalArgumentException("Missing arguments on " + TAG + " initialization");

        // -1 is the default for an absent key and selects the full list. Any other value loads
        // that service and sorts its notifications in place by Notification's natural order.
        long serviceId = getArguments().getLong("serviceId", -1);
        if(serviceId == -1) {
            notifications = new ArrayList<>(AppQueries.listNotificationsOrdered(app.getDatabase()));
        } else {
            service = app.getDatabase().getServiceDao().load(serviceId);
            notifications = service.getNotifications();
            Collections.sort(notifications);
        }

        String name = getArguments().getString("contactName", "");
        // Only a non-empty name is kept, and it is used only to label analytics events when a
        // notification is opened.
        if(name != null && !name.isEmpty())
            contactName = name;

        // The adapter shares the notifications list object, which is why reloadNotifications
        // refills that same list instead of replacing it.
        adapter = new NotificationAdapter(app, notifications);
        // Each time the fragment is created it calls GcmIntentService to cancel its notification
        // and reset the unread count.
        GcmIntentService.cancelNotification(getActivity());
        GcmIntentService.resetUnreadCount();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment is registered with the event bus only while resumed and unregistered in
        // onPause, so events never arrive while it is paused.
        EventBus.getDefault().register(this);

        // The swipe layout exists only in the full-list mode, and neither view exists before
        // onCreateView, so the check covers both cases.
        if(recyclerView != null && swipeRefreshLayout != null) {
            // Posting defers the check until the list has been laid out, when its visible
            // positions are known.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setEnabled(isListAtTop());
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the register in onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView;
        // The service view gets a toolbar titled with the service name and colored like the dialog
        // header, with the contact's color or the parsed company color.
        if(service != null) {
            rootView = inflater.inflate(R.layout.fragment_toolbar_recycler_view, container, false);
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            setupToolbar(toolbar, service.getName(), true);
            int color;
            if(service.hasContact())
                color = service.getContact().getColor();
            else
                color = Color.parseColor(service.getCompany().getColor());

            toolbar.setBackgroundColor(color);
            toolbar.setTitleTextColor(AppUtils.contrastingColor(color));
        } else
        {
            // The full list has no toolbar here and is wrapped in a swipe-to-refresh container
            // instead.
            rootView = inflater.inflate(R.layout.fragment_refreshable_recycler_view, container, false);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.cornflower_blue, R.color.havelock_blue);
        }

        recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setEmptyView(R.layout.empty_notifications);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Once scrolling stops, refresh is enabled only if the first row is fully visible,
                // so a downward drag further down the list scrolls it instead of refreshing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && swipeRefreshLayout != null)
                    swipeRefreshLayout.setEnabled(isListAtTop());
            }
        });

        return rootView;
    }

    private void reloadNotifications() {
        // Skipped if called before onCreate has built the adapter and the list.
        if(adapter != null) {
            notifications.clear();
            // The service view reloads only that service's notifications.
            notifications.addAll(service == null ? AppQueries.listNotificationsOrdered(app.getDatabase())
                    : app.getDatabase().getNotificationDao().findByServiceId(service.getRowId()));
            Collections.sort(notifications);
            // notifyDataSetChanged redraws every row from the refilled list.
            adapter.notifyDataSetChanged();
        }
    }

    private void openNotification(Notification notification) {
        FragmentManager fragmentManager = getBaseActivity().getSupportFragmentManager();
        NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(notification);
        // Analytics are sent only when a contact name was given, with the notification title
        // appended to the description.
        if(contactName != null && !contactName.isEmpty()) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
            tracker.trackEvent(
                    getContext().getString(R.string.analytics_category_companies),
                    getContext().getString(R.string.analytics_description_companies_notification_touched_specific) + " - " + notification.getTitle(),
                    contactName);
        }
        dialog.show(fragmentManager, NotificationDialogFragment.TAG);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NotificationHolder holder) {
        // Holders that carry no notification are ignored here.
        if(holder.notification != null)
            openNotification(holder.notification);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Notification notification) {
        // Any Notification event reloads the list from the database and stops the refresh spinner
        // started in onRefresh.
        reloadNotifications();
        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(true);
        // The refresh is requested by posting a NotificationHolder, and the list updates only when
        // a Notification event arrives later.
        EventBus.getDefault().post(new NotificationHolder(true));
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives 0 when the first row is fully shown and a
     * larger value once it is scrolled away.
     */
    public boolean isListAtTop() {
        // An empty list has no visible position and counts as at the top, so it can be pulled.
        return layoutManager.findFirstCompletelyVisibleItemPosition() <= 0;
    }

}
