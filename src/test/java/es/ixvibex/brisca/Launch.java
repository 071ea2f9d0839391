package es.ixvibex.brisca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, against the stand-in server, and prints the screen
 * it reaches. Not part of the test run: README's run command names it.
 */
public class Launch extends ServerTest {

  @Test
  public void launch() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, 0).get(0);
    Class<? extends Activity> first =
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
    main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    Activity activity = Robolectric.buildActivity(first, main).setup().get();
    Intent[] reached = new Intent[1];
    await("the first screen after " + first.getSimpleName(),
        () -> (reached[0] = shadowOf(activity).getNextStartedActivity()) != null);
    System.out.println("Started " + first.getName() + " against " + CustomApplication.host
        + "; reached " + reached[0].getComponent().getClassName());
  }
}
