// Stand-in for the Android Support Library's ContextCompat, which the reachable registries
// do not serve in the version this code calls: only the member the project calls, handed
// on to the framework's Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
