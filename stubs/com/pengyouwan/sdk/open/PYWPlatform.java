// Stand-in for the channel SDK's platform entry (stubs/): the user the channel has logged in.
package com.pengyouwan.sdk.open;

public class PYWPlatform {
    public static Object currentUser;

    public static Object getCurrentUser() {
        return currentUser;
    }
}
