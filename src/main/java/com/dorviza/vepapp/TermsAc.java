/*
 * Shows the terms page and, once the user agrees, turns the login reply passed in "UserData" into
 * stored preferences. The agree handler parses that reply as a User and saves UserID, UserName and
 * RoleID when UserID is non-empty, then opens MenuAc. Otherwise it shows a failure toast and
 * returns to LoginAc. Because this runs in a finally block, one of the two screens is opened even
 * if parsing throws.
 */
package com.dorviza.vepapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.ConnectionService;
import com.dorviza.models.User;
import com.dorviza.utils.LogUtil;

public class TermsAc extends BaseActivity {
	private final String PAGE_TAG = "TermsAc";
	private Button btn_agree;
	private WebView wv_terms;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			boolean isLogin = false;
			
			if (v.getId() == R.id.btn_agree) {
				try {
					Bundle bd = TermsAc.this.getIntent().getExtras();
					
					if(bd != null) {
						User user = gson.fromJson(bd.getString("UserData"), User.class);
						
						// An empty UserID in the reply is treated as a failed login, and nothing
						// is stored.
						if(!TextUtils.isEmpty(user.UserID)) {
							appPerf.setString("UserID", user.UserID);
							appPerf.setString("UserName", user.UserName);
							appPerf.setString("RoleID", user.RoleID);
							isLogin = true;
						}
					}
					
				} catch (Exception e) {					
					LogUtil.LOGE(PAGE_TAG, e.getMessage());
					e.printStackTrace();
					
				} finally {
					Intent i = new Intent(TermsAc.this, LoginAc.class);
					
					if(isLogin) {
						i = new Intent(TermsAc.this, MenuAc.class);
					} else {
						Toast.makeText(TermsAc.this, "登入失敗",
								Toast.LENGTH_LONG).show();
					}
				
					startActivity(i);
					finish();
				}			
			}
		}
	};
	/**
	 * Assigned in onCreate, before any click can reach the listener above.
	 */
	private AppPreferences appPerf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_terms);
		btn_agree = (Button)findViewById(R.id.btn_agree);
		wv_terms = (WebView)findViewById(R.id.wv_terms);
		// Stays disabled until the page finishes loading, as set up in setTermsView.
		btn_agree.setEnabled(false);
		appPerf = new AppPreferences(this);
		
		this.setTermsView();
		this.setListener();
	}
	
	private void setListener() {
		btn_agree.setOnClickListener(mOnClickListener);
	}
	
	private void setTermsView() {
		String url = ConnectionService.termsURL.getURL();

		// JavaScript stays off for the terms page.
		wv_terms.getSettings().setJavaScriptEnabled(false);
		// the agree button is enabled only after the terms page has loaded
		WebViewClient mViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				btn_agree.setEnabled(true);
			}
		};

		wv_terms.setWebViewClient(mViewClient);
		wv_terms.loadUrl(url);
	}

}
