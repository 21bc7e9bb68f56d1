package com.dorviza.vepapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.DataMode;
import com.dorviza.stubs.ApiStub;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Runs the API stand-in for one test, points the app at it, and waits for the app's replies. */
public class StandIn extends ExternalResource {
    /** Bodies of applications as the screens send them, for filing straight at the stand-in. */
    static final String VAP = "{\"UserID\":\"admin\",\"VapApplyType\":\"V01\",\"HPCode\":\"H001\",\"DeliveryFloor\":\"3F\","
            + "\"Count\":\"1\",\"ArriveName\":\"王小明\",\"ArrivePhone\":\"0912345678\",\"ArriveDateTime\":\"2026-12-20T00:00:00\"}";
    static final String RETURN = "{\"UserID\":\"admin\",\"VapCode\":\"DV-1\",\"ReturnReason\":\"R01\",\"HPCode\":\"H001\","
            + "\"DeliveryFloor\":\"2F\",\"Count\":\"1\",\"ArriveName\":\"李四\",\"ArrivePhone\":\"0922\",\"ArriveDateTime\":\"2026-12-21T00:00:00\"}";

    private ApiStub stub;

    @Override
    protected void before() throws Throwable {
        stub = ApiStub.start(0);
        System.setProperty("vms.url", stub.baseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("vms.url");
        stub.stop();
    }

    /** Runs the main looper until done holds, as replies arrive from the background requests. */
    public void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply from the stand-in", done.getAsBoolean());
    }

    /** Stores the user as agreeing to the terms does, opens MenuAc and waits for its lists. */
    public MenuAc menu(String userId, String roleId) throws InterruptedException {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setString("UserID", userId);
        prefs.setString("RoleID", roleId);
        DataMode.vapTypeData = null;
        DataMode.returnReasonData = null;
        MenuAc menu = Robolectric.buildActivity(MenuAc.class).setup().get();
        await(() -> DataMode.vapTypeData != null && DataMode.returnReasonData != null && DataMode.hopData.size() > 0);
        return menu;
    }

    /** Opens CaseListAc as the intent asks and waits for its list. */
    public ListView caseList(Intent intent) throws InterruptedException {
        CaseListAc ac = Robolectric.buildActivity(CaseListAc.class, intent).setup().get();
        ListView list = ac.findViewById(R.id.case_list);
        await(() -> list.getAdapter() != null);
        return list;
    }

    /** Opens CaseListSetAc, taps select-all and waits for the list it opens. */
    public ListView selectAll() throws InterruptedException {
        CaseListSetAc set = Robolectric.buildActivity(CaseListSetAc.class).setup().get();
        set.findViewById(R.id.btn_select_all).performClick();
        return caseList(shadowOf(set).getNextStartedActivity());
    }

    /** Posts straight to the stand-in, as the app would, and gives back the reply's data. */
    public JsonElement post(String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(stub.baseUrl() + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject reply = JsonParser.parseReader(in).getAsJsonObject();
            assertEquals(reply.toString(), "200", reply.get("code").getAsString());
            return reply.get("data");
        }
    }

    /** Everything filed, of both kinds, pending or decided. */
    public JsonObject allApplications() throws Exception {
        return post("api/Apply/GetApplyList", "{\"ApplyType\":\"\",\"ApproveFlag\":\"0\",\"HPCode\":\"\","
                + "\"StartDate\":\"2000-1-1\",\"EndDate\":\"2100-1-1\"}").getAsJsonObject();
    }
}
