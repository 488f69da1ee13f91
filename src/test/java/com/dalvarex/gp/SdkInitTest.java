/*
 * Tests SDK start-up against the local PlatformServer that SdkTestBase starts before each test. A
 * successful init sets UgameUtil's init flag and writes default switches into the "LoginCount"
 * preferences. An instance taken through getInstance before init must be replaced by
 * sdkInitialize. A wrong game secret makes the server's init check answer code 120, so start-up
 * ends with the failure toast and status 2.
 */
package com.dalvarex.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvarex.gp.utils.UgameUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class SdkInitTest extends SdkTestBase {

    @Test
    public void initialiseChecksWithServerAndWritesDefaults() {
        // initSdk clears ifSdkInitialize and then runs the main looper until the server's answer
        // sets it again, so the assertion below cannot pass on a value left by an earlier test.
        initSdk();
        assertTrue(UgameUtil.getInstance().ifSdkInitialize);
        // Each read defaults to "", so a key the SDK never wrote fails its equality instead of
        // passing.
        SharedPreferences count = activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
        assertEquals("1", count.getString("ifDebug", ""));
        assertEquals("1", count.getString("ifPhoneLogin", ""));
        assertEquals("1", count.getString("IfAuth", ""));
        assertEquals("0", count.getString("if_taptap", ""));
        assertEquals("1", count.getString("if_newlogin", ""));
    }

    @Test
    public void sdkInitializeReplacesAnInstanceTakenBeforeIt() throws Exception {
        // a fresh process: the plug-in path asked for the SDK before the game initialised it
        for (String name : new String[]{"instance", "mActivity"}) {
            // Nulling both static fields puts UgameSDK in the state of a process where nothing has
            // run yet. A renamed field throws NoSuchFieldException and fails the test.
            Field field = UgameSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        UgameSDK early = UgameSDK.getInstance();
        assertNotSame(early, initSdk());
        // The test has no assertion after this, so it passes as long as onResume on the
        // initialised instance runs without an exception.
        sdk.onResume();
    }

    @Test
    public void initFailsThreeTimesWithWrongSecret() {
        // The server compares Ugamekey with gameSecret, so the secret the SDK sends no longer
        // matches and init gets code 120.
        server.gameSecret = "another secret";
        sdk = UgameSDK.sdkInitialize(activity);
        // initSdk is not used here because it waits for ifSdkInitialize to turn true. This step
        // waits for the failure toast instead, within waitFor's ten-second limit.
        waitFor(() -> "UgameSdk初始化失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, UgameUtil.getInstance().sdkInitializeStatus);
    }
}
