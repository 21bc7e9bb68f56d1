/*
 * Screen for one return application, which works in two modes depending on whether the launching
 * intent carries extras. With no extras it is an editable form. The HP choices come from
 * DataMode.hopData and the return reasons from DataMode.returnReasonData, and the token can be
 * typed or scanned from a QR or one-dimensional barcode. btn_send then checks the required fields
 * and posts them as JSON through ConnectionManager with setReturnApply. With extras, the
 * "caseData" JSON is parsed into a CaseListAllItem and shown read-only with btn_send hidden. The
 * answer arrives in onConnectionResponse or onConnectionError, and the arrive name and phone
 * persist in AppPreferences between visits.
 */
package com.dorviza.vepapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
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
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BackDepotAc extends BaseActivity implements ConnectionManager.ConnectionListener {

    /**
     * Tag passed to LogUtil.LOGE by every catch block in this class.
     */
    private final String PAGE_TAG = "BackDepotAc";
    private Button btn_time;
    private Button btn_hname;
    private Button btn_oneD;
    private Button btn_qrcode;
    private Button btn_send;
    private Button btn_back;
    private Button btn_backtype;
    private Button btn_date;

    /**
     * Replaced by a new IntentIntegrator on each press of a scan button; the scan result comes
     * back through onActivityResult.
     */
    private IntentIntegrator scanIntegrator;
    private EditText edit_dv_token;
    private EditText edit_hnum;
    private EditText edit_haddr;
    private EditText edit_floor;
    private EditText edit_arrive_name;
    private EditText edit_arrive_phone;
    private EditText edit_note;
    private TextView tv_return_apply_no;

    /**
     * HPName of each DataMode.hopData entry in the same order, so an index picked in the dialog
     * also indexes hopData. Built only in editable mode and left null when hopData is null.
     */
    private String[] list_hopItem;
    /**
     * ParaName of each return reason, index-aligned with DataMode.returnReasonData; a slot whose
     * entry throws while being read stays null.
     */
    private String[] list_backtypeItme;
    /**
     * Maps ParaCode to ParaName. Read-only mode uses it to turn a stored code into the label
     * shown, and sending uses getKeyByValue to turn the label on btn_backtype back into its code.
     * A repeated ParaCode keeps only its last name.
     */
    private HashMap<String, String> BackTypeItemList;
    /**
     * Raw JSON from the "caseData" extra, assigned only in read-only mode.
     */
    private String caseData;

    private AppPreferences appPerf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_backdepot);
        BackTypeItemList = new HashMap<String, String>();
        appPerf = new AppPreferences(this);

        btn_oneD = (Button) findViewById(R.id.btn_oneD);
        btn_qrcode = (Button) findViewById(R.id.btn_qrcode);
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_back = (Button) findViewById(R.id.btn_back);

        btn_date = (Button) findViewById(R.id.btn_date);
        btn_time = (Button) findViewById(R.id.btn_time);
        btn_hname = (Button) findViewById(R.id.btn_hname);
        edit_dv_token = (EditText) findViewById(R.id.edit_dv_token);
        btn_backtype = (Button) findViewById(R.id.btn_backtype);
        edit_hnum = (EditText) findViewById(R.id.edit_hnum);
        edit_haddr = (EditText) findViewById(R.id.edit_haddr);
        edit_floor = (EditText) findViewById(R.id.edit_floor);
        edit_arrive_name = (EditText) findViewById(R.id.edit_arrive_name);
        edit_arrive_phone = (EditText) findViewById(R.id.edit_arrive_phone);
        edit_note = (EditText) findViewById(R.id.edit_note);
        tv_return_apply_no = (TextView) findViewById(R.id.tv_return_apply_no);

        // Prefills the values saved by the last send; the read-only branch below overwrites them
        // with the stored case's own values.
        edit_arrive_name.setText(appPerf.getStringForKey(BuildConfig.RTN_ARRIVE_NAME_KEY));
        edit_arrive_phone.setText(appPerf.getStringForKey(BuildConfig.RTN_ARRIVE_PHONE_KEY));

        Bundle extras = getIntent().getExtras();

        //initial back type
        if (DataMode.returnReasonData != null) {
            int dataSize = DataMode.returnReasonData.size();
            list_backtypeItme = new String[dataSize];

            for (int i = 0; i < dataSize; i++) {
                try {
                    JsonObject eachData = DataMode.returnReasonData.get(i).getAsJsonObject();
                    list_backtypeItme[i] = JsonUtils.GetAsString(eachData.get("ParaName"));
                    BackTypeItemList.put(JsonUtils.GetAsString(eachData.get("ParaCode")),JsonUtils.GetAsString(eachData.get("ParaName")));
                } catch (Exception e) {
                    LogUtil.LOGE(PAGE_TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // Any extras bundle, even one without "caseData", selects read-only mode.
        if (extras != null) {
            try {
                // Send is hidden and every input is disabled, so a stored case can be viewed but
                // not changed or resent.
                btn_send.setVisibility(View.GONE);

                //disable inputs
                edit_dv_token.setEnabled(false);
                btn_backtype.setEnabled(false);
                btn_hname.setEnabled(false);
                btn_oneD.setEnabled(false);
                btn_qrcode.setEnabled(false);
                edit_hnum.setEnabled(false);
                edit_haddr.setEnabled(false);
                edit_floor.setEnabled(false);
                edit_arrive_name.setEnabled(false);
                edit_arrive_phone.setEnabled(false);
                btn_date.setEnabled(false);
                btn_time.setEnabled(false);
                edit_note.setEnabled(false);

                caseData  = extras.getString("caseData");
                CaseListAllItem itemdata = gson.fromJson(caseData, CaseListAllItem.class);

                edit_dv_token.setText(itemdata.VapCode);

                // HashMap.get returns null for a ReturnReason code that is not among the loaded
                // reasons.
                String backType = BackTypeItemList.get(itemdata.ReturnReason);
                btn_backtype.setText(backType);
                btn_hname.setText(itemdata.HPName);
                edit_hnum.setText(itemdata.HPCode);
                edit_haddr.setText(itemdata.HPAddress);
                edit_floor.setText(itemdata.DeliveryFloor);
                edit_arrive_name.setText(itemdata.ArriveName);
                edit_arrive_phone.setText(itemdata.ArrivePhone);
                edit_note.setText(itemdata.Remark);
                tv_return_apply_no.setText(itemdata.ReturnApplyNo);

                // Every text field is filled before this point, so a failure parsing
                // ArriveDateTime only leaves btn_date and btn_time with their layout text.
                String ArriveDateTime = itemdata.ArriveDateTime;
                SimpleDateFormat orgFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date ArriveDate = orgFormat.parse(ArriveDateTime);

                SimpleDateFormat ofmDate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat ofmTime = new SimpleDateFormat("HH");

                String dateText = ofmDate.format(ArriveDate);
                btn_date.setText(dateText);
                // Hours 0 to 12 show 上午 and 13 to 23 show 下午. For example "T12:30:00" gives 12 and
                // 上午, while "T13:00:00" gives 13 and 下午, which matches the suffix a send writes
                // for 下午.
                Integer HourInt = Integer.valueOf(ofmTime.format(ArriveDate));
                if(HourInt < 13){
                    btn_time.setText("上午");
                }else{
                    btn_time.setText("下午");
                }
            } catch (Exception e) {
                LogUtil.LOGE(PAGE_TAG, e.getMessage());
                e.printStackTrace();
            }
        } else {
            try {
                // The first entry prefills HP name, code and address so the form starts on a
                // complete choice. An exception while building list_hopItem is caught below and
                // leaves the remaining slots null.
                if (DataMode.hopData != null) {
                    int dataSize = DataMode.hopData.size();
                    if(dataSize > 0){
                        JsonObject firstEachData = DataMode.hopData.get(0).getAsJsonObject();
                        btn_hname.setText(JsonUtils.GetAsString(firstEachData.get("HPName")));
                        edit_hnum.setText(JsonUtils.GetAsString(firstEachData.get("HPCode")));
                        edit_haddr.setText(JsonUtils.GetAsString(firstEachData.get("HPAddress")));
                    }

                    list_hopItem = new String[dataSize];
                    for (int i = 0; i < dataSize; i++) {
                        JsonObject eachData = DataMode.hopData.get(i).getAsJsonObject();
                        // Calls getAsString directly rather than JsonUtils.GetAsString, so an
                        // entry without HPName throws here and ends the loop at that index.
                        list_hopItem[i] = eachData.get("HPName").getAsString();
                    }
                }
            } catch (Exception e) {
                LogUtil.LOGE(PAGE_TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        btn_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are the same two labels the read-only fill and the send path compare
                // against, so the pick here decides whether the T00:00:00 or T13:00:00 suffix is
                // sent.
                final String[] list_timeItem = new String[]{"上午", "下午"};
                new AlertDialog.Builder(BackDepotAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("")
                        .setItems(list_timeItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    btn_time.setText(list_timeItem[which]);
                                } catch (Exception e) {
                                    LogUtil.LOGE(PAGE_TAG, e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            }
        });

        btn_qrcode = (Button) findViewById(R.id.btn_qrcode);
        btn_qrcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isCameraAvailable()) {
                    scanIntegrator = new IntentIntegrator(BackDepotAc.this);
                    // Limited to QR codes; btn_oneD uses the one-dimensional formats instead, and
                    // both results land in edit_dv_token.
                    scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                    scanIntegrator.setPrompt("請掃描");
                    scanIntegrator.setBeepEnabled(true);
                    // 300000 ms, so the scanner screen gives up after five minutes.
                    scanIntegrator.setTimeout(300000L);
                    scanIntegrator.setOrientationLocked(false);
                    scanIntegrator.initiateScan();
                } else {
                    Toast.makeText(BackDepotAc.this, "裝置無鏡頭！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_oneD = (Button) findViewById(R.id.btn_oneD);
        btn_oneD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isCameraAvailable()) {
                    scanIntegrator = new IntentIntegrator(BackDepotAc.this);
                    scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                    scanIntegrator.setPrompt("請掃描");
                    scanIntegrator.setBeepEnabled(true);
                    scanIntegrator.setTimeout(300000L);
                    scanIntegrator.setOrientationLocked(false);
                    scanIntegrator.initiateScan();
                } else {
                    Toast.makeText(BackDepotAc.this, "裝置無鏡頭！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only these seven fields are required; edit_haddr, edit_note and btn_time may be
                // empty. TextUtils.isEmpty checks only length, so text of spaces passes.
                if (!TextUtils.isEmpty(edit_dv_token.getText().toString()) &&
                        !TextUtils.isEmpty(btn_backtype.getText().toString()) &&
                        !TextUtils.isEmpty(edit_hnum.getText().toString()) &&
                        !TextUtils.isEmpty(edit_floor.getText().toString()) &&
                        !TextUtils.isEmpty(edit_arrive_name.getText().toString()) &&
                        !TextUtils.isEmpty(edit_arrive_phone.getText().toString()) &&
                        !TextUtils.isEmpty(btn_date.getText().toString())) {

                    try {
                        String account = appPerf.getStringForKey("UserID");
                        JsonObject eachData = new JsonObject();

                        eachData.addProperty("UserID", account);
                        eachData.addProperty("VapCode",edit_dv_token.getText().toString());
                        // Sends the code rather than the label. getKeyByValue reverse-looks-up the
                        // text on btn_backtype and yields null if that text matches no loaded
                        // name.
                        eachData.addProperty("ReturnReason",getKeyByValue(BackTypeItemList, btn_backtype.getText().toString()));
                        eachData.addProperty("HPCode",edit_hnum.getText().toString());
                        eachData.addProperty("DeliveryFloor",edit_floor.getText().toString());
                        // Each application is posted with a fixed count of one.
                        eachData.addProperty("Count","1");
                        eachData.addProperty("ArriveName",edit_arrive_name.getText().toString());
                        eachData.addProperty("ArrivePhone",edit_arrive_phone.getText().toString());
                        eachData.addProperty("Remark",edit_note.getText().toString());

                        // "yyyy-MM-dd" plus "T00:00:00" for 上午, or "T13:00:00" when 下午 is
                        // picked on btn_time, the first hour that shows as 下午 again.
                        String sendDate = "";
                        // btn_date already holds yyyy-MM-dd text, either from showDatePickerDialog
                        // or from the read-only fill, so it is appended unchanged.
                        sendDate  += btn_date.getText().toString();
                        sendDate  += "下午".equals(btn_time.getText().toString()) ? "T13:00:00" : "T00:00:00";
                        eachData.addProperty("ArriveDateTime",sendDate);
                        ConnectionService service = ConnectionService.setReturnApply;
                        // Stays disabled until onConnectionResponse or onConnectionError turns it
                        // back on, so a second tap cannot post the same application twice. The
                        // catch below re-enables it if building or sending throws first.
                        btn_send.setEnabled(false);
                        ConnectionManager.getInstance(BackDepotAc.this).sendPost(service, eachData, BackDepotAc.this, true);
                        // Saved as soon as sendPost returns, whatever the server later answers;
                        // onCreate reads these keys back to prefill the next form.
                        appPerf.setString(BuildConfig.RTN_ARRIVE_NAME_KEY, edit_arrive_name.getText().toString());
                        appPerf.setString(BuildConfig.RTN_ARRIVE_PHONE_KEY, edit_arrive_phone.getText().toString());
                    } catch (Exception e) {
                        btn_send.setEnabled(true);
                        LogUtil.LOGE(PAGE_TAG, e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(BackDepotAc.this, "尚有欄位資料未填入", Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_hname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(BackDepotAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("")
                        .setItems(list_hopItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // which indexes both list_hopItem and DataMode.hopData,
                                    // because the list was built from hopData in order.
                                    btn_hname.setText(list_hopItem[which]);
                                    JsonObject eachData = DataMode.hopData.get(which).getAsJsonObject();
                                    edit_hnum.setText(JsonUtils.GetAsString(eachData.get("HPCode")));
                                    edit_haddr.setText(JsonUtils.GetAsString(eachData.get("HPAddress")));
                                } catch (Exception e) {
                                    LogUtil.LOGE(PAGE_TAG, e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        btn_backtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(BackDepotAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("")
                        .setItems(list_backtypeItme, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    btn_backtype.setText(list_backtypeItme[which]);
                                } catch (Exception e) {
                                    LogUtil.LOGE(PAGE_TAG, e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // Requested with code 1 whenever the permission is not yet granted at creation; the scan
        // buttons themselves check only that camera hardware exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only scanner results are handled here; other request codes are ignored. A null parse
        // result shows an error toast, while null or empty contents leave the current token
        // untouched.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult == null) {
                Log.d("LOGTAG", "COULD NOT GET A GOOD RESULT.");
                super.onActivityResult(requestCode, resultCode, intent);
                Toast.makeText(getApplicationContext(), "掃描發生錯誤", Toast.LENGTH_LONG).show();
                return;
            }
            if (scanningResult.getContents() != null) {
                String scanContent = scanningResult.getContents();
                if (!scanContent.equals("")) {
                    edit_dv_token.setText(scanContent);
                }
            }
        }
    }

    public boolean isCameraAvailable() {
        // check to see if the Android device has a camera
        return (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }

    public void showDatePickerDialog() {

        // The dialog opens on today's date, and the same Calendar is then set to the picked date.
        // The picker's zero-based month feeds Calendar directly, so month index 0, day 5 formats
        // as "-01-05".
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                c.set(year, month, dayOfMonth);
                String dateFormat = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                String dateText = sdf.format(c.getTime());

                btn_date.setText(dateText);
            }
        }, year, month, day);


        datePickerDialog.show();
    }

    public void showTimePickerDialog() {
        // Get Current Time
        Calendar c = Calendar.getInstance();
        // Opens on the current time in 12-hour display, since the last argument is false. The text
        // is written in 24-hour HH:mm form, so 2:05 PM becomes "14:05".
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                String dateFormat = "HH:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                String dateText = sdf.format(c.getTime());
                btn_time.setText(dateText);
            }
        }, hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * Linear scan that returns the key of the first entry whose value equals value (Objects.equals
     * tolerates nulls), or null when none does. When several keys share a value, HashMap iteration
     * order decides which one is returned.
     */
    public static <T, E> T getKeyByValue(HashMap<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onConnectionResponse(ConnectionService service, String message, String resp) {
        // Re-enabled before anything else so the form can be sent again whatever the outcome.
        btn_send.setEnabled(true);
        // A null or empty resp counts as a connection failure. A non-empty one for setReturnApply
        // shows the server's message and closes the screen, and other services are ignored.
        if (!TextUtils.isEmpty(resp)) {
            try {
                switch (service) {
                    case setReturnApply:
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtil.LOGE(PAGE_TAG, e.getMessage());
                e.printStackTrace();
                Toast.makeText(this, "伺服器連線異常！！", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "伺服器連線異常！！", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnectionError(ConnectionService service, String message) {
        btn_send.setEnabled(true);
        // The form stays open with its input, so the user can send again after reading the
        // message.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
