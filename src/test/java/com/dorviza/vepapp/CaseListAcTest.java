/*
 * Checks CaseListAc, the list of filed applications, against the server that StandIn starts. Tests
 * file applications directly through StandIn.post and open the list either from the menu or
 * through CaseListSetAc's select-all. They read rows by asking the adapter for views. The tests
 * cover which rows the default list keeps, where tapping a row leads, and how pass and reject
 * decide a return and then open the menu.
 */
package com.dorviza.vepapp;

import static com.dorviza.vepapp.StandIn.RETURN;
import static com.dorviza.vepapp.StandIn.VAP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CaseListAcTest {
    @Rule
    public final StandIn api = new StandIn();

    /**
     * getView with a null convertView inflates a new row, so rows can be read without the ListView
     * laying out its children.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opening the list from the menu uses its default filter, unlike selectAll, which lists every
     * kind and status.
     */
    private ListView caseListFromMenu() throws Exception {
        MenuAc menu = api.menu("admin", "ADM");
        menu.findViewById(R.id.btn_caselists).performClick();
        return api.caseList(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void listShowsPendingReturnsOfLastMonth() throws Exception {
        // This files one device application and two returns, and one return is passed through
        // SetReturnApplyPass. The default list keeps only the one return still pending, so the
        // application and the decided return are left out.
        api.post("api/Apply/SetVapApply", VAP);
        api.post("api/Apply/SetReturnApply", RETURN);
        api.post("api/Apply/SetReturnApplyPass", "{\"SN\":\"2\",\"IsPassed\":\"true\"}");
        api.post("api/Apply/SetReturnApply", RETURN.replace("2F", "7F"));

        ListView list = caseListFromMenu();

        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("[回倉]", text(row, R.id.tv_apply_type));
        // The date column starts with today's local date, since the entries were filed just now.
        assertTrue(text(row, R.id.tv_date).startsWith(new SimpleDateFormat("yyyy-MM-dd ").format(new Date())));
        assertEquals("仁愛醫院", text(row, R.id.tv_name));
        assertEquals("申請人：王大明", text(row, R.id.tv_apply_name));
        assertEquals("審核狀態：未審核", text(row, R.id.tv_apply_status));

        // The list's context is the CaseListAc that holds it, so its buttons can be clicked
        // through it.
        Activity ac = (Activity) list.getContext();
        ac.findViewById(R.id.btn_search).performClick();
        assertEquals(CaseListSetAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
        ac.findViewById(R.id.btn_back).performClick();
        assertEquals(MenuAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingRowOpensItsApplication() throws Exception {
        String vapNo = api.post("api/Apply/SetVapApply", VAP).getAsString();
        String returnNo = api.post("api/Apply/SetReturnApply", RETURN).getAsString();
        // selectAll lists both kinds, including the device application that the default list
        // leaves out.
        ListView list = api.selectAll();
        Activity ac = (Activity) list.getContext();

        // No row order is assumed here, because each row is matched by the activity it opens.
        for (int i = 0; i < 2; i++) {
            row(list, i).findViewById(R.id.lay_detail).performClick();
            Intent detail = shadowOf(ac).getNextStartedActivity();
            // The tapped row's record travels as JSON in the caseData extra, which ApplyAc and
            // BackDepotAc show read-only.
            JsonObject caseData = JsonParser.parseString(detail.getStringExtra("caseData")).getAsJsonObject();
            if (detail.getComponent().getClassName().equals(ApplyAc.class.getName())) {
                assertEquals(vapNo, caseData.get("VapApplyNo").getAsString());
            } else {
                assertEquals(BackDepotAc.class.getName(), detail.getComponent().getClassName());
                assertEquals(returnNo, caseData.get("ReturnApplyNo").getAsString());
            }
        }
    }

    @Test
    public void passAndRejectDecideReturnsAndGoToMenu() throws Exception {
        api.post("api/Apply/SetReturnApply", RETURN);
        api.post("api/Apply/SetReturnApply", RETURN);
        ListView list = caseListFromMenu();
        Activity ac = (Activity) list.getContext();

        // Row 0 is passed and row 1 rejected, and selectAll below shows them in that order with
        // both buttons hidden.
        decide(ac, row(list, 0), R.id.lay_pass, "審核通過");
        decide(ac, row(list, 1), R.id.lay_reject, "審核不通過");

        ListView all = api.selectAll();
        for (int i = 0; i < 2; i++) {
            View row = row(all, i);
            assertEquals(i == 0 ? "審核狀態：通過" : "審核狀態：不通過", text(row, R.id.tv_apply_status));
            assertEquals(View.GONE, row.findViewById(R.id.lay_pass).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.lay_reject).getVisibility());
        }
    }

    /** Taps pass or reject on the row, then 確定, and waits for the server's message and the menu. */
    private void decide(Activity ac, View row, int button, String message) throws Exception {
        row.findViewById(button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog puts 確定 on the negative button, so that is the button tapped.
        assertEquals("確定", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs what the click posted, and await then polls until the server's message is
        // toasted.
        shadowOf(Looper.getMainLooper()).idle();
        api.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // Each decision opens MenuAc, so the test reads results through a fresh selectAll rather
        // than the old rows.
        assertEquals(MenuAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
    }
}
