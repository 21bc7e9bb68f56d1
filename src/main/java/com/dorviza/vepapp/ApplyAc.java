/*
 * Drives a request form in two modes, picked by the launching intent. With no extras it starts a
 * new request, prefilled from the first DataMode.hopData entry and the contact saved in
 * AppPreferences. With extras it decodes the "caseData" JSON into a CaseListAllItem, locks every
 * input and hides the send button. The pick dialogs list whatever DataMode.vapTypeData and
 * DataMode.hopData hold when onCreate runs. Sending posts the form as JSON through
 * ConnectionManager, and the reply comes back through onConnectionResponse or onConnectionError,
 * both of which re-enable the send button.
 */
package com.dorviza.vepapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.ConnectionManager;
import com.dorviza.lib.ConnectionService;
import com.dorviza.lib.DataMode;
import com.dorviza.models.CaseListAllItem;
import com.dorviza.utils.JsonUtils;
import com.dorviza.utils.LogUtil;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * ConnectionManager calls back into this activity through the ConnectionListener methods once a
 * posted request finishes.
 */
public class ApplyAc extends BaseActivity implements ConnectionManager.ConnectionListener {

    private final String PAGE_TAG = "ApplyAc";

    private Button btn_back;
    private Button btn_send;
    private Button btn_date;
    private Button btn_time;
    private Button btn_hname;
    private Button btn_drager_type;
    private EditText edit_hnum;
    private EditText edit_floor;
    private EditText edit_arrive_name;
    private EditText edit_arrive_phone;
    private EditText edit_haddr;
    private EditText edit_note;
    private TextView tv_vap_apply_no;

    private AppPreferences appPerf;

    /**
     * Type names in vapTypeData order. The array is null when vapTypeData is null, and a slot
     * stays null when its entry fails to parse.
     */
    private String[] list_VapTypeItem;
    /**
     * HP names in DataMode.hopData order, so a dialog index also picks the matching hopData entry.
     * It is built only for a new request, so it stays null when viewing a case.
     */
    private String[] list_hopItem;

    /**
     * Maps each ParaCode to its ParaName. The map is read forward to show a case's type, and
     * backward through getKeyByValue to send the code of the picked name. A repeated ParaCode
     * keeps the last name.
     */
    private HashMap<String,String> VapTypeItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView; Android throws if a feature is
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_apply);
        appPerf = new AppPreferences(this);
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_date = (Button) findViewById(R.id.btn_date);
        btn_time = (Button) findViewById(R.id.btn_time);
        btn_hname = (Button) findViewById(R.id.btn_hname);
        btn_drager_type = (Button) findViewById(R.id.btn_drager_type);
        edit_hnum = (EditText) findViewById(R.id.edit_hnum);
        edit_haddr = (EditText) findViewById(R.id.edit_haddr);
        edit_floor = (EditText) findViewById(R.id.edit_floor);
        edit_arrive_name = (EditText) findViewById(R.id.edit_arrive_name);
        edit_arrive_phone = (EditText) findViewById(R.id.edit_arrive_phone);
        edit_note = (EditText) findViewById(R.id.edit_note);
        tv_vap_apply_no = (TextView) findViewById(R.id.tv_vap_apply_no);

        // Prefills the contact that the send button stores on each post; viewing a case overwrites
        // it with the case's own values.
        String name = appPerf.getStringForKey(BuildConfig.VEP_ARRIVE_NAME_KEY);
        String phone = appPerf.getStringForKey(BuildConfig.VEP_ARRIVE_PHONE_KEY);
        edit_arrive_name.setText(name);
        edit_arrive_phone.setText(phone);

        // Created before the type loop and the mode branch, both of which read it.
        VapTypeItemList = new HashMap<String,String>();

        Bundle extras = getIntent().getExtras();
        // The type map is filled before the mode branch because viewing a case needs it to turn
        // VapApplyType into a name.
        if (null != DataMode.vapTypeData) {
            int length_VapTypeItem = DataMode.vapTypeData.size();
            list_VapTypeItem = new String[length_VapTypeItem];
            for (int i=0; i<length_VapTypeItem; i++) {
                // A failing entry is logged and skipped on its own, leaving its slot in
                // list_VapTypeItem null.
                try {
                    JsonObject oVapTypeItem = DataMode.vapTypeData.get(i).getAsJsonObject();
                    list_VapTypeItem[i] = JsonUtils.GetAsString(oVapTypeItem.get("ParaName"));
                    VapTypeItemList.put(JsonUtils.GetAsString(oVapTypeItem.get("ParaCode")),JsonUtils.GetAsString(oVapTypeItem.get("ParaName")));
                } catch (Exception e) {
                    LogUtil.LOGE(PAGE_TAG,e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // Any extras bundle selects the read-only view, whatever keys it holds.
        if (null != extras) {
            try {
                // Inputs are locked before they are filled, so a parse failure below still leaves
                // a locked, partly filled form; only the back button stays usable.
                btn_send.setVisibility(View.GONE);
                btn_drager_type.setEnabled(false);
                btn_hname.setEnabled(false);
                edit_hnum.setEnabled(false);
                edit_haddr.setEnabled(false);
                edit_floor.setEnabled(false);
                edit_arrive_name.setEnabled(false);
                edit_arrive_phone.setEnabled(false);
                btn_date.setEnabled(false);
                btn_time.setEnabled(false);
                edit_note.setEnabled(false);

                String org = extras.getString("caseData");
                // Decodes the caller's case JSON; a missing or malformed value throws into the
                // catch below, which only logs.
                CaseListAllItem item = gson.fromJson(org, CaseListAllItem.class);

                btn_hname.setText(item.HPName);
                edit_hnum.setText(item.HPCode);
                edit_haddr.setText(item.HPAddress);
                edit_floor.setText(item.DeliveryFloor);
                edit_arrive_name.setText(item.ArriveName);
                edit_arrive_phone.setText(item.ArrivePhone);
                edit_note.setText(item.Remark);

                tv_vap_apply_no.setText(item.VapApplyNo);
                // An unknown code gives null, which the button shows as empty text.
                String typeFullName = VapTypeItemList.get(item.VapApplyType);
                btn_drager_type.setText(typeFullName);

                String arriveTime = item.ArriveDateTime;
                // ArriveDateTime must match this pattern, or parse throws and the date and time
                // buttons stay blank. Worked example: a value ending T13:00:00 gives hour 13 and
                // the afternoon label, while T00:00:00 gives 0 and the morning one, mirroring what
                // the send button writes.
                SimpleDateFormat oSdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date oDate = oSdf1.parse(arriveTime);
                SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat outputHour = new SimpleDateFormat("HH");
                String byDate = outputDate.format(oDate);
                btn_date.setText(byDate);
                String byHour = outputHour.format(oDate);
                Integer intHour = Integer.valueOf(byHour);
                if (intHour < 13) {
                    btn_time.setText("上午");
                } else {
                    btn_time.setText("下午");
                }

            } catch (Exception e) {
                LogUtil.LOGE(PAGE_TAG,e.getMessage());
                e.printStackTrace();
            }

        } else {
            // For a new request the first HP entry is preselected, so the code and address start
            // filled.
            if (null != DataMode.hopData) {
                int length_hopItem = DataMode.hopData.size();
                // An empty hopData leaves these fields blank and builds a zero-length pick list.
                if (length_hopItem > 0) {
                    JsonObject oHopItem = DataMode.hopData.get(0).getAsJsonObject();
                    btn_hname.setText(JsonUtils.GetAsString(oHopItem.get("HPName")));
                    edit_hnum.setText(JsonUtils.GetAsString(oHopItem.get("HPCode")));
                    edit_haddr.setText(JsonUtils.GetAsString(oHopItem.get("HPAddress")));
                }

                // One slot per hopData entry; an entry that fails to parse leaves its slot null.
                list_hopItem = new String[length_hopItem];
                for (int i = 0; i < length_hopItem; i++) {
                    try {
                        JsonObject oHopItem = DataMode.hopData.get(i).getAsJsonObject();
                        list_hopItem[i] = JsonUtils.GetAsString(oHopItem.get("HPName"));
                    } catch (Exception e) {
                        LogUtil.LOGE(PAGE_TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }

        // Only the name is shown here; its code is looked up from VapTypeItemList when sending.
        btn_drager_type.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ApplyAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("")
                        .setItems(list_VapTypeItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    btn_drager_type.setText(list_VapTypeItem[which]);

                                } catch (Exception e) {
                                    LogUtil.LOGE(PAGE_TAG,e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });


        btn_back.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_date.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });

        btn_time.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                // These labels must stay identical to the literals compared when sending and set
                // when viewing a case, or an afternoon choice would be read as morning.
                final String[] list_timeItem = {"上午","下午"};
                new AlertDialog.Builder(ApplyAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("")
                        .setItems(list_timeItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    btn_time.setText(list_timeItem[which]);
                                } catch (Exception e) {
                                    LogUtil.LOGE(PAGE_TAG,e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // The list index matches DataMode.hopData, so picking an entry also copies that entry's
        // code and address into the form.
        btn_hname.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ApplyAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("")
                        .setItems(list_hopItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    btn_hname.setText(list_hopItem[which]);
                                    // Re-reads DataMode.hopData at pick time, so the list must
                                    // keep the order it had when list_hopItem was built.
                                    JsonObject oHopItem = DataMode.hopData.get(which).getAsJsonObject();
                                    edit_hnum.setText(JsonUtils.GetAsString(oHopItem.get("HPCode")));
                                    edit_haddr.setText(JsonUtils.GetAsString(oHopItem.get("HPAddress")));
                                } catch (Exception e) {
                                    LogUtil.LOGE(PAGE_TAG,e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        btn_send.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Address, note and time are optional; a time left unset counts as morning when
                // the date-time is built.
                if (!TextUtils.isEmpty(edit_hnum.getText().toString())
                        && !TextUtils.isEmpty(edit_floor.getText().toString())
                        && !TextUtils.isEmpty(edit_arrive_name.getText().toString())
                        && !TextUtils.isEmpty(edit_arrive_phone.getText().toString())
                        && !TextUtils.isEmpty(btn_date.getText().toString())
                        && !TextUtils.isEmpty(btn_drager_type.getText().toString())) {
                    try {
                        // The user ID comes from the preference key "UserID", not from a
                        // BuildConfig key as the contact fields do.
                        String UserID = appPerf.getStringForKey("UserID");
                        JsonObject oJson = new JsonObject();
                        oJson.addProperty("UserID", UserID);
                        String fullName = btn_drager_type.getText().toString();
                        // Sends the code, not the shown name. A name missing from the map yields
                        // null, which Gson's addProperty stores as JSON null.
                        oJson.addProperty("VapApplyType", getKeyByValue(VapTypeItemList,fullName));
                        oJson.addProperty("HPCode", edit_hnum.getText().toString());
                        oJson.addProperty("DeliveryFloor", edit_floor.getText().toString());
                        // Count is sent as the string "1" on every request, though the case model
                        // holds it as an int.
                        oJson.addProperty("Count", "1");
                        oJson.addProperty("ArriveName", edit_arrive_name.getText().toString());
                        oJson.addProperty("ArrivePhone", edit_arrive_phone.getText().toString());

                        // The picked date is sent at T00:00:00 for the morning, or at T13:00:00 when
                        // the afternoon is picked, the first hour that shows as afternoon again.
                        oJson.addProperty("ArriveDateTime", btn_date.getText().toString()
                                + ("下午".equals(btn_time.getText().toString()) ? "T13:00:00" : "T00:00:00"));
                        oJson.addProperty("Remark", edit_note.getText().toString());

                        // Disabled before posting so a second tap cannot post twice; both
                        // connection callbacks turn it back on.
                        btn_send.setEnabled(false);
                        ConnectionManager.getInstance(ApplyAc.this).sendPost(ConnectionService.setVapApply, oJson, ApplyAc.this, true);

                        // The contact is saved right after posting, before any reply, so it is
                        // kept for the next form even if the request fails.
                        appPerf.setString(BuildConfig.VEP_ARRIVE_NAME_KEY,edit_arrive_name.getText().toString());
                        appPerf.setString(BuildConfig.VEP_ARRIVE_PHONE_KEY,edit_arrive_phone.getText().toString());

                    } catch (Exception e) {
                        LogUtil.LOGE(PAGE_TAG,e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(ApplyAc.this, "尚有欄位資料未填入", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Opens at today's date and writes the pick as yyyy-MM-dd, the form the send button extends
     * with a time of day; earlier dates are not blocked. Calendar and DatePicker both count months
     * from 0, so the month passes through unchanged.
     */
    private void showDatePickerDialog() {
        // 設置日期爲當前時間
        final Calendar cld = Calendar.getInstance();
        int year = cld.get(Calendar.YEAR);
        int month = cld.get(Calendar.MONTH);
        int day = cld.get(Calendar.DAY_OF_MONTH);
        // 實例化DatePickerDialog
        DatePickerDialog dateDialog = new DatePickerDialog(ApplyAc.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {
                // 設置當前時間爲選定的時間
                cld.set(year, month, dayOfMonth);
                SimpleDateFormat formattter = new SimpleDateFormat("yyyy-MM-dd");
                String ReserveDate = formattter.format(cld.getTime());
                btn_date.setText(ReserveDate);
            }
        }, year, month, day);
        dateDialog.show();
    }

    /**
     * Opens at the current time with a 12-hour dial, set by the false argument, and writes 24-hour
     * HH:mm text to the time button.
     */
    private void showTimePickerDialog() {
        // 設置日期爲當前時間
        final Calendar cld = Calendar.getInstance();
        int hourOfDay = cld.get(Calendar.HOUR_OF_DAY);
        int minute = cld.get(Calendar.MINUTE);
        // 實例化TimePickerDialog
        TimePickerDialog timeDialog = new TimePickerDialog(ApplyAc.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                // 設置當前時間
                cld.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cld.set(Calendar.MINUTE, minutes);
                SimpleDateFormat formattter = new SimpleDateFormat("HH:mm");
                String ReserveTime = formattter.format(cld.getTime());
                btn_time.setText(ReserveTime);
            }
        }, hourOfDay, minute, false);
        timeDialog.show();
    }

    // map to key by value
    private static <T, E> T getKeyByValue(HashMap<T, E> map, E value) {
        // Scans every entry and returns the first key whose value equals the argument, with
        // Objects.equals letting null match null. HashMap order is unspecified, so among duplicate
        // names any of their keys may come back. Returns null when nothing matches.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /////////// get data from server ///////////

    @Override
    public void onConnectionResponse(ConnectionService action, String msg, String data) {
        // Re-enabled first so the user can retry whatever the outcome.
        btn_send.setEnabled(true);
        // An empty data field is treated as a failed connection even when msg is set.
        if (!TextUtils.isEmpty(data)) {
            try {
                switch (action) {
                    case setVapApply:
                        // Only setVapApply is acted on, and any other action is ignored. The toast
                        // shows the server's message, not the response data.
                        Toast.makeText(ApplyAc.this, msg, Toast.LENGTH_LONG).show();
                        // The toast outlives the activity, so the server message stays visible
                        // after the screen closes.
                        finish();
                        break;
                }
            } catch (Exception e) {
                LogUtil.LOGE(PAGE_TAG,e.getMessage());
                e.printStackTrace();
                Toast.makeText(ApplyAc.this, "伺服器連線異常！！", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ApplyAc.this, "伺服器連線異常！！", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnectionError(ConnectionService action, String error) {
        // The form stays as filled, so the user can resend after reading the error.
        btn_send.setEnabled(true);
        Toast.makeText(ApplyAc.this, error, Toast.LENGTH_LONG).show();
    }
}
