// The start: runs the app from its launcher as Android would, against the backend stand-in, and
// saves a PNG of each screen under target/screens. Run: mvn test -Dtest=StartRun
package ar.com.raltarex;

import android.app.Activity;

import ar.com.raltarex.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun extends AppTestCase {

    @Test
    public void start() throws Exception {
        AndroidHost.backend();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("Screen 1: LoginActivity, " + AndroidHost.screenshot(activity, "1-LoginActivity"));
        AndroidHost.settle();
        for (int screen = 2; (activity = AndroidHost.nextActivity()) != null; screen++) {
            String name = activity.getClass().getSimpleName();
            System.out.println("Screen " + screen + ": " + name + ", " + AndroidHost.screenshot(activity, screen + "-" + name));
        }
    }
}
