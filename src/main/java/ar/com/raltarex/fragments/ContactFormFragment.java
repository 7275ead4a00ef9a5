/*
 * Builds the screen for adding or editing a contact. It handles a blank new contact, a new contact
 * filled in from a device contact, or a stored contact reloaded by its local id. onCreate reads
 * the arguments to set isNewContact and isUserContact, and the stored entity when there is one.
 * onCreateView then inflates one of two layouts, fills it, and calls refreshNumbers to build the
 * sorted list of areas and phones. For a new contact, areas, phones and texts build up in fields
 * and go to the host in one saveNewContact call. For a stored contact, each change goes to the
 * Listener the host activity must implement, or to EventBus for notes. Images go through pick,
 * then crop, then onActivityResult, and the crop files are tracked until they are handed over or
 * deleted.
 */
package ar.com.raltarex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.ContactActivity;
import ar.com.raltarex.adapters.ActionAdapter;
import ar.com.raltarex.adapters.ContactNumberAdapter;
import ar.com.raltarex.db.AndroidContact;
import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.events.ContactTexts;
import ar.com.raltarex.net.pojo.AreaPojo;
import ar.com.raltarex.net.pojo.InternPojo;
import ar.com.raltarex.net.pojo.PhonePojo;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.services.AppUtils;
import ar.com.raltarex.views.NewAreaFormLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactFormFragment extends BaseFragment {

    /**
     * Used as the log tag for the number-parsing and color messages.
     */
    public static final String TAG = ContactFormFragment.class.getSimpleName();

    // UI components
    private RecyclerView numbersList;
    /**
     * The tag of this view holds the logo as a String URL or URI. save and the crop handler read
     * it back as the logo to pass on, so it must stay in step with the shown image.
     */
    private CircleImageView logoView;
    /**
     * The tag holds the cover URL or URI string, read back the same way as the logo tag.
     */
    private ImageView coverView;
    /**
     * Found only in the user layout. The public layout shows the name in a local TextView, so this
     * stays null there, and save returns before it is read.
     */
    private EditText nameField;
    private TextView notesView; // Text display that also opens the notes dialog when clicked
    /**
     * Its tag holds the current color as an int. applyColor writes it, and showColorDialog and
     * save read it back, so it acts as the single source of the chosen color.
     */
    private View colorBackgroundView;

    // User loaded images
    private Uri logoUri;
    /**
     * This and logoUri hold the newest cropped file in the app files directory that has not yet
     * been passed on. They are non-null only during that window. onDestroy schedules deletion of
     * whatever is still held.
     */
    private Uri coverUri;

    // Data
    private ArrayList<ListItem> items;
    /**
     * Pending areas of a new contact. For a stored contact, areas come from the entity instead and
     * this list stays unused.
     */
    private ArrayList<AreaPojo> areaPojos;
    /**
     * Pending phones of a new contact. The device-contact import may seed it with one entry.
     */
    private ArrayList<PhonePojo> phonePojos;
    /**
     * Loaded only when the newContact argument is false. It stays null for new contacts, or when
     * the load finds no row.
     */
    private Contact contact;
    /**
     * Set only by the factory that takes a device contact. Its presence also marks a new contact
     * as imported for analytics.
     */
    private AndroidContact androidContact;
    /**
     * Notes and reference number as last edited in the notes dialog. They start empty, are filled
     * from the contact's extra, and go to saveNewContact for new contacts.
     */
    private String notesText="";
    private String refNumberText="";

    // Adapter
    private ContactNumberAdapter adapter;

    // Vars

    private int color;
    /**
     * Read from the newContact argument. It is true for both new-contact factories and false for
     * the stored-contact one.
     */
    private Boolean isNewContact;
    /**
     * Starts true and becomes false only when a loaded contact has no user company. It decides the
     * layout, the save menu item and whether save proceeds. So false always implies a non-null
     * contact.
     */
    private Boolean isUserContact;

    // Listeners
    protected Listener listener;

    /**
     * Starts a blank new contact. No device contact or id is passed, so every field starts empty.
     */
    public static ContactFormFragment newInstance() {
        ContactFormFragment fragment = new ContactFormFragment();

        Bundle b = new Bundle();
        b.putBoolean("newContact", true);
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Starts a new contact pre-filled from a device contact. onCreate reads the parcelable back.
     */
    public static ContactFormFragment newInstance(AndroidContact androidContact) {
        ContactFormFragment fragment = new ContactFormFragment();

        Bundle b = new Bundle();
        b.putParcelable("androidContact", androidContact);
        b.putBoolean("newContact", true);
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Passes only the local id, never the entity. onCreate reloads the contact from the database,
     * so the argument must be non-null and already stored.
     */
    public static ContactFormFragment newInstance(Contact contact) {
        ContactFormFragment fragment = new ContactFormFragment();

        Bundle b = new Bundle();
        b.putLong("contactId", contact.getLocalId());
        b.putBoolean("newContact", false);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all. Without it the save and delete items
        // never appear.
        setHasOptionsMenu(true);

        // Each factory sets arguments, so this branch runs for every instance they create.
        if (getArguments() != null) {
            isUserContact = true;
            androidContact = getArguments().getParcelable("androidContact");
            isNewContact = getArguments().getBoolean("newContact");
            // Only a stored contact is reloaded. If the load returns null, contact stays null and
            // isUserContact stays true, so the user layout opens with empty fields.
            if (!isNewContact) {
                long contactId = getArguments().getLong("contactId");
                contact = app.getDatabase().getContactDao().load(contactId);
                if (contact != null) {
                    // A stored contact without a user company is a public one and gets the
                    // read-only layout.
                    isUserContact = contact.hasUserCompany();
                    if(contact.getExtra() != null){
                        notesText = contact.getExtra().getNotes();
                        refNumberText = contact.getExtra().getRefNumber();
                    }

                }
            }

            // Created for every argumented instance. Only new contacts add to them, but
            // refreshNumbers and the dialogs expect them to be non-null.
            areaPojos = new ArrayList<>();
            phonePojos = new ArrayList<>();
        }
    }

    @Override
    public void onDestroy() {
        // Any crop output still held here was never handed to the host, so it is scheduled for
        // deletion rather than left in the files directory.
        AppUtils.scheduleFileDelete(getActivity(), logoUri);
        AppUtils.scheduleFileDelete(getActivity(), coverUri);
        super.onDestroy();
    }

    /**
     * Different layout files are used for public contacts and user contacts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v;

        // isUserContact is set in onCreate, so this relies on that call having run before the
        // view is built.
        if (isUserContact) {
            v = inflater.inflate(R.layout.fragment_contact_edit_user, container, false);
            initUserViews(v);
        } else {
            v = inflater.inflate(R.layout.fragment_contact_edit_public, container, false);
            initPublicViews(v);
        }

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        setupToolbar(toolbar, "", true);
        // Called after the init method so numbersList has already been found. Both layouts are
        // expected to provide the toolbar and numbers ids.
        refreshNumbers();

        return v;
    }

    /**
     * Wires up the editable layout: color, logo, cover, name and notes. It fills them from the
     * device contact for an import, or from the stored contact. Request codes 2323 and 2324 start
     * the pick step, and onActivityResult turns them into crop requests.
     */
    private void initUserViews(View v) {
        colorBackgroundView = v.findViewById(R.id.colorBackground);
        colorBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorDialog();
            }
        });

        View.OnClickListener logoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked image is not used directly. onActivityResult under 2323 sends it to
                // the square crop step.
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, 2323);
            }
        };
        logoView = (CircleImageView) v.findViewById(R.id.logo);
        logoView.setOnClickListener(logoClickListener);
        // The add-logo button shares the same listener, so both start the same pick.
        v.findViewById(R.id.addLogo).setOnClickListener(logoClickListener);

        View.OnClickListener coverClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Code 2324 leads to the wide crop for the cover.
                startActivityForResult(pickIntent, 2324);
            }
        };
        coverView = (ImageView) v.findViewById(R.id.cover);
        coverView.setOnClickListener(coverClickListener);
        v.findViewById(R.id.addCover).setOnClickListener(coverClickListener);

        nameField = (EditText) v.findViewById(R.id.name);
        notesView = (TextView) v.findViewById(R.id.notes);

        notesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotesDialog();
            }
        });

        // Exists only in this layout. It stays null on the public layout, which applyColor checks.
        changeColorText = (TextView) v.findViewById(R.id.changeColorText);

        // Default color for new contacts. A stored contact's own color replaces it below.
        color = getResources().getColor(R.color.cornflower_blue);
        // androidContact is only set for new contacts and contact only for stored ones, so at most
        // one of these branches has data.
        if (androidContact != null) {
            com.squareup.picasso.Picasso.with(getActivity())
                    .load(androidContact.getPhotoUri())
                    .noFade()
                    .placeholder(R.drawable.placeholder_user_logo)
                    .fit()
                    .centerCrop()
                    .into(logoView);
            // The tag makes save pass the device photo on as the logo when no new image is picked.
            logoView.setTag(androidContact.getPhotoUri());
            nameField.setText(androidContact.getName());
            // A number the numeric check accepts is kept as is, as a phone named "Principal".
            if (AppUtils.isNumeric(androidContact.getNumber())) {
                PhonePojo p = new PhonePojo();
                p.setName("Principal");
                p.setNumber(androidContact.getNumber());
                phonePojos.add(p);
            } else {
                // Otherwise every non-digit is stripped and a leading + or * is put back. Example:
                // "+54 (11) 4555-1234" gives "541145551234", then "+541145551234". The phone is
                // added only if the cleaned number passes the numeric check; otherwise the import
                // brings no phone.
                String phone = androidContact.getNumber().replaceAll("[^0-9]", "");
                Log.e(TAG, "Invalid number: " + androidContact.getNumber());
                if (androidContact.getNumber().startsWith("+")) {
                    phone = "+" + phone;
                } else if (androidContact.getNumber().startsWith("*")) {
                    phone = "*" + phone;
                }
                // The cap counts the re-added prefix. A + followed by 16 digits is cut to + and 14
                // digits.
                if (phone.length() > 15) {
                    phone = phone.substring(0, 15);
                }
                Log.e(TAG, "Parsed number: " + phone);
                if (AppUtils.isNumeric(phone)) {
                    PhonePojo p = new PhonePojo();
                    p.setName(getString(R.string.imported_phone_name));
                    p.setNumber(phone);
                    phonePojos.add(p);
                }
            }
        } else if (contact != null) {
            // The logo comes from the user company, but the cover uses the resolved URL. The color
            // is the contact's own.
            String logoUrl = contact.getUserCompany().getLogoUrl();
            String coverUrl = contact.getResolvedCoverUrl();
            color = contact.getColor();

            com.squareup.picasso.Picasso.with(getActivity())
                    .load(logoUrl)
                    .noFade()
                    .placeholder(R.drawable.placeholder_user_logo)
                    .fit()
                    .centerCrop()
                    .into(logoView);
            com.squareup.picasso.Picasso.with(getActivity())
                    .load(coverUrl)
                    .placeholder(R.drawable.placeholder_cover)
                    .fit()
                    .centerCrop()
                    .into(coverView);
            // The tags hold the current URLs. If no new image is picked, save and updateImages
            // pass them on unchanged.
            logoView.setTag(logoUrl);
            coverView.setTag(coverUrl);
            nameField.setText(contact.getName());
            // The notes view shows the reference number, not the notes. The missing-notes string
            // is used when the extra is absent or the reference number is null or empty.
            String notes = contact.getExtra()  != null && contact.getExtra().getRefNumber() != null && !contact.getExtra().getRefNumber().isEmpty() ? contact.getExtra().getRefNumber() : getString(R.string.form_missing_notes);
            notesView.setText(notes);
            if (contact.getExtra() != null) {
                // Null texts become "", so the dialog and the saves never get null.
                notesText = contact.getExtra().getNotes() == null ? "" : contact.getExtra().getNotes();
                refNumberText = contact.getExtra().getRefNumber() == null ? "" : contact.getExtra().getRefNumber();
            }

        }

        // Needs colorBackgroundView, which was found at the top of this method.
        applyColor(color);

        // Found last. refreshNumbers uses it right after this method returns.
        numbersList = (RecyclerView) v.findViewById(R.id.numbers);
    }

    /**
     * Fills the read-only layout of a public contact. It is reached only when isUserContact is
     * false, which requires a loaded contact, so contact is non-null throughout.
     */
    private void initPublicViews(View v) {
        logoView = (CircleImageView) v.findViewById(R.id.logo);
        coverView = (ImageView) v.findViewById(R.id.cover);
        // The name is shown in a plain TextView, so the field cannot be edited here.
        TextView nameView = (TextView) v.findViewById(R.id.name);
        notesView = (TextView) v.findViewById(R.id.notes);

        // The notes dialog is the one editable part of this layout. Its texts reach storage
        // through the EventBus post.
        notesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotesDialog();
            }
        });

        // Both images use resolved URLs. The tags are not set here, since this layout has no save
        // path.
        String logoUrl = contact.getResolvedLogoUrl();
        String coverUrl = contact.getResolvedCoverUrl();

        com.squareup.picasso.Picasso.with(getActivity())
                .load(logoUrl)
                .noFade()
                .placeholder(R.drawable.placeholder_logo)
                .fit()
                .centerCrop()
                .into(logoView);
        com.squareup.picasso.Picasso.with(getActivity())
                .load(coverUrl)
                .placeholder(R.drawable.placeholder_cover)
                .fit()
                .centerCrop()
                .into(coverView);
        nameView.setText(contact.getName());

        if(contact.getExtra() != null){
            notesText = contact.getExtra().getNotes() == null ? "" : contact.getExtra().getNotes();
            refNumberText = contact.getExtra().getRefNumber() == null ? "" : contact.getExtra().getRefNumber();
            if(!notesText.isEmpty()){
                notesView.setText(notesText);
            }
        }

        // As in the user layout, the notes view ends up showing the reference number or the
        // missing-notes text.
        String notes = contact.getExtra()  != null && contact.getExtra().getRefNumber() != null && !contact.getExtra().getRefNumber().isEmpty() ? contact.getExtra().getRefNumber() : getString(R.string.form_missing_notes);
        notesView.setText(notes);

        if(contact.getExtra() != null){
            notesText = contact.getExtra().getNotes() == null ? "" : contact.getExtra().getNotes();
            refNumberText = contact.getExtra().getRefNumber() == null ? "" : contact.getExtra().getRefNumber();
        }

        // No click listener is attached, so public contacts cannot open the color chooser.
        colorBackgroundView = v.findViewById(R.id.colorBackground);

        color = contact.getColor();
        //compute a contrasting color for the notes text
        notesView.setTextColor(AppUtils.contrastingColor(color));

        // Stores the color in the tag so the notes dialog and later reads use it.
        applyColor(color);

        numbersList = (RecyclerView) v.findViewById(R.id.numbers);
    }

    /**
     * Paints the header and stores the int in the tag, which is the value save and showColorDialog
     * read back. The change-color label is recolored only for user contacts.
     */
    private void applyColor(int color) {
        colorBackgroundView.setBackgroundColor(color);
        colorBackgroundView.setTag(color);

        // The label exists only in the user layout, hence the null check.
        if (this.isUserContact && changeColorText != null) {
            changeColorText.setTextColor(AppUtils.contrastingColor(color));
        }
    }

    /**
     * Set only by initUserViews. It stays null on the public layout.
     */
    private TextView changeColorText;

    /**
     * Rebuilds items for the current state and sorts it with ListItem's natural order. The same
     * list object is reused after the first call, because the adapter is built with it and later
     * calls only notify it.
     */
    private void refreshNumbers() {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        // A new contact lists the pending pojos themselves. A stored contact's list is rebuilt
        // from its extra on each call.
        if (isNewContact) {
            items.addAll(areaPojos);
            items.addAll(phonePojos);
        } else {
            // A stored contact without an extra shows an empty list.
            if (contact != null && contact.getExtra() != null) {
                List<Area> areas = contact.getExtra().getAreas();
                for (Area a : areas) {
                    items.add(AreaPojo.from(a));
                }

                List<Phone> phones = contact.getExtra().getPhones();
                for (Phone ph : phones) {
                    items.add(PhonePojo.from(ph));
                }
            }
        }

        Collections.sort(items);

        // The adapter and its listeners are created once. Later calls only notify it of the
        // refilled list.
        if (adapter == null) {
            adapter = new ContactNumberAdapter(items, new ContactNumberAdapter.ItemListener() {
                @Override
                public void onDelete(final ListItem item) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.dialog_delete_contact_number_title)
                            .content(R.string.dialog_delete_contact_number_description)
                            .positiveText(R.string.dialog_button_ok)
                            .negativeText(R.string.dialog_button_cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);

                                    // Remove the item from the local lists, or through the listener
                                    // for an already saved contact.
                                    if (isNewContact) {
                                        // For new contacts the list items are the same objects
                                        // held in areaPojos and phonePojos, so remove matches them
                                        // directly.
                                        switch (item.getType()) {
                                            case AREA:
                                                areaPojos.remove(item);
                                                break;

                                            case PHONE:
                                                phonePojos.remove(item);
                                                break;
                                        }
                                    } else {

                                        switch(item.getType()) {
                                            case AREA:
                                                AreaPojo pojo = (AreaPojo) item;
                                                // Stored items are removed by database id through
                                                // the host. The refresh below then reads the
                                                // contact's extra again.
                                                listener.removeArea(contact, pojo.getDbId());
                                                break;

                                            case PHONE:
                                                PhonePojo phonePojo = (PhonePojo) item;
                                                listener.removePhone(contact, phonePojo.getDbId());
                                                break;
                                        }
                                    }

                                    // Runs after either branch, so the shown list matches the new
                                    // state.
                                    refreshNumbers();
                                }
                            })
                            .show();
                }

                @Override
                public void onEdit(ListItem item) {
                    switch (item.getType()) {
                        case AREA:
                            // Edit reuses the add dialogs, passing the item so they pre-fill and
                            // update it.
                            showAreaDialog((AreaPojo) item);
                            break;

                        case PHONE:
                            showPhoneDialog((PhonePojo) item);
                            break;
                    }
                }
            }, new ContactNumberAdapter.HeaderListener() {
                @Override
                public void onAddArea() {
                    // Null tells the dialog it is creating a new area.
                    showAreaDialog(null);
                }

                @Override
                public void onAddPhone() {
                    showPhoneDialog(null);
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }

        // The layout manager and adapter are set on every call, which is harmless for the same
        // adapter.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        numbersList.setLayoutManager(llm);
        numbersList.setAdapter(adapter);

        // Re-measured only for new contacts and contacts with a user company.
        if (isNewContact || (contact != null && contact.hasUserCompany())) {
            adapter.refreshLayout(numbersList);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Save appears only for user contacts and delete only for stored ones. A new contact gets
        // save, a stored public one gets delete, and a stored user contact gets both.
        if (isUserContact) {
            // Item id 11 means save and 12 means delete; onOptionsItemSelected switches on them.
            MenuItem saveMenuItem = menu.add(0, 11, 0, getString(R.string.menu_hint_save));
            saveMenuItem.setIcon(R.drawable.ic_menu_ok_shadowed);
            android.support.v4.view.MenuItemCompat.setShowAsAction(saveMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (!isNewContact) {
            MenuItem deleteMenuItem = menu.add(0, 12, 0, getString(R.string.menu_hint_delete));
            deleteMenuItem.setIcon(R.drawable.ic_delete_shadowed);
            android.support.v4.view.MenuItemCompat.setShowAsAction(deleteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The return value is whatever the superclass reported. Items 11 and 12 run their actions
        // here regardless.
        boolean handled = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case 11:
                save();
                break;

            // Asks first. The host's deleteContact does the actual removal.
            case 12:
                // Display message and continue if decided
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.dialog_delete_contact_title)
                        .content(R.string.dialog_delete_contact_description)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // Remove contact
                                listener.deleteContact(contact);
                            }
                        })
                        .negativeText(R.string.dialog_button_cancel)
                        .positiveText(R.string.dialog_button_delete)
                        .show();
                break;
        }

        return handled;
    }

    /**
     * Preselects the color held in the background tag. The chooser is built on the host activity,
     * which is cast to ContactActivity and fails otherwise. This method gets no result back, and
     * setColor is the public way to apply a chosen color.
     */
    private void showColorDialog() {
        // Falls back to 0 when no tag is set. applyColor sets the tag during view setup, so the
        // fallback only applies before that.
        int currentColor = 0;
        if (colorBackgroundView.getTag() != null) {
            currentColor = (int) colorBackgroundView.getTag();
        }

        new com.afollestad.materialdialogs.color.ColorChooserDialog.Builder((ContactActivity) getActivity(), R.string.dialog_choose_color_title)
                .preselect(currentColor)
                .accentMode(true)
                .cancelButton(R.string.dialog_button_cancel)
                .doneButton(R.string.dialog_button_ok)
                .dynamicButtonColor(false)
                .show();
    }

    /**
     * Sends the form to the host. Only user contacts with a non-blank name get past the guards.
     * The color is written as "#" plus Integer.toHexString. For example, 0xFF3366CC becomes
     * "#ff3366cc": lowercase, with the alpha included.
     */
    private void save() {

        // The guard returns before nameField is read, which matters because that field is null on
        // the public layout.
        if (!isUserContact) {
            Toast.makeText(getActivity(), "Only user contacts can see this button", Toast.LENGTH_SHORT).show();
            return;
        }

        // A blank or whitespace-only name shows an error on the field and keeps the form open.
        if (nameField.getText().toString().trim().isEmpty()) {
            nameField.setError(getString(R.string.form_validation_error_empty));
            return;
        }

        String logoUrl = (String) logoView.getTag();
        String coverUrl = (String) coverView.getTag();

        // Delete previous pictures if the user has changed any of them
        if (contact != null) {
            // Old images are deleted only when a new one was picked, and only if they sit in the
            // app files directory, where crop output is written. Remote URLs are never deleted.
            File filesDir = getActivity().getFilesDir();
            if (logoUri != null && contact.getResolvedLogoUrl() != null && contact.getResolvedLogoUrl().contains(filesDir.getPath())) {
                AppUtils.scheduleFileDelete(getActivity(), Uri.parse(contact.getResolvedLogoUrl()));
            }

            if (coverUri != null && contact.getResolvedCoverUrl() != null && contact.getResolvedCoverUrl().contains(filesDir.getPath())) {
                AppUtils.scheduleFileDelete(getActivity(), Uri.parse(contact.getResolvedCoverUrl()));
            }
        }

        // Reset the temporary uris for images
        logoUri = null;
        // Cleared so onDestroy does not delete files that are now handed to the host.
        coverUri = null;

        if (isNewContact) {
            // Read before the call so analytics can tell imported contacts from typed ones.
            boolean importedFromDevice = androidContact != null;
            listener.saveNewContact(nameField.getText().toString().trim(),
                    notesText,
                    refNumberText,
                    "#" + Integer.toHexString((int) colorBackgroundView.getTag()),
                    logoUrl,
                    coverUrl,
                    areaPojos,
                    phonePojos);

            AnalyticsTracker.getInstance(app).trackUserContactCreated(importedFromDevice);
        } else {
            // The update carries only the name, color and images. Notes go through EventBus, and
            // areas and phones through their own callbacks.
            listener.updateContact(contact.getLocalId(), nameField.getText().toString().trim(),
                    "#" + Integer.toHexString((int) colorBackgroundView.getTag()), logoUrl, coverUrl);
        }
    }

    /**
     * Handles a two-step image flow. A pick result under 2323 or 2324 starts a crop into the files
     * directory. The crop result under 1313 or 1314 then becomes the logo or the cover. Cancelled
     * picks fall through to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1313) {
            if (resultCode == Activity.RESULT_OK) {
                // The crop library returns the output URI that was given to it as the destination.
                Uri resultUri = com.soundcloud.android.crop.Crop.getOutput(data);

                // A newer crop replaces an uncommitted older one, so the older file is scheduled
                // for deletion.
                AppUtils.scheduleFileDelete(getActivity(), logoUri);
                logoUri = resultUri;
                // Both views exist only once the view is built.
                if (logoView != null && coverView != null) {
                    logoView.setImageURI(resultUri);
                    logoView.setTag(logoUri.toString());

                    // Stored contacts get their images saved at once. Clearing logoUri afterwards
                    // keeps onDestroy from deleting the file the host now refers to.
                    if (!isNewContact && listener != null) {
                        String logoUrl = (String) logoView.getTag();
                        String coverUrl = (String) coverView.getTag();
                        listener.updateImages(contact, logoUrl, coverUrl);
                        logoUri = null;
                    }
                }
            } else if (resultCode == com.soundcloud.android.crop.Crop.RESULT_ERROR) {
                // On a crop failure the error message is shown and nothing else changes.
                Toast.makeText(getActivity(), com.soundcloud.android.crop.Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1314) {
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = com.soundcloud.android.crop.Crop.getOutput(data);

                AppUtils.scheduleFileDelete(getActivity(), coverUri);
                // Same flow as the logo, for the cover.
                coverUri = resultUri;
                if (logoView != null && coverView != null) {
                    coverView.setImageURI(resultUri);
                    coverView.setTag(coverUri.toString());

                    // As with the logo, a stored contact is updated at once with both current
                    // tags.
                    if (!isNewContact && listener != null) {
                        String logoUrl = (String) logoView.getTag();
                        String coverUrl = (String) coverView.getTag();
                        listener.updateImages(contact, logoUrl, coverUrl);
                        coverUri = null;
                    }
                }
            } else if (resultCode == com.soundcloud.android.crop.Crop.RESULT_ERROR) {
                Toast.makeText(getActivity(), com.soundcloud.android.crop.Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2323 && resultCode == Activity.RESULT_OK) {
            // The timestamp gives each crop its own file, so repeated crops do not overwrite one
            // another before the older one is deleted.
            Uri destination = Uri.fromFile(new File(getActivity().getFilesDir(), "crop" + System.currentTimeMillis() + ".jpeg"));
            // The logo is cropped square, at most 600 by 600.
            com.soundcloud.android.crop.Crop.of(data.getData(), destination)
                    .asSquare()
                    .withMaxSize(600, 600)
                    .start(getActivity(), this, 1313);
        } else if (requestCode == 2324 && resultCode == Activity.RESULT_OK) {
            Uri destination = Uri.fromFile(new File(getActivity().getFilesDir(), "crop" + System.currentTimeMillis() + ".jpeg"));
            // An aspect of 500:200 reduces to 5:2, and the 1500 by 600 cap has the same ratio.
            com.soundcloud.android.crop.Crop.of(data.getData(), destination)
                    .withAspect(500, 200)
                    .withMaxSize(1500, 600)
                    .start(getActivity(), this, 1314);
        } else {
            // Other request codes and cancelled picks go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Listener. Otherwise attaching fails at once with a
            // message naming the activity.
            listener = (Listener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContactFormFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a detached activity. onActivityResult checks for this
        // null.
        listener = null;
    }

    /**
     * Edits the notes and the reference number. autoDismiss is off, so each button closes the
     * dialog itself.
     */
    private void showNotesDialog() {
        MaterialDialog d = new MaterialDialog.Builder(getActivity())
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

                        // The fields are looked up before the dismiss call, while the custom view
                        // is still in hand.
                        EditText notesField = (EditText) dialog.getCustomView().findViewById(R.id.notes);
                        EditText refNumberField = (EditText) dialog.getCustomView().findViewById(R.id.refNumber);
                        dialog.dismiss();

                        final String newNotes = notesField.getText().toString().trim();
                        final String newRefNumber = refNumberField.getText().toString().trim();
                        // Stored on the fragment so a new contact sends them in saveNewContact and
                        // the dialog opens with them next time.
                        ContactFormFragment.this.notesText = newNotes;
                        ContactFormFragment.this.refNumberText = newRefNumber;
                        // A stored contact's texts are posted on the default EventBus as a
                        // ContactTexts event. Nothing here writes them to the database.
                        if(!isNewContact) { org.greenrobot.eventbus.EventBus.getDefault().post(new ContactTexts(contact, newNotes, newRefNumber)); }
                        if(notesView != null){
                            // Mirrors the setup code: the reference number is shown, or the
                            // missing-notes text when it is empty.
                            String notes = newRefNumber.isEmpty() ?  ContactFormFragment.this.getString(R.string.form_missing_notes) : newRefNumber;
                            notesView.setText(notes);
                        }
                    }
                })
                .show();

        // The custom view exists only once show has run, so styling and pre-filling come after it.
        TextView title = (TextView) d.getCustomView().findViewById(R.id.title);
        //compute a contrasting color for the text in dialogs
        title.setTextColor(AppUtils.contrastingColor(color));
        EditText notes = (EditText) d.getCustomView().findViewById(R.id.notes);
        EditText refNumber = (EditText) d.getCustomView().findViewById(R.id.refNumber);

        View root = (View)title.getParent();
        // The title's parent is painted with the contact color, and the title gets the matching
        // contrasting text color.
        root.setBackgroundColor(color);
        title.setText(R.string.notes);
        // Pre-fills with the texts as last stored on the fragment.
        notes.setText(notesText);
        refNumber.setText(refNumberText);
    }

    /**
     * Adds an area when areaPojo is null, or edits it otherwise. numbers is a dialog-local list of
     * its phones and interns. The adapter, the commit listener and the save button all share it.
     * Removing items there does not touch the area unless save succeeds.
     */
    private void showAreaDialog(final AreaPojo areaPojo) {
        final List<ListItem> numbers = new ArrayList<>();
        MaterialDialog d = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.fragment_dialog_area, true)
                .negativeText(R.string.dialog_button_cancel)
                .positiveText(R.string.dialog_button_save_area)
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

                        NewAreaFormLayout l = (NewAreaFormLayout) dialog.getCustomView().findViewById(R.id.formContainer);
                        // While the sub-form has an entry not yet committed, the save does not go
                        // ahead. The dialog stays open and only its positive label is set again.
                        if (l.hasPendingEntry()) {
                            dialog.setActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE, R.string.dialog_button_save_area);
                        } else {
                            EditText areaName = (EditText) dialog.getCustomView().findViewById(R.id.areaName);
                            EditText areaNumber = (EditText) dialog.getCustomView().findViewById(R.id.areaNumber);

                            boolean hasError = false;

                            // Both fields are checked before returning, so both errors can show at
                            // once.
                            if (areaName.getText().toString().trim().isEmpty()) {
                                areaName.setError(ContactFormFragment.this.getString(R.string.form_validation_error_empty));
                                hasError = true;
                            }
                            if (areaNumber.getText().toString().trim().isEmpty()) {
                                areaNumber.setError(ContactFormFragment.this.getString(R.string.form_validation_error_empty));
                                hasError = true;
                            } else if (!AppUtils.isNumeric(areaNumber.getText().toString())) {
                                areaNumber.setError(getContext().getString(R.string.form_validation_invalid_phone));
                                hasError = true;
                            }

                            if (!hasError) {
                                dialog.dismiss();

                                String areaNameText = areaName.getText().toString().trim();
                                String areaNumberText = areaNumber.getText().toString().trim();
                                AreaPojo pojo = new AreaPojo();
                                pojo.setName(areaNameText);
                                pojo.setNumber(areaNumberText);

                                // Copies the dialog's list into the new pojo by type. Only PHONE
                                // and INTERN entries are added to numbers.
                                for (ListItem item : numbers) {
                                    switch (item.getType()) {
                                        case PHONE:
                                            pojo.getPhones().add((PhonePojo) item);
                                            break;

                                        case INTERN:
                                            pojo.getInterns().add((InternPojo) item);
                                            break;
                                    }
                                }

                                // -1 marks an area that has no database id yet.
                                long areaId = -1;
                                if (areaPojo != null && areaPojo.getDbId() != null) {
                                    areaId = areaPojo.getDbId();
                                }

                                // A new contact appends a new area, or updates the edited pojo in
                                // place so it stays the same object in areaPojos. A stored contact
                                // passes the id and pojo to the host.
                                if (isNewContact) {
                                    if (areaPojo == null) {
                                        areaPojos.add(pojo);
                                    } else {
                                        areaPojo.setName(areaNameText);
                                        areaPojo.setNumber(areaNumberText);
                                        areaPojo.setInterns(pojo.getInterns());
                                        areaPojo.setPhones(pojo.getPhones());
                                    }
                                } else {
                                    listener.saveArea(contact, areaId, pojo);
                                }

                                refreshNumbers();

                                AnalyticsTracker.getInstance(app).trackAreaSaved();
                            }
                        }
                    }
                })
                .show();


        // Lists the area's phones and interns. Removing one updates only the dialog-local list.
        final RecyclerView numbersView = (RecyclerView) d.getCustomView().findViewById(R.id.numbers);
        final ActionAdapter actionAdapter = new ActionAdapter(numbers);
        actionAdapter.setActionListener(new ActionAdapter.ActionListener() {
            @Override
            public void onRemove(ListItem item) {
                numbers.remove(item);
                actionAdapter.refreshLayout(numbersView);
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        numbersView.setLayoutManager(llm);
        numbersView.setAdapter(actionAdapter);

        if (areaPojo != null) {
            EditText areaName = (EditText) d.getCustomView().findViewById(R.id.areaName);
            EditText areaNumber = (EditText) d.getCustomView().findViewById(R.id.areaNumber);
            areaName.setText(areaPojo.getName());
            areaNumber.setText(areaPojo.getNumber());

            // Copies references into the dialog list. The edited area's own lists are replaced
            // only when save succeeds, so cancel leaves it as it was.
            numbers.addAll(areaPojo.getPhones());
            numbers.addAll(areaPojo.getInterns());
            if (!numbers.isEmpty()) {
                actionAdapter.notifyDataSetChanged();
                actionAdapter.refreshLayout(numbersView);
            }
        }

        // The sub-form is given the dialog and reports each committed entry through onCommit.
        NewAreaFormLayout l = (NewAreaFormLayout) d.getCustomView().findViewById(R.id.formContainer);
        l.setDialog(d);
        l.setCommitListener(new NewAreaFormLayout.CommitListener() {
            @Override
            public void onCommit(NewAreaFormLayout.Entry entry) {
                // Entry type 0 becomes a phone and 1 becomes an intern.
                switch (entry.getType()) {
                    case 0:
                        PhonePojo phonePojo = new PhonePojo();
                        phonePojo.setName(entry.getName());
                        phonePojo.setNumber(entry.getNumber());
                        numbers.add(phonePojo);

                        break;

                    case 1:
                        InternPojo internPojo = new InternPojo();
                        internPojo.setName(entry.getName());
                        internPojo.setNumber(entry.getNumber());
                        numbers.add(internPojo);
                        break;
                }

                // New entries are appended, so the inserted position is the last index.
                actionAdapter.notifyItemInserted(actionAdapter.getItemCount() - 1);
                actionAdapter.refreshLayout(numbersView);
            }
        });
    }

    /**
     * Adds a phone when phone is null, or edits it otherwise. Validation is the same as in the
     * area dialog.
     */
    private void showPhoneDialog(final PhonePojo phone) {
        MaterialDialog d = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.fragment_dialog_phone, false)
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

                        EditText phoneName = (EditText) dialog.getCustomView().findViewById(R.id.phoneName);
                        EditText phoneNumber = (EditText) dialog.getCustomView().findViewById(R.id.phoneNumber);

                        boolean hasError = false;

                        // Both fields are checked before returning, so both errors can show
                        // together.
                        if (phoneName.getText().toString().trim().isEmpty()) {
                            phoneName.setError(ContactFormFragment.this.getString(R.string.form_validation_error_empty));
                            hasError = true;
                        }
                        if (phoneNumber.getText().toString().trim().isEmpty()) {
                            phoneNumber.setError(ContactFormFragment.this.getString(R.string.form_validation_error_empty));
                            hasError = true;
                        } else if (!AppUtils.isNumeric(phoneNumber.getText().toString())) {
                            phoneNumber.setError(getContext().getString(R.string.form_validation_invalid_phone));
                            hasError = true;
                        }

                        if (!hasError) {
                            dialog.dismiss();

                            String name = phoneName.getText().toString().trim();
                            String number = phoneNumber.getText().toString().trim();

                            PhonePojo phonePojo = new PhonePojo();
                            phonePojo.setName(name);
                            phonePojo.setNumber(number);

                            // -1 marks a phone that has no database id yet.
                            long phoneId = -1;
                            if (phone != null && phone.getDbId() != null) {
                                phoneId = phone.getDbId();
                            }

                            // For a new contact an edit updates the pojo in place, which is the
                            // same object held in phonePojos and the list.
                            if (isNewContact) {
                                if (phone == null) {
                                    phonePojos.add(phonePojo);
                                } else {
                                    phone.setName(name);
                                    phone.setNumber(number);
                                }
                            } else {
                                listener.savePhone(contact, phoneId, phonePojo);
                            }

                            AnalyticsTracker.getInstance(app).trackPhoneSaved();

                            // Rebuilds the list so the added or edited phone shows.
                            refreshNumbers();
                        }
                    }
                })
                .show();

        // Pre-filled after show, when the custom view exists.
        if (phone != null) {
            EditText phoneName = (EditText) d.getCustomView().findViewById(R.id.phoneName);
            EditText phoneNumber = (EditText) d.getCustomView().findViewById(R.id.phoneNumber);
            phoneName.setText(phone.getName());
            phoneNumber.setText(phone.getNumber());
        }
    }

    /**
     * Implemented by the host activity and checked in onAttach. The id arguments this fragment
     * passes are database ids, or -1 for items not yet stored. Color arguments are "#"-prefixed
     * hex strings.
     */
    public interface Listener {
        void saveNewContact(String name, String notes, String refNumber, String color,  String logoUrl, String coverUrl, List<AreaPojo> areas, List<PhonePojo> phonePojos);

        void updateContact(long id, String name, String color, String logoUrl, String coverUrl);

        void removePhone(Contact contact, long id);

        void removeArea(Contact contact, long id);

        void savePhone(Contact parent, long id, PhonePojo phone);

        void saveArea(Contact parent, long id, AreaPojo area);

        void deleteContact(Contact contact);

        void updateImages(Contact contact, String logo, String cover);
    }

    /**
     * Applies a chosen color to the header and, for a stored contact, writes "#RRGGBB" to its user
     * company or company. For example, 0xFF3366CC masked with 0xFFFFFF gives "#3366CC", without
     * alpha. The color field is updated only when a contact exists, but save reads the tag.
     */
    public void setColor(int color) {
        applyColor(color);

        String newColor = String.format("#%06X", (0xFFFFFF & color));
        colorBackgroundView.setTag(color);
        if (contact != null) {
            if (contact.hasUserCompany()) {
                contact.getUserCompany().setColor(newColor);
            } else {
                contact.getCompany().setColor(newColor);
            }
            this.color = color;
        }

        Log.d(TAG, "Color changed to: " + newColor);
    }
}
