/*
 * Main menu. On creation it resets the shared hospital data in DataMode and sends three requests:
 * the user's hospitals and two parameter lists. Each reply is routed by its service in
 * onConnectionResponse and stored in DataMode. Screens such as CaseListSetAc read that data later,
 * so they see empty hospital data until the hospital reply arrives. The buttons open the apply,
 * return and case-list screens; users whose RoleID is HCP see only the return button. Back goes to
 * LoginAc, marked as coming from here so that auto-login does not send the user straight back.
 */
package com.dorviza.vepapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.ConnectionManager;
import com.dorviza.lib.ConnectionService;
import com.dorviza.lib.DataMode;
import com.dorviza.utils.JsonUtils;
import com.dorviza.utils.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class MenuAc extends BaseActivity implements ConnectionManager.ConnectionListener {
	private final String PAGE_TAG = "MenuAc";
	private Button btn_apply, btn_backdepot, btn_caselists;
	private AppPreferences appPerf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_menu);
		appPerf = new AppPreferences(this);
		
		// Cleared before the requests go out, so hospitals from an earlier visit are not shown
		// while the new reply is pending.
		DataMode.hopData = new JsonArray();
		DataMode.hopHashMap = new HashMap<String, String>();
		
		btn_apply = (Button)findViewById(R.id.btn_apply);
		btn_backdepot = (Button)findViewById(R.id.btn_backdepot);
		btn_caselists = (Button)findViewById(R.id.btn_caselists);
		
		String userID = appPerf.getStringForKey("UserID");
		
		// The match ignores case, so "hcp" also hides the two buttons.
		if(appPerf.getStringForKey("RoleID").equalsIgnoreCase("HCP")) {
			btn_apply.setVisibility(View.GONE);
			btn_caselists.setVisibility(View.GONE);
		}
		
		btn_apply.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(MenuAc.this, ApplyAc.class);
				startActivity(i);
			}
		});
		
		btn_backdepot.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(MenuAc.this, BackDepotAc.class);
				startActivity(i);
			}
		});
		
		btn_caselists.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(MenuAc.this, CaseListAc.class);
				startActivity(i);
			}
		});
		
		try {
			ConnectionManager mgr = ConnectionManager.getInstance(MenuAc.this);
			
			JsonObject sendData = new JsonObject();
			sendData.addProperty("UserID", userID);
			
			// The three requests are sent back to back. Their replies can be handled in any order,
			// because each case writes only its own DataMode field.
			mgr.sendPost(ConnectionService.getHospital, sendData, MenuAc.this, true);
			mgr.sendGet(ConnectionService.getVapTypePrm, "", this, true);
			mgr.sendGet(ConnectionService.getReturnReasonTypePrm, "", this, true);
		} catch (Exception e) {
			LogUtil.LOGE(PAGE_TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, LoginAc.class);
        Bundle b = new Bundle();
        // LoginAc checks this extra and skips autoLogin when it names this class.
        b.putString("ActFrom", MenuAc.class.getName());
        i.putExtras(b);
        startActivity(i);
        finish();
	}
	
	@Override
	public void onConnectionResponse(ConnectionService service, String msg,
			String retData) {
		if (!TextUtils.isEmpty(retData)) {
			try {				
				switch(service) {
					case getHospital:
						DataMode.hopData = gson.fromJson(retData, JsonArray.class);
						// The map is rebuilt from scratch so codes from a previous reply do not
						// linger; a repeated HPCode keeps the last name seen.
						DataMode.hopHashMap = new HashMap<String, String>();
						
						for(JsonElement arr : DataMode.hopData) {
							JsonObject jb_unit1 = arr.getAsJsonObject();
							DataMode.hopHashMap.put(JsonUtils.GetAsString(jb_unit1.get("HPCode")), JsonUtils.GetAsString(jb_unit1.get("HPName")));
						}
						break;
					
					case getVapTypePrm:
						DataMode.vapTypeData = gson.fromJson(retData, JsonArray.class);
						// A null parse result is replaced by an empty array, so readers can
						// iterate without a null check.
						DataMode.vapTypeData = (DataMode.vapTypeData == null) ? new JsonArray() : DataMode.vapTypeData;
						break;
						
				    case getReturnReasonTypePrm:
						DataMode.returnReasonData = gson.fromJson(retData, JsonArray.class);
						// Same null-to-empty rule as for the type list above.
						DataMode.returnReasonData = (DataMode.returnReasonData == null) ? new JsonArray() : DataMode.returnReasonData;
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
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}
}
