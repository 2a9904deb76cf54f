/*
 * Resolves icon names to files in THEME_PATH/icons and rereads THEME_PATH on every call, so
 * reassigning it redirects later lookups; hasIcon is true only for a regular file.
 */
package brivelio.content.res;

import java.io.File;

/** The installed system theme: a folder whose icons lie in icons/ under it. */
public class ThemeResources {
    /** The theme's folder; the system image's by default. */
    public static String THEME_PATH = "/data/system/theme";
    private static final ThemeResources sSystem = new ThemeResources();

    public static ThemeResources getSystem() {
        return sSystem;
    }

    File getIconFile(String name) {
        return new File(new File(THEME_PATH, "icons"), name);
    }

    public boolean hasIcon(String name) {
        return getIconFile(name).isFile();
    }
}
