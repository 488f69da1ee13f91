/*
 * Checks YybLoginDialog under Robolectric. Once shown, the dialog loads the bundled px.html
 * agreement page into its WebView. While the page has an earlier history entry, the back key goes
 * back one page instead of closing the dialog. The agree button calls the callback once, dismisses
 * the dialog and stores true under "userAgreementResult".
 */
package com.zalnevex.hyrbird.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dalvarex.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YybLoginDialogTest {

    @Test
    public void agreementPageBackKeyAndAgree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda count calls, because a lambda may only capture
        // effectively final locals.
        final int[] agreed = new int[1];
        YybLoginDialog dialog = new YybLoginDialog(activity, () -> agreed[0]++);
        dialog.show();
        WebView web = dialog.findViewById(R.id.web);
        assertEquals("file:///android_asset/px.html", shadowOf(web).getLastLoadedUrl());

        // the player followed a link: the page history now holds two entries
        shadowOf(web).pushEntryToHistory("file:///android_asset/px.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/px.html#more");
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The dialog still showing proves the back key was spent on the page history and did not
        // dismiss the dialog.
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.dialog_sure).performClick();
        assertEquals(1, agreed[0]);
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE)
                .getBoolean("userAgreementResult", false));
    }
}
