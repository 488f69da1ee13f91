/*
 * Runs an end-to-end scenario under Robolectric against a local PlatformServer on port 18080,
 * driving dialogs by clicks and typing and using waitFor to wait for asynchronous results. First
 * comes the SDK path: agreement, an SMS code taken from the server's record, login, and skipping
 * the real-name dialog. Then the MuziChannel plug-in is initialised, logged in, given role data
 * and asked to pay, and each step's callback prints its outcome. The server is stopped in finally.
 */
package com.dalvarex.gp.example;

import static com.dalvarex.gp.SdkTestBase.click;
import static com.dalvarex.gp.SdkTestBase.type;
import static com.dalvarex.gp.SdkTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.webkit.WebView;

import com.dalvarex.gp.R;
import com.dalvarex.gp.service.FloatViewService;
import com.dalvarex.gp.utils.UgameUtil;
import com.zalnevex.plugin.PYWPluginExecutor;
import com.zalnevex.plugin.muzi.MuziChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import platform.PlatformServer;

/**
 * The example, run by Robolectric as the Android host: a new player agrees, gets an SMS code and
 * logs in; then the channel's plug-in host drives MuziChannel. Run it with mvn -B test -Pexample.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Builds a callback that only prints the outcome of the named plug-in step; nothing waits on
     * it, so steps that use it are not synchronised with what follows.
     */
    private static PYWPluginExecutor.executeCallback print(final String step) {
        return new PYWPluginExecutor.executeCallback() {
            @Override
            public void onExecutionSuccess(Object result) {
                System.out.println("plug-in " + step + ": success " + describe(result));
            }

            @Override
            public void onExecutionFailure(int code, String msg) {
                System.out.println("plug-in " + step + ": failure " + code + " " + msg);
            }
        };
    }

    /**
     * A UserParams result is shown by its sdkUserID alone; anything else goes through
     * String.valueOf, so a null result prints as "null".
     */
    private static String describe(Object result) {
        if (result instanceof com.zalnevex.entity.UserParams) {
            return "sdkUserID=" + ((com.zalnevex.entity.UserParams) result).getSdkUserID();
        }
        return String.valueOf(result);
    }

    @Test
    public void run() throws Exception {
        // start runs before the try, so stop is only reached for a server that started.
        PlatformServer server = new PlatformServer(18080);
        server.start();
        try {
            // Android binds FloatViewService through its onBind; Robolectric needs to be told.
            FloatViewService service = Robolectric.buildService(FloatViewService.class).create().get();
            // From here on, a bindService request for the FloatViewService component connects to
            // the binder of the instance created above.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), FloatViewService.class), service.onBind(null));

            // setup() carries the activity through onCreate, and GameActivity's onCreate shows the
            // agreement, so the agreement is then the latest dialog.
            final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            Dialog agreement = ShadowDialog.getLatestDialog();
            WebView page = agreement.findViewById(R.id.web);
            System.out.println("agreement shows " + shadowOf(page).getLastLoadedUrl());
            // Accepting the agreement starts sdkInitialize and login; waitFor polls until
            // UgameUtil's ifSdkInitialize flag is set.
            click(agreement, R.id.dialog_sure);
            waitFor(() -> UgameUtil.getInstance().ifSdkInitialize);
            System.out.println("SDK initialised");

            // Eleven characters, because LoginTypeDialog rejects any other length before sending
            // anything.
            String phone = "13800138000";
            Dialog smsLogin = ShadowDialog.getLatestDialog();
            type(smsLogin, R.id.edt_phone_num, phone);
            click(smsLogin, R.id.btn_get_code);
            // The code is read from what the local server recorded for this number, so polling
            // lasts until the get-code request has reached it.
            waitFor(() -> server.lastCode(phone) != null);
            type(smsLogin, R.id.edt_import_code, server.lastCode(phone));
            click(smsLogin, R.id.btn_login);
            // userId is set only by GameActivity's onLoginSuccessful, so this waits for the whole
            // login chain to finish.
            waitFor(() -> game.userId != null);
            System.out.println("user id received by the game: " + game.userId);
            // a new player is not verified yet: the SDK asks for real-name data; this one skips it
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_motify) != null);
            // btn_back closes the real-name dialog without submitting anything.
            click(ShadowDialog.getLatestDialog(), R.id.btn_back);
            System.out.println("real-name dialog shown, skipped by the player");

            MuziChannel channel = new MuziChannel();
            // init's result is only printed, and no wait orders login after it.
            channel.init(game, new HashMap(), print("init"));
            // A one-element array lets the anonymous callback hand its result to the test; both
            // outcomes set it, so the wait below also ends on failure.
            final String[] uid = new String[1];
            channel.login(game, new HashMap<String, Object>(), new PYWPluginExecutor.executeCallback() {
                @Override
                public void onExecutionSuccess(Object result) {
                    uid[0] = describe(result);
                    System.out.println("plug-in login: success " + uid[0]);
                }

                @Override
                public void onExecutionFailure(int code, String msg) {
                    uid[0] = msg;
                    System.out.println("plug-in login: failure " + code + " " + msg);
                }
            });
            // Confirms the dialog that channel.login left as the latest one, using its btn_true.
            click(ShadowDialog.getLatestDialog(), R.id.btn_true);
            waitFor(() -> uid[0] != null);

            HashMap<String, Object> role = new HashMap<String, Object>();
            role.put("serverArea", "s1");
            role.put("roleid", "role-1");
            // The line below only records that the call was made; the callback's own print may
            // come later, since nothing waits for it.
            channel.getRoleMessage(game, role, print("getRoleMessage"));
            System.out.println("plug-in getRoleMessage: bill check sent for server s1");

            // Order fields are passed to the plug-in's pay by key.
            HashMap<String, Object> order = new HashMap<String, Object>();
            order.put("orderID", "cp-order-1");
            order.put("channel_order_sn", "sn-1");
            order.put("productId", "product-1");
            order.put("channel_order_info", "60 gems");
            // Set on success and failure alike, so waitFor ends whichever way the payment goes.
            final boolean[] paid = new boolean[1];
            channel.pay(game, order, new PYWPluginExecutor.executeCallback() {
                @Override
                public void onExecutionSuccess(Object result) {
                    paid[0] = true;
                    System.out.println("plug-in pay: success");
                }

                @Override
                public void onExecutionFailure(int code, String msg) {
                    paid[0] = true;
                    System.out.println("plug-in pay: failure " + code + " " + msg);
                }
            });
            // Presses btn_pay on the dialog that the plug-in's pay opened.
            click(ShadowDialog.getLatestDialog(), R.id.btn_pay);
            waitFor(() -> paid[0]);
        } finally {
            // In finally, so a failing wait or click still stops the server and frees port 18080.
            server.stop();
        }
    }
}
