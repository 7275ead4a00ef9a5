/*
 * Sends app usage events to Google Analytics through one shared tracker, and starts Flurry logging
 * when that tracker is first built. Callers get the instance from getInstance and then call a
 * track method. Each method builds an event hit map with a category, an action and usually a
 * label, reads those texts from string resources of the stored context, and hands the map to the
 * tracker. Most methods turn boolean or enum arguments into a fixed label. trackDailySubscriptions
 * appends counts to its labels, and trackEvent passes the caller's strings through unchanged.
 */
package ar.com.raltarex.services;

import android.content.Context;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.DescriptionItem;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class AnalyticsTracker {
    /**
     * Created lazily by getInstance and then returned on every later call, so the whole process
     * shares one tracker and one stored context.
     */
    private static AnalyticsTracker mInstance = null;

    /**
     * Built once from the XML tracker configuration; every track method ends by sending its hit
     * map here.
     */
    private Tracker tracker;
    /**
     * Context passed to the first getInstance call; every resource label is resolved through it,
     * including on calls that pass a different context.
     */
    private Context mContext;

    /**
     * Private so that only getInstance constructs it, which keeps the Google Analytics tracker and
     * the Flurry setup to a single initialisation.
     */
    private AnalyticsTracker(Context context) {
        mContext = context;

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        // Stored hits are dispatched every 1800 seconds (30 minutes).
        analytics.setLocalDispatchPeriod(1800);

        // Tracker settings come from the app_tracker XML resource rather than from code.
        tracker = analytics.newTracker(R.xml.app_tracker);

        // Enable Flurry logs and start Flurry
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(context, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Only the first call uses its argument; later calls ignore the context they pass and return
     * the existing instance.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (mInstance == null)
            mInstance = new AnalyticsTracker(context);

        return mInstance;
    }

    /**
     * Category and action are fixed; only the label changes, choosing the imported text when
     * imported is true and the new text otherwise.
     */
    public void trackUserContactCreated(boolean imported) {
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_usercontacts))
                .setAction(mContext.getString(R.string.analytics_action_usercontacts_create))
                .setLabel(imported ? mContext.getString(R.string.analytics_label_usercontacts_imported) : mContext.getString(R.string.analytics_label_usercontacts_new))
                .build();

        tracker.send(params);
    }

    /**
     * Sends three separate hits that share category and action and differ only in label. Each
     * label is a resource prefix with the count appended by string concatenation, so
     * quantityServices 4 yields that prefix followed by "4", and a count of 0 still sends a hit.
     */
    public void trackDailySubscriptions(int quantityServices, int quantityCompanies, int quantityContacts) {
        Map<String, String> servicesParams = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_subscriptions))
                .setAction(mContext.getString(R.string.analytics_action_daily_event))
                .setLabel(mContext.getString(R.string.analytics_label_services_count) + quantityServices)
                .build();

        Map<String, String> companiesParams = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_subscriptions))
                .setAction(mContext.getString(R.string.analytics_action_daily_event))
                .setLabel(mContext.getString(R.string.analytics_label_publiccontacts_count) + quantityCompanies)
                .build();

        Map<String, String> contactsParams = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_subscriptions))
                .setAction(mContext.getString(R.string.analytics_action_daily_event))
                .setLabel(mContext.getString(R.string.analytics_label_usercontacts_count) + quantityContacts)
                .build();

        // Sent in the order services, public contacts, user contacts, after all three maps are
        // built.
        tracker.send(servicesParams);
        tracker.send(companiesParams);
        tracker.send(contactsParams);
    }

    /**
     * Records whether a call attempt succeeded; CallManager.callFromAction passes the result of
     * makeCall here.
     */
    public void trackCallResult(boolean success) {
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_calls))
                .setAction(mContext.getString(R.string.analytics_action_perform_call))
                .setLabel(success ? mContext.getString(R.string.analytics_label_call_success) : mContext.getString(R.string.analytics_label_call_failed))
                .build();

        tracker.send(params);
    }

    /**
     * Carries no label, so every hit for this action looks the same.
     */
    public void trackMessageOpened() {
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_detail_view))
                .setAction(mContext.getString(R.string.analytics_action_open_message))
                .build();

        tracker.send(params);
    }

    /**
     * The outcome sits in the action rather than the label: clicked picks the clicked action and
     * false picks the dismissed action.
     */
    public void trackPushNotification(boolean clicked) {
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_push_notifications))
                .setAction(clicked ? mContext.getString(R.string.analytics_action_clicked_push_notification) : mContext.getString(R.string.analytics_action_dismissed_push_notification))
                .build();

        tracker.send(params);
    }

    /**
     * Nested conditional giving four cases: both flags true picks the "both" label, only
     * hasRefNumber picks refnumber, only hasNotes picks notes, and neither picks none. For
     * example, hasRefNumber false and hasNotes true resolves to the notes label.
     */
    public void trackContactNotesChanged(boolean hasRefNumber, boolean hasNotes) {
        String label = (hasRefNumber && hasNotes) ?
                mContext.getString(R.string.analytics_label_contactnotes_both) : hasRefNumber ?
                mContext.getString(R.string.analytics_label_contactnotes_refnumber) : hasNotes ?
                mContext.getString(R.string.analytics_label_contactnotes_notes) :
                mContext.getString(R.string.analytics_label_contactnotes_none);

        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_detail_view))
                .setAction(mContext.getString(R.string.analytics_action_change_contactnotes))
                .setLabel(label)
                .build();

        tracker.send(params);
    }

    public void trackFavoriteChanged(boolean added) {
        String label = added ?
                mContext.getString(R.string.analytics_label_favorite_added) :
                mContext.getString(R.string.analytics_label_favorite_removed);

        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_detail_view))
                .setAction(mContext.getString(R.string.analytics_action_change_favorite))
                .setLabel(label)
                .build();

        tracker.send(params);
    }

    /**
     * Email, Facebook, Twitter, Location and Link each get their own label; any other type falls
     * through to the url label. A null type throws NullPointerException at the enum switch before
     * anything is sent.
     */
    public void trackDescriptionClick(DescriptionItem.DescriptionType type) {
        String label;

        switch (type) {
            case Email:
                label = mContext.getResources().getString(R.string.analytics_label_description_email);
                break;
            case Facebook:
                label = mContext.getResources().getString(R.string.analytics_label_description_facebook);
                break;
            case Twitter:
                label = mContext.getResources().getString(R.string.analytics_label_description_twitter);
                break;
            case Location:
                label = mContext.getResources().getString(R.string.analytics_label_description_location);
                break;
            case Link:
                label = mContext.getResources().getString(R.string.analytics_label_description_link);
                break;
            default:
                label = mContext.getResources().getString(R.string.analytics_label_description_url);
                break;
        }

        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_detail_view))
                .setAction(mContext.getString(R.string.analytics_action_description_click))
                .setLabel(label)
                .build();

        tracker.send(params);
    }


    /**
     * Label-less event for a phone added from the detail view.
     */
    public void trackPhoneSaved() {
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_detail_view))
                .setAction(mContext.getString(R.string.analytics_action_add_phone))
                .build();

        tracker.send(params);
    }

    /**
     * Label-less event for an area added from the detail view.
     */
    public void trackAreaSaved() {
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_detail_view))
                .setAction(mContext.getString(R.string.analytics_action_add_area))
                .build();

        tracker.send(params);
    }

    /**
     * Maps the two flags to one of four labels. For example, isSubscribing false with isContact
     * true gives the unsubscribed-contact label.
     */
    public void trackNotificationChanged(boolean isSubscribing, boolean isContact) {
        String label;

        if (isSubscribing && isContact) {
            label = mContext.getString(R.string.analytics_label_notification_subscribed_contact);
        } else if (isSubscribing && !isContact) {
            label = mContext.getString(R.string.analytics_label_notification_subscribed_entity);
        } else if (!isSubscribing && isContact) {
            label = mContext.getString(R.string.analytics_label_notification_unsubscribed_contact);
        } else {
            label = mContext.getString(R.string.analytics_label_notification_unsubscribed_entity);
        }

        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_category_detail_view))
                .setAction(mContext.getString(R.string.analytics_action_change_notification))
                .setLabel(label)
                .build();

        tracker.send(params);
    }

    /**
     * Generic event whose strings are used exactly as given, with no resource lookup;
     * CallManager.callEntry uses it with names and titles built at run time.
     */
    public void trackEvent(String category, String action, String label) {
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build();

        tracker.send(params);
    }
}
