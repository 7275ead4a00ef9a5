/*
 * Drives the app's contact screens end to end under Robolectric. Each test acts as a user would,
 * through drawer items, list rows, menu items, dialogs and activity results, and then checks the
 * screen, the local database and the server's backup for the current user token. Three fields hold
 * the shared state: the server from AndroidHost, and the controller and instance of the main
 * activity, which openMain must set before any helper reads them. Screens reached from the main
 * activity are taken with leaveMain and handed back with back, or, after a delete, by destroying
 * them and restarting the main controller. The nested DeviceContacts provider answers the app's
 * device-contact and phone-lookup queries and records every insert, so tests can assert what the
 * app added.
 */
package ar.com.raltarex.jobs;

import static ar.com.raltarex.AndroidHost.back;
import static ar.com.raltarex.AndroidHost.codeSearch;
import static ar.com.raltarex.AndroidHost.drawer;
import static ar.com.raltarex.AndroidHost.follow;
import static ar.com.raltarex.AndroidHost.leaveMain;
import static ar.com.raltarex.AndroidHost.rows;
import static ar.com.raltarex.AndroidHost.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.backend.BackendServer;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.Service;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.fragments.CompanyContactsFragment;
import ar.com.raltarex.fragments.ContactDetailFragment;
import ar.com.raltarex.fragments.ContactFormFragment;
import ar.com.raltarex.fragments.ContactSearchFragment;
import ar.com.raltarex.fragments.NotificationListFragment;
import ar.com.raltarex.services.AppUtils;
import ar.com.raltarex.views.EmptyRecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contact jobs (issue 12), each run from the launcher against the backend stand-in: a
 * contact's detail and favourites, creating, editing and deleting contacts, importing one from the
 * device, a contact's services and WhatsApp; then the branches and error paths they rest on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsJobsTest extends AppTestCase {

    /**
     * Set before each test; every server-side assertion reads its backup for the user token the
     * app holds.
     */
    private BackendServer server;
    /**
     * Controller of the main activity, used to leave it for child screens and to pause, resume or
     * restart it. It is null until openMain runs.
     */
    private ActivityController<Activity> mainController;
    /**
     * The same activity cast to MainActivity, for drawer actions and pager page lookups. It is
     * always set together with mainController.
     */
    private MainActivity main;

    /**
     * JUnit runs this before each test, so the server field is set before any test body uses it.
     */
    @Before
    public void pointTheAppAtTheServer() throws Exception {
        server = AndroidHost.backend();
    }

    // ----- one test per job

    @Test
    public void detailShowsTheContactAndAFavoriteInternReachesTheFavoritesTab() throws Exception {
        openMain();
        // Positions 0 and 1 pick the two contacts that the list assertion below expects, in that
        // order.
        follow(mainController, "A1B2C3", 0, 1);   // Aguas del Plata: Atención comercial and Reclamos
        // With two followed contacts, the company row opens the contact list rather than a single
        // detail.
        ActivityController<Activity> screen = openCompany("Aguas del Plata");
        Fragment contacts = container(screen.get());
        assertEquals(CompanyContactsFragment.class, contacts.getClass());
        assertEquals(Arrays.asList("Atención comercial", "Reclamos"), titles(list(contacts)));

        // Tapping a contact row swaps the container's fragment for the detail; settle comes first
        // so the container is read after the swap.
        row(list(contacts), "Reclamos").performClick();
        AndroidHost.settle();
        ContactDetailFragment detail = (ContactDetailFragment) container(screen.get());
        AndroidHost.screenshot(screen.get(), "contacts-detail");
        assertEquals("Reclamos", text(detail.getView(), R.id.name));
        // With no notes stored, the notes view shows the missing-notes placeholder string instead
        // of staying blank.
        assertEquals(app.getString(R.string.form_missing_notes), text(detail.getView(), R.id.notes));
        RecyclerView numbers = numbers(detail);
        // Before any expansion only the top-level entries show, with "Horario" last.
        assertEquals(Arrays.asList("Línea gratuita", "Atención técnica", "Horario"), titles(numbers));
        // Expanding "Atención técnica" inserts its three children directly after it and before
        // "Horario"; the next assertion checks exactly that order.
        tap(numbers, row(numbers, "Atención técnica"));
        assertEquals(Arrays.asList("Línea gratuita", "Atención técnica", "Calidad del agua", "Guardia", "Pérdidas", "Horario"),
                titles(numbers));
        // Child rows carry the extension in their subtitle, not in the title.
        assertEquals("Ext. 102-3", text(row(numbers, "Calidad del agua"), R.id.subtitle));
        // Tapping "Horario" shows a dialog with its description text. The dialog is dismissed
        // before the test goes on.
        tap(numbers, row(numbers, "Horario"));
        assertEquals("Lunes a viernes de 8 a 20 h",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Page 1 of the detail's pager lists the e-mail address before the web address.
        RecyclerView info = (RecyclerView) page(detail, 1).getView().findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("reclamos@aguas.example", "http://aguas.example"), titles(info));
        // The e-mail row starts a chooser. The real mail intent is the chooser's EXTRA_INTENT,
        // whose data is a mailto URI that carries the address as its scheme-specific part.
        row(info, "reclamos@aguas.example").performClick();
        Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
        Uri mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("mailto", mail.getScheme());
        assertEquals("reclamos@aguas.example", mail.getSchemeSpecificPart());

        ((CheckBox) row(numbers, "Pérdidas").findViewById(R.id.favorite)).performClick();
        // Ticking the favourite box on a child row stores that intern as favourite in the
        // database.
        AndroidHost.settle();
        // This screenshot is taken after the expansion and the favourite tick, so it shows the
        // expanded areas.
        AndroidHost.screenshot(screen.get(), "contacts-detail-areas");
        assertTrue(intern("Pérdidas").getIsFavorite());
        // Once back on the main screen, page 1 lists "Línea gratuita" first. This test never ticks
        // that entry. "Pérdidas" follows it.
        back(mainController, screen);
        assertEquals(Arrays.asList("Línea gratuita", "Pérdidas"), titles(list(page(main, 1))));
    }

    @Test
    public void newOwnContactIsStoredUploadedWithItsPicturesAndListed() throws Exception {
        openMain();
        drawer(main, R.id.action_new_contact);
        ActivityController<Activity> screen = leaveMain(mainController);
        Activity form = screen.get();
        // The first attempt runs with the name still empty.
        shadowOf(form).clickMenuItem(11);
        AndroidHost.settle();
        // The name field gets the empty-field error and the form stays open.
        assertEquals(app.getString(R.string.form_validation_error_empty), ((EditText) form.findViewById(R.id.name)).getError());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.name)).setText("Plomero Juan");
        // chooseColour returns the int it also finds in the form's colour tag. The stored colour
        // is that int formatted as "#%08x": 0xffff0000 is the negative int -65536, and %x prints
        // it as ffff0000, so the stored value is "#ffff0000".
        int colour = chooseColour(form);
        // The logo is red and the cover blue, so the downloaded logo can later be told apart by
        // its first pixel.
        pickAndCrop(form, R.id.logo, 0xffff0000);
        pickAndCrop(form, R.id.cover, 0xff0000ff);
        notes(form, "Viene los martes", "R-204");
        RecyclerView numbers = (RecyclerView) form.findViewById(R.id.numbers);
        // One area with a name and a number, plus two entries. The first has two elements and is
        // saved as a phone; the second has a third element and is saved as an intern.
        area(numbers, null, "Taller", "44551234", new String[]{"Celular", "1155550000"}, new String[]{"Mostrador", "12", "intern"});
        // A phone outside any area, added after the area.
        phone(numbers, null, "Casa", "47891234");
        // "Casa" was added last but is listed first, so the list order is not the order of adding.
        assertEquals(Arrays.asList("Casa", "Taller"), titles(numbers));
        AndroidHost.screenshot(form, "contacts-new");
        shadowOf(form).clickMenuItem(11);
        AndroidHost.settle();

        // A successful save finishes the form activity and shows the created toast.
        assertTrue(form.isFinishing());
        assertEquals(app.getString(R.string.toast_contact_created), ShadowToast.getTextOfLatestToast());
        // This is the only own company in the database, so index 0 is the new one.
        UserCompany own = app.getDatabase().getUserCompanyDao().loadAll().get(0);
        Contact contact = own.getContact();
        assertEquals("Plomero Juan", own.getTitle());
        assertEquals(String.format("#%08x", colour), own.getColor());
        assertEquals("Viene los martes", contact.getExtra().getNotes());
        assertEquals("R-204", contact.getExtra().getRefNumber());
        Area area = contact.getExtra().getAreas().get(0);
        // The area keeps its name, its phone entry and its intern entry, each under its own list.
        assertEquals(Arrays.asList("Taller", "Celular", "Mostrador"),
                Arrays.asList(area.getName(), area.getPhones().get(0).getLabel(), area.getInterns().get(0).getActionTitle()));
        assertEquals("Casa", contact.getExtra().getPhones().get(0).getLabel());
        // userEntity also asserts that the server holds exactly one user entity. Its object_id
        // must equal the one stored locally.
        JsonObject sent = userEntity();
        assertEquals(sent.get("object_id").getAsString(), own.getObjectId());
        JsonObject sentContact = sent.getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals("Taller", sentContact.getAsJsonObject("extra").getAsJsonArray("areas").get(0).getAsJsonObject().get("name").getAsString());
        // The logo and cover URLs on the server's contact match those stored on the local contact.
        assertEquals(sentContact.get("logo_url").getAsString(), contact.getLogoUrl());
        assertEquals(sentContact.get("cover_url").getAsString(), contact.getCoverUrl());
        // download joins the stored logo path to the server URL. JPEG compression shifts colours,
        // so the red pixel is checked with margins: red above 200 and blue below 60.
        int uploaded = pixel(download(contact.getLogoUrl()));
        assertTrue(Color.red(uploaded) > 200 && Color.blue(uploaded) < 60);

        // Back on the main screen, the new own contact is the only row of page 0.
        back(mainController, screen);
        assertEquals(Arrays.asList("Plomero Juan"), titles(list(page(main, 0))));
    }

    @Test
    public void editsOfAnOwnContactAreStoredPutOnTheServerAndShownInItsDetail() throws Exception {
        openMain();
        // ownContact leaves the app on the main screen with one own company titled "Plomero".
        ownContact("Plomero");
        ActivityController<Activity> screen = openCompany("Plomero");
        // The edit menu item replaces the detail with the form fragment in the same activity.
        shadowOf(screen.get()).clickMenuItem(R.id.action_edit_contact);
        AndroidHost.settle();
        Fragment form = container(screen.get());
        assertEquals(ContactFormFragment.class, form.getClass());

        ((EditText) form.getView().findViewById(R.id.name)).setText("Plomero Juan");
        int colour = chooseColour(screen.get());
        shadowOf(screen.get()).clickMenuItem(11);
        // The save puts the new name on both the user entity and its contact on the server, and
        // the colour in the entity's color field.
        AndroidHost.settle();
        assertEquals("Plomero Juan", sentContact().get("name").getAsString());
        assertEquals("Plomero Juan", userEntity().get("name").getAsString());
        assertEquals(String.format("#%08x", colour), userEntity().get("color").getAsString());

        // still without a logo, the form opens again
        screen.get().onBackPressed();
        // Back from the form shows the detail again; the edit item then reopens the form, as the
        // class check confirms.
        AndroidHost.settle();
        shadowOf(screen.get()).clickMenuItem(R.id.action_edit_contact);
        AndroidHost.settle();
        form = container(screen.get());
        assertEquals(ContactFormFragment.class, form.getClass());
        // No save follows the pick, yet the server's logo_url already matches the stored one, so
        // choosing a logo alone reaches the server.
        pickAndCrop(screen.get(), R.id.logo, 0xff00ff00);
        assertEquals(contact("Plomero Juan").getLogoUrl(), sentContact().get("logo_url").getAsString());

        // The numbers list is read from the reopened form's view.
        RecyclerView numbers = (RecyclerView) form.getView().findViewById(R.id.numbers);
        // Two areas and two phones are added. "Taller" is then renamed and given a fax entry,
        // "Celular" is renamed with its number left as is (null), and "Depósito" and "Casa" are
        // removed.
        area(numbers, null, "Taller", "44551234");
        area(numbers, null, "Depósito", "44559999");
        phone(numbers, null, "Casa", "47891234");
        phone(numbers, null, "Celular", "1155550000");
        area(numbers, "Taller", "Taller grande", null, new String[]{"Fax", "44551299"});
        phone(numbers, "Celular", "Celular Juan", null);
        remove(numbers, "Depósito");
        remove(numbers, "Casa");
        notes(screen.get(), "Viene los martes", "R-204");
        // Only the renamed phone and the renamed area remain, the phone listed first.
        assertEquals(Arrays.asList("Celular Juan", "Taller grande"), titles(numbers));

        // The form is never saved after these steps, yet the server's extra already holds only the
        // survivors and the new ref number. The area's own phones list holds only the fax entry.
        JsonObject extra = sentContact().getAsJsonObject("extra");
        assertEquals("R-204", extra.get("ref_number").getAsString());
        assertEquals(Arrays.asList("Celular Juan"), names(extra.getAsJsonArray("phones")));
        assertEquals(Arrays.asList("Taller grande"), names(extra.getAsJsonArray("areas")));
        assertEquals(Arrays.asList("Fax"), names(extra.getAsJsonArray("areas").get(0).getAsJsonObject().getAsJsonArray("phones")));

        // Back from the form returns to the detail, which shows the new name, notes and entries.
        screen.get().onBackPressed();
        AndroidHost.settle();
        Fragment detail = container(screen.get());
        AndroidHost.screenshot(screen.get(), "contacts-edited");
        assertEquals("Plomero Juan", text(detail.getView(), R.id.name));
        assertEquals("R-204", text(detail.getView(), R.id.notes));
        assertEquals(Arrays.asList("Celular Juan", "Taller grande"), titles(numbers(detail)));
        back(mainController, screen);
        assertEquals(Arrays.asList("Plomero Juan"), titles(list(page(main, 0))));
    }

    @Test
    public void deletingSyncedContactsDeletesThemOnTheServerAndOpensTheMainScreen() throws Exception {
        openMain();
        // The company with code B2C3D4 gets two followed contacts, so one can be deleted while the
        // other stays.
        follow(mainController, "B2C3D4", 0, 2);   // Energía Sur: Clientes and Obras y conexiones
        ownContact("Plomero");

        ActivityController<Activity> screen = openCompany("Energía Sur");
        // Opening a contact's detail makes it the contact the delete acts on.
        row(list(container(screen.get())), "Obras y conexiones").performClick();
        AndroidHost.settle();
        deleteShownContact(screen);
        // The deleted contact is gone locally and from the server's followed list of "ent-luz",
        // while its sibling stays followed.
        assertNull(AppQueries.findContactByObjectId(app.getDatabase(), "con-luz-obras"));
        assertEquals(Arrays.asList("con-luz-clientes"), ids(followed("ent-luz")));

        // Deleting the only own contact removes the local UserCompany and the server's user
        // entity, leaving the followed company alone on page 0.
        deleteShownContact(openCompany("Plomero"));
        assertEquals(0, app.getDatabase().getUserCompanyDao().loadAll().size());
        assertEquals(0, server.backup(AppUtils.getUserToken(app)).getAsJsonArray("user_entities").size());
        assertEquals(Arrays.asList("Energía Sur"), titles(list(page(main, 0))));
    }

    @Test
    public void importListsAndSearchesTheDeviceContactsAndFillsTheFormWithTheChosenOne() throws Exception {
        // The provider must be registered before the app queries device contacts; install also
        // empties the inserts kept from earlier tests.
        DeviceContacts.install();
        openMain();
        // Contacts permission is granted before the import, so the list loads without a request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        drawer(main, R.id.action_import_contact);
        ActivityController<Activity> screen = leaveMain(mainController);
        Fragment search = container(screen.get());
        assertEquals(ContactSearchFragment.class, search.getClass());
        // Every PHONES row is listed, the repeated name twice, so entries are not merged by name.
        assertEquals(Arrays.asList("Ana Gómez", "Ana Gómez", "Beto Ruiz", "Susana Paz"), titles(list(search)));

        ((SearchView) shadowOf(screen.get()).getOptionsMenu().getItem(0).getActionView()).setQuery("ana", false);
        AndroidHost.settle();
        AndroidHost.screenshot(screen.get(), "contacts-import");
        // The filtered list matches DeviceContacts.query's case-insensitive substring test, which
        // is why "Susana Paz" stays for "ana".
        assertEquals(Arrays.asList("Ana Gómez", "Ana Gómez", "Susana Paz"), titles(list(search)));

        // Row 1 is the second entry with the repeated name, the one with a photo and a punctuated
        // number.
        rows(list(search)).get(1).performClick();
        AndroidHost.settle();
        View form = container(screen.get()).getView();
        AndroidHost.screenshot(screen.get(), "contacts-import-form");
        assertEquals("Ana Gómez", ((EditText) form.findViewById(R.id.name)).getText().toString());
        // The logo view's tag is the photo URI string from that row's photo_uri column.
        assertEquals(DeviceContacts.PHOTO, form.findViewById(R.id.logo).getTag());
        // The imported number becomes a phone entry titled with the imported-phone string.
        RecyclerView numbers = (RecyclerView) form.findViewById(R.id.numbers);
        // "(011) 4444-0002" is not a valid number as it stands: only its digits are kept
        assertEquals("01144440002", text(row(numbers, app.getString(R.string.imported_phone_name)), R.id.subtitle));

        // Saving uploads the imported contact as an own contact, still with the digits-only
        // number.
        shadowOf(screen.get()).clickMenuItem(11);
        AndroidHost.settle();
        JsonObject sent = sentContact();
        assertEquals("Ana Gómez", sent.get("name").getAsString());
        assertEquals("01144440002", sent.getAsJsonObject("extra").getAsJsonArray("phones").get(0).getAsJsonObject().get("number").getAsString());
    }

    @Test
    public void servicesAreTickedAndUntickedOnTheServerAndOpenTheirNotifications() throws Exception {
        openMain();
        // With a single followed contact, the company row opens that contact's detail directly,
        // which servicesTab relies on.
        follow(mainController, "A1B2C3", 1);   // Aguas del Plata: Reclamos
        ActivityController<Activity> screen = openCompany("Aguas del Plata");
        Fragment services = servicesTab(screen);
        AndroidHost.screenshot(screen.get(), "contacts-services");
        assertEquals(Arrays.asList("Cortes programados", "Obras en tu barrio"), titles(list(services)));
        // Both services start ticked.
        assertEquals(Arrays.asList(true, true), ticks(list(services)));

        // Unticking both leaves the server with no subscribed services.
        tick(services, "Cortes programados");
        tick(services, "Obras en tu barrio");
        assertEquals(Arrays.asList(false, false), ticks(list(services)));
        assertEquals(0, subscribedServices().size());
        // Ticking one again sends only that service's id, and the local subscribed flags follow.
        tick(services, "Obras en tu barrio");
        assertEquals(Arrays.asList("srv-aguas-obras"), subscribedServices());
        assertTrue(service("Obras en tu barrio").getIsSubscribed());
        assertFalse(service("Cortes programados").getIsSubscribed());

        back(mainController, screen);
        // A push with an unread count of 1 reaches the resumed main screen before the company is
        // reopened.
        push(1);
        screen = openCompany("Aguas del Plata");
        services = servicesTab(screen);
        // After the push the reopened tab lists "Obras en tu barrio" first.
        assertEquals(Arrays.asList("Obras en tu barrio", "Cortes programados"), titles(list(services)));
        // Tapping a service row opens its notification list in the container, replacing the
        // detail.
        row(list(services), "Obras en tu barrio").performClick();
        AndroidHost.settle();
        Fragment notifications = container(screen.get());
        AndroidHost.screenshot(screen.get(), "contacts-service-notifications");
        assertEquals(NotificationListFragment.class, notifications.getClass());
        assertEquals(Arrays.asList("Obra en Av. Santa Fe"), titles(list(notifications)));
    }

    @Test
    public void whatsappOpensWithTheContactOrOffersToAddItFirst() throws Exception {
        DeviceContacts.install();
        openMain();
        follow(mainController, "A1B2C3", 0);   // Aguas del Plata: Atención comercial, whose WhatsApp phone is 11-5555-2482
        ActivityController<Activity> screen = openCompany("Aguas del Plata");
        RecyclerView numbers = numbers(container(screen.get()));

        // WhatsApp is not installed yet, so the button brings the cannot-open alert.
        row(numbers, "WhatsApp").findViewById(R.id.whatsapp).performClick();
        AndroidHost.settle();
        assertEquals(app.getString(R.string.popup_cannot_open_whatsapp_message), alertMessage());

        // Once installed, a number that the phone lookup does not find brings the add-first alert,
        // which names the contact and its area.
        installWhatsapp();
        row(numbers, "WhatsApp").findViewById(R.id.whatsapp).performClick();
        AndroidHost.settle();
        assertEquals("Para escribirle por WhatsApp, primero agregá a Atención comercial - WhatsApp a tus contactos.", alertMessage());
        // Accepting requests the read and write contacts permissions together. Robolectric records
        // this as a started permission-request activity, which the test consumes here.
        press(DialogInterface.BUTTON_POSITIVE);
        String[] contactsPermissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        assertArrayEquals(contactsPermissions, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        // The result is delivered by hand; both results are 0, which is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(contactsPermissions);
        screen.get().onRequestPermissionsResult(3, contactsPermissions, new int[]{0, 0});
        AndroidHost.settle();
        // addedData keeps only the data1 values of the inserts. Under the contacts schema these
        // are the display name of the name row and then the number of the phone row.
        assertEquals(Arrays.asList("Atención comercial - WhatsApp", "11-5555-2482"), DeviceContacts.addedData());
        // After adding the contact, the app starts WhatsApp.
        assertEquals("com.whatsapp", shadowOf(screen.get()).getNextStartedActivity().getComponent().getPackageName());

        // now the number is in the device's contacts: WhatsApp opens at once
        ShadowDialog.reset();
        // Now the lookup finds the inserted number by its digits, and WhatsApp starts without a
        // dialog.
        row(numbers, "WhatsApp").findViewById(R.id.whatsapp).performClick();
        AndroidHost.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("com.whatsapp", shadowOf(screen.get()).getNextStartedActivity().getComponent().getPackageName());
    }

    // ----- the branches and error paths the jobs rest on

    @Test
    public void editsOfACompanysContactArePostedAsItsExtraAndBadNumbersAreRefused() throws Exception {
        openMain();
        // A single followed contact of a company, not an own contact, so the company row opens its
        // detail.
        follow(mainController, "B2C3D4", 0);   // Energía Sur: Clientes
        ActivityController<Activity> screen = openCompany("Energía Sur");
        Fragment detail = container(screen.get());
        // Notes saved on a company contact reach the server inside the followed contact's extra.
        notes(screen.get(), "Cliente desde 2019", "N-4471");
        assertEquals("N-4471", text(detail.getView(), R.id.notes));
        assertEquals("Cliente desde 2019", followed("ent-luz").get(0).getAsJsonObject().getAsJsonObject("extra").get("notes").getAsString());

        shadowOf(screen.get()).clickMenuItem(R.id.action_edit_contact);
        AndroidHost.settle();
        RecyclerView numbers = (RecyclerView) container(screen.get()).getView().findViewById(R.id.numbers);
        AndroidHost.screenshot(screen.get(), "contacts-public-form");
        // The form's first numbers row holds the add-area and add-phone buttons.
        rows(numbers).get(0).findViewById(R.id.addArea).performClick();
        Dialog area = ShadowDialog.getLatestDialog();
        // With no name and a hyphenated number, saving keeps the dialog open, with the empty error
        // on the name and the invalid-phone error on the number.
        type(area, R.id.areaNumber, "4000-7801");
        positive(area);
        assertTrue(area.isShowing());
        assertEquals(app.getString(R.string.form_validation_error_empty), ((EditText) area.findViewById(R.id.areaName)).getError());
        assertEquals(app.getString(R.string.form_validation_invalid_phone), ((EditText) area.findViewById(R.id.areaNumber)).getError());
        // The invalid dialog is dismissed by hand, since its positive button does not close it.
        area.dismiss();
        rows(numbers).get(0).findViewById(R.id.addPhone).performClick();
        Dialog phone = ShadowDialog.getLatestDialog();
        type(phone, R.id.phoneName, "Mi ejecutivo");
        // A number with spaces is refused and the dialog stays open; the same digits without
        // spaces are accepted and close it.
        type(phone, R.id.phoneNumber, "11 4444 7777");
        positive(phone);
        assertTrue(phone.isShowing());
        type(phone, R.id.phoneNumber, "1144447777");
        positive(phone);
        assertFalse(phone.isShowing());

        // The new phone reaches the server without a form save, and the earlier ref number is
        // kept.
        JsonObject extra = followed("ent-luz").get(0).getAsJsonObject().getAsJsonObject("extra");
        assertEquals("N-4471", extra.get("ref_number").getAsString());
        assertEquals(Arrays.asList("Mi ejecutivo"), names(extra.getAsJsonArray("phones")));
        screen.get().onBackPressed();
        AndroidHost.settle();
        // Back on the detail, the new phone appears among the contact's entries.
        assertEquals(Arrays.asList("Centro de atención", "Mi ejecutivo", "Grandes clientes"), titles(numbers(container(screen.get()))));
    }

    @Test
    public void contactsNeverSyncedAreDeletedHereOnly() throws Exception {
        openMain();
        // a company contact chosen while offline waits to be sent
        codeSearch(main, "E5F6G7");
        ActivityController<Activity> search = leaveMain(mainController);
        rows(list(container(search.get()))).get(0).performClick();
        // The network is cut after choosing and before returning, and the chosen contact is left
        // with a pending POST.
        offline(true);
        back(mainController, search);
        assertEquals(Contact.ApiAction.POST, contact("Central").getPendingAction());
        // Deleting that contact removes both its company and the contact locally.
        deleteShownContact(openCompany("Radio Taxi Puerto"));
        assertEquals(0, app.getDatabase().getCompanyDao().loadAll().size());
        assertEquals(0, app.getDatabase().getContactDao().loadAll().size());

        // an own contact whose upload failed: gone with its picture file
        offline(false);
        // The own-contact part starts back online, on the empty form.
        ActivityController<Activity> screen = openMainForm();
        ((EditText) screen.get().findViewById(R.id.name)).setText("Plomero");
        pickAndCrop(screen.get(), R.id.logo, 0xff00ff00);
        // The logo tag is a URI string of the cropped file; its path is kept to check the
        // scheduled deletion later.
        File logo = new File(Uri.parse(contactLogoTag(screen.get())).getPath());
        // Saving offline leaves the own company with a POST sync action, which means it was not
        // uploaded.
        offline(true);
        shadowOf(screen.get()).clickMenuItem(11);
        AndroidHost.settle();
        back(mainController, screen);
        assertEquals(UserCompany.SyncAction.POST, app.getDatabase().getUserCompanyDao().loadAll().get(0).getSyncAction());
        // This delete goes through the same edit-delete-confirm path as synced contacts.
        deleteShownContact(openCompany("Plomero"));
        assertEquals(0, app.getDatabase().getUserCompanyDao().loadAll().size());
        assertEquals(0, app.getDatabase().getContactDao().loadAll().size());
        // The picture file is not removed at once; its path is added to the scheduled-delete
        // string set in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet(
                app.getString(R.string.pref_scheduled_delete_set), null).contains(logo.getPath()));
        // The server's backup holds no followed entities, so the company contact chosen offline
        // never reached it.
        assertEquals(0, server.backup(AppUtils.getUserToken(app)).getAsJsonArray("entities").size());
    }

    @Test
    public void failedTicksCropsAndRefusedPermissionsLeaveThingsAsTheyWere() throws Exception {
        DeviceContacts.install();
        openMain();
        // Two contacts are followed, so the company opens on its list.
        follow(mainController, "A1B2C3", 0, 1);
        ActivityController<Activity> screen = openCompany("Aguas del Plata");
        // A row is tapped to reach a single contact's detail.
        row(list(container(screen.get())), "Atención comercial").performClick();
        AndroidHost.settle();

        // WhatsApp without the contacts permissions: refused → the dismissed dialog; Cancel still opens WhatsApp
        installWhatsapp();
        RecyclerView numbers = numbers(container(screen.get()));
        row(numbers, "WhatsApp").findViewById(R.id.whatsapp).performClick();
        AndroidHost.settle();
        // getNextStartedActivity consumes the permission-request intent here, so the null check
        // below shows that nothing else was started.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        screen.get().onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AndroidHost.settle();
        // Refused permissions show the dismissed-permissions alert; no insert is recorded and
        // WhatsApp is not started.
        assertEquals(app.getString(R.string.popup_permissions_dismissed_whatsapp_message), alertMessage());
        assertTrue(DeviceContacts.added.isEmpty());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        row(numbers, "WhatsApp").findViewById(R.id.whatsapp).performClick();
        AndroidHost.settle();
        // Going the negative way adds nothing to the device, yet WhatsApp starts.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("com.whatsapp", shadowOf(screen.get()).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(DeviceContacts.added.isEmpty());
        // Back from the detail returns to the company's contact list.
        screen.get().onBackPressed();
        AndroidHost.settle();

        // a tick without network is undone
        row(list(container(screen.get())), "Reclamos").performClick();
        AndroidHost.settle();
        Fragment services = servicesTab(screen);
        offline(true);
        // The untick fails offline and is reverted both on screen and in the database.
        tick(services, "Cortes programados");
        assertEquals(Arrays.asList(true, true), ticks(list(services)));
        assertTrue(service("Cortes programados").getIsSubscribed());

        // a crop that fails is reported and changes nothing
        offline(false);
        // The network is restored before leaving, so later helpers run online.
        back(mainController, screen);
        screen = openMainForm();
        screen.get().findViewById(R.id.logo).performClick();
        // The pick is answered as in pickAndCrop, but the crop's output file is never written.
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Crop.RESULT_ERROR carries the failure as a Throwable in the "error" extra; its message
        // becomes the toast.
        shadowOf(screen.get()).receiveResult(crop, com.soundcloud.android.crop.Crop.RESULT_ERROR,
                new Intent().putExtra("error", new RuntimeException("Imagen ilegible")));
        assertEquals("Imagen ilegible", ShadowToast.getTextOfLatestToast());
        // The logo tag stays null, so no picture was taken from the failed crop.
        assertNull(screen.get().findViewById(R.id.logo).getTag());
    }

    // ----- the user's way through the app

    private void openMain() {
        // This must run first in every test, since helpers read main and mainController.
        mainController = AndroidHost.openMain();
        main = (MainActivity) mainController.get();
    }

    /** Drawer "new contact": the empty form. */
    private ActivityController<Activity> openMainForm() {
        // Leaves the main screen and returns the new form screen's controller.
        drawer(main, R.id.action_new_contact);
        return leaveMain(mainController);
    }

    /** Drawer "new contact", a name typed, Save. */
    private void ownContact(String name) {
        // Asserting that the form finished makes a failed save fail here, not in a later
        // assertion.
        ActivityController<Activity> form = openMainForm();
        ((EditText) form.get().findViewById(R.id.name)).setText(name);
        shadowOf(form.get()).clickMenuItem(11);
        AndroidHost.settle();
        assertTrue(form.get().isFinishing());
        // Returns to the main screen so the caller can open the new company.
        back(mainController, form);
    }

    /** A row of the main screen's companies tab, tapped: the contact screen it opens. */
    private ActivityController<Activity> openCompany(String title) {
        // The row is looked up by title on the companies page; a missing title fails with the
        // titles listed.
        row(list(page(main, 0)), title).performClick();
        return leaveMain(mainController);
    }

    /** Edit, Delete, confirm: the app then opens the main screen. */
    private void deleteShownContact(ActivityController<Activity> screen) {
        // The delete item is reached from the edit form, so this works from a detail or from a
        // company screen.
        shadowOf(screen.get()).clickMenuItem(R.id.action_edit_contact);
        AndroidHost.settle();
        shadowOf(screen.get()).clickMenuItem(12);
        // After confirming, the app starts MainActivity with exactly FLAG_ACTIVITY_CLEAR_TOP,
        // which the application's shadow records.
        positive(ShadowDialog.getLatestDialog());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        // Robolectric does not act on that intent, so the test destroys the contact screen itself
        // and restarts the main controller, as returning to it would.
        screen.pause().stop().destroy();
        mainController.restart().resume();
        AndroidHost.settle();
    }

    /**
     * The detail is the container's fragment, so callers must be on a single contact's detail.
     */
    private Fragment servicesTab(ActivityController<Activity> screen) {
        Fragment detail = container(screen.get());
        ((TabLayout) detail.getView().findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        AndroidHost.settle();
        return page(detail, 2);
    }

    private static void tick(Fragment services, String name) {
        // The subscribe checkbox is clicked, which sends the change, rather than checked directly.
        row(list(services), name).findViewById(R.id.subscribe).performClick();
        AndroidHost.settle();
    }

    /** The colour chooser: the presets, a colour and one of its shades, OK; the colour chosen. */
    private static int chooseColour(Activity form) {
        // The neutral button switches the chooser to its presets. Grid item 4 is then a colour
        // whose shades refill the grid, and item 2 is one of those shades.
        form.findViewById(R.id.colorBackground).performClick();
        AndroidHost.settle();
        MaterialDialog colours = (MaterialDialog) ShadowDialog.getLatestDialog();
        colours.getActionButton(DialogAction.NEUTRAL).performClick();
        GridView grid = (GridView) colours.getCustomView().findViewById(R.id.grid);
        // getView with no convertView builds a fresh view for that position, and clicking it runs
        // the adapter's handler.
        grid.getAdapter().getView(4, null, grid).performClick();
        View shade = grid.getAdapter().getView(2, null, grid);
        shade.performClick();
        positive(colours);
        // The shade's tag is a string whose part after ':' is the colour as a decimal int.
        // Integer.parseInt accepts the minus sign of opaque colours, as in "-65536" for
        // 0xffff0000.
        int colour = Integer.parseInt(((String) shade.getTag()).split(":")[1]);
        // The form keeps the chosen colour as its background view's tag.
        assertEquals(colour, (int) form.findViewById(R.id.colorBackground).getTag());
        return colour;
    }

    private static void notes(Activity screen, String notes, String refNumber) {
        // The notes view opens a dialog with notes and ref-number fields; both are typed, then
        // saved.
        screen.findViewById(R.id.notes).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.notes, notes);
        type(dialog, R.id.refNumber, refNumber);
        positive(dialog);
    }

    /**
     * The area dialog, new (edited null) or of the row titled edited: its name and number (null
     * leaves them), then each entry {name, number[, "intern"]} added before Save.
     */
    private static void area(RecyclerView numbers, String edited, String name, String number, String[]... entries) {
        // A new area starts from the first row's add button, an existing one from its own edit
        // button.
        if (edited == null) {
            rows(numbers).get(0).findViewById(R.id.addArea).performClick();
        } else {
            row(numbers, edited).findViewById(R.id.edit).performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The name is always typed, replacing the old name when editing; a null number leaves the
        // current one.
        type(dialog, R.id.areaName, name);
        if (number != null) {
            type(dialog, R.id.areaNumber, number);
        }
        // Each entry is saved by its own positive click, which keeps the area dialog open. A third
        // element marks the entry as an intern: {"Mostrador", "12", "intern"} has length 3, so the
        // box is checked.
        for (String[] entry : entries) {
            type(dialog, R.id.entryName, entry[0]);
            type(dialog, R.id.entryNumber, entry[1]);
            ((CheckBox) dialog.findViewById(R.id.entryIntern)).setChecked(entry.length > 2);
            positive(dialog);
        }
        // A last positive click saves the area and must close the dialog.
        positive(dialog);
        assertFalse(dialog.isShowing());
    }

    private static void phone(RecyclerView numbers, String edited, String name, String number) {
        // This works like area: add from the first row, or edit by title; a null number keeps the
        // existing number.
        if (edited == null) {
            rows(numbers).get(0).findViewById(R.id.addPhone).performClick();
        } else {
            row(numbers, edited).findViewById(R.id.edit).performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.phoneName, name);
        if (number != null) {
            type(dialog, R.id.phoneNumber, number);
        }
        positive(dialog);
        assertFalse(dialog.isShowing());
    }

    private static void remove(RecyclerView numbers, String title) {
        // Each removal asks for confirmation, which is accepted.
        row(numbers, title).findViewById(R.id.delete).performClick();
        positive(ShadowDialog.getLatestDialog());
    }

    /**
     * The view with this id must be an EditText in the dialog, or the cast fails.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Only for MaterialDialog; a plain AlertDialog would fail the cast.
     */
    private static void positive(Dialog dialog) {
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        AndroidHost.settle();
    }

    /** Answers the gallery pick, then the crop the app starts, as those apps would: a picture written at the crop's output. */
    private static void pickAndCrop(Activity activity, int view, int colour) throws Exception {
        // The view's click must start an ACTION_PICK for a result, which is answered with a media
        // content URI.
        activity.findViewById(view).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AndroidHost.settle();
        // The crop is recognised by the library's CropImageActivity class name; its output URI is
        // a file URI.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 6×4 JPEG of the colour, at quality 90, is written at the output path before answering,
        // so the app finds real pixels there.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            picture(colour).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result carries the same output URI back in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        AndroidHost.settle();
    }

    private static Bitmap picture(int colour) {
        // A tiny ARGB_8888 bitmap filled with one colour, so any pixel has that colour.
        Bitmap picture = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        return picture;
    }

    /** A push as GcmIntentService hands it to the running main screen (SINGLE_TOP: pause, new intent, resume). */
    private void push(int count) {
        // The action and extra names must be exactly those the main activity reads.
        Intent intent = new Intent(main, MainActivity.class);
        intent.setAction("ACTION_NOTIFICATION_ARRIVED");
        intent.putExtra("EXTRA_NOTIFICATION_UNREAD_COUNT", count);
        // Pausing before newIntent and resuming after follows the order a single-top activity goes
        // through.
        mainController.pause().newIntent(intent).resume();
        AndroidHost.settle();
    }

    private static void offline(boolean offline) {
        // Every network that ConnectivityManager reports is set to disconnected or connected in
        // one go.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(offline ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
        }
    }

    /** WhatsApp installed on the device: a launcher activity in package com.whatsapp. */
    private void installWhatsapp() throws Exception {
        // The package info registers com.whatsapp as installed.
        PackageManager packages = app.getPackageManager();
        ComponentName home = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(packages).installPackage(info);
        // The activity and its MAIN/LAUNCHER filter let a launch-intent lookup for the package
        // resolve to com.whatsapp.Main.
        shadowOf(packages).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages).addIntentFilterForActivity(home, launcher);
    }

    // ----- reading the screen, the database and the server

    private static Fragment container(Activity activity) {
        // The cast to FragmentActivity holds for every screen here; the result is null if the
        // container is empty.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Fragment page(FragmentActivity activity, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so a page
        // is found without the adapter; the result is null if the page is not created yet.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static Fragment page(Fragment parent, int position) {
        // The same tag lookup, for a pager whose pages live in a fragment's child manager.
        return parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static RecyclerView list(Fragment fragment) {
        // The lists are wrapped in EmptyRecyclerView, whose inner RecyclerView holds the rows.
        return ((EmptyRecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getRecyclerView();
    }

    /** The areas tab of a contact's detail. */
    private static RecyclerView numbers(Fragment detail) {
        // Page 0 of the detail's pager holds the expandable list of areas and phones.
        return (RecyclerView) page(detail, 0).getView().findViewById(R.id.expandable_recycler_view);
    }

    private static View row(RecyclerView list, String title) {
        // Rows without a title view are skipped; the first match wins, so a repeated title returns
        // its first row.
        for (View row : rows(list)) {
            if (row.findViewById(R.id.title) != null && text(row, R.id.title).equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /**
     * Every row must have the subscribe checkbox, or this throws.
     */
    private static List<Boolean> ticks(RecyclerView list) {
        List<Boolean> ticks = new ArrayList<>();
        for (View row : rows(list)) {
            ticks.add(((CheckBox) row.findViewById(R.id.subscribe)).isChecked());
        }
        return ticks;
    }

    /** A finger's tap on a row (expandable lists react to touches, not clicks). */
    private static void tap(RecyclerView list, View row) {
        // getLeft and getTop are relative to the list, which is the frame dispatchTouchEvent
        // expects. For example, a row at top 96 with height 48 gives y = 120.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AndroidHost.settle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast fails.
     */
    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The button is one of DialogInterface's BUTTON_ constants.
     */
    private static void press(int button) {
        alert().getButton(button).performClick();
        AndroidHost.settle();
    }

    /**
     * The message is read from the platform's android.R.id.message view.
     */
    private static String alertMessage() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    private static String contactLogoTag(Activity form) {
        return (String) form.findViewById(R.id.logo).getTag();
    }

    /**
     * Loads all contacts and returns the first one with the exact name, or fails with that name.
     */
    private Contact contact(String name) {
        for (Contact contact : app.getDatabase().getContactDao().loadAll()) {
            if (name.equals(contact.getName())) {
                return contact;
            }
        }
        throw new AssertionError("no contact " + name);
    }

    /**
     * Interns are matched by action title, the text their rows show.
     */
    private Intern intern(String name) {
        for (Intern intern : app.getDatabase().getInternDao().loadAll()) {
            if (name.equals(intern.getActionTitle())) {
                return intern;
            }
        }
        throw new AssertionError("no intern " + name);
    }

    /**
     * Services are matched by name; the first match wins.
     */
    private Service service(String name) {
        for (Service service : app.getDatabase().getServiceDao().loadAll()) {
            if (name.equals(service.getName())) {
                return service;
            }
        }
        throw new AssertionError("no service " + name);
    }

    /** The one own contact (user entity) the server keeps for this user. */
    private JsonObject userEntity() {
        // Exactly one user entity is asserted, so each caller also checks that there is no
        // leftover entity.
        JsonArray userEntities = server.backup(AppUtils.getUserToken(app)).getAsJsonArray("user_entities");
        assertEquals(1, userEntities.size());
        return userEntities.get(0).getAsJsonObject();
    }

    private JsonObject sentContact() {
        // The first contact of that single user entity.
        return userEntity().getAsJsonArray("contacts").get(0).getAsJsonObject();
    }

    /** The contacts of this company the server has the user following. */
    private JsonArray followed(String entityId) {
        // An entity that is not followed yields an empty array, so a missing company reads as no
        // contacts rather than an error.
        for (JsonElement entity : server.backup(AppUtils.getUserToken(app)).getAsJsonArray("entities")) {
            if (entity.getAsJsonObject().get("object_id").getAsString().equals(entityId)) {
                return entity.getAsJsonObject().getAsJsonArray("contacts");
            }
        }
        return new JsonArray();
    }

    private List<String> subscribedServices() {
        // Ids of the services the server holds as subscribed for this user.
        return ids(server.backup(AppUtils.getUserToken(app)).getAsJsonArray("subscribed_services"));
    }

    /**
     * Each element must be an object with object_id, or this throws.
     */
    private static List<String> ids(JsonArray objects) {
        List<String> ids = new ArrayList<>();
        for (JsonElement object : objects) {
            ids.add(object.getAsJsonObject().get("object_id").getAsString());
        }
        return ids;
    }

    /**
     * Each element must be an object with a name field, or this throws.
     */
    private static List<String> names(JsonArray objects) {
        List<String> names = new ArrayList<>();
        for (JsonElement object : objects) {
            names.add(object.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    private byte[] download(String path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The path is joined to the server URL with a slash and read byte by byte until end of
        // stream.
        try (InputStream in = new URL(server.url() + "/" + path).openStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }

    private static int pixel(byte[] jpeg) {
        // Decodes the whole JPEG and returns the top-left pixel as an ARGB int.
        return android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(0, 0);
    }

    /** The device's contacts (Android's contacts provider): its phone entries, and what apps add. */
    public static class DeviceContacts extends ContentProvider {

        /**
         * The photo URI of the second entry with the repeated name; the import test compares the
         * logo tag with it.
         */
        static final String PHOTO = "content://com.android.contacts/contacts/2/photo";
        /**
         * Each row is {name, number, photo URI or null}. The repeated name has different numbers,
         * and only one of them has a photo.
         */
        private static final String[][] PHONES = {{"Ana Gómez", "11-4444-0001", null},
                {"Ana Gómez", "(011) 4444-0002", PHOTO}, {"Beto Ruiz", "11-4444-0003", null}, {"Susana Paz", "4555-1234", null}};
        /**
         * Static, so the test reads what the provider instance Robolectric built has received;
         * install clears it.
         */
        static final List<ContentValues> added = new ArrayList<>();

        static void install() {
            added.clear();
            // Registered under com.android.contacts, the authority of ContactsContract URIs.
            Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        }

        /** The names and numbers added to the device (data rows), in order. */
        static List<String> addedData() {
            // Keeps only inserts that have data1, skipping raw-contact rows that lack it.
            List<String> data = new ArrayList<>();
            for (ContentValues values : added) {
                if (values.containsKey("data1")) {
                    data.add(values.getAsString("data1"));
                }
            }
            return data;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One column set serves both kinds of query; columns a row does not fill are null.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1", "photo_uri", "number"});
            // Phone lookup reduces both the looked-up number and each inserted data1 to digits, so
            // "11-5555-2482" matches "1155552482". The _id is the insert's raw_contact_id.
            if (uri.getPath().startsWith("/phone_lookup/")) {
                String digits = uri.getLastPathSegment().replaceAll("[^0-9]", "");
                for (ContentValues values : added) {
                    if (values.getAsString("data1") != null && values.getAsString("data1").replaceAll("[^0-9]", "").equals(digits)) {
                        cursor.addRow(new Object[]{values.get("raw_contact_id"), null, null, null, values.get("data1")});
                    }
                }
                return cursor;
            }
            // Other queries filter PHONES by args[0] with '%' removed, as a case-insensitive
            // substring of the name; null args return all. For example, "%ana%" keeps both entries
            // with the repeated name and "Susana Paz".
            for (String[] phone : PHONES) {
                if (args == null || phone[0].toLowerCase().contains(args[0].replace("%", "").toLowerCase())) {
                    // _id counts from 1 in row order, and the number fills both data1 and number.
                    cursor.addRow(new Object[]{cursor.getCount() + 1, phone[0], phone[1], phone[2], phone[1]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are kept as given, in insert order.
            added.add(values);
            // The returned URI ends in the 1-based count of inserts, so the second insert gets
            // .../2.
            return ContentUris.withAppendedId(uri, added.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted; 0 rows are reported.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Nothing is updated; 0 rows are reported.
            return 0;
        }
    }
}
