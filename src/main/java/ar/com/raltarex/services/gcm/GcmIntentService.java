/*
 * Handles incoming cloud messages on the IntentService worker thread and turns accepted ones into
 * a single notification that is regularly replaced. onHandleIntent filters on non-empty extras,
 * the signed-in and alerts-enabled preferences, and the message type. showNotification then checks
 * that the referenced service exists locally, bumps both the in-memory counter and the persisted
 * badge count, and builds the notification. Posting is deferred three seconds on a main-thread
 * Handler, so a burst collapses into one post. The static counter doubles as the notification id
 * and is shared with the public static methods cancelNotification and resetUnreadCount.
 */
package ar.com.raltarex.services.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.events.NotificationHolder;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.net.pojo.GcmNotificationPojo;
import ar.com.raltarex.services.AnalyticsTracker;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

public class GcmIntentService extends IntentService {
    private static final String TAG = GcmIntentService.class.getSimpleName();

    /**
     * Shared by all instances and the static methods. It stays null until the first accepted
     * message or resetUnreadCount, and it lives only in memory, unlike the badge count stored in
     * preferences.
     */
    private static AtomicInteger unreadCount;

    /**
     * Both are created lazily in showNotification and reused for later intents handled by the same
     * service instance.
     */
    private Handler handler;
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super(TAG);
    }

    /**
     * Cancels the notification whose id equals the current count; since each post uses the count
     * as its id, that is the most recent one. Does nothing before the counter exists.
     */
    public static void cancelNotification(Context context) {
        if (unreadCount != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(unreadCount.get());
        }
    }

    /**
     * After a reset the next accepted message gets id 1; the persisted badge count is left
     * unchanged.
     */
    public static void resetUnreadCount() {
        if (unreadCount != null) {
            unreadCount.set(0);
        } else {
            unreadCount = new AtomicInteger(0);
        }
    }

    private static void incrementUnreadCount(DexApplication app) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        int count = preferences.getInt(app.getString(R.string.pref_icon_unread_count), 0);
        // Pre-increment stores the new value, e.g. a stored 4 becomes 5; apply writes
        // asynchronously.
        preferences.edit().putInt(app.getString(R.string.pref_icon_unread_count), ++count).apply();
    }

    public static void decrementUnreadCount(DexApplication app) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        int count = preferences.getInt(app.getString(R.string.pref_icon_unread_count), 0);
        // Stops at zero, so the stored count never goes negative.
        if (count > 0) {
            preferences.edit().putInt(app.getString(R.string.pref_icon_unread_count), --count).apply();
        }
    }

    public static void updateBadge(DexApplication app) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        int count = preferences.getInt(app.getString(R.string.pref_icon_unread_count), 0);
        ShortcutBadger.applyCount(app, count);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Messages with empty extras skip straight to completion; signed-in defaults to false and
        // alerts default to true when unset.
        if (!extras.isEmpty()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
            final boolean signedIn = preferences.getBoolean(getString(R.string.pref_signed_in), false);
            final boolean notificationsEnabled = preferences.getBoolean(getString(R.string.pref_alerts_enabled), true);

            if (signedIn && notificationsEnabled && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());
                showNotification(GcmNotificationPojo.from(extras));
            }
        }

        // Runs after every branch, including ignored messages, so the wakeful intent is completed
        // once per delivery.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(GcmNotificationPojo message) {
        final DexApplication app = (DexApplication) getApplication();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        final boolean signedIn = preferences.getBoolean(getString(R.string.pref_signed_in), false);

        // Signed-in is read again here. A message without a service id always passes; one with an
        // id is shown only when that service exists in the local database.
        if (signedIn && (message.getServiceObjectId().isEmpty() || AppQueries.findServiceByObjectId(app.getDatabase(), message.getServiceObjectId()) != null)) {
            if (unreadCount == null) {
                unreadCount = new AtomicInteger(0);
            }

            // Three accepted messages in a row give counts 1, 2 and 3. The count is the number
            // shown, the id posted and the extra sent to MainActivity.
            final int count = unreadCount.incrementAndGet();

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            incrementUnreadCount(app);

            Intent showIntent = new Intent(this, MainActivity.class);
            showIntent.setAction("ACTION_NOTIFICATION_ARRIVED");
            showIntent.putExtra("EXTRA_NOTIFICATION_UNREAD_COUNT", count);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
            // CLEAR_TOP reuses an existing MainActivity instead of stacking another.
            showIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );

            Intent dismissIntent = new Intent(this, UnreadResetReceiver.class);
            PendingIntent deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, dismissIntent, 0);

            // FLAG_UPDATE_CURRENT replaces the extras of an already issued PendingIntent, so a tap
            // delivers the latest count rather than the first.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Falls back to the entity name when the contact name is empty.
            final String senderName = !message.getContactName().isEmpty() ? message.getContactName() : message.getEntityName();

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_statusbar_launcher_small)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(senderName)
                    .setWhen(message.getCreatedAt())
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setNumber(count)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getTitle()))
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(deleteIntent)
                    .setTicker(message.getTitle())
                    .setContentText(message.getTitle());

            // Only the first message after a reset fetches the company avatar. Picasso's get loads
            // synchronously, so it blocks this worker thread rather than the main thread. An
            // IOException leaves the notification without that bitmap.
            if (count == 1 && message.getEntityObjectId() != null) {
                Company company = AppQueries.findCompanyByObjectId(app.getDatabase(), message.getEntityObjectId());
                if (company != null) {
                    String path = company.getSubtitle();
                    if (path != null) {
                        try {
                            Bitmap avatar = Picasso.with(app).load(path).get();
                            builder.setLargeIcon(avatar);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            preferences.edit().putLong(
                    getString(R.string.pref_last_notifications_refresh), -1).apply();

            if (handler == null) {
                // Bound to the main looper, so the delayed post still runs after onHandleIntent
                // returns and the worker thread moves on.
                handler = new Handler(getMainLooper());
            }

            // Messages arriving within 3 seconds of each other only post the latest notification
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Notification notification = builder.build();
                    // With messages 1, 2 and 3 inside three seconds, only the runnable for 3
                    // survives: it cancels id 2 and posts id 3, while id 1 was never posted.
                    notificationManager.cancel(count - 1);
                    notificationManager.notify(count, notification);
                    // The badge is refreshed only when a notification is actually posted, using
                    // the preference count incremented earlier.
                    updateBadge(app);

                    EventBus.getDefault().post(new NotificationHolder(true));
                }
            }, 3000);
        }
    }

    /**
     * Target of the notification's delete intent; it reports trackPushNotification(false) to
     * analytics and resets the unread count, so the next message starts again at 1.
     */
    public static class UnreadResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AnalyticsTracker.getInstance(context).trackPushNotification(false);
            resetUnreadCount();
        }
    }
}
