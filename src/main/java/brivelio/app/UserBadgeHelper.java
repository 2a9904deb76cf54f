/*
 * Hands the icon and user to the given context's PackageManager for badging; the shared instance
 * keeps no state, so the result is whatever that manager returns.
 */
package brivelio.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

/** Badges an icon for its user, as the framework does. */
public class UserBadgeHelper {
    private static final UserBadgeHelper sInstance = new UserBadgeHelper();

    public static UserBadgeHelper getInstance() {
        return sInstance;
    }

    public Drawable getUserBadgedIcon(Context context, Drawable icon, UserHandle user) {
        return context.getPackageManager().getUserBadgedIcon(icon, user);
    }
}
