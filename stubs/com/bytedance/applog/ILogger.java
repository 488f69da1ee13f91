// Stand-in for the ad log SDK's logger interface (stubs/): the SDK hands its log lines to it.
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable throwable);
}
