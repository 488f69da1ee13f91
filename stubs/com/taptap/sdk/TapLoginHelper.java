// Stand-in for TapTap's login helper (stubs/): records the client id it is started with.
package com.taptap.sdk;

import android.content.Context;

public class TapLoginHelper {
    public static String clientId;

    public static void init(Context context, String clientId) {
        TapLoginHelper.clientId = clientId;
    }
}
