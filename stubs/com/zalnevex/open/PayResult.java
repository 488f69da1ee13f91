// Stand-in for the plug-in host's pay result (stubs/).
package com.zalnevex.open;

public class PayResult {
    private String extension;
    private String orderID;
    private boolean payResult;

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setPayResult(boolean payResult) {
        this.payResult = payResult;
    }

    public boolean isPayResult() {
        return payResult;
    }
}
