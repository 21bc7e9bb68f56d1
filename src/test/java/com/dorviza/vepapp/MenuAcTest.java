package com.dorviza.vepapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorviza.lib.DataMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuAcTest {
    @Rule
    public final StandIn api = new StandIn();

    @Test
    public void menuLoadsListsAndShowsHcpOnlyTheReturnButton() throws Exception {
        MenuAc ac = api.menu("nurse", "HCP");

        assertEquals("博愛醫院", DataMode.hopHashMap.get("H002"));
        assertEquals(2, DataMode.hopData.size());
        assertEquals("呼吸器", DataMode.vapTypeData.get(1).getAsJsonObject().get("ParaName").getAsString());
        assertEquals("R02", DataMode.returnReasonData.get(1).getAsJsonObject().get("ParaCode").getAsString());
        assertEquals(View.GONE, ac.findViewById(R.id.btn_apply).getVisibility());
        assertEquals(View.GONE, ac.findViewById(R.id.btn_caselists).getVisibility());
        assertEquals(View.VISIBLE, ac.findViewById(R.id.btn_backdepot).getVisibility());

        ac.findViewById(R.id.btn_backdepot).performClick();
        assertEquals(BackDepotAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
        ac.onBackPressed();
        Intent login = shadowOf(ac).getNextStartedActivity();
        assertEquals(LoginAc.class.getName(), login.getComponent().getClassName());
        assertEquals(MenuAc.class.getName(), login.getStringExtra("ActFrom"));
    }
}
