/*
 * Finds the launcher activity by querying the package manager with a MAIN and LAUNCHER intent
 * limited to the app's own package. It binds the service, builds that activity under Robolectric,
 * prints its title, and then walks the decor view depth-first, printing each visible text, hint
 * and banner id.
 */
package com.seldarex.unrar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: the manifest's launcher activity under Robolectric, then prints what the screen
 * shows. Run with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match, and throws IndexOutOfBoundsException when the manifest
        // declares no launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);

        // Bound before the activity is built, the same order the ZIP extraction tests use.
        AppHost.bindService();
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + activityClass.getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    /**
     * A view that is not VISIBLE ends its branch, so nothing inside a GONE or INVISIBLE parent is
     * printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // TextView is checked first, so buttons and edit fields, which extend it, print as text.
        // Text wins over hint, and an empty field with no hint prints nothing.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String kind = view.getClass().getSimpleName();
            if (textView.getText().length() > 0)
                System.out.println(kind + ": " + textView.getText());
            else if (textView.getHint() != null)
                System.out.println(kind + " (hint): " + textView.getHint());
        } else if (view instanceof AdView) {
            // Checked ahead of ViewGroup, so a banner prints its ad unit id and is not walked as a
            // group.
            System.out.println("Banner: " + ((AdView) view).getAdUnitId());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
        }
    }
}
