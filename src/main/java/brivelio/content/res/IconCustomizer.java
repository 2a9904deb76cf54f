/*
 * Keeps themed app icons as PNG files named after package and class. A lookup tries the theme's
 * icons folder first, then the save folder. Generation draws an app icon over the theme's
 * background, and the result can be saved and later deleted under the same name. The public static
 * path and exclude set are read on every call, so reassigning them redirects all later calls.
 */
package brivelio.content.res;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import brivelio.util.ThemeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Finds, generates, saves and forgets themed app icons. */
public class IconCustomizer {
    private static final String TAG = "IconCustomizer";
    /** Where generated icons are saved; a folder of the system image by default. */
    public static String CUSTOMIZED_ICON_PATH = "/data/system/customized_icons";
    /** Packages that keep their own icon when the theme has an icon mask; filled by the caller. */
    public static Set<String> EXCLUDE_PACKAGES = new HashSet<>();

    /**
     * com.a with com.a.Main gives com.a_com.a.Main.png; a null class gives com.a.png.
     */
    public static String getFileName(String packageName, String className) {
        return (className == null ? packageName : packageName + "_" + className) + ".png";
    }

    public static boolean isExclude(String packageName) {
        return EXCLUDE_PACKAGES.contains(packageName);
    }

    /**
     * A theme file of that name wins over a saved one; the result is null when neither exists or
     * BitmapFactory cannot decode the file found.
     */
    public static BitmapDrawable getCustomizedIconDrawable(String packageName, String className) {
        String fileName = getFileName(packageName, className);
        File file = ThemeResources.getSystem().getIconFile(fileName);
        if (!file.isFile()) {
            file = new File(CUSTOMIZED_ICON_PATH, fileName);
        }
        Bitmap bitmap = decode(file);
        return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    public static Bitmap getBackgroundThemeIcon(String packageName) {
        return decode(ThemeResources.getSystem().getIconFile("icon_background.png"));
    }

    // BitmapFactory is not asked for a file that is not there.
    private static Bitmap decode(File file) {
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * The size comes from the background, else from the icon, and the icon is stretched over the
     * whole bitmap: a 96-pixel background with a 48-pixel icon gives 96 by 96, and a 48-pixel icon
     * alone gives 48 by 48.
     */
    public static Drawable generateIconDrawable(Drawable icon, Bitmap background) {
        int width = background != null ? background.getWidth() : icon.getIntrinsicWidth();
        int height = background != null ? background.getHeight() : icon.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            canvas.drawBitmap(background, 0, 0, null);
        }
        // The bounds are put back after drawing because the caller may keep showing this same
        // drawable at its own size.
        Rect bounds = icon.copyBounds();
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        icon.setBounds(bounds);
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /**
     * A folder that cannot be made, or a failed write, is only logged, so the caller cannot tell
     * whether the icon was saved.
     */
    public static void saveCustomizedIconBitmap(String fileName, Bitmap bitmap) {
        File dir = new File(CUSTOMIZED_ICON_PATH);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            ThemeLog.e(TAG, "saveCustomizedIconBitmap: " + fileName + ": " + e);
        }
    }

    /**
     * Deleting a file that is not there reports no error.
     */
    public static void removeCustomizedIconBitmap(String fileName) {
        new File(CUSTOMIZED_ICON_PATH, fileName).delete();
    }
}
