// Stand-in for the channel SDK's session manager (stubs/): a(int) records the state code,
// h() and j() log the current user out and drop the float icon, as the plug-in's logout expects.
package com.pengyouwan.sdk.e;

import com.pengyouwan.sdk.open.PYWPlatform;

public class g {
    private static final g instance = new g();
    public int state;

    public static g a() {
        return instance;
    }

    public void a(int state) {
        this.state = state;
    }

    public void h() {
        PYWPlatform.currentUser = null;
    }

    public void j() {
        com.pengyouwan.sdk.open.FloatViewTool.hideAll();
    }
}
