/*
 * Signs a user in by one of two paths. If a UserID is already stored, it goes straight to MenuAc;
 * otherwise it posts the typed ID and password to the login service and forwards the raw reply to
 * TermsAc. Auto-login is tried only when the launching intent has extras and ActFrom is not
 * MenuAc, which lets MenuAc's Back press return here without bouncing back to the menu.
 */
package com.dorviza.vepapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.ConnectionManager;
import com.dorviza.lib.ConnectionService;
import com.dorviza.utils.LogUtil;
import com.google.gson.JsonObject;

public class LoginAc extends BaseActivity implements ConnectionManager.ConnectionListener {
	private final String PAGE_TAG = "LoginAc";
	private EditText edit_acc, edit_psd;
	private String str_acc, str_psd;
	private AppPreferences appPerf;
	private Button btn_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_login);
		
		Bundle b = getIntent().getExtras();
        
        // With no extras at all, auto-login is not attempted.
        if (b != null) {
            String actFrom = b.getString("ActFrom");
            if (!MenuAc.class.getName().equals(actFrom)) {
                // finish() inside autoLogin does not end onCreate, so the views and listener below
                // are still set up.
                autoLogin();
            }
        }
		
		edit_acc = (EditText)findViewById(R.id.edit_acc);
		edit_psd = (EditText)findViewById(R.id.edit_psd);	
		btn_login = (Button)findViewById(R.id.btn_login);
		edit_acc.requestFocus();
		btn_login.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				str_acc = edit_acc.getText().toString().trim();
				// Both values are trimmed before they are sent.
				str_psd = edit_psd.getText().toString().trim();
				
				try {
					JsonObject loginData = new JsonObject();
					loginData.addProperty("UserID", str_acc);
					loginData.addProperty("UserPW", str_psd);
					loginData.addProperty("AppType", "android");
				
					// The server's reply comes back through onConnectionResponse below.
					ConnectionManager.getInstance(LoginAc.this).sendPost(ConnectionService.login, loginData, LoginAc.this, true);
				} catch (Exception e) {
					LogUtil.LOGE(PAGE_TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onConnectionResponse(ConnectionService service, String msg,
			String retData) {
		if (!TextUtils.isEmpty(retData)) {
			try {				
				switch(service) {
					case login:
						Intent i = new Intent(this, TermsAc.class);
						Bundle bd = new Bundle();
						// The reply is passed on unparsed; TermsAc parses it and stores the user
						// only after the terms are accepted.
						bd.putString("UserData", retData);
						i.putExtras(bd);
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
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}
	
	private void autoLogin() {
        appPerf = new AppPreferences(this);
        String userId = appPerf.getStringForKey("UserID");
        // Any non-empty stored UserID counts as logged in.
        if (!userId.equalsIgnoreCase("")) {
        	Intent i = new Intent(this, MenuAc.class);
            startActivity(i);
            finish();
        }
    }
}
