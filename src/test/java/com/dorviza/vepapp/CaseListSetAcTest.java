/*
 * Checks that CaseListSetAc's search opens CaseListAc for the chosen kind, and that select-all
 * merges both kinds in a fixed order. The test files three returns and one device application
 * through StandIn.post and decides two of the returns. The expected array spells out the order:
 * the return filed after the pause comes first, then the pending application, then the passed and
 * the rejected return.
 */
package com.dorviza.vepapp;

import static com.dorviza.vepapp.ApplyAcTest.pick;
import static com.dorviza.vepapp.CaseListAcTest.row;
import static com.dorviza.vepapp.CaseListAcTest.text;
import static com.dorviza.vepapp.StandIn.RETURN;
import static com.dorviza.vepapp.StandIn.VAP;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaseListSetAcTest {
    @Rule
    public final StandIn api = new StandIn();

    @Test
    public void searchShowsChosenListAndSelectAllMergesSorted() throws Exception {
        api.post("api/Apply/SetReturnApply", RETURN);
        api.post("api/Apply/SetReturnApply", RETURN);
        api.post("api/Apply/SetReturnApplyPass", "{\"SN\":\"1\",\"IsPassed\":\"false\"}");
        api.post("api/Apply/SetReturnApplyPass", "{\"SN\":\"2\",\"IsPassed\":\"true\"}");
        api.post("api/Apply/SetVapApply", VAP);
        Thread.sleep(1100); // CreateDate has whole seconds: the next one is newer
        api.post("api/Apply/SetReturnApply", RETURN);
        // menu is called only to store the ADM user and load the lists that the type picker reads.
        api.menu("admin", "ADM");

        CaseListSetAc set = Robolectric.buildActivity(CaseListSetAc.class).setup().get();
        // Type item 0 picks device applications, so the search list holds the single entry marked
        // [申請].
        pick(set, R.id.btn_type, 0);
        set.findViewById(R.id.btn_search).performClick();
        Intent search = shadowOf(set).getNextStartedActivity();
        ListView vapList = api.caseList(search);
        assertEquals(1, vapList.getAdapter().getCount());
        assertEquals("[申請]", text(row(vapList, 0), R.id.tv_apply_type));

        ListView all = api.selectAll();
        // Each expected entry is the row's kind followed by its status text, with the 審核狀態： prefix
        // removed.
        String[] expected = {"[回倉]未審核", "[申請]未審核", "[回倉]通過", "[回倉]不通過"};
        assertEquals(expected.length, all.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = row(all, i);
            assertEquals(expected[i], text(row, R.id.tv_apply_type) + text(row, R.id.tv_apply_status).replace("審核狀態：", ""));
        }
    }
}
