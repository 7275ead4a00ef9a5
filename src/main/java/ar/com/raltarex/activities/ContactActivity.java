/*
 * Hosts the contact screens in one fragment container. The launch intent's extras pick the first
 * fragment: a company's contact list, a contact's details, a search, or an empty form. After that,
 * EventBus events and fragment callbacks swap fragments in. Edits coming back from the form are
 * written to the local database first. A sync is then queued through ApiService: a user-company
 * update when the contact has one, otherwise a contact-extra update. Most edits also post an empty
 * Contact event as a reload cue. The messaging flow keeps the tapped action in pendingEvent so the
 * permission callback can add that name and number to the device contacts before opening the app.
 */
package ar.com.raltarex.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Toast;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.events.ActionWrapper;
import ar.com.raltarex.events.AndroidContactHolder;
import ar.com.raltarex.events.ContactResult;
import ar.com.raltarex.events.ContactTexts;
import ar.com.raltarex.events.ServiceHolder;
import ar.com.raltarex.fragments.CompanyContactsFragment;
import ar.com.raltarex.fragments.ContactDetailFragment;
import ar.com.raltarex.fragments.ContactFormFragment;
import ar.com.raltarex.fragments.ContactSearchFragment;
import ar.com.raltarex.fragments.DetailInfoFragment;
import ar.com.raltarex.fragments.NotificationListFragment;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.Extra;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.utils.DialogHelper;
import ar.com.raltarex.net.pojo.AreaPojo;
import ar.com.raltarex.net.pojo.InternPojo;
import ar.com.raltarex.net.pojo.PhonePojo;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.services.ApiService;
import ar.com.raltarex.services.AppUtils;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.crashlog.remote.CrashLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the form's persistence callbacks, the company list's selection callback and the
 * colour dialog's result, so all of these land in this activity.
 */
public class ContactActivity extends BaseActivity implements ContactFormFragment.Listener,
        CompanyContactsFragment.ContactSelectedListener, ColorChooserDialog.ColorCallback {

    public static final String TAG = ContactActivity.class.getSimpleName();
    /**
     * Request code handed to requestPermissions; onRequestPermissionsResult runs the contacts flow
     * only when this value comes back and passes any other code to the superclass.
     */
    private static final int PERMISSION_CONTACTS = 3;
    /**
     * Last action event received from the list, kept because the permission dialog answers
     * asynchronously; its subtitle is used as the contact name and its description as the number.
     */
    private ActionWrapper pendingEvent;

    /**
     * Puts the company's database id under the "company" key that showInitialFragment reads,
     * starts the activity, and returns the intent it used.
     */
    public static Intent startWithCompany(Activity activity, Company company) {
        Intent intent = new Intent(activity, ContactActivity.class);
        intent.putExtra("company", company.getDbId());
        activity.startActivity(intent);
        return intent;
    }

    /**
     * Keyed by the user company's row id under "userCompany", which showInitialFragment loads back
     * through the UserCompany DAO.
     */
    public static Intent startWithUserCompany(Activity activity, UserCompany userCompany) {
        Intent intent = new Intent(activity, ContactActivity.class);
        intent.putExtra("userCompany", userCompany.getRowId());
        activity.startActivity(intent);
        return intent;
    }

    /**
     * The presence of "import" alone selects the import branch; its value then chooses search
     * (true) or the empty form (false).
     */
    public static Intent startForImport(Activity activity, boolean fromImport) {
        Intent intent = new Intent(activity, ContactActivity.class);
        intent.putExtra("import", fromImport);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        // Runs on every creation, recreation included, so the initial fragment is replaced each
        // time the activity is rebuilt.
        showInitialFragment();
    }

    /*================= Fragment management methods ==================*/
    /*
    * Shows the initial fragment when the activity is first created.
    * */
    private void showInitialFragment() {
        FragmentManager fm = getSupportFragmentManager();

        // Extras are tested in a fixed order (company, userCompany, import), so only the first one
        // present counts; an intent with none of them leaves the container empty.
        if (getIntent().hasExtra("company")) {
            // -1 is only the fallback for a missing long, and it is passed to the DAO unchanged.
            long companyId = getIntent().getLongExtra("company", -1);
            Company company = app.getDatabase().getCompanyDao().load(companyId);
            List<Contact> contacts = AppQueries.findContactsByCompanyId(app.getDatabase(), companyId);

            // Several contacts show the company list; exactly one opens its details directly with
            // no back-stack entry, so Back leaves the activity; zero contacts shows nothing.
            if (contacts.size() > 1) {
                fm.beginTransaction().replace(R.id.container, CompanyContactsFragment.newInstance(company),
                        CompanyContactsFragment.TAG).commit();
            } else if (contacts.size() == 1) {
                showContactDetails(company.getContacts().get(0), false);
                CrashLog.log("Showing contact details for a single Contact Company");
            }

        } else if (getIntent().hasExtra("userCompany")) {
            long userCompanyId = getIntent().getLongExtra("userCompany", -1);
            UserCompany company = app.getDatabase().getUserCompanyDao().load(userCompanyId);

            CrashLog.log("Showing contact details for a UserCompany Contact");
            showContactDetails(company.getContact(), false);

        } else if (getIntent().hasExtra("import")) {
            // The false default only applies if the key exists without a boolean value.
            boolean showSearch = getIntent().getBooleanExtra("import", false);
            if (showSearch) {
                fm.beginTransaction().replace(R.id.container, ContactSearchFragment.newInstance(),
                        ContactSearchFragment.TAG).commit();
            } else {
                fm.beginTransaction().replace(R.id.container, ContactFormFragment.newInstance(),
                        ContactFormFragment.TAG).commit();
            }
        }
    }

    /**
     * Replaces the container with the contact's detail fragment. addToStack is true when the
     * contact is picked from the company list, so Back returns to the list, and false for the
     * first screen.
     */
    private void showContactDetails(Contact contact, boolean addToStack) {
        // A null contact is only logged, and the container keeps whatever it held.
        if (contact == null) {
            CrashLog.log("Error! Cannot show the Contact details because the Contact is null.");
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    ContactDetailFragment.newInstance(contact),
                    ContactDetailFragment.TAG);

            if (addToStack) transaction.addToBackStack(ContactDetailFragment.TAG);
            transaction.commit();
        }
    }

    /**
     * Posts a freshly built, empty Contact, so only the event's type carries meaning; it serves as
     * a reload cue for subscribers of Contact.
     */
    private void postContactRefresh() {
        EventBus.getDefault().post(new Contact());
    }

    /*=======================================================
    *                   EventBus methods
    * =====================================================*/
    @Subscribe
    public void onEvent(ContactResult event) {
        FragmentManager fm = getSupportFragmentManager();

        // A result with a contact adds a detail panel on top of the current fragment, which stays
        // beneath it. A result without one replaces the container with a form prefilled from
        // event.contact. Both go on the back stack.
        if (event.hasContact) {
            // Animations are enter slide_down and pop-exit slide_up, with none for exit and
            // pop-enter, so only the panel itself moves.
            fm.beginTransaction().setCustomAnimations(R.anim.slide_down, 0, 0, R.anim.slide_up)
                    .add(R.id.container, DetailInfoFragment.newInstance(event.contact), DetailInfoFragment.TAG)
                    .addToBackStack(null).commit();
        } else {
            fm.beginTransaction().replace(R.id.container, ContactFormFragment.newInstance(event.contact), ContactFormFragment.TAG)
                    .addToBackStack(null).commit();
        }
    }

    @Subscribe
    public void onEvent(AndroidContactHolder holder) {
        // Opens the form prefilled from the device contact and keeps the previous fragment on the
        // back stack for Back.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, ContactFormFragment.newInstance(holder.androidContact),
                ContactFormFragment.TAG).addToBackStack(null).commit();
    }

    @Subscribe
    public void onEvent(ServiceHolder holder) {
        // Only a holder whose enabled is null opens the notification list; a holder with a set
        // value does nothing here.
        if (holder.enabled == null) {
            // The list title is the company's title when the service has a positive company id,
            // otherwise the contact's name.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, NotificationListFragment.newInstanceForService(
                    holder.service.getRowId(), holder.service.getCompanyId() > 0 ? holder.service.getCompany().getTitle() : holder.service.getContact().getName()),
                    NotificationListFragment.TAG)
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
        // Added to the back stack so Back returns to the company list it came from.
        showContactDetails(contact, true);
    }

    @Override
    public void saveNewContact(String name, String title, String text, String color,
                               String logoUrl, String adsUrl,
                               List<AreaPojo> areas, List<PhonePojo> phones) {
        AppUtils.hideKeyboard(this, getCurrentFocus());

        // The extra is inserted before any child row so that its generated id exists for areas and
        // phones to reference.
        Extra extra = new Extra();
        extra.setNotes(title);
        extra.setRefNumber(text);

        app.getDatabase().insertOrReplace(extra);

        for (AreaPojo areaPojo : areas) {
            Area area = Area.fromPojo(areaPojo);
            area.setIsUserArea(true);
            area.setExtraId(extra.getId());
            app.getDatabase().insertOrReplace(area);

            for (PhonePojo phonePojo : areaPojo.getPhones()) {
                Phone phone = Phone.fromPojo(phonePojo);
                phone.setIsUserPhone(true);
                // Relies on the id the area received from its insert just above, so that insert
                // must come before its phones and interns.
                phone.setAreaId(area.getId());
                app.getDatabase().insertOrReplace(phone);
            }

            for (InternPojo internPojo : areaPojo.getInterns()) {
                Intern intern = Intern.fromPojo(internPojo);
                intern.setAreaId(area.getId());
                app.getDatabase().insertOrReplace(intern);
            }
        }

        // Phones outside any area hang directly off the extra.
        for (PhonePojo pojo : phones) {
            Phone phone = Phone.fromPojo(pojo);
            phone.setIsUserPhone(true);
            phone.setExtraId(extra.getId());
            app.getDatabase().insertOrReplace(phone);
        }

        // Reloads the extra after its child rows were written.
        extra.refresh();

        // Contact and UserCompany creation
        Contact contact = new Contact();
        // NONE means no contact action is queued; the server creation is requested through the
        // user company instead.
        contact.setPendingAction(Contact.ApiAction.NONE);
        contact.setName(name);
        contact.setLogoUrl(logoUrl);
        contact.setCoverUrl(adsUrl);
        contact.setUpdatedAt(new Date());
        contact.setExtra(extra);
        app.getDatabase().insertOrReplace(contact);

        UserCompany userCompany = new UserCompany();
        userCompany.setSyncAction(UserCompany.SyncAction.NONE);
        userCompany.setName(name);
        userCompany.setLogoUrl(logoUrl);
        userCompany.setUpdatedAt(new Date());
        userCompany.setColor(color);
        userCompany.setContact(contact);
        app.getDatabase().insertOrReplace(userCompany);

        // The contact is inserted before the user company that references it, then updated to
        // point back, which completes the two-way link.
        contact.setUserCompany(userCompany);
        contact.update();

        Toast.makeText(this, getString(R.string.toast_contact_created), Toast.LENGTH_SHORT).show();
        // Queues the remote creation by the user company's row id; finish then closes the
        // activity.
        ApiService.startCreateUserCompany(app, userCompany.getRowId());

        finish();
    }

    /**
     * An unknown id is ignored. The user company mirrors the name and logo and receives the
     * colour.
     */
    @Override
    public void updateContact(long id, String name, String color, String logoUrl, String adsUrl) {
        // Only the user-company branch queues a server update; a contact without one is saved
        // locally and a refresh is still posted.
        Contact contact = app.getDatabase().getContactDao().load(id);
        if (contact != null) {
            contact.setName(name);
            contact.setLogoUrl(logoUrl);
            contact.setCoverUrl(adsUrl);
            app.getDatabase().update(contact);

            UserCompany company = contact.getUserCompany();
            if (company != null) {
                company.setName(name);
                company.setLogoUrl(logoUrl);
                company.setColor(color);

                app.getDatabase().update(company);
                ApiService.startUpdateUserCompany(app, company.getRowId());
            }

            postContactRefresh();
        }
    }

    @Override
    public void saveArea(Contact contact, long areaId, AreaPojo areaPojo) {
        // An areaId of 0 or less means a new area; a positive id loads the old one so it can be
        // replaced.
        Area area = areaId > 0
                ? app.getDatabase().getAreaDao().load(areaId) : null;

        // An edit is a replacement: the old area is removed with deleteCascade(true) and a new row
        // is inserted, so the area's id changes on every save.
        if (area != null) area.deleteCascade(true);

        Area newArea = Area.fromPojo(areaPojo);
        // Inserted first so its phones and interns can take its new id.
        app.getDatabase().insertOrReplace(newArea);

        for (PhonePojo phonePojo : areaPojo.getPhones()) {
            Phone phone = Phone.fromPojo(phonePojo);
            phone.setIsUserPhone(true);
            phone.setAreaId(newArea.getId());
            app.getDatabase().insertOrReplace(phone);
        }

        for (InternPojo internPojo : areaPojo.getInterns()) {
            Intern intern = Intern.fromPojo(internPojo);
            intern.setAreaId(newArea.getId());
            app.getDatabase().insertOrReplace(intern);
        }

        // A contact with no extra gets one, inserted and linked before the area is attached to its
        // id.
        Extra extra = contact.getExtra();
        if (extra == null) {
            extra = new Extra();
            app.getDatabase().insertOrReplace(extra);
            contact.setExtra(extra);
            contact.update();
        }

        // The user flag and the extra link are set after the children exist and are written by
        // update.
        newArea.setIsUserArea(true);
        newArea.setExtraId(extra.getId());
        newArea.update();
        // Clears the extra's cached area list so the next read sees the change.
        extra.resetAreas();

        // Own contacts sync through their user company; contacts of a registered company sync by
        // company id and the contact's local id. The same split recurs in every edit below.
        if (contact.hasUserCompany()) {
            ApiService.startUpdateUserCompany(app, contact.getUserCompanyId());
        } else {
            ApiService.startUpdateContactExtra(app, contact.getCompanyId(), contact.getLocalId());
        }

        postContactRefresh();
    }

    @Override
    public void updateImages(Contact contact, String logoUrl, String adsUrl) {
        // A null contact does nothing. The cover is stored only on the contact, the logo on both
        // records, and no refresh event is posted.
        if (contact != null) {
            contact.setLogoUrl(logoUrl);
            contact.setCoverUrl(adsUrl);
            app.getDatabase().update(contact);

            UserCompany company = contact.getUserCompany();
            if (company != null) {
                company.setLogoUrl(logoUrl);
                app.getDatabase().update(company);
                ApiService.startUpdateUserCompany(app, company.getRowId());
            }
        }
    }

    @Override
    public void removeArea(Contact contact, long areaId) {
        Area area = areaId > 0
                ? app.getDatabase().getAreaDao().load(areaId) : null;

        // An unknown or non-positive id deletes nothing, but the extra is still ensured, synced
        // and refreshed.
        if (area != null) area.deleteCascade(true);

        Extra extra = contact.getExtra();
        if (extra == null) {
            extra = new Extra();
            app.getDatabase().insertOrReplace(extra);
            contact.setExtra(extra);
            contact.update();
        }

        // Clears the cached area list so the deleted area no longer appears.
        extra.resetAreas();

        if (contact.hasUserCompany()) {
            ApiService.startUpdateUserCompany(app, contact.getUserCompanyId());
        } else {
            ApiService.startUpdateContactExtra(app, contact.getCompanyId(), contact.getLocalId());
        }
        postContactRefresh();
    }

    @Override
    public void savePhone(Contact contact, long phoneId, PhonePojo phonePojo) {
        // A positive id edits the existing row in place and keeps its id; otherwise a new phone is
        // built from the pojo.
        Phone phone = phoneId > 0
                ? app.getDatabase().getPhoneDao().load(phoneId) : null;

        if (phone == null) {
            phone = Phone.fromPojo(phonePojo);
        }

        phone.setIsUserPhone(true);
        // Name and number are copied even onto a phone just built from the same pojo, so a loaded
        // row takes the edited values.
        phone.setName(phonePojo.getName());
        phone.setNumber(phonePojo.getNumber());

        Extra extra = contact.getExtra();
        if (extra == null) {
            extra = new Extra();
            app.getDatabase().insertOrReplace(extra);
            contact.setExtra(extra);
            contact.update();
        }

        // Re-links the phone to the extra, so a loaded phone that belonged to an area is now
        // attached to the extra instead.
        phone.setExtraId(extra.getId());
        app.getDatabase().insertOrReplace(phone);
        // Clears the cached phone list so the next read reflects the save.
        extra.resetPhones();

        if (contact.hasUserCompany()) {
            ApiService.startUpdateUserCompany(app, contact.getUserCompanyId());
        } else {
            ApiService.startUpdateContactExtra(app, contact.getCompanyId(), contact.getLocalId());
        }
        postContactRefresh();
    }

    @Override
    public void removePhone(Contact contact, long phoneId) {
        Phone phone = phoneId > 0
                ? app.getDatabase().getPhoneDao().load(phoneId) : null;

        // A missing phone is skipped, and the sync and refresh still run.
        if (phone != null) {
            phone.delete();
        }

        Extra extra = contact.getExtra();
        if (extra == null) {
            extra = new Extra();
            app.getDatabase().insertOrReplace(extra);
            contact.setExtra(extra);
            contact.update();
        }

        extra.resetPhones();

        if (contact.hasUserCompany()) {
            ApiService.startUpdateUserCompany(app, contact.getUserCompanyId());
        } else {
            ApiService.startUpdateContactExtra(app, contact.getCompanyId(), contact.getLocalId());
        }
        postContactRefresh();
    }

    /**
     * Saves the notes and reference number; an extra is created if missing. No refresh event is
     * posted here, unlike the other edits.
     */
    @Subscribe
    public void onEvent(ContactTexts texts) {
        Extra extra = texts.contact.getExtra();
        if (extra == null) {
            extra = new Extra();
        }

        extra.setNotes(texts.notes);
        extra.setRefNumber(texts.refNumber);
        // insertOrReplace covers both a new extra and one loaded from the contact.
        app.getDatabase().insertOrReplace(extra);

        texts.contact.setExtra(extra);
        texts.contact.update();

        if (texts.contact.hasUserCompany()) {
            ApiService.startUpdateUserCompany(app, texts.contact.getUserCompanyId());
        } else {
            ApiService.startUpdateContactExtra(app, texts.contact.getCompanyId(), texts.contact.getLocalId());
        }
    }

    /**
     * A contact still pending POST (for an own contact, its user company) was never created
     * remotely, so only the local rows go. Anything else is marked DELETE and the server call is
     * queued.
     */
    @Override
    public void deleteContact(Contact contact) {

        if (contact.getPendingAction().equals(Contact.ApiAction.POST) || (contact.hasUserCompany()
                && contact.getUserCompany().getSyncAction().equals(UserCompany.SyncAction.POST))) {
            /*
             * The contact is still pending creation on the server,
             * so only the local records are deleted.
             * */
            if (contact.hasUserCompany()) {
                /** Contact is a UserCompany **/
                contact.getUserCompany().deleteLocalFiles(app, true);

            } else {
                Company company = contact.getCompany();
                // A count of one means the whole company goes with this contact; otherwise only
                // this contact's relations are cleared.
                if (company.getContacts().size() == 1) {
                    /** Delete all the company contacts **/
                    company.deleteCascade(true);

                } else {
                    /** Delete the single contact **/
                    contact.clearAllRelations(true);
                }
            }

        } else {
            // The DELETE mark is stored before the server call is queued.
            contact.setPendingAction(Contact.ApiAction.DELETE);
            contact.update();

            if (contact.hasUserCompany()) {
                /** Contact is a UserCompany **/
                ApiService.startDeleteUserCompany(app, contact.getUserCompany().getRowId());

            } else {
                /** Contact is among others of a registered company **/
                ApiService.startDeleteContact(app, contact.getCompany().getDbId(), contact.getLocalId());
            }
        }

        // Returns to the main screen, clearing the activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes every activity above an existing MainActivity in the task, this one
        // included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
        // Finds the form by the tag used in every transaction here that shows it.
        ContactFormFragment fragment = (ContactFormFragment) getSupportFragmentManager().findFragmentByTag(ContactFormFragment.TAG);
        // Only applies when the form is present and added. A colour of 0 falls back to
        // cornflower blue.
        if (fragment != null && fragment.isAdded()) {
            if (selectedColor == 0)
                selectedColor = getResources().getColor(R.color.cornflower_blue);
            fragment.setColor(selectedColor);
        }
    }

    /**************************
     * WhatsApp
     **************************/

    @Subscribe
    public void onEvent(ActionWrapper event) {
        // Records two analytics events, a total and one suffixed with the action title, both
        // labelled with the contact's name.
        ListItem item = event.getAction();

        // Analytics
        AnalyticsTracker.getInstance(this).trackEvent(
                getString(R.string.analytics_category_companies),
                getString(R.string.analytics_description_companies_whatsapp_touched_total),
                item.getActionContact().getName());

        AnalyticsTracker.getInstance(this).trackEvent(
                getString(R.string.analytics_category_companies),
                getString(R.string.analytics_description_companies_whatsapp_touched_specific)
                        + " - " + item.getActionTitle(),
                item.getActionContact().getName());

        // Stored before opening the flow, because a permission request resumes in
        // onRequestPermissionsResult, which has no other way to reach these values.
        this.pendingEvent = event;
        // The subtitle is used as the display name and the description as the phone number.
        openWhatsappWithContact(event.getSubtitle(), event.getDescription());
    }

    /**
     * Queries the contacts provider's phone-lookup filter URI for the number; any returned row
     * counts as found. A null number returns false without a query.
     */
    private boolean existsInContacts(String number) {
        boolean found = false;

        if (number != null) {
            Uri lookUpUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME};
            // The caller in openWhatsappWithContact reaches this only after hasPermissions passes,
            // because the && short-circuits.
            Cursor c = getContentResolver().query(lookUpUri, projection, null, null, null);
            try {
                if (c.moveToFirst()) found = true;

            } finally {
                if (c != null) c.close();
            }
        }

        return found;
    }

    /**
     * Chooses between three outcomes: open the app, offer to save the contact first, or explain
     * that the app cannot be opened.
     */
    private void openWhatsappWithContact(final String name, final String number) {
        final String permissions[] = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        };

        PackageManager pm = getPackageManager();
        // Null when no launchable activity is installed for that package.
        final Intent whatsappIntent = pm.getLaunchIntentForPackage("com.whatsapp");

        // With no launchable app, an informational dialog is shown whose button only dismisses it.
        if (whatsappIntent == null) {
            AlertDialog.Builder alertDialogBuilder = DialogHelper.createAlertDialog(this,
                    getString(R.string.popup_cannot_open_whatsapp_title),
                    getString(R.string.popup_cannot_open_whatsapp_message));

            alertDialogBuilder.setPositiveButton(getString(R.string.popup_accept_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            alertDialogBuilder.create().show();

        } else {
            // If permissions are granted and the number is already saved, the app opens at once;
            // otherwise the user is offered to add the contact.
            if (hasPermissions(getApplicationContext(), permissions) && existsInContacts(number)) {
                startActivity(whatsappIntent);

            } else {
                // The name is formatted into the HTML string resource and rendered as styled text.
                Spanned message = Html.fromHtml(String.format(getString(R.string.popup_add_contact_message), name));
                AlertDialog.Builder alertDialogBuilder = DialogHelper.createAlertDialog(this,
                        getString(R.string.popup_add_contact_title),
                        message);

                alertDialogBuilder.setPositiveButton(getString(R.string.popup_add_to_contacts_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Without permission, accepting requests it and the flow continues
                                // in onRequestPermissionsResult; with permission, the contact is
                                // inserted and then the app is opened.
                                if (!hasPermissions(getApplicationContext(), permissions)) {
                                    requestContactsPermission();
                                } else {
                                    insertRawContact(name, number);
                                    startActivity(whatsappIntent);
                                }
                            }
                        });

                alertDialogBuilder.setNegativeButton(getString(R.string.popup_cancel_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling still opens the app, just without saving the contact.
                                startActivity(whatsappIntent);
                            }
                        });

                alertDialogBuilder.create().show();
            }
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install, and also for a null
     * context or null array. Otherwise it returns true only when every listed permission is
     * granted; the first missing one returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void insertRawContact(String name, String number) {
        // Skips the insert when the number is already stored, which avoids a duplicate device
        // contact.
        if (!existsInContacts(number)) {
            // New contact
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // Creates a raw contact with no account, as the first operation of the batch.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            if (name != null) {
                // withValueBackReference(…, 0) fills in the raw contact id from operation 0's
                // result, so the raw contact insert must stay first in the list.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                        .build());
            }

            // The number is saved with the mobile type.
            if (number != null) {
                ops.add(ContentProviderOperation.
                        newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
            }

            // Asking the Contact provider to create a new contact
            try {
                // applyBatch submits every operation in one call; any exception is printed and
                // shown as a toast, with no retry.
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "An error has occurred.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CONTACTS: {
                // Only the first result is checked, which is READ_CONTACTS, the first permission
                // requested in requestContactsPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Inserts the same name and number the dialog offered, read back from
                    // pendingEvent.
                    insertRawContact(pendingEvent.getSubtitle(), pendingEvent.getDescription());

                    PackageManager pm = getPackageManager();
                    // Looks up the launch intent again, since the one from the dialog is not kept.
                    Intent launchIntent = pm.getLaunchIntentForPackage("com.whatsapp");

                    if (launchIntent == null) {
                        AlertDialog.Builder alertDialogBuilder = DialogHelper.createAlertDialog(this,
                                getString(R.string.popup_cannot_open_whatsapp_title),
                                getString(R.string.popup_cannot_open_whatsapp_message));

                        alertDialogBuilder.setPositiveButton(getString(R.string.popup_accept_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        alertDialogBuilder.create().show();
                    } else {
                        startActivity(launchIntent);
                    }

                } else {
                    // On denial, a dialog explains the refusal and nothing is inserted or opened.
                    AlertDialog.Builder alertDialogBuilder = DialogHelper.createAlertDialog(this,
                            getString(R.string.popup_permissions_dismissed_whatsapp_title),
                            getString(R.string.popup_permissions_dismissed_whatsapp_message));

                    alertDialogBuilder.setPositiveButton(getString(R.string.popup_accept_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    alertDialogBuilder.create().show();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected View getContentContainer() {
        // Returns the same container view that every fragment transaction here targets.
        return findViewById(R.id.container);
    }

    /**
     * Requests both contact permissions under PERMISSION_CONTACTS; the answer arrives in
     * onRequestPermissionsResult.
     */
    public void requestContactsPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS}, PERMISSION_CONTACTS);
    }
}
