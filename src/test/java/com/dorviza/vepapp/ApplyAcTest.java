package com.dorviza.vepapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorviza.lib.DataMode;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplyAcTest {

    static String text(android.app.Activity ac, int id) {
        return ((TextView) ac.findViewById(id)).getText().toString();
    }

    @Test
    public void caseDataIsShownReadOnly() {
        DataMode.vapTypeData = JsonParser.parseString(
                "[{\"ParaCode\":\"V1\",\"ParaName\":\"氧氣機\"},{\"ParaCode\":\"V2\",\"ParaName\":\"呼吸器\"}]").getAsJsonArray();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyAc.class);
        intent.putExtra("caseData", "{\"SN\":3,\"HPCode\":\"H01\",\"HPName\":\"仁愛醫院\",\"DeliveryFloor\":\"5F\","
                + "\"ArriveName\":\"王小明\",\"ArrivePhone\":\"0912\",\"ArriveDateTime\":\"2026-12-01T14:00:00\","
                + "\"VapApplyNo\":\"V0003\",\"VapApplyType\":\"V2\"}");
        ApplyAc ac = Robolectric.buildActivity(ApplyAc.class, intent).setup().get();

        assertEquals(View.GONE, ac.findViewById(R.id.btn_send).getVisibility());
        for (int id : new int[] {R.id.btn_drager_type, R.id.btn_hname, R.id.btn_date, R.id.btn_time,
                R.id.edit_floor, R.id.edit_arrive_name, R.id.edit_arrive_phone, R.id.edit_note}) {
            assertFalse(ac.findViewById(id).isEnabled());
        }
        assertEquals("V0003", text(ac, R.id.tv_vap_apply_no));
        assertEquals("呼吸器", text(ac, R.id.btn_drager_type));
        assertEquals("仁愛醫院", text(ac, R.id.btn_hname));
        assertEquals("5F", text(ac, R.id.edit_floor));
        assertEquals("王小明", text(ac, R.id.edit_arrive_name));
        assertEquals("2026-12-01", text(ac, R.id.btn_date));
        assertEquals("下午", text(ac, R.id.btn_time));
    }
}
