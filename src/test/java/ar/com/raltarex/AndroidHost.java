// Test helper: plays Android's part around the app under Robolectric (the backend stand-in, the
// main looper, the services, activities and alarms the app starts, screenshots) and the user's way
// to and from the main screen. Used by the job tests and StartRun.
package ar.com.raltarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.SearchActivity;
import ar.com.raltarex.backend.BackendServer;
import ar.com.raltarex.views.EmptyRecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class AndroidHost {

    private static BackendServer backend;

    private AndroidHost() {
    }

    /** The backend stand-in, started once on 127.0.0.1, with the app's endpoint settings pointed at it. */
    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        backend.setEndpointProperties();
        return backend;
    }

    /**
     * Lets the app work until it rests: the main looper's tasks, the answers of background HTTP calls
     * posted back to it, and the services the app started (an IntentService handles its intent here).
     */
    public static void settle() {
        long deadline = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= runStartedServices() || httpCallRunning();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Retrofit names its worker thread after the request while the call runs, and "Retrofit-Idle" after. */
    private static boolean httpCallRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle")) {
                return true;
            }
        }
        return false;
    }

    private static boolean runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran = true;
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    @SuppressWarnings("unchecked")
                    IntentService service = Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    @SuppressWarnings("unchecked")
                    Class<android.app.Service> serviceType = (Class<android.app.Service>) type;
                    Robolectric.buildService(serviceType, intent).create().startCommand(0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return ran;
    }

    /** Builds the next activity the app started, as Android would, and lets it settle; null if none. */
    public static Activity nextActivity() {
        ActivityController<Activity> controller = nextController();
        return controller == null ? null : controller.get();
    }

    /** nextActivity(), with the controller that drives the activity's later lifecycle. */
    public static ActivityController<Activity> nextController() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Fires the scheduled alarms whose action ends so, as AlarmManager would, and lets the app settle. */
    public static void fireAlarm(String action) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        settle();
    }

    // ----- the user's way to and from the main screen

    /** Launcher, sign-in (anonymous on a first start), then the main screen, whose controller is returned. */
    public static ActivityController<Activity> startMain() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        settle();
        return nextController();
    }

    /** startMain(), then Back out of the first-time search the main screen opens. */
    public static ActivityController<Activity> openMain() {
        ActivityController<Activity> main = startMain();
        ActivityController<Activity> firstSearch = leaveMain(main);
        if (!(firstSearch.get() instanceof SearchActivity)) {
            throw new AssertionError("the main screen opened " + firstSearch.get() + ", not the first-time search");
        }
        back(main, firstSearch);
        return main;
    }

    /** The next activity the app started, built as Android would; the main screen goes to the back. */
    public static ActivityController<Activity> leaveMain(ActivityController<? extends Activity> main) {
        main.pause().stop();
        ActivityController<Activity> next = nextController();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return next;
    }

    /** Leaves the activity (Back, or it finished itself) and returns to the main screen. */
    public static void back(ActivityController<? extends Activity> main, ActivityController<? extends Activity> controller) {
        if (!controller.get().isFinishing()) {
            controller.get().finish();
        }
        controller.pause().stop().destroy();
        if (controller.getIntent().hasExtra("first_time")) {
            shadowOf(main.get()).receiveResult(controller.getIntent(), Activity.RESULT_CANCELED, null);
        }
        main.restart().resume();
        settle();
    }

    /** Drawer "search by code", the code typed, OK; the dialog. */
    public static MaterialDialog codeSearch(Activity main, String code) {
        drawer(main, R.id.action_code_search);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.code)).setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /** codeSearch(), the contacts at these rows of the company ticked, and back to the main screen. */
    public static void follow(ActivityController<? extends Activity> main, String code, int... rows) {
        codeSearch(main.get(), code);
        ActivityController<Activity> search = leaveMain(main);
        Fragment company = ((FragmentActivity) search.get()).getSupportFragmentManager().findFragmentById(R.id.container);
        List<View> contactRows = rows(((EmptyRecyclerView) company.getView().findViewById(R.id.recyclerView)).getRecyclerView());
        for (int row : rows) {
            contactRows.get(row).performClick();
        }
        back(main, search);
    }

    /** Picks the item of the main screen's drawer. */
    public static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.drawer)).getMenu().performIdentifierAction(item, 0);
        settle();
    }

    /** The rows the list shows once its window is laid out. */
    public static List<View> rows(RecyclerView list) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(Math.max(root.getWidth(), 320), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(root.getHeight(), 470), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The titles of the rows that have one (a form's list starts with its buttons). */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            if (row.findViewById(R.id.title) != null) {
                titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    /** Draws the activity's window into target/screens/NAME.png (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
