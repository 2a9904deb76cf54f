package stubs.app;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the system image's android.app.ApplicationPackageManager, of which only its static
 * icon cache is used here; Robolectric's framework has that cache as instance methods.
 */
public class ApplicationPackageManager {
    /**
     * Returns the very drawable stored; the framework's cache holds weak constant states and
     * returns new drawables from them.
     */
    private static final Map<ResourceName, Drawable> sIconCache = new HashMap<>();

    static final class ResourceName {
        final String packageName;
        final int iconId;

        ResourceName(String packageName, int iconId) {
            this.packageName = packageName;
            this.iconId = iconId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ResourceName && ((ResourceName) o).iconId == iconId
                    && Objects.equals(((ResourceName) o).packageName, packageName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(packageName, iconId);
        }
    }

    static Drawable getCachedIcon(ResourceName name) {
        return sIconCache.get(name);
    }

    static void putCachedIcon(ResourceName name, Drawable icon) {
        sIconCache.put(name, icon);
    }
}
