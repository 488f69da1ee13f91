/*
 * Robolectric tests of real-name verification and the play-time limit. They cover submitting a
 * name and ID number, getRealResult answering from the cache, input checks, and the health tips
 * that minors or unverified players get after UgameUtil.PLAY_TIME_LIMIT. They also cover the
 * read-only view of a verified record, and lookups that fail or return incomplete data. result
 * records the last gameSuccess call as "status,age". Two tests point a public UgameUtil endpoint
 * URL at a local HttpServer that replies with a fixed JSON answer, and the After method stops that
 * server.
 */
package com.dalvarex.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalvarex.gp.listener.RealNameListener;
import com.dalvarex.gp.ui.RealNameDialog;
import com.dalvarex.gp.utils.UgameUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;

import platform.PlatformServer;

public class RealNameTest extends SdkTestBase {

    /**
     * Its birth-date digits read 1990-01-01, so the expected age is ageOf(1990).
     */
    private static final String ADULT_ID = "110101199001011234";
    private String result;

    private final RealNameListener realNameListener = new RealNameListener() {
        @Override
        public void gameSuccess(Boolean realNameStatus, int age) {
            result = realNameStatus + "," + age;
        }

        @Override
        public void userSuccess() {
        }

        @Override
        public void fail() {
        }

        @Override
        public void LoginSuccess() {
        }
    };

    /** The test's own server, for records the stand-in never keeps; it answers each request with answer. */
    private String answer;
    /**
     * Bound to loopback on a free port; it stays null unless a test calls answering, and the After
     * method checks for that.
     */
    private HttpServer records;

    @After
    public void stopRecords() {
        if (records != null) {
            records.stop(0);
        }
    }

    /**
     * Starts the server and returns its base URL, which ends in "/". Every path gets the current
     * answer with status 200, so answer must be set before a request arrives.
     */
    private String answering() throws IOException {
        records = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        records.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        records.start();
        return "http://localhost:" + records.getAddress().getPort() + "/";
    }

    /**
     * Counts whole years from 1 January of the given year to today, matching the 1 January birth
     * dates in the test ID numbers; a year ten back gives 10.
     */
    private static int ageOf(int year) {
        return Period.between(LocalDate.of(year, 1, 1), LocalDate.now()).getYears();
    }

    /** A new player logs in; the login answer's IfAuth "1" opens the verify dialog. */
    private Dialog loginNewPlayer() {
        initSdk().login(activity, loginListener);
        smsLogin("13800138000");
        return latestDialog();
    }

    private void submit(Dialog dialog, String name, String idCard) {
        type(dialog, R.id.edt_motify_username, name);
        type(dialog, R.id.edt_motify_psw, idCard);
        click(dialog, R.id.btn_motify);
    }

    /**
     * True only when the latest dialog shows the play-time line. That line sets the timed tips
     * apart from the plain ones openHealthTisp() opens.
     */
    private boolean healthTipsShown() {
        View tip = latestDialog().findViewById(R.id.tv_time_tips);
        return tip != null && latestDialog().isShowing() && tip.getVisibility() == View.VISIBLE;
    }

    @Test
    public void verifyThenAnswerFromCache() {
        // Backing out of the login verify dialog leaves the player unverified, so getRealResult
        // opens the dialog again.
        click(loginNewPlayer(), R.id.btn_back);
        sdk.getRealResult(activity, realNameListener);
        waitFor(() -> latestDialog().isShowing());
        Dialog dialog = latestDialog();
        submit(dialog, "张三", ADULT_ID);
        waitFor(() -> result != null);
        assertEquals("true," + ageOf(1990), result);
        assertFalse(dialog.isShowing());

        // The second call answers synchronously from the cache, with no wait and no new dialog.
        result = null;
        sdk.getRealResult(activity, realNameListener);
        assertEquals("true," + ageOf(1990), result);
        assertSame(dialog, latestDialog());
    }

    @Test
    public void verifyRejectsBadInput() {
        click(loginNewPlayer(), R.id.btn_back);
        sdk.getRealResult(activity, realNameListener);
        waitFor(() -> latestDialog().isShowing());
        Dialog dialog = latestDialog();
        submit(dialog, "", ADULT_ID);
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        submit(dialog, "张三", "");
        assertEquals("身份证号码不能为空", ShadowToast.getTextOfLatestToast());
        // This ID's month digits are 13. It passes the empty checks but fails the format check,
        // which answers asynchronously.
        submit(dialog, "张三", "110101199013011234");
        waitFor(() -> "身份证格式不对,请检查".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(result);
        click(dialog, R.id.btn_back);
        // Backing out without verifying reports (false, 0).
        assertEquals("false,0", result);
    }

    @Test
    public void minorGetsHealthTipsAfterAllowedTime() {
        // The birth year is ten years back, so the cached age becomes "10" and the one-hour timer
        // starts.
        submit(loginNewPlayer(), "李四", "110101" + (LocalDate.now().getYear() - 10) + "01011234");
        // the verified answer caches the age, then tells the checker
        waitFor(() -> "10".equals(activity.getSharedPreferences("isRealName" + loggedIn, 0).getString("age", "")));
        // Advancing the main looper by the full limit fires the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UgameUtil.PLAY_TIME_LIMIT));
        assertTrue(healthTipsShown());
    }

    @Test
    public void backingOutCountsPlayTimeUntilNextLogin() {
        // Backing out counts as unverified, so the timer starts and fires after the limit.
        click(loginNewPlayer(), R.id.btn_back);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UgameUtil.PLAY_TIME_LIMIT));
        assertTrue(healthTipsShown());

        // A new check opens the verify dialog, and backing out starts the timer again. The login
        // that follows must cancel it, because the login tips are still on top after another full
        // limit.
        UgameUtil.getInstance().checkAuthentication();
        waitFor(() -> latestDialog().findViewById(R.id.btn_motify) != null && latestDialog().isShowing());
        click(latestDialog(), R.id.btn_back);
        sdk.login(activity, loginListener);
        Dialog tips = latestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UgameUtil.PLAY_TIME_LIMIT));
        assertSame(tips, latestDialog());
        click(tips, R.id.btn_false);
    }

    @Test
    public void unboundDialogShowsVerifiedRecordReadOnly() {
        Dialog verify = loginNewPlayer();
        submit(verify, "张三", ADULT_ID);
        waitFor(() -> !verify.isShowing());
        // The two-argument constructor, with no listener, shows the stored record read-only. The
        // ID is masked to its first three and last four characters, the field cannot take focus
        // and the submit button is hidden.
        new RealNameDialog(activity, loggedIn);
        waitFor(() -> latestDialog() != verify && latestDialog().isShowing());
        Dialog dialog = latestDialog();
        EditText idCard = dialog.findViewById(R.id.edt_motify_psw);
        assertEquals("张三", ((EditText) dialog.findViewById(R.id.edt_motify_username)).getText().toString());
        assertEquals("110***********1234", idCard.getText().toString());
        assertFalse(idCard.isFocusable());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_motify).getVisibility());
    }

    @Test
    public void statusLookupDownStillShowsTheDialog() throws Exception {
        initSdk();
        // With the server stopped the status lookup fails, yet the dialog still opens, and backing
        // out reports (false, 0).
        server.stop();
        sdk.getRealResult(activity, realNameListener);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        click(latestDialog(), R.id.btn_back);
        assertEquals("false,0", result);
        server = new PlatformServer(18080);
        server.start();
    }

    @Test
    public void pendingRecordWithoutAgeIsNotCachedAsVerified() throws Exception {
        initSdk();
        // A pending record, with isRealName "0" and an empty age. Both the first lookup and
        // queryRealNameInfo("2") must answer (false, 0) and cache isRealName "0" under
        // "isRealName" plus the uid.
        answer = "{\"Status\":\"1\",\"Code\":\"100\",\"name\":\"张三\",\"idCard\":\"110***********1234\","
                + "\"isRealName\":\"0\",\"age\":\"\"}";
        // The public endpoint field is pointed at the local server, so the dialog's lookup
        // receives this answer.
        UgameUtil.getInstance().GETRELNAMEINFO = answering();
        RealNameDialog dialog = new RealNameDialog(activity, "20002", realNameListener, "login");
        waitFor(() -> result != null);
        assertEquals("false,0", result);
        result = null;
        dialog.queryRealNameInfo("2");
        waitFor(() -> result != null);
        assertEquals("false,0", result);
        assertEquals("0", activity.getSharedPreferences("isRealName20002", 0).getString("isRealName", ""));
    }

    @Test
    public void verifiedLoginWithoutAgeAnswersFromCache() throws Exception {
        activity.getSharedPreferences("MY_PHONE", 0).edit().putString("phone", "13800138000").commit();
        initSdk();
        // A login answer that marks the player verified with an empty age and IfAuth "0".
        // getRealResult must then answer (true, 0) synchronously from what login cached.
        answer = "{\"Status\":\"1\",\"Code\":\"100\",\"Sdkuid\":\"20001\",\"isRealName\":\"1\",\"age\":\"\",\"IfAuth\":\"0\"}";
        UgameUtil.getInstance().PHONE_LOGIN = answering();
        sdk.login(activity, loginListener);
        click(latestDialog(), R.id.btn_true);
        waitFor(() -> "20001".equals(loggedIn));
        sdk.getRealResult(activity, realNameListener);
        assertEquals("true,0", result);
    }

    @Test
    public void healthTipsWithAndWithoutPlayTimeLine() {
        // openHealthTisp() with no argument hides the play-time line, while openHealthTisp(true)
        // opens a new dialog with the line visible.
        initSdk().openHealthTisp();
        Dialog plain = latestDialog();
        assertEquals(View.GONE, plain.findViewById(R.id.tv_time_tips).getVisibility());
        click(plain, R.id.btn_true);
        assertFalse(plain.isShowing());
        sdk.openHealthTisp(true);
        assertNotSame(plain, latestDialog());
        assertTrue(healthTipsShown());
    }
}
