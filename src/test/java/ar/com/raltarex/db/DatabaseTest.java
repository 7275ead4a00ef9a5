/*
 * Runs the app's local database, the DaoSession from app.getDatabase(), through the queries the
 * screens use, the filters the sync uses, cascade and related deletes, Parcelable round trips,
 * equality by object id, refreshAll and the removal of a user company. storeCompany builds one
 * company with a full tree of dependent rows, so two calls give every table a known number of
 * rows. The exact counts asserted show that each test expects to start from an empty database.
 * counts() lists the row count of each DAO in getAllDaos() order, which lets a test compare the
 * state of the whole database before and after an operation.
 */
package ar.com.raltarex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.net.pojo.AreaPojo;
import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ContactPojo;
import ar.com.raltarex.net.pojo.ExtraPojo;
import ar.com.raltarex.net.pojo.InternPojo;
import ar.com.raltarex.net.pojo.MessagePojo;
import ar.com.raltarex.net.pojo.NotificationPojo;
import ar.com.raltarex.net.pojo.PhonePojo;
import ar.com.raltarex.net.pojo.ServicePojo;
import ar.com.raltarex.net.pojo.SubscriptionPojo;
import ar.com.raltarex.net.pojo.UserCompanyPojo;

import de.greenrobot.dao.AbstractDao;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The local database through DexApplication.getDatabase(): the screens' queries, the sync's filters, removal. */
public class DatabaseTest extends AppTestCase {

    /** A company with one contact holding an extra, an area (phone, intern, message), a service with a notification, a description and a call. */
    private Company storeCompany(String id, String name) {
        // Insertion order matters here: each row is inserted before another row stores its id. The
        // company gets its getDbId() before the contact points at it, and the extra gets its id
        // before contact.setExtra and the area use it. contact.update() is needed because
        // contact() has already inserted the contact without the extra link.
        DaoSession db = app.getDatabase();
        // One shared timestamp for every row; only the notification's date below differs, so that
        // date alone decides the notification order.
        Date date = new Date(1000);
        Company company = new Company(null, id, name, "logos/" + id + ".png", null, "#112233", 1, date);
        db.getCompanyDao().insert(company);
        // PostMode NONE leaves the extra with no pending sync, which is why listContactsWithExtras
        // finds nothing until a test sets POST.
        Extra extra = new Extra(null, null, date, Extra.PostMode.NONE.ordinal(), "notes", "REF-" + id);
        db.getExtraDao().insert(extra);
        Contact contact = contact(id + "-sales", "Sales", company.getDbId(), 0, Contact.ApiAction.NONE);
        contact.setExtra(extra);
        contact.update();
        // The area hangs from both the extra and the contact. Deleting the extra later flips its
        // third field, which the cascade test reads through getIsUserArea.
        Area area = new Area(null, id + "-desk", false, "Front desk", "4000", date, extra.getId(), contact.getLocalId());
        db.getAreaDao().insert(area);
        // One phone per company, so two stored companies give the two favourite phones asserted in
        // the queries test.
        db.getPhoneDao().insert(new Phone(null, id + "-phone", false, "5550100", "Main line", true, false, date, extra.getId(), contact.getLocalId(), area.getId()));
        db.getInternDao().insert(new Intern(null, id + "-intern", "12", "Billing", true, date, area.getId()));
        db.getMessageDao().insert(new Message(null, id + "-message", "Hours", "Open 9-18", date, contact.getLocalId(), area.getId()));
        // The service belongs to both the company and the contact, so it can be found through
        // either id; two companies give two active services.
        Service service = new Service(null, id + "-service", "Outages", true, date, company.getDbId(), contact.getLocalId());
        db.getServiceDao().insert(service);
        // The notification's date is the length of the company name, so "Zeta Corp" (9 ms) sorts
        // apart from "Acme" (4 ms). The queries test expects "Cut zeta" first, which means the
        // list is ordered newest first.
        db.getNotificationDao().insert(new Notification(null, id + "-note", "Cut " + id, null, null, null, null, true, new Date(name.length()), date, service.getRowId()));
        db.getDescriptionItemDao().insert(new DescriptionItem(null, id + "-mail", DescriptionItem.DescriptionType.Email.ordinal(), id + "@example.com", date, contact.getLocalId()));
        db.getCallLogEntryDao().insert(new CallLogEntry(null, "Sales", "out", "5550100", date, contact.getLocalId()));
        return company;
    }

    /**
     * Inserts at once so the caller can use getLocalId(). A companyId of 0 leaves the contact
     * outside any company, and a userCompanyId of 0 leaves it outside any user company. The
     * action's ordinal is what the sync filters read.
     */
    private Contact contact(String id, String name, long companyId, long userCompanyId, Contact.ApiAction action) {
        Contact contact = new Contact(null, id, name, null, null, action.ordinal(), new Date(1000), companyId, userCompanyId, 0);
        app.getDatabase().getContactDao().insert(contact);
        return contact;
    }

    /** Row count of every table. */
    private List<Long> counts() {
        // Both the cascade and refreshAll tests compare these lists whole, so they depend on
        // getAllDaos() returning the DAOs in the same order each time.
        List<Long> counts = new ArrayList<>();
        for (AbstractDao<?, ?> dao : app.getDatabase().getAllDaos()) counts.add(dao.count());
        return counts;
    }

    /**
     * Sorting makes the comparisons ignore the order in which a query returns its rows.
     */
    private static List<String> names(List<Contact> contacts) {
        List<String> names = new ArrayList<>();
        for (Contact contact : contacts) names.add(contact.getName());
        Collections.sort(names);
        return names;
    }

    @Test
    public void queriesFindCountAndSearchWhatTheScreensShow() {
        Company acme = storeCompany("acme", "Acme");
        Company zeta = storeCompany("zeta", "Zeta Corp");
        DaoSession db = app.getDatabase();
        // A second contact for Acme, so any search that joins contacts would return Acme twice if
        // it did not collapse the rows.
        Contact support = contact("acme-support", "Support", acme.getDbId(), 0, Contact.ApiAction.NONE);

        // one row per company although Acme joins two contacts
        assertEquals(Arrays.asList(acme, zeta), AppQueries.searchCompaniesByName(db, ""));
        // A substring match: "orp" is found inside "Zeta Corp" and not inside "Acme".
        assertEquals(Collections.singletonList(zeta), AppQueries.searchCompaniesByName(db, "orp"));
        assertEquals(Arrays.asList("Sales", "Support"), names(AppQueries.findContactsByCompanyId(db, acme.getDbId())));
        assertSame(support, AppQueries.findContactByObjectId(db, "acme-support"));
        assertSame(zeta, AppQueries.findCompanyByObjectId(db, "zeta"));
        assertNull(AppQueries.findCompanyByObjectId(db, "none"));

        // Each stored company contributes one unread notification, giving 2.
        assertEquals(2, AppQueries.countUnreadNotifications(db));
        assertEquals(2, AppQueries.countActiveServices(db));
        assertEquals("Cut zeta", AppQueries.listNotificationsOrdered(db).get(0).getTitle());
        assertEquals(2, AppQueries.listFavoritePhones(db).size());
        assertEquals(2, AppQueries.listFavoriteInterns(db).size());
        // Sales is Acme's first contact because storeCompany inserted it before Support.
        Contact sales = acme.getContacts().get(0);
        // The service is found through Sales' local id; the second id is -1.
        assertEquals("acme-service", AppQueries.findServicesByContactOrCompany(db, sales.getLocalId(), -1).get(0).getObjectId());
        assertEquals(1, AppQueries.listDescriptionsForContact(db, sales.getLocalId()).size());
        // One call log per storeCompany call.
        assertEquals(2, AppQueries.listAllCallLogs(db).size());

        // A user company is searched by its title, "My plumber" matching "plum".
        UserCompany own = new UserCompany(null, null, "My plumber", null, "#000000", UserCompany.SyncAction.NONE.ordinal(), new Date(1000), null);
        db.getUserCompanyDao().insert(own);
        assertEquals(Collections.singletonList(own), AppQueries.searchUserCompaniesByName(db, "plum"));
    }

    @Test
    public void cascadeDeleteRemovesTheCompanyWithEverythingUnderIt() {
        storeCompany("zeta", "Zeta Corp");
        // The snapshot is taken with only Zeta stored. After Acme's cascade delete the counts must
        // equal it, so every row Acme added must go, and none of Zeta's may.
        List<Long> zetaOnly = counts();
        Company acme = storeCompany("acme", "Acme");

        acme.deleteCascade(true);

        assertEquals(zetaOnly, counts());
        assertNull(AppQueries.findCompanyByObjectId(app.getDatabase(), "acme"));

        // an extra deleted with its related rows leaves its areas saved as the user's own
        Extra extra = new Extra(null, null, null, 0, null, null);
        // An extra with an area and no contact: the area's contact id is 0.
        app.getDatabase().getExtraDao().insert(extra);
        Area desk = new Area(null, "desk", false, "Desk", "4000", null, extra.getId(), 0);
        app.getDatabase().getAreaDao().insert(desk);
        extra.deleteWithRelated(true);
        // refresh() reloads the area from the database, so the assertion sees what
        // deleteWithRelated wrote rather than the cached object.
        desk.refresh();
        assertTrue(desk.getIsUserArea());
    }

    /** What comes back from a parcel the object was written to. */
    private static <T extends Parcelable> T parcelled(T object, Parcelable.Creator<T> creator) {
        // setDataPosition(0) rewinds the parcel after writing; without it createFromParcel would
        // read from the end. recycle() hands the parcel back to the pool.
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void storedRowsGoThroughAParcelWithTheirFields() {
        storeCompany("acme", "Acme");
        DaoSession db = app.getDatabase();
        UserCompany own = new UserCompany(null, null, "Mine", null, null, 0, null, null);
        db.getUserCompanyDao().insert(own);
        Extra extra = db.getExtraDao().loadAll().get(0);
        // Setting the post mode shows up on the copy as getPendingAPIAction, the field the mode is
        // stored in.
        extra.setPostMode(Extra.PostMode.POST);

        assertEquals(Extra.PostMode.POST.ordinal(), (int) parcelled(extra, Extra.CREATOR).getPendingAPIAction());
        assertEquals("Sales", parcelled(db.getContactDao().loadAll().get(0), Contact.CREATOR).getName());
        assertEquals("Front desk", parcelled(db.getAreaDao().loadAll().get(0), Area.CREATOR).getName());
        assertEquals("5550100", parcelled(db.getPhoneDao().loadAll().get(0), Phone.CREATOR).getNumber());
        assertEquals("Billing", parcelled(db.getInternDao().loadAll().get(0), Intern.CREATOR).getLabel());
        assertEquals("Hours", parcelled(db.getMessageDao().loadAll().get(0), Message.CREATOR).getName());
        assertEquals("Outages", parcelled(db.getServiceDao().loadAll().get(0), Service.CREATOR).getName());
        assertEquals("Cut acme", parcelled(db.getNotificationDao().loadAll().get(0), Notification.CREATOR).getTitle());
        assertEquals("5550100", parcelled(db.getCallLogEntryDao().loadAll().get(0), CallLogEntry.CREATOR).getNumber());
        assertEquals("Mine", parcelled(own, UserCompany.CREATOR).getTitle());

        // UserCompanyPojo is the only server object parcelled here, checked on contactCount.
        UserCompanyPojo pojo = new UserCompanyPojo();
        pojo.setContactCount(1);
        assertEquals(1, parcelled(pojo, UserCompanyPojo.CREATOR).getContactCount());
    }

    @Test
    public void rowsAndServerObjectsAreEqualByObjectIdAndHashAlike() throws Exception {
        // Every type listed needs a public no-arg constructor and setObjectId(String), or the
        // reflective calls throw.
        Class<?>[] types = {Area.class, Company.class, Contact.class, DescriptionItem.class, Extra.class, Intern.class,
                Message.class, Notification.class, Phone.class, Service.class, UserCompany.class, AreaPojo.class,
                CompanyPojo.class, ContactPojo.class, ExtraPojo.class, InternPojo.class, MessagePojo.class,
                NotificationPojo.class, PhonePojo.class, ServicePojo.class, UserCompanyPojo.class};
        for (Class<?> type : types) {
            Object one = type.newInstance(), same = type.newInstance();
            type.getMethod("setObjectId", String.class).invoke(one, "id-1");
            type.getMethod("setObjectId", String.class).invoke(same, "id-1");
            // Two objects with the same object id collapse to one element in a HashSet only if
            // equals and hashCode agree.
            assertEquals(type.getSimpleName(), 1, new HashSet<>(Arrays.asList(one, same)).size());
            // The check also rules out equality with null and with the bare id string.
            assertFalse(type.getSimpleName(), one.equals(null) || one.equals("id-1"));
        }
        // SubscriptionPojo takes its id through the constructor, so it is checked outside the
        // reflective loop.
        assertEquals(1, new HashSet<>(Arrays.asList(new SubscriptionPojo("ent-1"), new SubscriptionPojo("ent-1"))).size());
        assertFalse(new SubscriptionPojo("ent-1").equals(null));
    }

    @Test
    public void refreshAllEmptiesEveryTable() {
        storeCompany("acme", "Acme");
        app.getDatabase().getUserCompanyDao().insert(new UserCompany(null, null, "Mine", null, null, 0, null, null));

        app.refreshAll();

        // refreshAll must leave all 12 tables empty, including the user company inserted here.
        assertEquals(Collections.nCopies(12, 0L), counts());
    }

    @Test
    public void pendingActionFiltersPickWhatTheSyncSends() {
        Company acme = storeCompany("acme", "Acme");
        DaoSession db = app.getDatabase();
        // Pending DELETE: the contact still exists locally but must not be sent for subscription.
        contact("acme-gone", "Gone", acme.getDbId(), 0, Contact.ApiAction.DELETE);
        contact("acme-new", "New", acme.getDbId(), 0, Contact.ApiAction.POST);
        UserCompany own = new UserCompany(null, null, "Mine", null, null, UserCompany.SyncAction.POST.ordinal(), null, null);
        db.getUserCompanyDao().insert(own);
        // A contact with no company and a user company: it counts as a user contact, not a public
        // one.
        contact(null, "My plumber", 0, own.getRowId(), Contact.ApiAction.NONE);

        // subscribing sends the public contacts except those pending DELETE
        assertEquals(Arrays.asList("New", "Sales"), names(AppQueries.listContactsToSubscribe(db)));
        // Acme has three contacts (Sales, Gone, New); with Gone pending DELETE the count is 2, the
        // same set the subscribe list returns.
        assertEquals(2, AppQueries.countPublicContacts(db));
        assertEquals(1, AppQueries.countUserContacts(db));
        assertEquals(Collections.singletonList(own), AppQueries.listPendingUserCompanies(db));
        // Sales' extra is still PostMode NONE, so no contact has an extra waiting to be sent yet.
        assertEquals(0, AppQueries.listContactsWithExtras(db).size());

        Extra extra = acme.getContacts().get(0).getExtra();
        extra.setPostMode(Extra.PostMode.POST);
        // update() writes the POST mode to the database, where the query reads it; setPostMode
        // alone only changes the object.
        extra.update();
        assertEquals(Collections.singletonList("Sales"), names(AppQueries.listContactsWithExtras(db)));
        // two contacts pending, one extra pending, one user company pending: the backup waits
        assertEquals(4, AppQueries.countPendingActions(db));
    }

    @Test
    public void deletingTheUsersOwnCompanyRemovesItsContact() {
        DaoSession db = app.getDatabase();
        UserCompany own = new UserCompany(null, null, "Mine", "logo.png", "#000000", 0, null, null);
        db.getUserCompanyDao().insert(own);
        Contact contact = contact(null, "My plumber", 0, own.getRowId(), Contact.ApiAction.NONE);
        // The link from the user company to its contact must be stored before the delete so that
        // the delete can follow it.
        own.setContact(contact);
        own.update();

        // Removes the user company together with its linked contact; both counts fall to 0.
        own.deleteLocalFiles(app, true);

        assertEquals(0, db.getUserCompanyDao().count());
        assertEquals(0, db.getContactDao().count());
    }
}
