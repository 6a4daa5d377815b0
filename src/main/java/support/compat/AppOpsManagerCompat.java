/*
 * Thin wrappers over AppOpsManager: noteProxyOp records a proxied op and returns its mode through
 * the no-throw variant, and permissionToOp maps a permission to its op name.
 */
package support.compat;

import android.app.AppOpsManager;
import android.content.Context;

public final class AppOpsManagerCompat {

    public static int noteProxyOp(Context context, String op, String proxiedPackageName) {
        return context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, proxiedPackageName);
    }

    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

}
