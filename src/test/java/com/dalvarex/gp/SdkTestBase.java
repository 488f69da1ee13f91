package com.dalvarex.gp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvarex.gp.floatview.FloatView;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.service.FloatViewService;
import com.dalvarex.gp.utils.ButtonUtil;
import com.dalvarex.gp.utils.UgameUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/** The host's part in tests: server stand-in up, a game Activity, FloatViewService bindable. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected PlatformServer server;
    protected Activity activity;
    protected UgameSDK sdk;
    protected String loggedIn;
    protected String loginFailed;

    protected final OnLoginListener loginListener = new OnLoginListener() {
        @Override
        public void onLoginSuccessful(String sdkUid) {
            loggedIn = sdkUid;
        }

        @Override
        public void onLoginFailed(String msg) {
            loginFailed = msg;
        }
    };

    @Before
    public void startHost() throws Exception {
        server = new PlatformServer(18080);
        server.start();
        FloatViewService service = Robolectric.buildService(FloatViewService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FloatViewService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() throws InterruptedException {
        // let answers still on their way land in this test, not in the next one
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        if (sdk != null) {
            sdk.onDestroy();
        }
        server.stop();
    }

    /** sdkInitialize as a game calls it, waiting for the server's init check. */
    protected UgameSDK initSdk() {
        UgameUtil.getInstance().ifSdkInitialize = false; // an earlier test's start may have set it
        sdk = UgameSDK.sdkInitialize(activity);
        waitFor(() -> UgameUtil.getInstance().ifSdkInitialize);
        return sdk;
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the phone into the dialog, taps get code and returns the code the server sent. */
    protected String sendCode(Dialog dialog, String phone) {
        type(dialog, R.id.edt_phone_num, phone);
        click(dialog, R.id.btn_get_code);
        waitFor(() -> server.lastCode(phone) != null);
        return server.lastCode(phone);
    }

    /**
     * A new player's SMS login in the open SMS login dialog: phone, get code, the code sent, log in;
     * it ends when the real-name dialog that the login opens for an unverified player shows.
     */
    protected String smsLogin(String phone) {
        Dialog dialog = latestDialog();
        type(dialog, R.id.edt_import_code, sendCode(dialog, phone));
        android.content.SharedPreferences info = activity.getSharedPreferences("Login_Info", 0);
        info.edit().remove("userId").commit();
        click(dialog, R.id.btn_login);
        waitFor(() -> info.contains("userId"));
        waitFor(() -> latestDialog().findViewById(R.id.btn_motify) != null && latestDialog().isShowing());
        return info.getString("userId", null);
    }

    /** The player's previous tap, two seconds ago: past ButtonUtil's double-click interval. */
    public static void tapLater() {
        ButtonUtil.isFastDoubleClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Whether a float view stands in the activity's window. */
    protected boolean floatShown() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        return windowManager.getViews().stream().anyMatch(v -> v instanceof FloatView);
    }

    public static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    public static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
