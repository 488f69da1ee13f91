// Stand-in for the plug-in host's pay result wrapper (stubs/).
package com.zalnevex.entity;

import com.zalnevex.open.PayResult;

public class PluginPayResult {
    private short resultMode;
    private PayResult payResult;

    public void setResultMode(short resultMode) {
        this.resultMode = resultMode;
    }

    public void setPayResult(PayResult payResult) {
        this.payResult = payResult;
    }

    public PayResult getPayResult() {
        return payResult;
    }
}
