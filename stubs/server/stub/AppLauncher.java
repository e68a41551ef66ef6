// The app's start here, where Robolectric stands in for the phone: brings up the server stand-in,
// launches the activity that the manifest's launcher intent names, and prints what its screen
// shows. Run it with the README's start command.
package stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void launch() throws Exception {
    PriceServer.start();
    final Context app = RuntimeEnvironment.getApplication();
    final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    final Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
    System.out.println("Server stand-in: " + System.getProperty("lapompe.url"));
    System.out.println("Screen " + activity.getLocalClassName() + ", action bar: "
        + (activity.getActionBar().isShowing() ? "shown" : "hidden"));
    print(activity.getWindow().getDecorView(), "  ");
  }

  private static void print(final View view, final String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      System.out.println(indent + view.getClass().getSimpleName() + ": "
          + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent);
      }
    }
  }
}
