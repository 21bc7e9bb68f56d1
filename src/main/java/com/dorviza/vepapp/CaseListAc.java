/*
 * Shows a list of apply and return-to-depot cases fetched from the server and filtered by a type
 * code. On every resume it posts a getApplyList query. The query is either the text passed in the
 * launching intent's extras or a default one asking for the stored user's return cases from the
 * last month. The reply arrives in onConnectionResponse, which tags each parsed item V or R, picks
 * or merges the lists by applyType and binds them to the list view through CaseListAllAdapter. The
 * back button restarts MenuAc as a fresh task, and the search button opens CaseListSetAc.
 */
package com.dorviza.vepapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.ConnectionManager;
import com.dorviza.lib.ConnectionService;
import com.dorviza.models.CaseListAllItem;
import com.dorviza.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CaseListAc extends BaseActivity implements ConnectionManager.ConnectionListener {
	private final String PAGE_TAG = "CaseListAc";

	private ListView case_list;
	private Button btn_back;
	private Button btn_search;
	private AppPreferences appPerf;
	/**
	 * Query JSON text taken from the "sendData" extra and posted unchanged; it stays null when the
	 * activity starts without extras.
	 */
	private String sendDataStr;// 查詢條件
	/**
	 * Selects which list is shown: -1 merges both lists, 0 shows the apply list and 1 shows the
	 * return list. Any other value leaves the list view unchanged.
	 */
	private int applyType;// 申請或回倉申請單

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ac_caselist);

		try {
			case_list = (ListView) findViewById(R.id.case_list);
			btn_back = (Button) findViewById(R.id.btn_back);
			btn_search = (Button) findViewById(R.id.btn_search);
			appPerf = new AppPreferences(CaseListAc.this);
			btn_back.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(CaseListAc.this,MenuAc.class);
					// Clearing the task removes this screen from the back stack, so pressing back
					// from the menu does not return here.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
			});
			btn_search.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(CaseListAc.this,CaseListSetAc.class);
					startActivity(intent);
				}
			});
		}
		catch (Exception ex)
		{
			LogUtil.LOGE(PAGE_TAG,ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on every return to the foreground, so the list is fetched again each time, for example
	 * after coming back from the search screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 得目前年月日，再往前推一個月
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null)
		{
			sendDataStr = bundle.getString("sendData");
			// Bundle.getInt yields 0 when the extra is missing, which selects the apply-only list.
			applyType = bundle.getInt("applyType");
			ConnectionManager.getInstance(CaseListAc.this).sendPost(ConnectionService.getApplyList, sendDataStr, CaseListAc.this,true);
		}
		else
		{
			// Without extras the default query asks only for return cases, so type 1 keeps the
			// display consistent with what is fetched.
			applyType = 1;
			String userID = appPerf.getStringForKey("UserID");
			Date dateN = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateN);
			// Calendar clamps the day to the last day of a shorter month, so the window is one
			// calendar month rather than a fixed number of days.
			calendar.add(Calendar.MONTH, -1);// 前1月
			Date dateFirst1Month = calendar.getTime();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String strFirstDate = simpleDateFormat.format(dateFirst1Month);// 格式化前一個月
			String strNow = simpleDateFormat.format(dateN);// 格式化当前时间

			JsonObject getData = new JsonObject();
			getData.addProperty("UserID", userID);
			getData.addProperty("ApplyType", "Return");
			getData.addProperty("ApproveFlag", "1");
			getData.addProperty("HPCode", "");
			getData.addProperty("StartDate", strFirstDate);
			getData.addProperty("EndDate", strNow);
	
			ConnectionManager.getInstance(CaseListAc.this).sendPost(ConnectionService.getApplyList, getData, CaseListAc.this,true);
		}
	}

	@Override
	public void onConnectionResponse(ConnectionService serviceName,String response, String responseData) {
		// An empty body counts as a failed connection and is rejected before any parsing.
		if (TextUtils.isEmpty(responseData)) {
			Toast.makeText(CaseListAc.this, "伺服器連線異常！！", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			switch (serviceName) {
			case getApplyList:
				JsonObject get = gson.fromJson(responseData, JsonObject.class);
				List<CaseListAllItem> vapList = gson.fromJson(get.get("VapApplyList") ,new TypeToken<ArrayList<CaseListAllItem>>() {}.getType());
				List<CaseListAllItem> returnList = gson.fromJson(get.get("ReturnApplyList") ,new TypeToken<ArrayList<CaseListAllItem>>() {}.getType());
				// The tags let the adapter show the type label and choose the detail screen,
				// because the merged list has no other way to tell the two kinds apart.
				for (CaseListAllItem item : vapList) {
					item.ApplyType = "V";
				}
				for (CaseListAllItem item : returnList) {
					item.ApplyType = "R";
				}
				// 未審核優先，其次通過，最後不通過；同狀態依建立日期新到舊
				Comparator<CaseListAllItem> comparator = new Comparator<CaseListAllItem>() {
					@Override
					public int compare(CaseListAllItem lhs, CaseListAllItem rhs) {
						// Ranks are 0 for an empty flag, 1 for exactly "Y" and 2 for anything
						// else, so flags "N", "", "Y" sort to "", "Y", "N". Ties compare the
						// CreateDate strings in reverse, so the greater text comes first.
						int lv = TextUtils.isEmpty(lhs.ApproveFlag) ? 0 : ("Y".equals(lhs.ApproveFlag) ? 1 : 2);
						int rv = TextUtils.isEmpty(rhs.ApproveFlag) ? 0 : ("Y".equals(rhs.ApproveFlag) ? 1 : 2);
						if (lv == rv)
							return rhs.CreateDate.compareTo(lhs.CreateDate);
						else
							return lv < rv ? -1 : 1;
					}
				};
				switch (applyType)
				{
				// Only the merged list is sorted; each single-type list keeps the order the server
				// sent.
				case -1:
					List<CaseListAllItem> combineList = new ArrayList<CaseListAllItem>();
					combineList.addAll(vapList);
					combineList.addAll(returnList);
					Collections.sort(combineList, comparator);
					CaseListAllAdapter adapter = new CaseListAllAdapter(CaseListAc.this, combineList);
					case_list.setAdapter(adapter);
					break;
				case 0:
					adapter = new CaseListAllAdapter(this, vapList);
					case_list.setAdapter(adapter);
					break;
				case 1:
					adapter = new CaseListAllAdapter(this, returnList);
					case_list.setAdapter(adapter);
					break;
				}
				break;
			}
		} catch (Exception ex) {
			LogUtil.LOGE(PAGE_TAG,ex.getMessage());
			ex.printStackTrace();
			Toast.makeText(CaseListAc.this, "伺服器連線異常！！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onConnectionError(ConnectionService serviceName,
			String errorMessage) {
		Toast.makeText(CaseListAc.this, errorMessage, Toast.LENGTH_LONG).show();
	}

}
