// Stand-in for the plug-in host's executor (stubs/): the callbacks a plug-in reports results to.
package com.zalnevex.plugin;

public class PYWPluginExecutor {

    public interface executeCallback {
        void onExecutionSuccess(Object result);

        void onExecutionFailure(int code, String msg);
    }

    public interface Callback {
    }
}
