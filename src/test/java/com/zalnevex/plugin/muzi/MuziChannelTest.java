/*
 * Drives MuziChannel as the plug-in host does, through a PYWPluginExecutor callback, against the
 * SDK and server that SdkTestBase starts. The steps covered are init, login completed through the
 * SMS dialog, role reports, unpaid and paid payments, the float icon, logout and exit. The
 * callback keeps either the success result or "code message" in fields. Each step first runs the
 * main looper, then asserts on what the callback stored.
 */
package com.zalnevex.plugin.muzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvarex.gp.R;
import com.dalvarex.gp.SdkTestBase;
import com.pengyouwan.sdk.open.FloatViewTool;
import com.pengyouwan.sdk.open.PYWPlatform;
import com.zalnevex.entity.PluginPayResult;
import com.zalnevex.entity.UserParams;
import com.zalnevex.plugin.PYWPluginExecutor;

import org.junit.Test;

import java.util.HashMap;

public class MuziChannelTest extends SdkTestBase {

    private final MuziChannel channel = new MuziChannel();
    /**
     * Only the callback below writes these two fields. payThroughChannel clears them so that
     * waitFor reacts only to the current payment's answer.
     */
    private Object success;
    private String failure;

    private final PYWPluginExecutor.executeCallback callback = new PYWPluginExecutor.executeCallback() {
        @Override
        public void onExecutionSuccess(Object result) {
            success = result;
        }

        @Override
        public void onExecutionFailure(int code, String msg) {
            failure = code + " " + msg;
        }
    };

    /**
     * Arguments alternate key and value, for example map("a", "1", "b", "2") gives {a=1, b=2}. An
     * odd count throws at pairs[i + 1].
     */
    private static HashMap<String, Object> map(String... pairs) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private String payThroughChannel(String productId) {
        success = null;
        failure = null;
        // tapLater moves the clock two seconds past the previous tap, so ButtonUtil's double-click
        // check does not treat the pay tap as a repeat.
        tapLater();
        channel.pay(activity, map("orderID", "cp-1", "channel_order_sn", "sn-1", "productId", productId,
                "channel_order_info", "60 gems"), callback);
        // The pay call opens a dialog, and tapping its pay button sends the order to the server.
        click(latestDialog(), R.id.btn_pay);
        waitFor(() -> success != null || failure != null);
        // A successful payment returns null here, so callers compare the failure text and then
        // read success.
        return failure;
    }

    @Test
    public void hostDrivesLoginRoleAndPay() {
        initSdk();
        // The marker only becomes null through onExecutionSuccess. The null checks below therefore
        // prove that init reported success with a null result and no failure.
        success = "not called";
        channel.init(activity, new HashMap(), callback);
        assertEquals(null, success);
        assertEquals(null, failure);

        channel.login(activity, new HashMap<String, Object>(), callback);
        // smsLogin finishes the SMS login in the dialog that channel.login opened and returns the
        // userId the SDK stored.
        String uid = smsLogin("13800138000");
        waitFor(() -> success instanceof UserParams);
        assertEquals(uid, ((UserParams) success).getSdkUserID());
        // The channel reports the platform uid as both the user id and the token.
        assertEquals(uid, ((UserParams) success).getToken());

        channel.getRoleMessage(activity, map("serverArea", "s1", "roleid", "role-1"), callback);
        assertTrue(sdk.isChoolse);
        // The server's function answer carries floatStatus "0", so this waits until that answer
        // has been stored in LoginCount.
        waitFor(() -> "0".equals(activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE).getString("floatStatus", "")));
        // With the flag cleared by hand, the second report, for server s2 and the same role id,
        // must not set it again.
        sdk.isChoolse = false;
        channel.getRoleMessage(activity, map("serverArea", "s2", "roleid", "role-1"), callback);
        assertFalse(sdk.isChoolse);

        // Nothing was marked paid yet, so the server answers payStatus "0" and the channel fails
        // with -1.
        assertEquals("-1 渠道支付失败", payThroughChannel("product-1"));
        // The server checks paidOrders against the OrderId it receives. The test marks the
        // productId it passes to pay, "product-2".
        server.markPaid("product-2");
        assertEquals(null, payThroughChannel("product-2"));
        // The result carries the game's order id "cp-1" from the pay map, not the product id.
        assertEquals("cp-1", ((PluginPayResult) success).getPayResult().getOrderID());
        assertTrue(((PluginPayResult) success).getPayResult().isPayResult());
    }

    @Test
    public void failedLoginReportsFailure() {
        initSdk();
        channel.login(activity, new HashMap<String, Object>(), callback);
        // Leaving the login dialog with its back button must make the channel report failure code
        // 0 with this message.
        click(latestDialog(), R.id.btn_back);
        assertEquals("0 denglushibai", failure);
    }

    @Test
    public void floatViewLogoutAndExit() {
        channel.init(activity, new HashMap(), callback);
        // Gives the channel SDK a logged-in user before the float icon is shown.
        PYWPlatform.currentUser = "channel-user";
        channel.showFloatView();
        assertTrue(FloatViewTool.instance(activity).showing);
        channel.hideFloatView();
        assertFalse(FloatViewTool.instance(activity).showing);

        channel.logout(activity, new HashMap(), callback);
        assertEquals(0, success);
        // After logout has reported 0, showFloatView must leave the icon hidden.
        channel.showFloatView();
        assertFalse(FloatViewTool.instance(activity).showing);
        // Cleared so the next assertion sees only gameExit's answer and not logout's.
        success = null;
        channel.gameExit(activity, new HashMap(), callback);
        assertEquals(0, success);
    }
}
