/*
 * Checks LoginAc's outcomes against the server that StandIn starts. A good login passes the
 * server's user record to TermsAc and finishes. A wrong password toasts the server's message and
 * stays on the screen. An HTTP error or a refused connection toasts its status code. A UserID
 * already stored in preferences opens MenuAc directly from the launcher.
 */
package com.dorviza.vepapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dorviza.lib.AppPreferences;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginAcTest {
    @Rule
    public final StandIn api = new StandIn();

    private LoginAc logIn(String account, String password) {
        LoginAc ac = Robolectric.buildActivity(LoginAc.class).setup().get();
        ((EditText) ac.findViewById(R.id.edit_acc)).setText(account);
        ((EditText) ac.findViewById(R.id.edit_psd)).setText(password);
        // Login runs in the background, so each caller waits for its outcome with await.
        ac.findViewById(R.id.btn_login).performClick();
        return ac;
    }

    @Test
    public void loginOpensTermsWithTheUser() throws Exception {
        LoginAc ac = logIn("nurse", "nurse123");
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        api.await(() -> shadowOf(ac).peekNextStartedActivity() != null);

        Intent terms = shadowOf(ac).getNextStartedActivity();
        assertEquals(TermsAc.class.getName(), terms.getComponent().getClassName());
        // The strings are compared as parsed JSON, so key order and spacing in the extra do not
        // matter.
        assertEquals(JsonParser.parseString("{\"UserID\":\"nurse\",\"UserName\":\"林小華\",\"RoleID\":\"HCP\"}"),
                JsonParser.parseString(terms.getStringExtra("UserData")));
        assertTrue(ac.isFinishing());
    }

    @Test
    public void wrongPasswordToastsTheServersMessage() throws Exception {
        LoginAc ac = logIn("nurse", "wrong");
        api.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals("帳號或密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ac).getNextStartedActivity());
        assertFalse(ac.isFinishing());
    }

    @Test
    public void httpFailuresToastTheirStatus() throws Exception {
        String base = System.getProperty("vms.url");
        // Swapping the path makes the server answer 404, which the toast shows after P:. StandIn
        // clears vms.url after the test.
        System.setProperty("vms.url", base.replace("/VMSApi/", "/Other/"));
        logIn("nurse", "nurse123");
        api.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("P: 404", ShadowToast.getTextOfLatestToast());

        int closedPort;
        // Binding port 0 and closing the socket gives a port with nothing listening, so the
        // connection itself fails and is toasted as 999 Internal Error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("vms.url", "http://127.0.0.1:" + closedPort + "/VMSApi/");
        LoginAc ac = logIn("nurse", "nurse123");
        api.await(() -> "P: 999 Internal Error".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(ac).getNextStartedActivity());
    }

    @Test
    public void storedUserSkipsLoginAndTerms() {
        // Only UserID is stored, and that is enough for the launcher start to open MenuAc and
        // finish.
        new AppPreferences(RuntimeEnvironment.getApplication()).setString("UserID", "nurse");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginAc.class).putExtra("from", "launcher");
        LoginAc ac = Robolectric.buildActivity(LoginAc.class, intent).setup().get();

        assertEquals(MenuAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ac.isFinishing());
    }
}
