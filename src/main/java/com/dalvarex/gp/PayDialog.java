/*
 * Shows a non-cancelable order confirmation built from the constructor's arguments and the saved
 * userId, then waits for a button. Back reports cancellation to the PayListener. Pay posts the
 * fields to the PAY endpoint and maps the JSON reply either to success with the order id or to
 * error with the server's message. The dialog is dismissed before either path, so a single press
 * decides the outcome.
 */
package com.dalvarex.gp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UcallBack;
import com.dalvarex.gp.utils.UgameUtil;
import com.dalvarex.gp.utils.UhttpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付确认：显示订单，提交后回调结果
 */
public class PayDialog implements View.OnClickListener {

    private Activity activity;
    private Dialog dialog;
    private PayListener listener;
    /**
     * The PAY request body; it is filled once in the constructor and read unchanged by the
     * response callback.
     */
    private Map<String, String> params = new HashMap<String, String>();

    public PayDialog(Activity activity, String OrderId, String roleId, String ic, String priceId, PayListener listener) {
        this.activity = activity;
        this.listener = listener;
        // userId comes from the Login_Info preferences, and is an empty string if none was saved.
        params.put("userId", activity.getSharedPreferences("Login_Info", Context.MODE_PRIVATE).getString("userId", ""));
        params.put("OrderId", OrderId);
        params.put("roleId", roleId);
        params.put("ic", ic);
        params.put("priceId", priceId);

        // The constructor shows the dialog itself, so creating a PayDialog is all a caller does.
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_pay"));
        // Back key and outside taps are ignored, so the result always arrives through one of the
        // two buttons.
        dialog.setCancelable(false);
        TextView order = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_order"));
        order.setText("订单号：" + OrderId + "\n商品：" + priceId);
        dialog.findViewById(MResource.getIdByName(activity, "id", "btn_pay")).setOnClickListener(this);
        dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back")).setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Ids are compared against a by-name resource lookup; any clicked view other than btn_back
        // is treated as pay.
        if (v.getId() == MResource.getIdByName(activity, "id", "btn_back")) {
            listener.error("取消支付");
            return;
        }
        UhttpUtil.post(UgameUtil.getInstance().PAY, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.d("pay error :" + e);
                // A network failure is reported as the localized network_error string, not the
                // exception text.
                listener.error(activity.getString(MResource.getIdByName(activity, "string", "network_error")));
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Only payStatus "1" counts as paid; anything else goes to error with msg,
                    // which optString gives as "" when the key is absent.
                    if ("1".equals(obj.optString("payStatus"))) {
                        listener.success(params.get("OrderId"));
                    } else {
                        listener.error(obj.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is passed to error unchanged.
                    listener.error(response);
                }
            }
        });
    }
}
