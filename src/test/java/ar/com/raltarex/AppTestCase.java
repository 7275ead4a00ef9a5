// Base class of every Robolectric test here: extend it, use `app`; after each test it clears the static state the app keeps.
package ar.com.raltarex;

import android.support.v7.recyclerview.DexApplication;

import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.services.AnalyticsTracker;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric runs every test in one class loader, and Robolectric builds each test's
 * DexApplication (whose onCreate installs the default EventBus, which may happen only once) before
 * any @Before runs. So the reset runs after each test: the default EventBus, AppQueries' cached
 * queries (bound to that test's database) and the AnalyticsTracker singleton are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected DexApplication app;

    @Before
    public void takeApplication() {
        app = (DexApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void resetStaticState() throws Exception {
        clearStatics(EventBus.class, "defaultInstance");
        clearStatics(AppQueries.class, null);
        clearStatics(AnalyticsTracker.class, "mInstance");
    }

    /** Nulls the named static field, or with name null every non-final static field. */
    private static void clearStatics(Class<?> type, String name) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                    && (name == null || name.equals(field.getName()))) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
