/*
 * Shows a search screen, or the company found through the API for a "code" extra, and merges
 * server companies into the local database. syncCompany does the merge in one transaction. For the
 * company's services, and for each given contact's descriptions, extra, phones, messages, areas
 * and services, it inserts what is missing locally, updates rows whose updatedAt differs, and
 * deletes local phones, messages, services and non-user areas that the server copy lacks.
 * syncCompanies runs it for each company and then posts an empty Company; a ContactSubscription
 * event runs it for one company and starts ApiService.
 */
package ar.com.raltarex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.DescriptionItem;
import ar.com.raltarex.db.Extra;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.Message;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.db.Service;
import ar.com.raltarex.errors.DexException;
import ar.com.raltarex.errors.DexIoException;
import ar.com.raltarex.events.CompanyEvent;
import ar.com.raltarex.fragments.CompanyFragment;
import ar.com.raltarex.fragments.SearchFragment;
import ar.com.raltarex.net.pojo.AreaPojo;
import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ContactPojo;
import ar.com.raltarex.net.pojo.DescriptionItemPojo;
import ar.com.raltarex.net.pojo.InternPojo;
import ar.com.raltarex.net.pojo.MessagePojo;
import ar.com.raltarex.net.pojo.PhonePojo;
import ar.com.raltarex.net.pojo.ServicePojo;
import ar.com.raltarex.services.ApiService;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchActivity extends BaseActivity {

    public static final String LOG_TAG = SearchActivity.class.getSimpleName();

    /**
     * Company last shown in a CompanyFragment, set by the code lookup or by a CompanyClick. A
     * ContactSubscription event without a company uses it. It is null until one of those happens.
     */
    private CompanyPojo selectedCompany;

    /**
     * Puts the code in the "code" extra, which onCreate reads to choose searchByCode. The returned
     * Intent is the one already started.
     */
    public static Intent startSearch(Activity activity, String code) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("code", code);
        activity.startActivity(intent);
        return intent;
    }

    /**
     * unsubscribedContacts are the contacts merged into the database. A local contact that appears
     * in subscribedContacts but not in unsubscribedContacts has all its relations cleared first.
     * postMode flags newly inserted contacts with a pending POST action. All work runs in runInTx
     * on the app database.
     */
    private static void syncCompany(final DexApplication app, final CompanyPojo companyPojo, final List<ContactPojo> unsubscribedContacts, final List<ContactPojo> subscribedContacts, final boolean postMode) {
        app.getDatabase().runInTx(new Runnable() {
            @Override
            public void run() {
                // The lookup uses the server objectId, so a company is matched across syncs
                // whatever its local id is.
                Company company = AppQueries.findCompanyByObjectId(app.getDatabase(), companyPojo.getObjectId());
                // An existing company with an empty contact list is removed with its children, and
                // nothing else runs.
                if (company != null && unsubscribedContacts.size() == 0) {
                    company.deleteCascade(true);
                } else {
                    // A new company is inserted and then refreshed, so it is reloaded from the
                    // database before its relations are read below.
                    if (company == null) {
                        company = Company.fromPojo(companyPojo);
                        app.getDatabase().getCompanyDao().insert(company);
                        company.refresh();
                    } else if (company.getUpdatedAt().compareTo(companyPojo.getUpdatedAt()) != 0) {
                        company.setName(companyPojo.getName());
                        company.setColor(companyPojo.getColor());
                        company.setLogoUrl(companyPojo.getLogoUrl());
                        company.setCoverUrl(companyPojo.getCoverUrl());
                        company.setContactCount(companyPojo.getContactCount());
                        company.setUpdatedAt(companyPojo.getUpdatedAt());
                        company.update();
                    }
                    // fetch downloads each image into Picasso's cache without a target view, so
                    // later screens can show it from cache.
                    Picasso.with(app).load(company.getSubtitle()).fetch();
                    Picasso.with(app).load(company.getCoverFullUrl()).fetch();
                    for (Service service : company.getServices()) {
                        // list.contains(x) calls x.equals on each element, so
                        // Service.equals(ServicePojo) decides matches here. The pojo-driven loops
                        // below call ServicePojo.equals(Service) instead. The same cross-type
                        // matching is used for phones, messages, areas, interns and contacts.
                        if (!companyPojo.getServices().contains(service)) {
                            service.delete();
                        }
                    }

                    // Without this reset, getServices would return the cached list that still
                    // holds the rows just deleted.
                    company.resetServices();
                    List<Service> companyServices = company.getServices();
                    // Missing services are inserted as subscribed and appended to companyServices,
                    // so a repeated pojo later in the list matches instead of being inserted
                    // twice. companyServices is reused in every contact's service loop.
                    for (ServicePojo servicePojo : companyPojo.getServices()) {
                        if (!companyServices.contains(servicePojo)) {
                            Service service = Service.fromPojo(servicePojo);
                            service.setCompanyId(company.getDbId());
                            service.setIsSubscribed(true);
                            app.getDatabase().insert(service);
                            companyServices.add(service);
                        } else {
                            // indexOf uses the same pojo-side equals as the contains check. For
                            // example, if the pojo matches the third local service, indexOf
                            // returns 2 and that service is updated.
                            Service service = companyServices.get(companyServices.indexOf(servicePojo));
                            if (service.getUpdatedAt().compareTo(servicePojo.getUpdatedAt()) != 0) {
                                service.setName(servicePojo.getName());
                                // Only a null subscription flag is replaced with false; an
                                // existing true or false choice is kept across updates.
                                if (service.getIsSubscribed() == null)
                                    service.setIsSubscribed(false);
                                service.setUpdatedAt(servicePojo.getUpdatedAt());
                                service.update();
                            }
                        }
                    }

                    // With syncCompanies, both lists are the same object, so this condition is
                    // always false and nothing is cleared. Only the ContactSubscription path can
                    // reach clearAllRelations.
                    for (Contact contact : AppQueries.findContactsByCompanyId(app.getDatabase(), company.getDbId())) {
                        if (!unsubscribedContacts.contains(contact) && subscribedContacts.contains(contact)) {
                            contact.clearAllRelations(true);
                        }
                    }
                    // Newly inserted contacts are appended to the company's cached contact list,
                    // so that list reflects them without a reload.
                    List<Contact> companyContacts = company.getContacts();
                    for (ContactPojo contactPojo : unsubscribedContacts) {
                        Contact contact = AppQueries.findContactByObjectId(app.getDatabase(), contactPojo.getObjectId());
                        if (contact == null) {
                            contact = Contact.fromPojo(contactPojo);
                            contact.setCompanyId(company.getDbId());
                            if (postMode) contact.setPendingAction(Contact.ApiAction.POST);
                            app.getDatabase().getContactDao().insert(contact);
                            companyContacts.add(contact);
                        }
                        // Applies to existing and just-inserted contacts alike. Only name, images
                        // and updatedAt are copied here; the children are reconciled below whether
                        // or not this ran.
                        if (contact.getUpdatedAt().compareTo(contactPojo.getUpdatedAt()) != 0) {

                            contact.setName(contactPojo.getName());
                            contact.setLogoUrl(contactPojo.getLogoUrl());
                            contact.setCoverUrl(contactPojo.getCoverUrl());
                            contact.setUpdatedAt(contactPojo.getUpdatedAt());
                            contact.update();
                        }
                        Picasso.with(app).load(contact.getResolvedLogoUrl()).fetch();
                        Picasso.with(app).load(contact.getResolvedCoverUrl()).fetch();

                        // Description items are replaced wholesale rather than matched: all
                        // current ones are deleted, the pojo's are inserted, and the relation
                        // cache is reset.
                        app.getDatabase().getDescriptionItemDao().deleteInTx(contact.getDescriptionItems());
                        for (DescriptionItemPojo desc : contactPojo.getDescriptions()) {
                            DescriptionItem descriptionItem = DescriptionItem.fromPojo(desc);
                            descriptionItem.setPosition(contact.getLocalId());
                            app.getDatabase().getDescriptionItemDao().insert(descriptionItem);
                        }
                        contact.resetDescriptionItems();
                        // The extra is created only once. If the contact already has one, the
                        // server's extra and its phones and areas are ignored on later syncs. It
                        // is inserted before being assigned, so it has an id for the phones and
                        // areas that point at it.
                        if (contact.getExtra() == null && contactPojo.getExtra() != null) {
                            Extra extra = Extra.fromPojo(contactPojo.getExtra());
                            app.getDatabase().getExtraDao().insert(extra);
                            contact.setExtra(extra);
                            contact.update();
                            for (PhonePojo phonePojo : contactPojo.getExtra().getPhones()) {
                                Phone phone = Phone.fromPojo(phonePojo);
                                phone.setIsUserPhone(true);
                                phone.setExtraId(extra.getId());
                                app.getDatabase().getPhoneDao().insert(phone);
                            }
                            // Each reset after a batch of inserts makes the next relation read
                            // query the database instead of returning a stale cached list.
                            extra.resetPhones();
                            for (AreaPojo areaPojo : contactPojo.getExtra().getAreas()) {
                                Area area = Area.fromPojo(areaPojo);
                                area.setIsUserArea(true);
                                area.setExtraId(extra.getId());
                                app.getDatabase().getAreaDao().insert(area);
                                for (PhonePojo phonePojo : areaPojo.getPhones()) {
                                    Phone phone = Phone.fromPojo(phonePojo);
                                    phone.setIsUserPhone(true);
                                    phone.setArea(area);
                                    app.getDatabase().getPhoneDao().insert(phone);
                                }
                                area.resetPhones();
                                for (InternPojo internPojo : areaPojo.getInterns()) {
                                    Intern intern = Intern.fromPojo(internPojo);
                                    intern.setArea(area);
                                    app.getDatabase().getInternDao().insert(intern);
                                }
                                area.resetInterns();
                            }
                            extra.resetAreas();
                        }
                        // Phones follow the same delete, reset, then insert-or-update pattern as
                        // services. A matching phone is rewritten only when updatedAt differs; a
                        // null favourite flag leads to setSelected(false), and a null WhatsApp
                        // flag becomes false.
                        for (Phone phone : contact.getPhones()) {
                            if (!contactPojo.getPhones().contains(phone)) {
                                phone.delete();
                            }
                        }
                        contact.resetPhones();
                        List<Phone> phones = contact.getPhones();
                        for (PhonePojo phonePojo : contactPojo.getPhones()) {
                            if (!phones.contains(phonePojo)) {
                                Phone phone = Phone.fromPojo(phonePojo);
                                phone.setContactId(contact.getLocalId());
                                app.getDatabase().insert(phone);
                                phones.add(phone);
                            } else {
                                Phone phone = phones.get(phones.indexOf(phonePojo));
                                if (phone.getUpdatedAt().compareTo(phonePojo.getUpdatedAt()) != 0) {
                                    phone.setName(phonePojo.getName());
                                    phone.setNumber(phonePojo.getNumber());
                                    if (phone.getIsFavorite() == null)
                                        phone.setSelected(false);
                                    if (phone.getHasWhatsapp() == null)
                                        phone.setHasWhatsapp(false);
                                    phone.setUpdatedAt(phonePojo.getUpdatedAt());
                                    phone.update();
                                }
                            }
                        }
                        // Contact-level messages use the same pattern, copying name, text and
                        // updatedAt when they change.
                        for (Message message : contact.getMessages()) {
                            if (!contactPojo.getMessages().contains(message)) {
                                message.delete();
                            }
                        }
                        contact.resetMessages();
                        List<Message> contactMessages = contact.getMessages();
                        for (MessagePojo messagePojo : contactPojo.getMessages()) {
                            if (!contactMessages.contains(messagePojo)) {
                                Message message = Message.fromPojo(messagePojo);
                                message.setContactId(contact.getLocalId());
                                app.getDatabase().insert(message);
                                contactMessages.add(message);
                            } else {
                                Message message = contactMessages.get(contactMessages.indexOf(messagePojo));
                                if (message.getUpdatedAt().compareTo(messagePojo.getUpdatedAt()) != 0) {
                                    message.setName(messagePojo.getName());
                                    message.setText(messagePojo.getText());
                                    message.setUpdatedAt(messagePojo.getUpdatedAt());
                                    message.update();
                                }
                            }
                        }
                        // An area is deleted with its children only when it is not user-owned and
                        // is absent from the server copy; user areas survive even if the server
                        // dropped them.
                        for (Area area : contact.getAreas()) {
                            if (!area.getIsUserArea() && !contactPojo.getAreas().contains(area)) {
                                area.deleteCascade(true);
                            }
                        }
                        contact.resetAreas();
                        List<Area> areas = contact.getAreas();
                        for (AreaPojo areaPojo : contactPojo.getAreas()) {
                            // A new area is inserted and refreshed. Its messages, phones and
                            // interns are then inserted directly through their DAOs with
                            // area.getId(); no matching is needed because the area is new.
                            if (!areas.contains(areaPojo)) {
                                Area area = Area.fromPojo(areaPojo);
                                area.setContactId(contact.getLocalId());
                                app.getDatabase().getAreaDao().insert(area);
                                areas.add(area);
                                area.refresh();
                                for (MessagePojo messagePojo : areaPojo.getMessages()) {
                                    Message message = Message.fromPojo(messagePojo);
                                    message.setAreaId(area.getId());
                                    app.getDatabase().getMessageDao().insert(message);
                                }
                                for (PhonePojo phonePojo : areaPojo.getPhones()) {
                                    Phone phone = Phone.fromPojo(phonePojo);
                                    phone.setAreaId(area.getId());
                                    app.getDatabase().getPhoneDao().insert(phone);
                                }
                                for (InternPojo internPojo : areaPojo.getInterns()) {
                                    Intern intern = Intern.fromPojo(internPojo);
                                    intern.setAreaId(area.getId());
                                    app.getDatabase().getInternDao().insert(intern);
                                }
                            } else {
                                // The area's own fields follow the updatedAt rule, but its
                                // messages, phones and interns are reconciled on every sync, even
                                // when the area row itself is unchanged.
                                Area area = areas.get(areas.indexOf(areaPojo));
                                if (area.getUpdatedAt().compareTo(areaPojo.getUpdatedAt()) != 0) {
                                    area.setName(areaPojo.getName());
                                    area.setNumber(areaPojo.getNumber());
                                    area.setUpdatedAt(areaPojo.getUpdatedAt());
                                    area.update();
                                    area.refresh();
                                }
                                for (Message message : area.getMessages()) {
                                    if (!areaPojo.getMessages().contains(message)) {
                                        message.delete();
                                    }
                                }
                                area.resetMessages();
                                List<Message> areaMessages = area.getMessages();
                                for (MessagePojo messagePojo : areaPojo.getMessages()) {
                                    if (!areaMessages.contains(messagePojo)) {
                                        Message message = Message.fromPojo(messagePojo);
                                        message.setAreaId(area.getId());
                                        app.getDatabase().insert(message);
                                        areaMessages.add(message);
                                    } else {
                                        Message message = areaMessages.get(areaMessages.indexOf(messagePojo));
                                        if (message.getUpdatedAt().compareTo(messagePojo.getUpdatedAt()) != 0) {
                                            message.setName(messagePojo.getName());
                                            message.setText(messagePojo.getText());
                                            message.setUpdatedAt(messagePojo.getUpdatedAt());
                                            message.update();
                                        }
                                    }
                                }
                                for (Phone phone : area.getPhones()) {
                                    if (!areaPojo.getPhones().contains(phone)) {
                                        phone.delete();
                                    }
                                }
                                area.resetPhones();
                                List<Phone> areaPhones = area.getPhones();
                                for (PhonePojo phonePojo : areaPojo.getPhones()) {
                                    if (!areaPhones.contains(phonePojo)) {
                                        Phone phone = Phone.fromPojo(phonePojo);
                                        phone.setAreaId(area.getId());
                                        app.getDatabase().insert(phone);
                                        areaPhones.add(phone);
                                    } else {
                                        Phone phone = areaPhones.get(areaPhones.indexOf(phonePojo));
                                        if (phone.getUpdatedAt().compareTo(phonePojo.getUpdatedAt()) != 0) {
                                            phone.setName(phonePojo.getName());
                                            phone.setNumber(phonePojo.getNumber());
                                            if (phone.getIsFavorite() == null)
                                                phone.setSelected(false);
                                            if (phone.getHasWhatsapp() == null)
                                                phone.setHasWhatsapp(false);
                                            phone.setUpdatedAt(phonePojo.getUpdatedAt());
                                            phone.update();
                                        }
                                    }
                                }
                                // Interns use the same pattern; the pojo's number is stored as the
                                // intern's extension.
                                for (Intern intern : area.getInterns()) {
                                    if (!areaPojo.getInterns().contains(intern)) {
                                        intern.delete();
                                    }
                                }
                                area.resetInterns();
                                List<Intern> areaInterns = area.getInterns();
                                for (InternPojo internPojo : areaPojo.getInterns()) {
                                    if (!areaInterns.contains(internPojo)) {
                                        Intern intern = Intern.fromPojo(internPojo);
                                        intern.setAreaId(area.getId());
                                        app.getDatabase().insert(intern);
                                        areaInterns.add(intern);
                                    } else {
                                        Intern intern = areaInterns.get(areaInterns.indexOf(internPojo));
                                        if (intern.getUpdatedAt().compareTo(internPojo.getUpdatedAt()) != 0) {
                                            intern.setName(internPojo.getName());
                                            intern.setExtension(internPojo.getNumber());
                                            if (intern.getIsFavorite() == null)
                                                intern.setSelected(false);
                                            intern.setUpdatedAt(internPojo.getUpdatedAt());
                                            intern.update();
                                        }
                                    }
                                }
                            }
                        }
                        // Discards the area list the loop appended to, so later reads reload the
                        // contact's areas. update then saves the contact row.
                        contact.resetAreas();
                        contact.update();
                        for (Service service : contact.getServices()) {
                            if (!contactPojo.getServices().contains(service)) {
                                service.delete();
                            }
                        }
                        contact.resetServices();
                        List<Service> services = contact.getServices();
                        for (ServicePojo servicePojo : contactPojo.getServices()) {
                            // A contact service is inserted only if neither the contact nor the
                            // company already has it, so a service listed at company level is
                            // never duplicated under a contact.
                            if (!services.contains(servicePojo) && !companyServices.contains(servicePojo)) {
                                Service service = Service.fromPojo(servicePojo);
                                service.setContactId(contact.getLocalId());
                                service.setIsSubscribed(true);
                                app.getDatabase().insert(service);
                                services.add(service);
                            } else {
                                Service service;
                                // If the pojo matched only a company service, services.indexOf
                                // returns -1 and get(-1) throws. The service is then taken from
                                // companyServices, which by the check above must hold it.
                                try {
                                    service = services.get(services.indexOf(servicePojo));
                                } catch (IndexOutOfBoundsException e) {
                                    service = companyServices.get(companyServices.indexOf(servicePojo));
                                }

                                if (service.getUpdatedAt().compareTo(servicePojo.getUpdatedAt()) != 0) {
                                    service.setName(servicePojo.getName());
                                    if (service.getIsSubscribed() == null)
                                        service.setIsSubscribed(false);
                                    service.setUpdatedAt(servicePojo.getUpdatedAt());
                                    service.update();
                                }
                            }
                        }

                        // Both service caches are reset and the company row is saved after each
                        // contact, so later readers reload services from the database.
                        contact.resetServices();
                        company.resetServices();
                        company.update();
                    }
                }
            }
        });
    }

    /**
     * Every company is synced with its own contact list as both the unsubscribed and subscribed
     * lists, with postMode off. The empty Company event is posted after the Runnable is handed off,
     * not from inside it.
     */
    public static void syncCompanies(final DexApplication app, final List<CompanyPojo> companies) {
        app.getDatabase().runInTx(new Runnable() {
            @Override
            public void run() {
                // An empty list runs no syncCompany at all, but the empty Company event is still
                // posted afterwards.
                for (CompanyPojo companyPojo : companies) {
                    syncCompany(app, companyPojo, companyPojo.getContacts(), companyPojo.getContacts(), false);
                }
            }
        });
        // Notificamos usando un evento con un objeto Company vacío
        EventBus.getDefault().post(new Company());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The "code" extra decides the first screen: with it, the company is looked up through the
        // API; without it, only the plain search fragment is shown.
        if (getIntent().hasExtra("code")) {
            searchByCode(getIntent().getStringExtra("code"));
        } else {
            showDefaultSearch();
        }
    }

    /**
     * Replaces the container content without a back-stack entry, tagged so the fragment can be
     * found by SearchFragment.TAG.
     */
    private void showDefaultSearch() {
        SearchFragment searchFragment = SearchFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, searchFragment, SearchFragment.TAG).commit();
    }

    private void searchByCode(String code) {
        // Display default fragment just in case
        SearchFragment searchFragment = SearchFragment.newInstance();
        // Shown at once so the screen is not empty during the network lookup. On success it is
        // replaced without a back-stack entry, so Back leaves the screen instead of returning to
        // search.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, searchFragment, SearchFragment.TAG).commit();

        // Load company from code
        app.getApi().searchCompanyByCode(code, new Callback<CompanyPojo>() {
            @Override
            public void success(CompanyPojo company, Response response) {
                // Stored so that a later ContactSubscription event without a company falls back to
                // this one.
                selectedCompany = company;
                CompanyFragment companyFragment = CompanyFragment.newInstance(company);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, companyFragment, CompanyFragment.TAG).commit();
            }

            @Override
            public void failure(RetrofitError e) {
                Log.e(LOG_TAG, "Failure " + e.getMessage());
                // Only a DexIoException or DexException cause shows a toast and closes the screen;
                // any other failure is only logged, and the search fragment stays.
                if (e.getCause() instanceof DexIoException) {
                    Toast.makeText(SearchActivity.this, SearchActivity.this.getString(R.string.toast_error_internet_network), Toast.LENGTH_SHORT).show();
                    finish();
                }
                if (e.getCause() instanceof DexException) {
                    Toast.makeText(SearchActivity.this, SearchActivity.this.getString(R.string.toast_error_no_results), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Subscribe
    public void onEvent(CompanyEvent event) {
        switch (event.eventType) {
            case CompanyClick:
                selectedCompany = event.company;
                CompanyFragment companyFragment = CompanyFragment.newInstance(event.company);
                // Unlike the code lookup, a click adds the CompanyFragment to the back stack, so
                // Back returns to the previous fragment.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, companyFragment, CompanyFragment.TAG).addToBackStack(null).commit();
                break;
            case ContactSubscription:
                CompanyPojo company = event.company;
                // An event without a company falls back to the company last shown. This path syncs
                // with postMode on, then asks ApiService to send the subscriptions.
                if (company == null)
                    company = selectedCompany;
                // postMode is true here, so contacts new to the database get a pending POST action
                // for ApiService to send.
                syncCompany(app, company, event.unsubscribedContacts, event.subscribedContacts, true);
                ApiService.startSubscribeContacts(app);
                break;
        }
    }
}
