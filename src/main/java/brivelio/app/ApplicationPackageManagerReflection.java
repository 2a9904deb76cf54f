/*
 * Resolves launcher icons for activities by driving the framework's hidden
 * ApplicationPackageManager icon cache through reflection and falling back to themed icons from
 * IconCustomizer. Each public lookup builds a ResourceName key from the IconCustomizer file name
 * and the icon resource id, then resolves the cache methods against that key's class before
 * anything is read. Resolution goes in this order: a cache hit, then an excluded package's own
 * icon (which is then cached), then IconCustomizer's customized icon, and finally a package or
 * default icon composed onto the theme background and saved under the same file name. If
 * reflection fails, each lookup returns the plain package icon or the default activity icon.
 */
package brivelio.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import brivelio.content.res.IconCustomizer;
import brivelio.content.res.ThemeResources;
import brivelio.util.ThemeLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stateless apart from the static reflection handles below, so every method is static and each
 * lookup reinitialises what it needs.
 */
public class ApplicationPackageManagerReflection {
    private static final String TAG = "ApplicationPackageManagerReflection";
    /**
     * Public, non-final names of framework classes; Class.forName resolves them on every lookup,
     * so changing them redirects all later reflection.
     */
    public static String LOCK_PACKAGE_NAME = "android.app";
    public static String WRAP_CLASS_PACKAGEMANAGER = "android.app.ApplicationPackageManager";
    public static String WRAP_CLASS_RESOURCENAME =  "android.app.ApplicationPackageManager$ResourceName";
    /**
     * Written only by loadContext; a failed load leaves the previous value in place.
     */
    private static Context context;
    /**
     * Shared by putCachedIcon and getCachedIcon; they are null until
     * loadApplicationPackageManagerClass succeeds, so the cache helpers must only run after it has
     * returned true, as every lookup here does.
     */
    private static Method methodPutCachedIcon;
    private static Method methodGetCachedIcon;

    private static boolean loadContext(Context old_context, String packageName) {
        try {
            // CONTEXT_INCLUDE_CODE loads the target package's classes into the new context, and
            // CONTEXT_IGNORE_SECURITY allows that without the usual security restrictions.
            context = old_context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean loadApplicationPackageManagerClass(Object resourceName) {
        // The parameter types are taken from the key instance's runtime class, so without a key
        // nothing can be resolved.
        if (resourceName == null) {
            return false;
        }

        try {
            Class<?> wrapClass = Class.forName(WRAP_CLASS_PACKAGEMANAGER);
            // getDeclaredMethod matches only methods declared on ApplicationPackageManager itself,
            // with exactly these parameter types: a ResourceName and a Drawable.
            methodPutCachedIcon = wrapClass.getDeclaredMethod("putCachedIcon", resourceName.getClass(), Drawable.class);
            methodGetCachedIcon = wrapClass.getDeclaredMethod("getCachedIcon", resourceName.getClass());

            // Both methods are hidden framework members; setAccessible lets invoke reach them
            // despite their access modifiers.
            methodPutCachedIcon.setAccessible(true);
            methodGetCachedIcon.setAccessible(true);

            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions, so callers treat false as "the cache is
        // unavailable".
        return false;
    }

    // Builds an ApplicationPackageManager.ResourceName through its (String, int) constructor.
    private static Object loadResourceNameInstance(String name, int resid) {
        // Stays null when any reflective step fails, and callers then take their reflection-error
        // branch.
        Object wrapObject = null;
        try {
            Class<?> wrapClass = Class.forName(WRAP_CLASS_RESOURCENAME);
            Constructor<?> wrapConstructor = wrapClass.getDeclaredConstructor(String.class, int.class);
            wrapConstructor.setAccessible(true);
            // The name is the IconCustomizer file name rather than a package name, so entries
            // written here are keyed per activity file together with the icon resource id.
            wrapObject = wrapConstructor.newInstance(name, resid);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return wrapObject;
    }

    static void putCachedIcon(Object resourceName, Drawable icon){
        try {
            // Invoked with a null receiver, which reflection accepts only for static methods.
            // Failures are printed and swallowed, so a failed store is indistinguishable from a
            // successful one.
            methodPutCachedIcon.invoke(null, resourceName, icon);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    static Drawable getCachedIcon(Object resourceName){
        try {
            // Returns null both on a cache miss and on an invocation failure; either way the
            // caller goes on to build the icon.
            return (Drawable) methodGetCachedIcon.invoke(null, resourceName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }


    public static Drawable getDrawable(PackageManager packageManager, String packageName, int resid, ApplicationInfo appInfo, String activityClass) {

        // The same file name is used for the cache key, for the saved customized bitmap and for
        // removeCachedIcon, so the three stay consistent.
        String fileName = IconCustomizer.getFileName(packageName, activityClass);
        ThemeLog.d(TAG,String.format("getDrawable: Get drawable for [%s] [%s] [%s]", packageName, activityClass, fileName));

        Object resourceName = loadResourceNameInstance(fileName, resid);
        // The methods are re-resolved on every call, so a framework that lacks them degrades each
        // lookup independently to the fallback branch.
        boolean result = loadApplicationPackageManagerClass(resourceName);

        if (resourceName != null && result) {
            Drawable theme_d = getCachedIcon(resourceName);
            if (theme_d != null) {
                ThemeLog.d(TAG, String.format("getDrawable: Returning cached drawable for %s_%s", packageName, activityClass));
                return theme_d;
            } else {
                Drawable icon_d = null;
                // Excluded packages keep their own icon when the theme provides an icon mask
                if (IconCustomizer.isExclude(packageName) && ThemeResources.getSystem().hasIcon("icon_mask.png")){
                    icon_d = packageManager.getDrawable(packageName, resid, appInfo);
                }

                if (icon_d != null){
                    // Only this branch writes to the framework cache; generated icons are
                    // persisted through saveCustomizedIconBitmap instead.
                    putCachedIcon(resourceName, icon_d);
                }else {
                    // A null result means IconCustomizer has no customized icon for this package
                    // and activity, so one is generated from the raw icon.
                    icon_d = IconCustomizer.getCustomizedIconDrawable(packageName, activityClass);
                    if (icon_d == null) {
                        ThemeLog.e(TAG, "getDrawable: no theme icon!   Generate customized icon for activityName:"+activityClass+", fileName:"+fileName);
                        icon_d = packageManager.getDrawable(packageName, resid, appInfo);
                        if (icon_d == null){
                            ThemeLog.e(TAG,"no icon!, getDefaultActivityIcon, resid:"+resid);
                            icon_d = packageManager.getDefaultActivityIcon();
                        }
                        if (icon_d != null) {
                            // The theme background for the package is combined with the raw or
                            // default icon to produce the themed icon.
                            Bitmap iconBgBmp = IconCustomizer.getBackgroundThemeIcon(packageName);
                            icon_d = IconCustomizer.generateIconDrawable(icon_d, iconBgBmp);
                            // The cast requires generateIconDrawable to return a BitmapDrawable;
                            // the bitmap is stored under fileName so a later
                            // getCustomizedIconDrawable call for the same activity can find it.
                            IconCustomizer.saveCustomizedIconBitmap(fileName, ((BitmapDrawable)icon_d).getBitmap());
                        }
                    }
                }
                return icon_d;
            }
        } else {
            // A reflection failure falls back to the package icon, else the default activity icon.
            ThemeLog.ww(TAG, "getDrawable: refleciton error!");
            // Only the plain package icon is tried here, with no theming and no caching.
            Drawable icon_d = packageManager.getDrawable(packageName, resid, appInfo);
            return icon_d != null ? icon_d : packageManager.getDefaultActivityIcon();
        }

    }

    /**
     * Deletes only the saved customized bitmap for the activity; any entry already in the
     * framework cache under the same key is left untouched.
     */
    public static void removeCachedIcon(String packageName, String activityClass) {
        String fileName = IconCustomizer.getFileName(packageName, activityClass);
        IconCustomizer.removeCustomizedIconBitmap(fileName);
    }

    public static int getIconResourceId(PackageManager packageManager, ComponentName cn){
        // Stays -1 when the component cannot be found, and callers pass that value on as the
        // resource id.
        int res = -1;
        ActivityInfo info = null;
        try {
            // Flags of 0 request the basic activity info, which is enough to read the icon
            // resource.
            info = packageManager.getActivityInfo(cn, 0);
            res = info.getIconResource();
        } catch (PackageManager.NameNotFoundException e) {
            ThemeLog.w(TAG, "getIconResourceId, NameNotFoundException");
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Same lookup as getDrawable(Context, ...), except that a newly produced icon is wrapped with
     * the badge for launcherActivityInfo's user.
     */
    public  static Drawable getBadgedDrawable(Context context, PackageManager packageManager, LauncherActivityInfo launcherActivityInfo,int  iconDpi) {

        // Both the package name and the activity class come from the launcher component, so the
        // file name matches what getDrawable(Context, ...) computes for the same activity.
        String packageName = launcherActivityInfo.getComponentName().getPackageName();
        String activityClass = launcherActivityInfo.getComponentName().getClassName();

        // A -1 resource id still forms a valid key, and it also reaches packageManager.getDrawable
        // when the component lookup failed.
        int res = getIconResourceId(packageManager, launcherActivityInfo.getComponentName());
        String fileName = IconCustomizer.getFileName(packageName, activityClass);
        ThemeLog.d(TAG,String.format("getBadgedDrawable: Get drawable for [%s] [%s] [%s]", packageName, activityClass, fileName));

        Object resourceName = loadResourceNameInstance(fileName, res);
        boolean result = loadApplicationPackageManagerClass(resourceName);

        if (resourceName != null && result) {
            Drawable theme_d = getCachedIcon(resourceName);
            if (theme_d != null) {
                ThemeLog.d(TAG, String.format("getBadgedDrawable: Returning cached drawable for %s_%s", packageName, activityClass));
                return theme_d;
            } else {
                Drawable icon_d = null;
                // Excluded packages keep their own icon when the theme provides an icon mask
                if (IconCustomizer.isExclude(packageName) && ThemeResources.getSystem().hasIcon("icon_mask.png")){
                    icon_d = packageManager.getDrawable(packageName, res, launcherActivityInfo.getApplicationInfo());
                }
                // Under this check only the excluded-package icon can be non-null; a null value
                // means the theme path below decides the icon.
                ThemeLog.ww(TAG, "getBadgedDrawable: 11111111"+icon_d);
                if (icon_d != null){
                    putCachedIcon(resourceName, icon_d);
                }else {
                    icon_d = IconCustomizer.getCustomizedIconDrawable(packageName, activityClass);

                    ThemeLog.ww(TAG, "getBadgedDrawable: 22222"+icon_d);
                    if (icon_d == null) {
                        ThemeLog.e(TAG, "getBadgedDrawable: no theme icon!   Generate customized icon for activityName:"+activityClass+", fileName:"+fileName);
                        icon_d = packageManager.getDrawable(packageName, res, launcherActivityInfo.getApplicationInfo());

                        ThemeLog.ww(TAG, "getBadgedDrawable: 33333"+icon_d);
                        if (icon_d == null){
                            icon_d = packageManager.getDefaultActivityIcon();
                        }
                        ThemeLog.ww(TAG, "getBadgedDrawable: 4444444"+icon_d);
                        if (icon_d != null) {
                            Bitmap iconBgBmp = IconCustomizer.getBackgroundThemeIcon(packageName);
                            icon_d = IconCustomizer.generateIconDrawable(icon_d, iconBgBmp);
                            IconCustomizer.saveCustomizedIconBitmap(fileName, ((BitmapDrawable) icon_d).getBitmap());
                        }
                    }

                    // Only icons from the customized or generated path are badged; a cache hit or
                    // an excluded package's icon is returned without the user badge.
                    if (icon_d != null){
                        icon_d = UserBadgeHelper.getInstance().getUserBadgedIcon(context, icon_d, launcherActivityInfo.getUser());
                    }

                }
                return icon_d;
            }
        } else {
            ThemeLog.ww(TAG, "getBadgedDrawable: refleciton error!");
            Drawable icon_d = packageManager.getDrawable(packageName, res, launcherActivityInfo.getApplicationInfo());
            icon_d = icon_d != null ? icon_d : packageManager.getDefaultActivityIcon();
            // Unlike getDrawable, the fallback icon is badged as well, so work-profile launchers
            // still mark the user on reflection failure.
            return UserBadgeHelper.getInstance().getUserBadgedIcon(context, icon_d, launcherActivityInfo.getUser());
        }

    }

    public  static Drawable getDrawable(Context context, PackageManager packageManager, LauncherActivityInfo launcherActivityInfo,int  iconDpi) {

        // Takes the package, activity, resource id and ApplicationInfo from the
        // LauncherActivityInfo and then follows the same resolution order as the first getDrawable
        // overload, applying no user badge.
        String packageName = launcherActivityInfo.getComponentName().getPackageName();
        String activityClass = launcherActivityInfo.getComponentName().getClassName();

        // The id comes from the activity's own icon resource via getIconResourceId, not from a
        // caller-supplied value, so it can be -1 when the component is unknown.
        int res = getIconResourceId(packageManager, launcherActivityInfo.getComponentName());
        String fileName = IconCustomizer.getFileName(packageName, activityClass);
        ThemeLog.d(TAG,String.format("getDrawable: Get drawable for [%s] [%s] [%s]", packageName, activityClass, fileName));

        Object resourceName = loadResourceNameInstance(fileName, res);
        boolean result = loadApplicationPackageManagerClass(resourceName);

        if (resourceName != null && result) {
            Drawable theme_d = getCachedIcon(resourceName);
            if (theme_d != null) {
                ThemeLog.d(TAG, String.format("getDrawable: Returning cached drawable for %s_%s", packageName, activityClass));
                return theme_d;
            } else {
                Drawable icon_d = null;
                // Excluded packages keep their own icon when the theme provides an icon mask

                if (IconCustomizer.isExclude(packageName) && ThemeResources.getSystem().hasIcon("icon_mask.png")){
                    icon_d = packageManager.getDrawable(packageName, res, launcherActivityInfo.getApplicationInfo());
                }

                if (icon_d != null){
                    // As in the other lookups, only the excluded-package icon enters the framework
                    // cache here.
                    putCachedIcon(resourceName, icon_d);
                }else {
                    icon_d = IconCustomizer.getCustomizedIconDrawable(packageName, activityClass);
                    if (icon_d == null) {
                        ThemeLog.e(TAG, "getDrawable: no theme icon!   Generate customized icon for activityName:"+activityClass+", fileName:"+fileName);
                        icon_d = packageManager.getDrawable(packageName, res, launcherActivityInfo.getApplicationInfo());
                        if (icon_d == null){
                            icon_d = packageManager.getDefaultActivityIcon();
                        }
                        if (icon_d != null) {
                            Bitmap iconBgBmp = IconCustomizer.getBackgroundThemeIcon(packageName);
                            icon_d = IconCustomizer.generateIconDrawable(icon_d, iconBgBmp);
                            // The saved bitmap is what getCustomizedIconDrawable can return on the
                            // next lookup for this activity, so generation normally happens only
                            // once per file name until removeCachedIcon deletes it.
                            IconCustomizer.saveCustomizedIconBitmap(fileName, ((BitmapDrawable) icon_d).getBitmap());
                        }
                    }
                }
                return icon_d;
            }
        } else {
            ThemeLog.ww(TAG, "getDrawable: refleciton error!");
            Drawable icon_d = packageManager.getDrawable(packageName, res, launcherActivityInfo.getApplicationInfo());
            // getDefaultActivityIcon is used only when the package has no drawable for this
            // resource id.
            return icon_d != null ? icon_d : packageManager.getDefaultActivityIcon();
        }

    }

}
