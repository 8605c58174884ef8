/*
 * Starts one activity under Robolectric and prints its view tree to standard output. The activity
 * class comes from the app.activity system property, with MainActivity as the default. Before the
 * activity is built, the media content provider stub is registered under the "media" authority.
 * dump walks the decor view depth first and prints one line per view with its class, resource id
 * name, text, drawable resource, checked state and disabled flag, indenting two spaces per level.
 * main runs the test through JUnitCore and exits with 0 on success and 1 otherwise.
 */
package belbelia.studio.randomslideshow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import belbelia.studio.stubs.MediaStoreProvider;

/** Not matched by surefire's default includes; run via main() or -Dtest=AppLauncher. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("app.activity", MainActivity.class.getName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Activity a = Robolectric.buildActivity(cls).setup().get();
        System.out.println("Started " + a.getClass().getName());
        dump(a.getWindow().getDecorView(), "");
    }

    private static void dump(View v, String indent) {
        // Views without an id print no id part. Other ids are turned into their resource entry
        // name.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        android.graphics.drawable.Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
        // A view with no drawable gets -1, which means no resource part is printed.
        int resId = d == null ? -1 : Shadows.shadowOf(d).getCreatedFromResId();
        if (resId != -1) text += " [" + v.getResources().getResourceEntryName(resId) + " " + d.getClass().getSimpleName() + "]";
        if (v instanceof CompoundButton) text += ((CompoundButton) v).isChecked() ? " on" : " off";
        if (!v.isEnabled()) text += " disabled";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are printed right after their parent, two spaces deeper.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // The exit code lets a calling script tell success from failure.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
