/*
 * Checks TermsAc, which loads the terms page into a WebView and enables agree only after the page
 * finishes. Agreeing with full UserData stores the ID, name and role and opens MenuAc. UserData
 * without a UserID toasts a failure, leaves UserID empty and starts LoginAc. These tests need no
 * server, because the page load is completed by hand.
 */
package com.dorviza.vepapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.ConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TermsAcTest {

    private TermsAc open(String userData) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsAc.class);
        intent.putExtra("UserData", userData);
        return Robolectric.buildActivity(TermsAc.class, intent).setup().get();
    }

    /** Finishes the terms page load the way the host does, through the WebView's client. */
    private void finishPage(TermsAc ac) {
        WebView wv = ac.findViewById(R.id.wv_terms);
        // The WebView must have been asked to load the configured terms URL before the load is
        // completed.
        assertEquals(ConnectionService.termsURL.getURL(), shadowOf(wv).getLastLoadedUrl());
        // Robolectric fetches nothing, so onPageFinished is called on the screen's own client to
        // mark the load as done.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void agreeStoresUserAndOpensMenu() {
        TermsAc ac = open("{\"UserID\":\"amy\",\"UserName\":\"Amy\",\"RoleID\":\"HCP\"}");
        // Agree stays disabled until the page has finished loading.
        assertFalse(ac.findViewById(R.id.btn_agree).isEnabled());
        finishPage(ac);
        assertTrue(ac.findViewById(R.id.btn_agree).isEnabled());

        ac.findViewById(R.id.btn_agree).performClick();

        AppPreferences prefs = new AppPreferences(ac);
        assertEquals("amy", prefs.getStringForKey("UserID"));
        assertEquals("Amy", prefs.getStringForKey("UserName"));
        assertEquals("HCP", prefs.getStringForKey("RoleID"));
        assertEquals(MenuAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ac.isFinishing());
    }

    @Test
    public void userDataWithoutUserIdFailsBackToLogin() {
        TermsAc ac = open("{\"UserName\":\"Amy\"}");
        finishPage(ac);

        ac.findViewById(R.id.btn_agree).performClick();

        // Without a UserID, agreeing fails with a toast instead of storing a user.
        assertEquals("登入失敗", ShadowToast.getTextOfLatestToast());
        assertEquals("", new AppPreferences(ac).getStringForKey("UserID"));
        assertEquals(LoginAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
    }
}
