/*
 * Checks MenuAc for a user with role HCP: the lists it loads into DataMode, the buttons it shows,
 * and that back starts LoginAc. A second test runs its own HttpServer to capture the raw query
 * that ConnectionManager.sendGet builds. It shows that a parameter holding spaces and an ampersand
 * is encoded and arrives whole.
 */
package com.dorviza.vepapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorviza.lib.ConnectionManager;
import com.dorviza.lib.ConnectionService;
import com.dorviza.lib.DataMode;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class MenuAcTest {
    @Rule
    public final StandIn api = new StandIn();

    @Test
    public void menuLoadsListsAndShowsHcpOnlyTheReturnButton() throws Exception {
        MenuAc ac = api.menu("nurse", "HCP");

        // menu has already waited for the lists, so DataMode can be read at once.
        assertEquals("博愛醫院", DataMode.hopHashMap.get("H002"));
        assertEquals(2, DataMode.hopData.size());
        assertEquals("呼吸器", DataMode.vapTypeData.get(1).getAsJsonObject().get("ParaName").getAsString());
        assertEquals("R02", DataMode.returnReasonData.get(1).getAsJsonObject().get("ParaCode").getAsString());
        // An HCP user sees only the return button, while the apply and case-list buttons are gone.
        assertEquals(View.GONE, ac.findViewById(R.id.btn_apply).getVisibility());
        assertEquals(View.GONE, ac.findViewById(R.id.btn_caselists).getVisibility());
        assertEquals(View.VISIBLE, ac.findViewById(R.id.btn_backdepot).getVisibility());

        ac.findViewById(R.id.btn_backdepot).performClick();
        assertEquals(BackDepotAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
        // Back starts LoginAc and names MenuAc in the ActFrom extra.
        ac.onBackPressed();
        Intent login = shadowOf(ac).getNextStartedActivity();
        assertEquals(LoginAc.class.getName(), login.getComponent().getClassName());
        assertEquals(MenuAc.class.getName(), login.getStringExtra("ActFrom"));
    }

    @Test
    public void getParameterValuesArriveWhole() throws Exception {
        // Port 0 lets the system choose a free port. The handler only records the raw query and
        // answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] query = new String[1];
        server.createContext("/", ex -> {
            query[0] = ex.getRequestURI().getRawQuery();
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("vms.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // get without setup runs none of MenuAc's lifecycle, so the activity only serves as the
        // context handed to getInstance and sendGet.
        MenuAc ac = Robolectric.buildActivity(MenuAc.class).get();
        JsonObject prms = new JsonObject();
        prms.addProperty("ParaName", "氧氣機 & 呼吸器");
        ConnectionManager.getInstance(ac).sendGet(ConnectionService.getParameter, prms, ac, false);
        try {
            // The finally block stops the server even when await fails.
            api.await(() -> query[0] != null);
        } finally {
            server.stop(0);
        }
        // Only the first pair is split. An unescaped & in the value would cut it short here, so a
        // decoded value equal to the input shows that it was escaped.
        String[] pair = query[0].split("&")[0].split("=");
        assertEquals("ParaName", pair[0]);
        assertEquals("氧氣機 & 呼吸器", URLDecoder.decode(pair[1], "UTF-8"));
    }
}
