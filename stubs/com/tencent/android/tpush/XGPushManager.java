/* Stand-in for the Tencent XG push SDK (not served by a registry): registration. There is no push service to
 * register with, so no token ever comes back to XGPushBaseReceiver.onRegisterResult. */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {
    public static void registerPush(Context context) {
    }
}
