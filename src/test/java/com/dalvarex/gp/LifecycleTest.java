/*
 * Robolectric tests of SDK lifecycle calls, built on SdkTestBase helpers such as initSdk,
 * smsLogin, latestDialog and waitFor. One test checks that Dynamic and one_pulish reach the
 * TapMoment class with the right orientation, tags and text, and that a change listener hears the
 * notification code. The other checks that resume and pause reach the AppLog class. It also checks
 * that onDestroy hides the floating view, unbinds its service and cancels the play-time alarm, so
 * no dialog appears after the limit.
 */
package com.dalvarex.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.bytedance.applog.AppLog;
import com.dalvarex.gp.utils.UgameUtil;
import com.tapsdk.moment.TapMoment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

public class LifecycleTest extends SdkTestBase {

    /**
     * Returns the latest recorded entry; an empty list throws IndexOutOfBoundsException.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void tapTapMoments() {
        initSdk();
        assertEquals("ugame_tap_client", TapMoment.clientId);
        sdk.Dynamic(1);
        // Dynamic(1) is expected to open in landscape and Dynamic(0) in portrait.
        assertEquals("landscape", last(TapMoment.opened));
        sdk.Dynamic(0);
        assertEquals("portrait", last(TapMoment.opened));
        sdk.one_pulish("first clear", new String[]{"rpg", "news"}, 0);
        // The recorded entry has the form orientation|tags joined by commas|text.
        assertEquals("portrait|rpg,news|first clear", last(TapMoment.published));

        final String[] heard = new String[1];
        sdk.setChangeListener((state, msg) -> heard[0] = state + ":" + msg);
        // The listener is called asynchronously, so the test waits. It then expects the
        // notification code followed by the number of published entries.
        waitFor(() -> heard[0] != null);
        assertEquals(TapMoment.CALLBACK_CODE_NOTIFICATION + ":" + TapMoment.published.size(), heard[0]);
    }

    @Test
    public void lifecycleReachesAdLogAndDestroyCleansUp() {
        initSdk().login(activity, loginListener);
        smsLogin("13800138000");
        assertEquals("100000", AppLog.config.appId);
        sdk.onResume();
        assertEquals("resume", last(AppLog.events));
        sdk.onPause();
        assertEquals("pause", last(AppLog.events));

        // the new player backs out of real-name verification: play time is being counted
        click(latestDialog(), R.id.btn_back);
        // The dialog on top after backing out. If the alarm fired later, a new dialog would
        // replace it as the latest.
        Dialog before = latestDialog();
        assertTrue(floatShown());

        UgameSDK destroyed = sdk;
        sdk.onDestroy();
        assertFalse(floatShown());
        // onDestroy must unbind the floating-view service, which leaves exactly one unbound
        // connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // Advancing the main looper by the full limit would fire a pending alarm. The same dialog
        // staying on top shows that onDestroy cancelled the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UgameUtil.PLAY_TIME_LIMIT));
        assertSame(before, latestDialog());
        // Initializing again after destroy must give a new SDK object.
        sdk = initSdk();
        assertNotSame(destroyed, sdk);
    }
}
