/*
 * Drives BackDepotAc under Robolectric against the server that StandIn starts, reusing
 * ApplyAcTest's helpers. One test fills in a return, sends it, and finds it in ReturnApplyList
 * through allApplications. Another checks that caseData makes every input read-only, the scan
 * button included. The last checks the barcode buttons: a toast when the device has no camera, and
 * a scan result written into the token field.
 */
package com.dorviza.vepapp;

import static com.dorviza.vepapp.ApplyAcTest.pick;
import static com.dorviza.vepapp.ApplyAcTest.text;
import static com.dorviza.vepapp.ApplyAcTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.dorviza.lib.DataMode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackDepotAcTest {
    @Rule
    public final StandIn api = new StandIn();

    @Test
    public void sendFilesReturnApplication() throws Exception {
        // menu waits until the reason, type and hospital lists are loaded, and the pickers here
        // are filled from those lists.
        MenuAc menu = api.menu("admin", "ADM");
        menu.findViewById(R.id.btn_backdepot).performClick();
        BackDepotAc ac = Robolectric.buildActivity(BackDepotAc.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        type(ac, R.id.edit_dv_token, "DV-1001");
        // Item 1 of the reason list is sent as R02, and item 1 of the hospital list as H002, as
        // the assertions below show.
        pick(ac, R.id.btn_backtype, 1);
        pick(ac, R.id.btn_hname, 1);
        pick(ac, R.id.btn_date, 0);
        // As in ApplyAcTest, time item 1 becomes hour 13 in ArriveDateTime.
        pick(ac, R.id.btn_time, 1);
        type(ac, R.id.edit_floor, "B1");
        type(ac, R.id.edit_arrive_name, "李四");
        type(ac, R.id.edit_arrive_phone, "0922");
        ac.findViewById(R.id.btn_send).performClick();
        // Waiting for isFinishing covers the background request, since the screen closes only
        // after sending.
        api.await(ac::isFinishing);

        // Only the first entry of ReturnApplyList is read. Its number is checked against the
        // success toast below.
        JsonObject filed = api.allApplications().getAsJsonArray("ReturnApplyList").get(0).getAsJsonObject();
        assertEquals("DV-1001", filed.get("VapCode").getAsString());
        assertEquals("R02", filed.get("ReturnReason").getAsString());
        assertEquals("H002", filed.get("HPCode").getAsString());
        assertEquals("2026-12-24T13:00:00", filed.get("ArriveDateTime").getAsString());
        assertEquals("申請成功，單號 " + filed.get("ReturnApplyNo").getAsString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void caseDataIsShownReadOnly() {
        // The reasons are set by hand because no menu is opened, and code R2 maps to the name of
        // the second entry.
        DataMode.returnReasonData = JsonParser.parseString(
                "[{\"ParaCode\":\"R1\",\"ParaName\":\"故障\"},{\"ParaCode\":\"R2\",\"ParaName\":\"結案\"}]").getAsJsonArray();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackDepotAc.class);
        intent.putExtra("caseData", "{\"SN\":4,\"HPCode\":\"H02\",\"HPName\":\"博愛醫院\",\"VapCode\":\"DV-77\","
                + "\"ReturnReason\":\"R2\",\"ReturnApplyNo\":\"R0004\",\"ArriveName\":\"李四\","
                + "\"ArriveDateTime\":\"2026-11-30T09:00:00\"}");
        BackDepotAc ac = Robolectric.buildActivity(BackDepotAc.class, intent).setup().get();

        assertEquals(View.GONE, ac.findViewById(R.id.btn_send).getVisibility());
        // The 1D scan button is disabled too, so a scan cannot overwrite the token shown from
        // caseData.
        for (int id : new int[] {R.id.edit_dv_token, R.id.btn_backtype, R.id.btn_hname, R.id.btn_oneD,
                R.id.btn_date, R.id.btn_time, R.id.edit_floor, R.id.edit_arrive_name}) {
            assertFalse(ac.findViewById(id).isEnabled());
        }
        assertEquals("DV-77", text(ac, R.id.edit_dv_token));
        assertEquals("結案", text(ac, R.id.btn_backtype));
        assertEquals("博愛醫院", text(ac, R.id.btn_hname));
        assertEquals("李四", text(ac, R.id.edit_arrive_name));
        assertEquals("R0004", text(ac, R.id.tv_return_apply_no));
        assertEquals("2026-11-30", text(ac, R.id.btn_date));
        // Hour 09 shows as the morning slot.
        assertEquals("上午", text(ac, R.id.btn_time));
    }

    @Test
    public void scannerResultFillsTokenAndNoCameraToasts() {
        // Opening the screen requests the camera permission at once, before any button is tapped.
        BackDepotAc ac = Robolectric.buildActivity(BackDepotAc.class).setup().get();
        ShadowActivity shadow = shadowOf(ac);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // With the camera feature reported absent, the 1D button only toasts and starts nothing.
        shadowOf(ac.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        ac.findViewById(R.id.btn_oneD).performClick();
        assertEquals("裝置無鏡頭！", ShadowToast.getTextOfLatestToast());

        shadowOf(ac.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With a camera present, the QR button starts a scan for a result with IntentIntegrator's
        // request code. Its intent must resolve to the library's CaptureActivity.
        ac.findViewById(R.id.btn_qrcode).performClick();
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), ac.getPackageManager().resolveActivity(scan.intent, 0).activityInfo.name);
        // Building CaptureActivity from that intent checks that the scanner layout inflates with
        // this app's resources.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        assertNotNull(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
        // receiveResult delivers the reply to onActivityResult, and the SCAN_RESULT extra with
        // RESULT_OK fills the token field.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "DV-0042"));
        assertEquals("DV-0042", text(ac, R.id.edit_dv_token));
    }
}
