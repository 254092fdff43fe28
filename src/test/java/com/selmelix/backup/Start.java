/*
 * launch registers fresh PhoneProvider instances, then asks the package manager for the launcher
 * intent as a home screen would, and builds that activity through its full lifecycle; the other
 * tests use it as their entry point. The start test prints the activity and application class
 * names, then walks the content view depth-first, printing each TextView's id name and text.
 */
package com.selmelix.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmelix.backup.stubs.PhoneProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, as the phone starts it: the manifest's application and its
 * launcher activity, on the stand-in providers. `mvn -q test -Dtest=Start` prints what the first
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static Activity launch() throws ClassNotFoundException {
        // This runs first so the providers exist before the activity is created. Each call
        // registers empty providers again, which TransferTest relies on to switch from old phone
        // to new.
        PhoneProvider.register();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component only names the class, so it is loaded by name. asSubclass throws
        // ClassCastException if the launcher is not an Activity.
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity activity = launch();
        System.out.println(activity.getClass().getSimpleName() + " (" + activity.getApplication().getClass().getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // TextView is tested before ViewGroup, so Buttons print as TextViews. Views that are
        // neither, such as images, print nothing.
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
