/*
 * Boots MainActivity under Robolectric through JUnit and writes a plain-text picture of its first
 * screen to standard output. main runs the single test method and turns the run's result into the
 * process exit code. start builds and resumes the activity and drains the main looper so that
 * posted setup work has finished. It then prints the app name, every non-empty text view under the
 * fragment container, and each bottom-bar tab, marking the one selected.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host: MainActivity as the launcher starts it, then prints
 * what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        // The exit code is 0 only when the JUnit run succeeded and 1 otherwise, so a calling
        // script can tell whether the app came up.
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity's setup posted to the main thread; without it, views that posted
        // work fills could still be empty when read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getString(R.string.app_name) + " is running.");
        print(activity.findViewById(R.id.fragmentContainer));
        BottomNavigationView bar = activity.findViewById(R.id.bottomNavigationView);
        // Tabs print in menu order; "(shown)" marks the item whose id equals the bar's selected
        // id.
        for (int i = 0; i < bar.getMenu().size(); i++) {
            System.out.println("tab: " + bar.getMenu().getItem(i).getTitle()
                    + (bar.getMenu().getItem(i).getItemId() == bar.getSelectedItemId() ? " (shown)" : ""));
        }
    }

    private static void print(View view) {
        // Empty text views are skipped. A TextView is not a ViewGroup, so the else branch descends
        // only into containers, depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
