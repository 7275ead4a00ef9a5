/*
 * Shows one contact's detail screen: a collapsing header with logo, cover, name and reference
 * number, above a pager whose pages are all built from the same contact. The contact is loaded in
 * onCreate from the local id that newInstance stores in the arguments, and bindViews then reads it
 * for colors, images and tabs, so onCreate must run before the view is made. Child pages report
 * touches through the EventBus, and the onEvent handlers here, registered only between onStart and
 * onStop, turn those touches into intents, dialogs, database writes and API calls. Edits to the
 * notes and reference number are saved to the contact's Extra and posted back as a ContactTexts
 * event.
 */
package ar.com.raltarex.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.DescriptionItem;
import ar.com.raltarex.db.Extra;
import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.db.Message;
import ar.com.raltarex.db.Service;
import ar.com.raltarex.events.ActionOrContact;
import ar.com.raltarex.events.CallLogResult;
import ar.com.raltarex.events.ContactResult;
import ar.com.raltarex.events.ContactTexts;
import ar.com.raltarex.events.DescriptionItemHolder;
import ar.com.raltarex.events.ServiceHolder;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.services.AppUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

public class ContactDetailFragment extends BaseFragment {
    public static final String TAG = ContactDetailFragment.class.getSimpleName();

    private static String PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";
    private static String PERMISSION_WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";

    /**
     * Loaded once in onCreate; every other method reads it and assumes it is non-null.
     */
    private Contact contact;
    /**
     * Kept so that toggleServiceSubscription can reach the services page through getFragment.
     */
    private DetailPagerAdapter pagerAdapter;
    /**
     * Kept as fields so the notes dialog's save handler can refresh the header after bindViews
     * built it; both are null until bindViews runs, which is why the handler checks them.
     */
    private TextView notesView;
    private ImageView notesPencil;

    public ContactDetailFragment() {
        //Required default constructor
    }

    /**
     * Only the contact's local id goes into the arguments, under the key "contact", and onCreate
     * reloads the contact from it, so the object passed in must already have a local id.
     */
    public static ContactDetailFragment newInstance(Contact contact) {
        ContactDetailFragment fragment = new ContactDetailFragment();

        Bundle args = new Bundle();
        args.putLong("contact", contact.getLocalId());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments are required, and without them the fragment fails right away rather than later
        // in bindViews. A missing "contact" key reads as -1, which is passed to the contact DAO
        // unchanged.
        if (getArguments() != null) {
            long contactId = getArguments().getLong("contact", -1);
            contact = app.getDatabase().getContactDao().load(contactId);
        } else {
            throw new IllegalArgumentException("Missing arguments on " + TAG + " initialization");
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing on start and unsubscribing on stop means the onEvent handlers only receive
        // taps from child pages while this fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_contact_detail, container, false);

        bindViews(rootView);

        return rootView;
    }

    /**
     * Needs contact to be set by onCreate and wires the header, notes, pager, tabs and collapse
     * behaviour from it in one pass. Every color comes from contact.getColor(), and text uses
     * AppUtils.contrastingColor of that color.
     */
    private void bindViews(final View rootView) {
        //Set up the toolbar
        Toolbar appbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        appbar.setNavigationIcon(R.drawable.ic_menu_home);

        // The toolbar's own title stays empty; the name is shown by the toolbarTitle view instead,
        // which fades in only as the header collapses.
        appbar.setTitle("");
        getBaseActivity().setSupportActionBar(appbar);
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Set up the logo and cover images
        String logo = contact.getResolvedLogoUrl();
        String cover = contact.getResolvedCoverUrl();
        // User companies get a different logo placeholder and, further down, no tabs.
        int logoPlaceholder = contact.hasUserCompany() ? R.drawable.placeholder_user_logo
                : R.drawable.placeholder_logo;

        CircleImageView logoImageView = (CircleImageView) rootView.findViewById(R.id.logo);
        Picasso.with(getActivity()).load(logo).noFade().placeholder(logoPlaceholder)
                .fit().centerCrop().into(logoImageView);

        ImageView coverImageView = (ImageView) rootView.findViewById(R.id.cover);
        Picasso.with(getActivity()).load(cover)
                .placeholder(R.drawable.placeholder_cover)
                .fit().centerCrop().into(coverImageView);

        //Company name
        TextView name = (TextView) rootView.findViewById(R.id.name);
        name.setText(contact.getName());

        //Company notes
        notesView = (TextView) rootView.findViewById(R.id.notes);
        notesPencil = (ImageView) rootView.findViewById(R.id.notesPencil);

        String notes;

        // The header line shows the reference number, not the notes. When it is null or empty, a
        // placeholder string is shown and the pencil becomes visible as an edit hint. Both views
        // open the same dialog.
        if (contact.getExtra() != null && contact.getExtra().getRefNumber()!= null
                && !contact.getExtra().getRefNumber().isEmpty()) {
            notes = contact.getExtra().getRefNumber();
            notesPencil.setVisibility(View.INVISIBLE);
        } else {
            notes = getString(R.string.form_missing_notes);
            notesPencil.setVisibility(View.VISIBLE);
        }

        notesView.setText(notes);
        notesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesDialog();
            }
        });
        notesPencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesDialog();
            }
        });

        //Set up the ViewPager
        pagerAdapter = new DetailPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        final int backgroundColor = contact.getColor();
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        // Tabs only make sense with several pages. User companies have a single page (see
        // getCount), so the strip is hidden for them. Selected tab text uses the contrasting
        // color, and unselected text uses the same color at 80% alpha.
        if (!contact.hasUserCompany()) {
            tabLayout.setTabsFromPagerAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setSelectedTabIndicatorColor(AppUtils.contrastingColor(backgroundColor));
            tabLayout.setTabTextColors(
                    AppUtils.adjustAlpha(AppUtils.contrastingColor(backgroundColor), 0.8f),
                    AppUtils.contrastingColor(backgroundColor));
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        //Background and text colors
        rootView.findViewById(R.id.colorBackground).setBackgroundColor(backgroundColor);
        notesView.setTextColor(AppUtils.contrastingColor(backgroundColor));

        //Apply colors to the collapsing elements
        final TextView toolbarTitle = (TextView) appbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(contact.getName());
        toolbarTitle.setTextColor(AppUtils.contrastingColor(backgroundColor));
        // Starts fully transparent; the offset listener below fades it in as the header collapses.
        toolbarTitle.setAlpha(0);

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)
                rootView.findViewById(R.id.collapsing_toolbar);

        // The scrim and the tab strip share the contact color, so the collapsed bar and the tabs
        // read as one block.
        collapsingToolbarLayout.setContentScrimColor(backgroundColor);
        tabLayout.setBackgroundColor(backgroundColor);

        AppBarLayout.OnOffsetChangedListener offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int vertical) {
                // The offset is zero when the bar is fully expanded and grows more negative as it
                // collapses, so height plus vertical is the part still showing. Example: a height
                // of 600 and an offset of -450 leave 150; if the minimum height is 100 for this
                // view, 150 is under 200 and the title fades in over 600 ms, otherwise it fades
                // out. Every offset change starts a new animation toward one of the two targets.
                if ((collapsingToolbarLayout.getHeight() + vertical) < (ViewCompat.getMinimumHeight(collapsingToolbarLayout) * 2)) {
                    toolbarTitle.animate().alpha(1).setDuration(600);
                } else {
                    toolbarTitle.animate().alpha(0).setDuration(600);
                }

            }
        };

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
    }

    private void showNotesDialog() {
        // The touch is recorded before the dialog is built, so it is counted even when the user
        // cancels.
        AnalyticsTracker.getInstance(getContext())
                .trackEvent(getContext().getString(R.string.analytics_category_companies),
                        getContext().getString(R.string.analytics_action_companies_addnotes_touched),
                        contact.getName());

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.fragment_dialog_notes, false)
                .negativeText(R.string.dialog_button_cancel)
                .positiveText(R.string.dialog_button_save)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        EditText notesView = (EditText) dialog.getCustomView().findViewById(R.id.notes);
                        EditText refNumberView = (EditText) dialog.getCustomView().findViewById(R.id.refNumber);

                        dialog.dismiss();

                        // Trimming means input made only of spaces is saved as an empty string and
                        // counts as empty in the analytics flags below.
                        final String notes = notesView.getText().toString().trim();
                        final String refNumber = refNumberView.getText().toString().trim();

                        // The header follows the same rule as bindViews: an empty reference number
                        // shows the placeholder and makes the pencil visible.
                        if (ContactDetailFragment.this.notesView != null) {
                            ContactDetailFragment.this.notesView.setText(refNumber.isEmpty()
                                    ? ContactDetailFragment.this.getString(R.string.form_missing_notes)
                                    : refNumber);
                        }

                        if (notesPencil != null) {
                            notesPencil.setVisibility(refNumber.isEmpty() ? View.VISIBLE :
                                    View.INVISIBLE);
                        }

                        Extra contactExtra = contact.getExtra();

                        // An existing Extra is changed in place and then written with update().
                        if (contactExtra != null) {
                            contactExtra.setNotes(notes);
                            contactExtra.setRefNumber(refNumber);
                            contactExtra.update();

                        } else {
                            contactExtra = new Extra();
                            contactExtra.setNotes(notes);
                            contactExtra.setRefNumber(refNumber);
                            app.getDatabase().insertOrReplace(contactExtra);

                            contact.setExtra(contactExtra);

                            contact.update();
                        }

                        //Share the result back to the company list
                        EventBus.getDefault().post(new ContactTexts(contact, notes, refNumber));

                        AnalyticsTracker.getInstance(app)
                                .trackContactNotesChanged(refNumber.isEmpty(), notes.isEmpty());
                    }
                }).show();

        TextView title = (TextView) dialog.getCustomView().findViewById(R.id.title);
        title.setTextColor(AppUtils.contrastingColor(contact.getColor()));

        // The dialog's custom view is styled and prefilled after the dialog is built.
        EditText notesView = (EditText) dialog.getCustomView().findViewById(R.id.notes);
        EditText refNumberView = (EditText) dialog.getCustomView().findViewById(R.id.refNumber);

        ((View) title.getParent()).setBackgroundColor(contact.getColor());
        title.setText(R.string.notes);

        // Only non-empty stored values are copied into the fields, so a missing value leaves a
        // field as its layout defines it.
        if (contact.getExtra() != null) {
            Extra extra = contact.getExtra();
            if (extra.getNotes() != null && !extra.getNotes().isEmpty()) {
                notesView.setText(extra.getNotes());
            }
            if (extra.getRefNumber() != null && !extra.getRefNumber().isEmpty()) {
                refNumberView.setText(extra.getRefNumber());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.detail_toolbar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit is handed off as a ContactResult event. The item is still passed to the superclass,
        // and its return value decides whether the click counts as handled.
        switch (item.getItemId()) {
            case R.id.action_edit_contact:
                EventBus.getDefault().post(new ContactResult(contact));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the pager pages for the contact and remembers the live ones by position, so other
     * code here can reach them.
     */
    public class DetailPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds only the pages that currently exist: entries are added in instantiateItem and
         * removed in destroyItem.
         */
        private final SparseArray<Fragment> fragments = new SparseArray<>();

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    AnalyticsTracker.getInstance(getContext())
                            .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                    getContext().getString(R.string.analytics_action_companies_tab_areas_touched),
                                    contact.getName());

                    fragment = ContactFragment.newInstance(contact);
                    break;
                case 1:
                    AnalyticsTracker.getInstance(getContext())
                            .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                    getContext().getString(R.string.analytics_action_companies_tab_information_touched),
                                    contact.getName());

                    fragment = DetailInfoFragment.newInstance(contact);
                    break;
                case 2:
                    AnalyticsTracker.getInstance(getContext())
                            .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                getContext().getString(R.string.analytics_action_companies_tab_notifications_touched),
                                contact.getName());

                    fragment = ServicesFragment.newInstance(contact);
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass decides whether to build a new page or reuse one. Whatever it returns
            // is recorded, so reused pages are cached too.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            //Only show the first tab for user companies
            return contact.hasUserCompany() ? 1 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;

            switch (position) {
                case 0:
                    title = ContactDetailFragment.this.getString(R.string.tab_title_areas);
                    break;
                case 1:
                    title = ContactDetailFragment.this.getString(R.string.tab_title_information);
                    break;
                case 2:
                    title = ContactDetailFragment.this.getString(R.string.tab_title_services);
                    break;
            }

            return title;
        }

        /**
         * Returns null when the page at that position does not currently exist, for example the
         * services page of a user company, which only has one page.
         */
        public Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Turns a tapped description row into an outside intent. Each recognized type first records
     * its own event and then launches the intent, and any failure to launch is swallowed. After
     * the switch, a general click event is recorded for every type that reached break, unknown
     * types included.
     */
    private void handleDescriptionItem(DescriptionItem descItem) {
        switch (descItem.getDescriptionType()) {
            case Email:
                AnalyticsTracker.getInstance(getContext())
                        .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                getContext().getString(R.string.analytics_action_companies_email_touched),
                                contact.getName());

                // The row text becomes the recipient of a mailto URI, which is offered through a
                // chooser.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", descItem.getText(), null));
                try {
                    startActivity(Intent.createChooser(intent, ""));
                } catch (Exception e) {
                    //do nothing
                }
                break;
            case Location:
                AnalyticsTracker.getInstance(getContext())
                        .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                getContext().getString(R.string.analytics_action_companies_location_touched),
                                contact.getName());

                // Location text must have exactly three semicolon-separated fields, the first two
                // being latitude and longitude. Example: "-34.6;-58.4;x" gives
                // geo:0,0?q=-34.600000,-58.400000. Locale.US keeps the decimal separator a dot
                // whatever the device locale is.
                String[] split = descItem.getText().split(";");
                if (split.length == 3) {
                    double latitude = Double.parseDouble(split[0]);
                    double longitude = Double.parseDouble(split[1]);
                    String consulta = String.format(Locale.US, "geo:0,0?q=%f,%f", latitude, longitude);

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(consulta));

                    try {
                        startActivity(mapIntent);
                    } catch (Exception e) {
                        //do nothing
                    }
                    break;
                }
                //Unexpected format: the click is not tracked
                return;
            case Link:
                AnalyticsTracker.getInstance(getContext())
                        .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                getContext().getString(R.string.analytics_action_companies_link_touched),
                                contact.getName());

                // Link text must have exactly two semicolon-separated fields; only the second one
                // is opened, after ensureHttpScheme.
                String[] linksplit = descItem.getText().split(";");
                if (linksplit.length == 2) {
                    Intent socialIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppUtils.ensureHttpScheme(linksplit[1])));

                    try {
                        startActivity(socialIntent);
                    } catch (Exception e) {
                        //do nothing
                    }
                    break;
                }
                //Unexpected format: the click is not tracked
                return;
            // Facebook and Twitter fall through to the URL case. A Facebook tap therefore records
            // the Facebook, Twitter and URL events, and a Twitter tap records the last two, before
            // the whole row text is opened as a link.
            case Facebook:
                AnalyticsTracker.getInstance(getContext())
                        .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                getContext().getString(R.string.analytics_action_companies_facebook_touched),
                                contact.getName());

                //falls through
            case Twitter:
                AnalyticsTracker.getInstance(getContext())
                        .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                getContext().getString(R.string.analytics_action_companies_twitter_touched),
                                contact.getName());

                //falls through
            case URL:
                AnalyticsTracker.getInstance(getContext())
                        .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                getContext().getString(R.string.analytics_action_companies_url_touched),
                                contact.getName());

                String url = descItem.getText();

                Intent urlIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppUtils.ensureHttpScheme(url)));

                try {
                    startActivity(urlIntent);
                } catch (Exception e) {
                    //do nothing
                }

                break;
            default:
                break;
        }

        AnalyticsTracker.getInstance(app)
                .trackDescriptionClick(descItem.getDescriptionType());
    }

    /**
     * Subscribes or unsubscribes a service on the server and, only if the call succeeds, stores
     * the new state locally. The services page is looked up once, before the request is sent, and
     * may be null if that page does not exist; both outcomes refresh it from the service object.
     */
    private void toggleServiceSubscription(final Service service, final boolean subscribe) {
        final ServicesFragment servicesFragment =
                (ServicesFragment) pagerAdapter.getFragment(2);

        Callback<com.squareup.okhttp.Response> subscriptionCallback = new Callback<com.squareup.okhttp.Response>() {
            @Override
            public void success(com.squareup.okhttp.Response body, Response response) {
                handleSuccess(body, response);
            }

            public void handleSuccess(com.squareup.okhttp.Response body, Response response) {
                Log.e(TAG, "Success!!");

                //Save the subscription state on DB
                service.setIsSubscribed(subscribe);
                app.getDatabase().update(service);

                if (servicesFragment != null) {
                    servicesFragment.notifyServiceChanged(service);
                }

                AnalyticsTracker.getInstance(app)
                        .trackNotificationChanged(subscribe, service.getContactId() > 0);

                String action = subscribe ? getContext().getString(R.string.analytics_action_companies_check_notification)
                        : getContext().getString(R.string.analytics_action_companies_uncheck_notification);

                AnalyticsTracker.getInstance(getContext())
                        .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                action,
                                contact.getName());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Failure!!");
                //reload service information
                if (servicesFragment != null) {
                    servicesFragment.notifyServiceChanged(service);
                }
            }
        };

        //Services tied to a contact are (un)subscribed through that contact
        if (service.getContactId() > 0) {
            if (subscribe) {
                app.getApi().subscribeService(contact.getCompany().getObjectId(), contact.getObjectId(),
                        service.getObjectId(), new TypedString(""), subscriptionCallback);
            } else {
                app.getApi().unsubscribeService(contact.getCompany().getObjectId(), contact.getObjectId(),
                        service.getObjectId(), subscriptionCallback);
            }
        } else {
            if (subscribe) {
                app.getApi().subscribeService(contact.getCompany().getObjectId(),
                        service.getObjectId(), new TypedString(""), subscriptionCallback);
            } else {
                app.getApi().unsubscribeService(contact.getCompany().getObjectId(),
                        service.getObjectId(),
                        subscriptionCallback);
            }
        }

    }

    /**
     * An action takes precedence over a contact source when both are set. INTERN and PHONE actions
     * are forwarded as a CallLogResult with true, MESSAGE opens the message dialog, and other
     * types do nothing. A contact source takes isFavorite as its selected flag and is written to
     * the database.
     */
    @Subscribe
    public void onEvent(ActionOrContact actionOrContact) {
        //An action was touched
        if (actionOrContact.action != null) {

            switch (actionOrContact.action.getType()) {
                case INTERN:
                case PHONE:
                    EventBus.getDefault().post(new CallLogResult(actionOrContact.action, true));

                    AnalyticsTracker.getInstance(getContext())
                            .trackEvent(getContext().getString(R.string.analytics_category_companies),
                                    getContext().getString(R.string.analytics_action_companies_call_touched),
                                    contact.getName());
                    break;
                case MESSAGE:
                    showMessage(actionOrContact.action);
                    break;
            }
            //A contact source was toggled
        } else if (actionOrContact.contactSource != null) {
            actionOrContact.contactSource.setSelected(actionOrContact.isFavorite);

            AnalyticsTracker.getInstance(app)
                    .trackFavoriteChanged(actionOrContact.isFavorite);
            app.getDatabase().update(actionOrContact.contactSource);
        }
    }

    /**
     * The item must be a Message, because it is cast without a check; onEvent only sends MESSAGE
     * actions here. The description scrolls inside the dialog, so long texts stay reachable.
     */
    private void showMessage(ListItem item) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.fragment_dialog_message, false)
                .autoDismiss(true)
                .show();

        Message message = (Message) item;

        TextView title = (TextView) dialog.getCustomView().findViewById(R.id.title);
        TextView description = (TextView) dialog.getCustomView().findViewById(R.id.description);
        description.setMovementMethod(new ScrollingMovementMethod());

        ((View) title.getParent()).setBackgroundColor(contact.getColor());
        title.setTextColor(AppUtils.contrastingColor(contact.getColor()));
        title.setText(message.getName());

        description.setText(message.getText());

        AnalyticsTracker.getInstance(app).trackMessageOpened();
    }

    /**
     * A holder whose enabled value is null is ignored; otherwise the Boolean is unboxed into the
     * subscribe flag.
     */
    @Subscribe
    public void onEvent(ServiceHolder holder) {
        if (holder.enabled != null) {
            toggleServiceSubscription(holder.service, holder.enabled);
        }
    }

    /**
     * Every description tap is passed on, including types that handleDescriptionItem does nothing
     * with.
     */
    @Subscribe
    public void onEvent(DescriptionItemHolder holder) {
        handleDescriptionItem(holder.descriptionItem);
    }
}
