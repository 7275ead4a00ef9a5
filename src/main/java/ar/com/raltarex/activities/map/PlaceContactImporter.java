/*
 * Turns a place picked on the map into local database records: an Extra, an optional Phone, a
 * Contact with cover photo and Company, description items for website and location, and an
 * optional Message holding the opening hours. The single static method inserts them in an order
 * where each record exists before another refers to its id. It then logs an analytics event named
 * after the place.
 */
package ar.com.raltarex.activities.map;

import android.content.Context;
import android.text.TextUtils;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.DaoSession;
import ar.com.raltarex.db.DescriptionItem;
import ar.com.raltarex.db.Extra;
import ar.com.raltarex.db.Message;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.net.pojo.LocationPojo;
import ar.com.raltarex.net.pojo.MessagePojo;
import ar.com.raltarex.net.pojo.PhonePojo;
import ar.com.raltarex.net.pojo.PlacePhotoPojo;
import ar.com.raltarex.net.pojo.PlacePojo;
import ar.com.raltarex.services.AnalyticsTracker;

import java.util.Date;
import java.util.List;

/**
 * Genera un Contacto en la DB por cada Lugar agregado al mapa.
 */
public final class PlaceContactImporter {

    /**
     * place.getGeometry() and its location must be non-null because they are read without a check;
     * phone, photos, icon, website and opening hours are each optional and skipped when empty.
     */
    public static void addPlaceAsContact(Context context, DaoSession daoSession, PlacePojo place) {
        Extra extra = new Extra();

        // Inserted first so the phone can store its id as extraId and the contact can link to it.
        daoSession.insert(extra);

        // 1. Guarda el telefono del contacto, si lo tiene.
        if (!TextUtils.isEmpty(place.getFormattedPhoneNumber())) {
            // The phone goes through a PhonePojo so that Phone.fromPojo does the conversion, and
            // it is labelled with the place name.
            PhonePojo phonePojo = new PhonePojo();
            phonePojo.setName(place.getName());
            phonePojo.setNumber(place.getFormattedPhoneNumber());

            Phone phone = Phone.fromPojo(phonePojo);
            phone.setIsUserPhone(true);
            phone.setExtraId(extra.getId());

            daoSession.insert(phone);
            extra.update();
        }

        // 2. Guarda el contacto
        Contact contact = new Contact();
        contact.setPendingAction(Contact.ApiAction.NONE);
        // The place id becomes the contact's objectId, and NONE leaves no pending API action on
        // this local record.
        contact.setObjectId(place.getPlaceId());
        contact.setName(place.getName());
        contact.setUpdatedAt(new Date());
        contact.setExtra(extra);

        List<PlacePhotoPojo> photos = place.getPhotos();

        if (photos != null && !photos.isEmpty()) {
            // Only the first photo's reference is turned into a cover URL; with no photos the
            // contact gets no cover.
            String url = PlacePhotoUrls.getPhotoUrl(context, photos.get(0).getPhotoReference());
            contact.setCoverUrl(url);
        }

        // The contact is inserted before the description items and the message so its local id
        // exists for them.
        daoSession.insert(contact);

        // 3. guarda la compañia asociada al contacto.
        UserCompany company = new UserCompany();
        company.setSyncAction(UserCompany.SyncAction.NONE);
        company.setName(place.getName());

        if (!TextUtils.isEmpty(place.getIcon())) {
            company.setLogoUrl(place.getIcon());
        }

        company.setColor("#ff5891f6");
        company.setUpdatedAt(new Date());
        company.setContact(contact); // Le da el contacto al que pertenece.

        Company companyElement = new Company();
        // The company's dbId is the current time in milliseconds.
        companyElement.setDbId(new Date().getTime());
        companyElement.setColor("#ff5891f6");
        companyElement.setName(place.getName());
        contact.setCompany(companyElement);

        daoSession.insert(companyElement);
        // The company is attached after the contact's insert, so update writes that link.
        contact.update();

        // 4. guarda la web del lugar
        if (!TextUtils.isEmpty(place.getWebsite())) {
            DescriptionItem webDescription = new DescriptionItem();
            // The contact's local id is stored in position, which ties this item to the contact.
            webDescription.setPosition(contact.getLocalId());
            webDescription.setType(2);
            webDescription.setText(place.getWebsite());

            daoSession.insert(webDescription);
        }

        // 5. guarda la direccion del lugar
        LocationPojo locationPojo = place.getGeometry().getLocation();

        float lat = locationPojo.getLat();
        float lon = locationPojo.getLng();
        String locationStr = place.getFormattedAddress();
        DescriptionItem description = new DescriptionItem();
        description.setPosition(contact.getLocalId());
        description.setType(3);
        // Stored as lat;lon;address, e.g. -34.6, -58.38 and "Calle 1" give "-34.6;-58.38;Calle 1";
        // a null address becomes the text null.
        description.setText(lat + ";" + lon + ";" + locationStr);

        daoSession.insert(description);

        // 6. Guarda los horarios del lugar como un mensaje del contacto
        if (place.getOpeningHours() != null && !place.getOpeningHours().getWeekdayText().isEmpty()) {
            // The weekday entries are joined with newlines, so two entries make a two-line
            // message.
            String openingHoursText = TextUtils.join("\n", place.getOpeningHours().getWeekdayText());
            MessagePojo messagePojo = new MessagePojo();
            messagePojo.setName(context.getString(R.string.place_message_open_hours));
            messagePojo.setText(openingHoursText);

            Message message = Message.fromPojo(messagePojo);
            message.setContact(contact);

            daoSession.insert(message);
        }

        // Runs after all inserts and records the place name under the Companies category.
        AnalyticsTracker.getInstance(context).trackEvent("Companies", "Map contact added", place.getName());
    }
}
