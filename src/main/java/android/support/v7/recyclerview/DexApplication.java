/*
 * Application subclass that holds process-wide singletons. In onCreate it installs a quiet default
 * EventBus, starts the analytics tracker and clears the anonymous flag. The greenDAO session and
 * the Retrofit API proxy are built lazily on first access and reused after that. refreshAll goes
 * through getDatabase, so it opens the database if nothing else has yet. MultiDex is installed in
 * attachBaseContext, which Android calls before onCreate.
 */
package android.support.v7.recyclerview;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;

import ar.com.raltarex.db.DaoMaster;
import ar.com.raltarex.db.DaoSession;
import ar.com.raltarex.db.SchemaUpgradeHelper;
import ar.com.raltarex.net.ApiErrorHandler;
import ar.com.raltarex.net.AuthInterceptor;
import ar.com.raltarex.net.ConnectivityClient;
import ar.com.raltarex.net.DexAPI;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.services.AppUtils;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class DexApplication extends Application {

    /**
     * Cached session; null until the first getDatabase call.
     */
    private DaoSession database;
    private boolean anonymous;
    /**
     * Retrofit proxy cached by getApi; protected so subclasses can assign it, and getApi builds
     * one only while it is still null.
     */
    protected DexAPI api;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installing the default bus must come before any EventBus.getDefault() call, since the
        // library refuses to install once a default instance exists.
        EventBus.builder()
                .logNoSubscriberMessages(false)
                .logSubscriberExceptions(false)
                .sendNoSubscriberEvent(false)
                .installDefaultEventBus();
        AnalyticsTracker.getInstance(this);
        // The flag is not persisted, so each new process starts as non-anonymous.
        setAnonymous(false);
    }

    public DaoSession getDatabase() {
        if (database == null) {
            // The helper opens or creates the database named DEXDB; later calls reuse the cached
            // session instead of reopening it.
            SQLiteDatabase db = new SchemaUpgradeHelper(this, "DEXDB", null).getWritableDatabase();
            database = new DaoMaster(db).newSession();
        }
        return database;
    }

    public DexAPI getApi() {
        if (api == null) {
            Gson gson = AppUtils.createGson();
            // The endpoint comes from the dex.api.url system property when it is set, otherwise
            // from the built-in default. Every request passes through the connectivity client, the
            // auth interceptor and the error handler configured here.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("dex.api.url", "http://api.backend.example:8080/api"))
                    .setConverter(new GsonConverter(gson))
                    .setClient(new ConnectivityClient(new OkClient(), this))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(new AuthInterceptor(this))
                    .setErrorHandler(new ApiErrorHandler())
                    .build();
            api = adapter.create(DexAPI.class);
        }
        return api;
    }

    public void refreshAll() {
        // Empties the twelve DAO tables one after another with no transaction around them; each
        // getDatabase() call returns the same cached session.
        getDatabase().getAreaDao().deleteAll();
        getDatabase().getCallLogEntryDao().deleteAll();
        getDatabase().getCompanyDao().deleteAll();
        getDatabase().getContactDao().deleteAll();
        getDatabase().getDescriptionItemDao().deleteAll();
        getDatabase().getExtraDao().deleteAll();
        getDatabase().getInternDao().deleteAll();
        getDatabase().getMessageDao().deleteAll();
        getDatabase().getNotificationDao().deleteAll();
        getDatabase().getPhoneDao().deleteAll();
        getDatabase().getServiceDao().deleteAll();
        getDatabase().getUserCompanyDao().deleteAll();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex right after the base context is attached lets classes in secondary
        // dex files load before onCreate runs.
        MultiDex.install(this);
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }
}
