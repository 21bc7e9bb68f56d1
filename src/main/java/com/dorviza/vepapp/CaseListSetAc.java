/*
 * Collects filters for a case-list query (apply type, approval status, hospital and a date range)
 * and hands them to CaseListAc as a JSON string in the "sendData" extra, then closes itself.
 * Hospital choices come from the shared DataMode.hopData array, which is read once in onCreate, so
 * the names and HPCode values match whatever that array holds when this screen opens. The date
 * buttons both display the range and store it: the search handler reads their text back into
 * StartDate and EndDate. A second button ignores the filters and sends a fixed query over the last
 * month with an empty type and hospital and ApproveFlag "0".
 */
package com.dorviza.vepapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.ConnectionManager;
import com.dorviza.lib.ConnectionService;
import com.dorviza.lib.DataMode;
import com.dorviza.utils.JsonUtils;
import com.dorviza.utils.LogUtil;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CaseListSetAc extends BaseActivity implements ConnectionManager.ConnectionListener {
	/**
	 * Tag passed to LogUtil for every error logged in this screen.
	 */
	private final String PAGE_TAG = "CaseListSetAc";
	private Button btn_back, btn_type, btn_approve, btn_hname, btn_sdate,
			btn_edate, btn_selectall, btn_search;
	/**
	 * applyType is the index chosen in the type dialog, and approveFlag is the status code sent to
	 * the server; both start at 1 and change only through their dialogs.
	 */
	private int applyType, approveFlag;
	/**
	 * HPCode of the selected hospital; it stays null when hopData is null or empty.
	 */
	private String hpCode;
	/**
	 * Hospital names in the same order as DataMode.hopData, so a dialog index maps straight back
	 * to the matching HPCode.
	 */
	private String[] list_hopItem;
	private AppPreferences appPerf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_castlistset);
		appPerf = new AppPreferences(this);
		
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_type = (Button)findViewById(R.id.btn_type);
		btn_approve = (Button)findViewById(R.id.btn_approve);
		btn_hname = (Button)findViewById(R.id.btn_hname);
		btn_sdate = (Button)findViewById(R.id.btn_sdate);
		btn_edate = (Button)findViewById(R.id.btn_edate);
		btn_search = (Button)findViewById(R.id.btn_search);
		btn_selectall = (Button)findViewById(R.id.btn_select_all);
		
		btn_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_sdate.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Type 0 targets the start-date button; any other value targets the end-date
				// button in showDatePickerDialog.
				showDatePickerDialog(0);
			}
		});
		
		btn_edate.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				showDatePickerDialog(1);
			}
		});
		
		applyType = 1; // 0->申請(Vap), 1->回庫(Return)
		approveFlag = 1; // 1->未審核, 2->通過, 3->不通過
		btn_type.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				final String[] list_Item = {"申請", "回庫"};

				new AlertDialog.Builder(CaseListSetAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
			    .setTitle("")
			    .setItems(list_Item, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	btn_type.setText(list_Item[which]);
			        	// The dialog index is stored directly, so item 0 gives applyType 0 and
			        	// item 1 gives applyType 1.
			        	applyType = which;
			        }
			    })
			    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			    })
			    .show();
			}
		});
		
		btn_approve.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				final String[] list_Item = {"未審核", "通過", "不通過"};

				new AlertDialog.Builder(CaseListSetAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
			    .setTitle("")
			    .setItems(list_Item, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	btn_approve.setText(list_Item[which]);
			        	// Dialog indices are zero-based while status codes start at 1, so picking
			        	// the second item gives approveFlag 2.
			        	approveFlag = which + 1;
			        }
			    })
			    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			    })
			    .show();
			}
		});
		
		try {
			// The first hospital is preselected, so a search carries an HPCode whenever the list
			// is non-empty.
			if(DataMode.hopData != null) {
				int ht_size = DataMode.hopData.size();
				
				if(ht_size > 0) {
					JsonObject jb_unit1 = DataMode.hopData.get(0).getAsJsonObject();
										
					btn_hname.setText(JsonUtils.GetAsString(jb_unit1.get("HPName")));
					hpCode = JsonUtils.GetAsString(jb_unit1.get("HPCode"));
				}
				
				// The name list is built only when hopData is non-null; an empty array yields a
				// picker with no items.
				list_hopItem = new String[ht_size];
				for(int i = 0; i < ht_size; i++) {
					JsonObject jb_unit1 = DataMode.hopData.get(i).getAsJsonObject();
					list_hopItem[i] = JsonUtils.GetAsString(jb_unit1.get("HPName"));
				}
			}
		} catch(Exception e) {
			LogUtil.LOGE(PAGE_TAG, e.getMessage());
			e.printStackTrace();
		}
		btn_hname.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {	
				new AlertDialog.Builder(CaseListSetAc.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
			    .setTitle("")
			    .setItems(list_hopItem, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	try {
			        		btn_hname.setText(list_hopItem[which]);
			        			            		
							// Reads the code from hopData at the same index used for the name,
							// which relies on list_hopItem having been built from this array in
							// order.
							JsonObject jb_unit1 = DataMode.hopData.get(which).getAsJsonObject();
							
							hpCode = JsonUtils.GetAsString(jb_unit1.get("HPCode"));
						} catch(Exception e) {
							LogUtil.LOGE(PAGE_TAG, e.getMessage());
							e.printStackTrace();
						}
			        }
			    })
			    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			    })
			    .show();
			}
		});
		
		Date currentTime = new Date();
		Date startDate = new Date();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentTime);
		// The default range runs from one month back up to today, formatted as yyyy-MM-dd.
		// Calendar clamps the day when the earlier month is shorter, so the 31st of a month
		// becomes the last day of the previous month.
		calendar.add(Calendar.MONTH, -1);                           
		startDate = calendar.getTime();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		String sDate = sdf.format(startDate);
		String eDate = sdf.format(currentTime);
		
		btn_sdate.setText(sDate);
		btn_edate.setText(eDate);
		
		btn_search.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Both dates must have text before a query is built; otherwise a toast asks for
				// the missing fields.
				if(!btn_sdate.getText().toString().equalsIgnoreCase("") && !btn_edate.getText().toString().equalsIgnoreCase("")) {
					try {
						String userID = appPerf.getStringForKey("UserID");
						String applyType_ = "";
						
						// The server expects names instead of indices: applyType 1 becomes
						// "Return" and any other value becomes "Vap".
						if(applyType == 1) {
							applyType_ = "Return";
						} else {
							applyType_ = "Vap";
						}
						
						JsonObject jobj = new JsonObject();
						jobj.addProperty("UserID", userID);
						jobj.addProperty("ApplyType", applyType_);
						jobj.addProperty("ApproveFlag", String.valueOf(approveFlag));
						jobj.addProperty("HPCode", hpCode);
						jobj.addProperty("StartDate", btn_sdate.getText().toString());
						// The end date is extended to 23:59:59 so that records from the whole last
						// day fall inside the range.
						jobj.addProperty("EndDate", btn_edate.getText().toString() + " 23:59:59");
				
						String sendData = gson.toJson(jobj);
						
						Intent i = new Intent(CaseListSetAc.this, CaseListAc.class);
						i.putExtra("sendData", sendData);
						// The numeric type is sent alongside the JSON as a separate extra.
						i.putExtra("applyType", applyType);
						startActivity(i);
						// Finishing removes this form from the back stack, so pressing Back in
						// CaseListAc does not return here.
						finish();
					} catch(Exception e) {
						LogUtil.LOGE(PAGE_TAG, e.getMessage());
						e.printStackTrace();
					}
				} else {
					Toast.makeText(CaseListSetAc.this, "尚有欄位資料未填入", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btn_selectall.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try {
					String userID = appPerf.getStringForKey("UserID");
					
					Date currentTime = new Date();
					Date startDate = new Date();
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(currentTime);
					calendar.add(Calendar.MONTH, -1);                           
					startDate = calendar.getTime();
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					
					String sDate = sdf.format(startDate);
					String eDate = sdf.format(currentTime);
					
					JsonObject jobj = new JsonObject();
					jobj.addProperty("UserID", userID);
					jobj.addProperty("ApplyType", "");
					// The selected filters are ignored here: type and hospital are sent empty,
					// ApproveFlag is "0" (outside the 1–3 range the dialog produces), and the
					// range is recomputed as the past month.
					jobj.addProperty("ApproveFlag", "0");
					jobj.addProperty("HPCode", "");
					jobj.addProperty("StartDate", sDate);
					jobj.addProperty("EndDate", eDate + " 23:59:59");
			
					String sendData = gson.toJson(jobj);
					
					Intent i = new Intent(CaseListSetAc.this, CaseListAc.class);
					i.putExtra("sendData", sendData);
					// -1 marks the unfiltered query and is distinct from the 0 and 1 values that
					// the type dialog sets.
					i.putExtra("applyType", -1);
					startActivity(i);
					finish();
				} catch(Exception e) {
					LogUtil.LOGE(PAGE_TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}
	
	//選擇日期(日期視窗物件)
	public void showDatePickerDialog(final int type) {
	    // 取出目前的年 月 日
	    final Calendar calendar = Calendar.getInstance();
	    // The dialog opens on today's date, not on the date already shown on the button.
	    int year = calendar.get(Calendar.YEAR);
	    int monthOfYear = calendar.get(Calendar.MONTH);
	    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

	    // 設定 DatePickerDialg OnDateSetListener()事件 
	    // 當使用者使用日期視窗功能選擇完成後
	    // 取出選擇的年月日並更新到開始或結束日期按鈕
	    DatePickerDialog datePickerDialog = new DatePickerDialog(this,
	            new DatePickerDialog.OnDateSetListener() {
	                public void onDateSet(DatePicker view, int year,
	                        int monthOfYear, int dayOfMonth) {
	         		    if(type == 0) {
	         		    	// DatePicker months are zero-based, hence the +1. The parts are not
	         		    	// zero-padded, so month index 0 and day 5 give "year-1-5", unlike the
	         		    	// yyyy-MM-dd default.
	         		    	btn_sdate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
	         		    } else {
	         		    	btn_edate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
	         		    }
	                }
	            }, year, monthOfYear, dayOfMonth);
	    datePickerDialog.show();
	}
	
	@Override
	public void onConnectionResponse(ConnectionService service, String msg,
			String retData) {
		// An empty reply shows the connection-error toast instead of being parsed.
		if (!TextUtils.isEmpty(retData)) {
			try {				
				switch(service) {
					// A login reply opens CaseListAc with the raw reply as "listData"; other
					// services match no case and are ignored.
					case login:
						Intent i = new Intent(this, CaseListAc.class);
						i.putExtra("listData", retData);
						startActivity(i);
						finish();
						break;
				}
			} catch (Exception e) {
				LogUtil.LOGE(PAGE_TAG, e.getMessage());
				e.printStackTrace();
				Toast.makeText(this, "伺服器連線異常！！",Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "伺服器連線異常！！",Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onConnectionError(ConnectionService service, String error) {
		// Shows the error text from ConnectionManager unchanged.
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}
}
