/*
 * Runs the library as a launcher would, for two apps. The reflection is pointed at the stubs cache
 * and the theme at stubs/theme, and each app is installed with the test's helpers. For each app it
 * prints the icon id, the class and size of the badged icon, and whether a PNG was saved. It then
 * removes the red app's saved icon and prints whether the file is gone. It prints rather than
 * asserts, so it fails only on an exception.
 */
package brivelio.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import brivelio.content.res.IconCustomizer;
import brivelio.content.res.ThemeResources;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A launcher's use of the library: mvn -B -q test -Dtest=ThemeIconExample */
@RunWith(RobolectricTestRunner.class)
public class ThemeIconExample {
    @Test
    public void run() {
        ApplicationPackageManagerReflection.WRAP_CLASS_PACKAGEMANAGER = "stubs.app.ApplicationPackageManager";
        ApplicationPackageManagerReflection.WRAP_CLASS_RESOURCENAME = "stubs.app.ApplicationPackageManager$ResourceName";
        ThemeResources.THEME_PATH = "stubs/theme";
        // A relative path under the working directory, not a temporary folder, so saved icons stay
        // after the run and are already present in the next one; only the red app's icon is
        // removed at the end.
        IconCustomizer.CUSTOMIZED_ICON_PATH = "target/example-icons";

        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        String[] names = {"com.example.red", "com.example.green"};
        int[] colors = {0xffcc2222, 0xff22aa22};
        LauncherActivityInfo[] apps = new LauncherActivityInfo[names.length];
        for (int i = 0; i < apps.length; i++) {
            Drawable own = new BitmapDrawable(context.getResources(), ApplicationPackageManagerReflectionTest.square(48, colors[i]));
            // Icon ids step up from 0x7f020001, so red gets 0x7f020001 and green gets 0x7f020002.
            apps[i] = ApplicationPackageManagerReflectionTest.install(context, names[i], 0x7f020001 + i, 0, own);
            ComponentName cn = apps[i].getComponentName();
            File saved = ApplicationPackageManagerReflectionTest.saved(apps[i]);
            int resid = ApplicationPackageManagerReflection.getIconResourceId(pm, cn);
            // No badging shadow is configured here, so the printed class and size are whatever
            // Robolectric's own getUserBadgedIcon returns.
            Drawable icon = ApplicationPackageManagerReflection.getBadgedDrawable(context, pm, apps[i], 0);
            // flattenToShortString prints e.g. com.example.red/.Main, because the class name
            // starts with the package name.
            System.out.printf("%s: icon 0x%x, themed %s %dx%d, saved %s%n", cn.flattenToShortString(), resid,
                    icon.getClass().getSimpleName(), icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), saved.isFile() ? saved : "nothing");
        }
        ComponentName red = apps[0].getComponentName();
        ApplicationPackageManagerReflection.removeCachedIcon(red.getPackageName(), red.getClassName());
        System.out.println(red.flattenToShortString() + ": saved icon " + (ApplicationPackageManagerReflectionTest.saved(apps[0]).exists() ? "still there" : "removed"));
    }
}
