/*
 * Shows one contact's phones, areas and messages as an expandable list. onCreate loads the contact
 * by the id that newInstance stored. onCreateView builds the inner ContactExpandableAdapter model
 * from that contact and feeds it to a PhoneNumberAdapter wrapped by a
 * RecyclerViewExpandableItemManager; it shows an empty frame instead when there are no groups. Row
 * clicks, favourite toggles and WhatsApp taps are not handled here; they are posted to the default
 * EventBus as ActionOrContact or ActionWrapper events. onDestroyView tears down the manager, the
 * list and the wrappers created in onCreateView.
 */
package ar.com.raltarex.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.adapters.NumberModel;
import ar.com.raltarex.adapters.PhoneNumberAdapter;
import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.db.Selectable;
import ar.com.raltarex.events.ActionOrContact;
import ar.com.raltarex.events.ActionWrapper;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment that enclosed {@link Contact} tree data.
 *
 */
public class ContactFragment extends BaseFragment {

    public static final String TAG = ContactFragment.class.getSimpleName();

    /**
     * These view-scoped objects are created in onCreateView and nulled in onDestroyView, so the
     * fragment keeps no references into a destroyed view.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerViewExpandableItemManager expandableManager;
    private PhoneNumberAdapter adapter;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerView recyclerView;
    /**
     * The contact is loaded once in onCreate and kept across view recreation; each onCreateView
     * builds a new data model from it.
     */
    private Contact contact;

    public static ContactFragment newInstance(Contact contact) {
        ContactFragment fragment = new ContactFragment();

        // Only the contact id is stored; onCreate passes it to the contact DAO's load to get the
        // contact back.
        Bundle args = new Bundle();
        // Add contact arguments
        args.putLong("contactId", contact.getLocalId());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id cannot be read. The 0L default below applies only when
        // arguments exist but lack the key.
        if (getArguments() == null) {
            throw new IllegalArgumentException("Missing arguments on " + TAG + " initialization");
        }
        // Gets contact id from bundle
        long contactId = getArguments().getLong("contactId", 0L);
        // Get contact object
        this.contact = app.getDatabase().getContactDao().load(contactId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Setup recycler view adapter
        ContactExpandableAdapter dataProvider = new ContactExpandableAdapter(contact);

        // Inflate fragment view
        View view = inflater.inflate(R.layout.fragment_expandable_recycler_view, container, false);
        // The model built just above reads the contact's phones, areas and messages in its
        // constructor, so the contact loaded in onCreate must be non-null.
        recyclerView = (RecyclerView) view.findViewById(R.id.expandable_recycler_view);
        // Setup recycler view
        layoutManager = new LinearLayoutManager(getActivity());
        // Passing null as saved state means expansion is not restored, so every new view starts
        // with all groups collapsed apart from the single-area case below.
        expandableManager = new RecyclerViewExpandableItemManager(null);
        adapter = new PhoneNumberAdapter(dataProvider);
        // The RecyclerView gets this wrapper, not PhoneNumberAdapter itself, because the manager
        // maps flat list positions to group and child positions.
        wrappedAdapter = expandableManager.createWrappedAdapter(adapter);
        final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
        // With change animations off, rebinding a row (for example after a favourite toggle)
        // redraws it in place instead of cross-fading.
        animator.setSupportsChangeAnimations(false);

        // Bind view (with fixed height)
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(true);

        expandableManager.attachRecyclerView(recyclerView);

        // Check empty state
        FrameLayout empty = (FrameLayout)view.findViewById(R.id.empty);
        // For example, a contact with no phones, areas or messages has groupCount 0, so only the
        // empty frame is visible. A contact whose only item is a single area has that group
        // expanded at once, showing its interns, phones and messages.
        if (dataProvider.groupCount() == 0) {
            empty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Check if is area set
            if ((dataProvider.groupCount() == 1)
                    && (dataProvider.getGroup(0).getType() == NumberModel.GroupType.AREA)) {
                expandableManager.expandGroup(0);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Each field is null-checked and then nulled, so this also copes with a view whose
        // creation did not finish. A later onCreateView then builds everything fresh.
        if (expandableManager != null) {
            expandableManager.release();
            expandableManager = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (wrappedAdapter != null) {
            // This releases the adapter chain that createWrappedAdapter built around
            // PhoneNumberAdapter.
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        adapter = null;
        layoutManager = null;

        super.onDestroyView();
    }

    /**
     * Expandable data model built from the contact's phones, areas and messages.
     */
    private class ContactExpandableAdapter extends NumberModel {

        /**
         * Flat list of top-level groups in display order: the contact's phones, extra phones, the
         * contact's areas, extra areas, then messages. A group's position is its index in this
         * list.
         */
        private final List<ListItem> items = new ArrayList<>();

        public ContactExpandableAdapter(Contact contact) {
            // Load phones...
            items.addAll(contact.getPhones());
            // The extra record and its lists may be null and are skipped when they are. The
            // contact's own phone, area and message lists are read unchecked and must be non-null.
            if ((contact.getExtra() != null)
                    && (contact.getExtra().getPhones() != null)) {
                items.addAll(contact.getExtra().getPhones());
            }
            // Load areas...
            items.addAll(contact.getAreas());
            if ((contact.getExtra() != null)
                    && (contact.getExtra().getAreas() != null)) {
                items.addAll(contact.getExtra().getAreas());
            }
            // Load message proposals...
            items.addAll(contact.getMessages());
        }

        @Override
        public int groupCount() {
            return items.size();
        }

        @Override
        public int childCount(int groupPosition) {
            // Only AREA groups have children, counted as interns plus phones plus messages; for
            // example, 2 interns, 1 phone and 0 messages give 3. Every other type gives 0.
            // getChild indexes the group's getChildren() list, so that list must hold at least
            // this many entries.
            final ListItem item = items.get(groupPosition);
            int childCount = 0;

            switch (item.getType()) {
                case AREA:
                    Area area = (Area)item;
                    childCount += area.getInterns().size();
                    childCount += area.getPhones().size();
                    childCount += area.getMessages().size();
                    break;
            }

            return childCount;
        }

        @Override
        public GroupItem getGroup(final int groupPosition) {
            final ListItem item = items.get(groupPosition);

            // A new view object is built on every call. Each getter reads the captured item when
            // it is called, so it reports the item's state at that moment.
            return new GroupItem() {
                @Override
                public long getId() {
                    return item.getHashedId();
                }

                @Override
                public String getTitle() {
                    return item.getActionTitle();
                }

                @Override
                public String getSubtitle() {
                    return item.getActionDescription();
                }

                @Override
                public void performClick() {
                    EventBus.getDefault()
                            .post(new ActionOrContact(item));
                }

                @Override
                public boolean isChecked() {
                    // Only phone groups report a favourite; area and message groups always show
                    // unchecked.
                    boolean isChecked = false;
                    switch (item.getType()) {
                        case PHONE:
                            isChecked = ((Phone)item).getIsFavorite();
                            break;
                    }
                    return isChecked;
                }

                @Override
                public boolean isWhatsappVisible() {
                    boolean hasWhatsapp = false;
                    switch (item.getType()) {
                        case PHONE: hasWhatsapp = ((Phone)item).getHasWhatsapp(); break;
                    }
                    return hasWhatsapp;
                }

                @Override
                public void setChecked(boolean isFavorite) {
                    // The item must implement Selectable, or the cast throws ClassCastException.
                    // This method does not change the item; it only posts the event.
                    EventBus.getDefault()
                            .post(new ActionOrContact((Selectable) item, isFavorite));
                }

                @Override
                public void openWhatsapp() {
                    EventBus.getDefault().post(new ActionWrapper(item));
                }

                @Override
                public GroupType getType() {
                    // Any item type other than AREA, PHONE or MESSAGE, such as INTERN, falls back
                    // to the PHONE default.
                    GroupType type = GroupType.PHONE;
                    switch (item.getType()) {
                        case AREA:
                            type = GroupType.AREA;
                            break;
                        case PHONE:
                            type = GroupType.PHONE;
                            break;
                        case MESSAGE:
                            type = GroupType.MESSAGE;
                            break;
                    }
                    return type;
                }

            };
        }

        @Override
        public ChildItem getChild(int groupPosition, int childPosition) {
            // Children are taken from the group's getChildren(), not from the separate intern,
            // phone and message lists that childCount adds up.
            final ListItem item = items.get(groupPosition).getChildren().get(childPosition);

            return new ChildItem() {

                @Override
                public long getId() {
                    return item.getHashedId();
                }

                @Override
                public String getTitle() {
                    return item.getActionTitle();
                }

                @Override
                public String getSubtitle() {
                    return item.getActionDescription();
                }

                @Override
                public void performClick() {
                    EventBus.getDefault()
                            .post(new ActionOrContact(item));
                }

                @Override
                public void openWhatsapp() {
                    EventBus.getDefault()
                            .post(new ActionWrapper(item));
                }

                @Override
                public boolean isChecked() {
                    boolean isChecked = false;
                    switch (item.getType()) {
                        // Children report favourites for both phones and interns; messages and any
                        // other type stay unchecked.
                        case PHONE: isChecked = ((Phone)item).getIsFavorite(); break;
                        case INTERN: isChecked = ((Intern)item).getIsFavorite(); break;
                    }
                    return isChecked;
                }

                @Override
                public boolean isWhatsappVisible() {
                    boolean hasWhatsapp = false;
                    switch (item.getType()) {
                        case PHONE: hasWhatsapp = ((Phone)item).getHasWhatsapp(); break;
                    }
                    return hasWhatsapp;
                }

                @Override
                public void setChecked(boolean isFavorite) {
                    EventBus.getDefault()
                            .post(new ActionOrContact((Selectable) item, isFavorite));
                }

                @Override
                public ChildType getType() {
                    // An AREA child, or any type without a case, maps to the PHONE default.
                    ChildType type = ChildType.PHONE;
                    switch (item.getType()) {
                        case PHONE: type = ChildType.PHONE; break;
                        case MESSAGE: type = ChildType.MESSAGE; break;
                        case INTERN: type = ChildType.INTERN; break;
                    }
                    return type;
                }

            };
        }

    }

}
