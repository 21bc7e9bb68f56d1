/*
 * Drives ApplyAc under Robolectric against the local server that the StandIn rule starts for each
 * test. One test fills the form reached from MenuAc and shows that an empty field blocks sending.
 * It then sends and reads the filed application back from the server. The other test opens ApplyAc
 * with caseData and checks that the fields are shown but disabled. The static helpers text, type
 * and pick are also used by the other screen tests.
 */
package com.dorviza.vepapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorviza.lib.DataMode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplyAcTest {

    /**
     * A new StandIn for each test starts the server and points vms.url at it, then clears the
     * property and stops the server afterwards.
     */
    @Rule
    public final StandIn api = new StandIn();

    static String text(Activity ac, int id) {
        return ((TextView) ac.findViewById(id)).getText().toString();
    }

    static void type(Activity ac, int id, String text) {
        ((TextView) ac.findViewById(id)).setText(text);
    }

    /** Opens the picker behind the button and picks the item or, for a date picker, 2026-12-24. */
    static void pick(Activity ac, int id, int which) {
        // The click opens the picker, and getLatestDialog then takes it as the newest dialog
        // shown.
        ac.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 11 is the twelfth month. Idling afterwards runs
        // whatever the positive click posted before the caller reads the form.
        if (dialog instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog).updateDate(2026, 11, 24);
            ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            // Every other picker is an item list, and which is the zero-based item index.
            shadowOf((AlertDialog) dialog).clickOnItem(which);
        }
    }

    @Test
    public void sendFilesVapApplicationAndMissingFieldSendsNothing() throws Exception {
        // menu stores an ADM user and waits until MenuAc has loaded the lists that the pickers
        // below draw from.
        MenuAc menu = api.menu("admin", "ADM");
        menu.findViewById(R.id.btn_apply).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Building ApplyAc from the intent that MenuAc started keeps any extras the menu passed.
        ApplyAc ac = Robolectric.buildActivity(ApplyAc.class, intent).setup().get();
        assertEquals("仁愛醫院", text(ac, R.id.btn_hname));

        // Type item 1 is filed as V02, and time item 1 becomes hour 13 in ArriveDateTime, as the
        // assertions below show.
        pick(ac, R.id.btn_drager_type, 1);
        pick(ac, R.id.btn_date, 0);
        pick(ac, R.id.btn_time, 1);
        type(ac, R.id.edit_arrive_name, "王小明");
        type(ac, R.id.edit_arrive_phone, "0912345678");
        ac.findViewById(R.id.btn_send).performClick();
        // The floor is still empty here, so send must stop at the toast. The single entry found
        // later proves this tap filed nothing.
        assertEquals("尚有欄位資料未填入", ShadowToast.getTextOfLatestToast());

        type(ac, R.id.edit_floor, "5F");
        ac.findViewById(R.id.btn_send).performClick();
        // Sending happens in the background, and the test waits until ApplyAc finishes.
        api.await(ac::isFinishing);

        JsonArray filed = api.allApplications().getAsJsonArray("VapApplyList");
        assertEquals(1, filed.size());
        JsonObject vap = filed.get(0).getAsJsonObject();
        assertEquals("V02", vap.get("VapApplyType").getAsString());
        assertEquals("H001", vap.get("HPCode").getAsString());
        assertEquals("2026-12-24T13:00:00", vap.get("ArriveDateTime").getAsString());
        // The success toast carries the number the server assigned, read back from the filed
        // entry.
        assertEquals("申請成功，單號 " + vap.get("VapApplyNo").getAsString(), ShadowToast.getTextOfLatestToast());

        // A new ApplyAc opened without extras still shows the contact name and phone from the form
        // that was sent.
        ApplyAc next = Robolectric.buildActivity(ApplyAc.class).setup().get();
        assertEquals("王小明", text(next, R.id.edit_arrive_name));
        assertEquals("0912345678", text(next, R.id.edit_arrive_phone));
    }

    @Test
    public void caseDataIsShownReadOnly() {
        // The type list is set by hand because this test opens no menu. The caseData code V2 is
        // looked up there to show its name.
        DataMode.vapTypeData = JsonParser.parseString(
                "[{\"ParaCode\":\"V1\",\"ParaName\":\"氧氣機\"},{\"ParaCode\":\"V2\",\"ParaName\":\"呼吸器\"}]").getAsJsonArray();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyAc.class);
        intent.putExtra("caseData", "{\"SN\":3,\"HPCode\":\"H01\",\"HPName\":\"仁愛醫院\",\"DeliveryFloor\":\"5F\","
                + "\"ArriveName\":\"王小明\",\"ArrivePhone\":\"0912\",\"ArriveDateTime\":\"2026-12-01T14:00:00\","
                + "\"VapApplyNo\":\"V0003\",\"VapApplyType\":\"V2\"}");
        ApplyAc ac = Robolectric.buildActivity(ApplyAc.class, intent).setup().get();

        // With caseData the screen is view-only, so send is hidden and each listed input is
        // disabled.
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
        // The date part of ArriveDateTime fills the date button, and hour 14 shows as the
        // afternoon slot.
        assertEquals("2026-12-01", text(ac, R.id.btn_date));
        assertEquals("下午", text(ac, R.id.btn_time));
    }
}
