/*
 * Robolectric tests of payment flows. goMorepay's order dialog reports through PayListener, and
 * morePay opens the MorePay activity, whose WebView loads the server's page. checkFailBill reports
 * an unpaid order and floatStatus by way of UgameUtil.checkFuction, and the last test covers
 * showing, hiding and destroying the floating view as the bound service allows. payResult records
 * the last outcome as "success <id>" or "error <msg>".
 */
package com.dalvarex.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.utils.UgameUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class PayTest extends SdkTestBase {

    private String payResult;

    private final PayListener payListener = new PayListener() {
        @Override
        public void success(String orderId) {
            payResult = "success " + orderId;
        }

        @Override
        public void error(String msg) {
            payResult = "error " + msg;
        }
    };

    /**
     * Runs a full payment through the dialog and returns the outcome. payResult is cleared first,
     * so the wait sees only this attempt's answer.
     */
    private String pay(String orderId) {
        payResult = null;
        tapLater();
        sdk.goMorepay(activity, orderId, "role-1", "ic-1", "gems-60", payListener);
        click(latestDialog(), R.id.btn_pay);
        waitFor(() -> payResult != null);
        return payResult;
    }

    @Test
    public void payAnswersUnpaidUnlessServerMarkedPaid() {
        initSdk();
        tapLater();
        sdk.goMorepay(activity, "order-1", "role-1", "ic-1", "gems-60", payListener);
        Dialog dialog = latestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_order)).getText().toString().contains("order-1"));
        // After the main looper runs for 100 ms, a second goMorepay for the same order must reuse
        // the open dialog rather than stack a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        sdk.goMorepay(activity, "order-1", "role-1", "ic-1", "gems-60", payListener);
        assertSame(dialog, latestDialog());
        click(dialog, R.id.btn_pay);
        waitFor(() -> payResult != null);
        // The server has not marked order-1 paid, so paying reports an error.
        assertEquals("error 订单未支付", payResult);

        // Marking the order paid on the server makes the same flow succeed.
        server.markPaid("order-2");
        assertEquals("success order-2", pay("order-2"));

        payResult = null;
        tapLater();
        sdk.goMorepay(activity, "order-3", "role-1", "ic-1", "gems-60", payListener);
        // Backing out reports a cancellation and closes the dialog.
        click(latestDialog(), R.id.btn_back);
        assertEquals("error 取消支付", payResult);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void morePayOpensServerPage() {
        initSdk();
        tapLater();
        sdk.morePay("s1", "hello");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MorePay.class.getName(), intent.getComponent().getClassName());
        MorePay page = Robolectric.buildActivity(MorePay.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL must have the path /morepay and carry morePay's arguments as serverId and
        // sPcText.
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/morepay", url.getPath());
        assertEquals("s1", url.getQueryParameter("serverId"));
        assertEquals("hello", url.getQueryParameter("sPcText"));
    }

    @Test
    public void checkFailBillReportsUnpaidOrderAndFloatStatus() {
        initSdk().login(activity, loginListener);
        smsLogin("13800138000");
        final String[] check = new String[1];
        // Before any payment the server has no pending order, so the checker gets type "0" with
        // empty OrderId and priceId, which makes "0,,".
        sdk.checkFailBill(activity, "p1", "6", "role-1", "", (type, arg1, arg2) -> check[0] = type + "," + arg1 + "," + arg2);
        waitFor(() -> check[0] != null);
        assertEquals("0,,", check[0]);

        // order-9 stays unpaid on the server. The next check reports type "1", its id, and the
        // product code given to goMorepay as priceId.
        pay("order-9");
        // Hidden first, so the floatStatus "0" answer has to show the view again through
        // checkFuction.
        sdk.hideFloatingView();
        check[0] = null;
        sdk.checkFailBill(activity, "p1", "6", "role-1", "", (type, arg1, arg2) -> check[0] = type + "," + arg1 + "," + arg2);
        waitFor(() -> check[0] != null);
        assertEquals("1,order-9,gems-60", check[0]);
        assertEquals("0", activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE).getString("floatStatus", null));
        assertTrue(floatShown());

        // After hiding, onResume must show the floating view again.
        sdk.hideFloatingView();
        sdk.onResume();
        assertTrue(floatShown());
    }

    @Test
    public void floatViewFollowsTheBoundService() {
        // Forcing the flag false and initializing again: until initialization finishes and the
        // service binds, showFloatingView shows nothing.
        UgameUtil.getInstance().ifSdkInitialize = false;
        sdk = UgameSDK.sdkInitialize(activity);
        sdk.showFloatingView();
        assertFalse(floatShown());
        sdk.hideFloatingView();
        sdk.destroyFloatingView();

        // Once initialized, show and hide work. After destroyFloatingView, show no longer brings
        // the view back.
        waitFor(() -> UgameUtil.getInstance().ifSdkInitialize);
        sdk.showFloatingView();
        assertTrue(floatShown());
        sdk.hideFloatingView();
        assertFalse(floatShown());
        sdk.showFloatingView();
        sdk.destroyFloatingView();
        assertFalse(floatShown());
        sdk.showFloatingView();
        assertFalse(floatShown());
    }
}
