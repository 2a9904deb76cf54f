/*
 * Drives ApplicationPackageManagerReflection through Robolectric's package manager. Its reflection
 * is aimed at the stubs cache class, the theme at stubs/theme, and saved icons at a fresh
 * temporary folder for each test. Icons are told apart by bitmap width alone: 48 for the package's
 * own icon, 20 for a file the test writes, and 96 for an icon the test expects to be generated.
 * Badging is replaced by a one-layer LayerDrawable, so a test can reach the drawable that was
 * badged.
 */
package brivelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Process;
import android.os.UserHandle;

import brivelio.content.res.IconCustomizer;
import brivelio.content.res.ThemeResources;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The stand-in cache is static: each test uses packages of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplicationPackageManagerReflectionTest.BadgingPackageManager.class)
public class ApplicationPackageManagerReflectionTest {
    /**
     * Activity icon id shared by install(String) and getByName, so the by-name lookup asks for the
     * same id the package registered.
     */
    private static final int ICON = 0x7f020001;

    /** Badges as a framework would, in a way a test can see. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class BadgingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected Drawable getUserBadgedIcon(Drawable icon, UserHandle user) {
            // Wrapping the icon instead of drawing a badge leaves layer 0 as the exact drawable
            // passed in. The badging test measures that drawable, and the unknown-class test
            // compares it by identity.
            return new LayerDrawable(new Drawable[] {icon});
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();

    @Before
    public void setUp() throws Exception {
        // One test changes the class name and another the theme path, and these statics outlive a
        // test, so each test starts by setting them back.
        ApplicationPackageManagerReflection.WRAP_CLASS_PACKAGEMANAGER = "stubs.app.ApplicationPackageManager";
        ApplicationPackageManagerReflection.WRAP_CLASS_RESOURCENAME = "stubs.app.ApplicationPackageManager$ResourceName";
        ThemeResources.THEME_PATH = "stubs/theme";
        // A new empty save folder for each test, so no saved icon carries over from an earlier
        // test.
        IconCustomizer.CUSTOMIZED_ICON_PATH = tmp.newFolder("saved").getPath();
        // Cleared because the exclude test adds to this shared set, and an assertion failing
        // midway would leave its entry behind.
        IconCustomizer.EXCLUDE_PACKAGES.clear();
    }

    static Bitmap square(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Installs pkg/.Main with the given icon ids; a drawable for a non-null icon. */
    static LauncherActivityInfo install(Context context, String pkg, int activityIcon, int appIcon, Drawable icon) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.icon = activityIcon;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        activity.applicationInfo.icon = appIcon;
        shadowOf(pm).addOrUpdateActivity(activity);
        // With a null icon, no drawable is registered for the id;
        // packageWithoutDrawableGetsTheDefaultIconGenerated relies on that.
        if (icon != null) {
            shadowOf(pm).addDrawableResolution(pkg, activityIcon, icon);
        }
        // LauncherActivityInfo's constructor is not in the public SDK, so it is called by
        // reflection, with the current process's user handle.
        return ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(
                        activity, new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())));
    }

    private LauncherActivityInfo install(String pkg) {
        return install(context, pkg, ICON, 0, new BitmapDrawable(context.getResources(), square(48, 0xffcc2222)));
    }

    /**
     * The file a generated icon for this component is expected in, e.g.
     * t.generate_t.generate.Main.png in the save folder.
     */
    static File saved(LauncherActivityInfo app) {
        ComponentName cn = app.getComponentName();
        return new File(IconCustomizer.CUSTOMIZED_ICON_PATH, IconCustomizer.getFileName(cn.getPackageName(), cn.getClassName()));
    }

    private static void writeIcon(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            square(size, 0xff22cc22).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Throws ClassCastException, which fails the test, if the icon is not a plain BitmapDrawable.
     */
    private static int size(Drawable icon) {
        return ((BitmapDrawable) icon).getBitmap().getWidth();
    }

    private Drawable getByName(LauncherActivityInfo app) {
        ComponentName cn = app.getComponentName();
        return ApplicationPackageManagerReflection.getDrawable(pm, cn.getPackageName(), ICON, app.getApplicationInfo(), cn.getClassName());
    }

    @Test
    public void getDrawableGeneratesOnTheBackgroundThenReadsTheSavedIcon() throws Exception {
        LauncherActivityInfo app = install("t.generate");
        // A width of 96 rather than the own icon's 48 shows that the icon was generated at the
        // background's size, and the file shows that it was saved.
        assertEquals(96, size(getByName(app)));
        assertTrue(saved(app).isFile());

        // After the saved file is overwritten with a 20-pixel square, the second call must return
        // those 20 pixels, not the 96 produced before.
        writeIcon(saved(app), 20);
        assertEquals(20, size(getByName(app)));
    }

    @Test
    public void excludedPackageKeepsItsOwnIconThroughTheHostCache() {
        LauncherActivityInfo app = install("t.exclude");
        // Fetched before the exclusion is added, so this is the very drawable that install
        // registered for ICON.
        Drawable own = pm.getDrawable("t.exclude", ICON, app.getApplicationInfo());
        IconCustomizer.EXCLUDE_PACKAGES.add("t.exclude");
        // While the package is excluded, the same object comes back and nothing is generated or
        // saved.
        assertSame(own, ApplicationPackageManagerReflection.getDrawable(context, pm, app, 0));
        assertFalse(saved(app).exists());

        IconCustomizer.EXCLUDE_PACKAGES.clear();
        // With the exclusion lifted, the test still expects the same own object rather than a
        // newly generated icon.
        assertSame(own, ApplicationPackageManagerReflection.getDrawable(context, pm, app, 0));
    }

    @Test
    public void getBadgedDrawableBadgesANewIcon() {
        LauncherActivityInfo app = install("t.badge");
        Drawable icon = ApplicationPackageManagerReflection.getBadgedDrawable(context, pm, app, 0);
        // Layer 0 is the 96-pixel generated icon, so badging is expected to happen after theming,
        // not before.
        assertEquals(96, size(((LayerDrawable) icon).getDrawable(0)));
        assertTrue(saved(app).isFile());
    }

    @Test
    public void removeCachedIconDeletesTheSavedIconUntilTheNextCall() {
        LauncherActivityInfo app = install("t.remove");
        ApplicationPackageManagerReflection.getDrawable(context, pm, app, 0);
        ComponentName cn = app.getComponentName();
        ApplicationPackageManagerReflection.removeCachedIcon(cn.getPackageName(), cn.getClassName());
        assertFalse(saved(app).exists());

        // After removal, the next call is expected to generate and save the icon again.
        ApplicationPackageManagerReflection.getDrawable(context, pm, app, 0);
        assertTrue(saved(app).isFile());
    }

    @Test
    public void getIconResourceIdFallsBackToTheApplicationAndGivesMinusOneWhenNotInstalled() {
        assertEquals(ICON, ApplicationPackageManagerReflection.getIconResourceId(pm, install("t.id").getComponentName()));
        // With activity icon 0 and application icon 0x7f020002, the application's id is expected
        // instead.
        assertEquals(0x7f020002, ApplicationPackageManagerReflection.getIconResourceId(pm, install(context, "t.appid", 0, 0x7f020002, null).getComponentName()));
        // A component that was never installed gives -1 rather than an exception.
        assertEquals(-1, ApplicationPackageManagerReflection.getIconResourceId(pm, new ComponentName("t.none", "t.none.Main")));
    }

    @Test
    public void packageWithoutDrawableGetsTheDefaultIconGenerated() {
        // No drawable is registered for ICON, yet a 96-pixel icon is expected and saved, so its
        // size again comes from the background.
        LauncherActivityInfo app = install(context, "t.default", ICON, 0, null);
        assertEquals(96, size(ApplicationPackageManagerReflection.getDrawable(context, pm, app, 0)));
        assertTrue(saved(app).isFile());
    }

    @Test
    public void themeIconComesFirstAndNoBackgroundKeepsTheIconSize() throws Exception {
        File icons = tmp.newFolder("theme", "icons");
        // getIconFile adds icons itself, so the theme path is the parent of the folder written
        // into.
        ThemeResources.THEME_PATH = icons.getParent();
        LauncherActivityInfo themed = install("t.themed");
        // The theme file takes the same name as the saved file, pkg_class.png, and a 20-pixel size
        // that sets it apart.
        writeIcon(new File(icons, saved(themed).getName()), 20);
        assertEquals(20, size(ApplicationPackageManagerReflection.getDrawable(context, pm, themed, 0)));
        assertFalse(saved(themed).exists());

        // This temporary theme has no icon_background.png, so the icon keeps the own icon's 48
        // pixels, as generateIconDrawable does when the background is null.
        assertEquals(48, size(ApplicationPackageManagerReflection.getDrawable(context, pm, install("t.plain"), 0)));
    }

    @Test
    public void unknownCacheClassGivesThePackageIcon() {
        // A class name that does not resolve: every entry point is expected to fall back to the
        // package's own drawable and to save nothing.
        ApplicationPackageManagerReflection.WRAP_CLASS_PACKAGEMANAGER = "t.NoSuchClass";
        LauncherActivityInfo app = install("t.reflect");
        Drawable own = pm.getDrawable("t.reflect", ICON, app.getApplicationInfo());
        assertSame(own, ApplicationPackageManagerReflection.getDrawable(context, pm, app, 0));
        assertSame(own, getByName(app));
        assertSame(own, ((LayerDrawable) ApplicationPackageManagerReflection.getBadgedDrawable(context, pm, app, 0)).getDrawable(0));
        assertFalse(saved(app).exists());
    }
}
