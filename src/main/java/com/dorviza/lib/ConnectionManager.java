/*
 * Sends HTTP requests on a background AsyncTask and reports the outcome to a listener on the main
 * thread. One shared manager holds the current Context, which is used for the connectivity check
 * and for an optional blocking progress dialog. The send methods turn a JSON object into a query
 * string for GET or a JSON body for POST. They then start a ConnectionTask, which builds the URL
 * from a ConnectionService and returns either the body or an error string beginning with "Error:"
 * or "P:". On completion the body is parsed as a JSON envelope with code, message and data fields,
 * and a code of "200" selects the success callback.
 */
package com.dorviza.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorviza.utils.JsonUtils;
import com.dorviza.utils.LogUtil;
import com.dorviza.utils.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ConnectionManager {
	private static final String TAG = "ConnectionManager";
	private static ConnectionManager instance;
	private static Gson gson = new GsonBuilder().disableHtmlEscaping()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
			.setPrettyPrinting().create();
	/**
	 * Timeouts are in seconds and are multiplied by 1000 when applied, so 30 becomes 30000 ms.
	 */
	private final int connectTimeout = 30;
	private final int readTimeout = 30;
	
	/**
	 * Holds only the most recently started task; each send replaces it.
	 */
	private ConnectionTask mConnectionTask;
	private Context mContext;
	
	private enum ConnectionType {
		POST, GET, PUT, DELETE
	};
	
	/**
	 * The first call creates the manager. A later call with a non-null context not equal to the
	 * stored one replaces it with a fresh instance for that context. A null context keeps the
	 * existing instance.
	 */
	public static ConnectionManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ConnectionManager.class) {
				instance = new ConnectionManager();
				instance.setContext(context);
			}
		} else if (context != null && !instance.getContext().equals(context)) {
			instance = null;
			ConnectionManager.getInstance(context);
		}
		return instance;
		
	}

	public void setContext(Context context) {
		this.mContext = context;
	}
	
	public Context getContext() {
		return this.mContext;
	}
	
	/**
	 * True only when a Context is set, the connectivity service exists and the active network
	 * reports both connected and available. Without a Context it returns false, so every request
	 * then fails with the internet error.
	 */
	public boolean checkInternet(){
		boolean isConnected = false;
        
        if(mContext != null){
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                	if(ni.isAvailable()){
                		isConnected = true;
                	}
                }
            }
        }
        return isConnected;
	}

	/**
	 * Entries are joined as key=value&, leaving a trailing ampersand; for example
	 * {"a":"1","b":"2"} becomes a=1&b=2&. Values are URL-encoded as UTF-8. Gson's getAsString
	 * throws for object or array values.
	 */
	public void sendGet(ConnectionService service, JsonObject jsonObj, ConnectionListener listener, boolean isShowProgDialog) {
		StringBuilder sBuilderUrlPrms = new StringBuilder();
		Set<Entry<String, JsonElement>> set = jsonObj.entrySet();
		for (Entry<String, JsonElement> entry : set) {
			sBuilderUrlPrms.append(entry.getKey() + "=" + Uri.encode(entry.getValue().getAsString()));
			sBuilderUrlPrms.append("&");
		}

		sendGet(service, sBuilderUrlPrms.toString(), listener, isShowProgDialog);
	}
	
	/**
	 * The string is appended to the service URL as a query; the form data is an empty string, so
	 * nothing is written as a body for GET.
	 */
	public void sendGet(ConnectionService service, String sUrlPrms, ConnectionListener listener, boolean isShowProgDialog) {
		mConnectionTask = new ConnectionTask(ConnectionType.GET, service, sUrlPrms, "", listener, isShowProgDialog);
		mConnectionTask.execute();
	}
	
	public void sendPost(ConnectionService service, JsonObject jsonObj, ConnectionListener listener, boolean isShowProgDialog) {
		// A null object posts an empty body, which still goes through the write path with a fixed
		// length of zero bytes.
		String data = jsonObj != null ? gson.toJson(jsonObj) : "";
		sendPost(service, data, listener, isShowProgDialog);
	}
	
	public void sendPost(ConnectionService service, String sFormData, ConnectionListener listener, boolean isShowProgDialog) {
		// POST sends no URL parameters, so any query comes only from the service path itself.
		mConnectionTask = new ConnectionTask(ConnectionType.POST, service, "", sFormData, listener, isShowProgDialog);
		mConnectionTask.execute();
	}
	
	/**
	 * Runs one request. onPreExecute shows the dialog, doInBackground does the network work, and
	 * onPostExecute dismisses the dialog and reports to the listener.
	 */
	private class ConnectionTask extends AsyncTask<Void, Void, String> {
		
		private ProgressDialog progDialog;
		
		private ConnectionType connType;
		private ConnectionService connSrv;
		private String sUrlPrms, sFormData, result;
		private ConnectionListener listener;
		
		private boolean showProgDialog;
		
		private HttpURLConnection conn;
		
		private ConnectionTask(ConnectionType connType, ConnectionService connSrv, String sUrlPrms, String sFormData, ConnectionListener listener, boolean showProgDialog) {
			this.connType = connType;
			this.connSrv = connSrv;
			this.sUrlPrms = sUrlPrms;
			this.sFormData = sFormData;
			this.listener = listener;
			this.showProgDialog = showProgDialog;
			// The dialog is built when the task is constructed and is null when no Context is set.
			this.progDialog = createProgDialog();
		} 
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (showProgDialog) {
				showProgDialog();
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			// This check runs before any connection, and its string starts with "Error:", so
			// onPostExecute routes it to onConnectionError.
			if (!checkInternet()) {
				return "Error: Internet Error";
			}
			
			try {
				String urlPrmsPart = "";
				String url = connSrv.getURL();
				
				// The separator depends on whether the path already has a query. With
				// getVapTypePrm and "a=1&", the URL ends in ?ParaType=VapType&a=1&; a path without
				// "?" gets ?a=1& instead.
				if(!TextUtils.isEmpty(sUrlPrms)){
					if(url.contains("?")){
						urlPrmsPart = "&";
					}else{
						urlPrmsPart = "?";
					}
					url += urlPrmsPart + sUrlPrms;
				}
				
				LogUtil.LOGI("====Request URL====", url);

				if(sFormData != null){
					LogUtil.LOGI("====Request Data====", sFormData);
				}
				
				URL urlObj = new URL(url);
				conn = (HttpURLConnection)urlObj.openConnection();
				conn.setUseCaches(false);
				conn.setReadTimeout(readTimeout*1000);
		        conn.setConnectTimeout(connectTimeout*1000);
				// The method name is the enum constant's name, such as GET or POST.
				conn.setRequestMethod(connType.toString());
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				
				// POST method
				if((connType == ConnectionType.POST || connType == ConnectionType.PUT) && sFormData != null){					
				    byte[] postDataBytes = sFormData.getBytes("UTF-8");
				    conn.setDoOutput(true);
				    conn.setDoInput(true);
				    conn.setFixedLengthStreamingMode(postDataBytes.length);
				    
				    if(connType == ConnectionType.PUT){
				    	conn.setUseCaches(false);
				    }
				    
				    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				    os.write(postDataBytes);
				    os.flush();
				    os.close();
				}
				
				// These calls send the request if it is not yet sent, and they block until the
				// status line arrives.
				String responseMsg = conn.getResponseMessage();
				int statusCode = conn.getResponseCode();
				LogUtil.LOGI(TAG, "====Response Http statusCode=" + statusCode + "," + responseMsg);
				// response header log
				Map<String, List<String>> headers = conn.getHeaderFields();
				if (headers != null) {
					LogHeader(headers);
				}
                // Any status outside 200–299 becomes "P: " plus the code, so a 404 gives "P: 404",
                // and the body is not read.
                if(statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE){
					result = "P: " + statusCode;
                }else{
					InputStream is = (InputStream)conn.getContent();
					if (is != null) {
						result = StringUtil.convertStreamToString(is);
						LogUtil.LOGI(TAG, "==========200==Response============");
						LogResult(result);
					} else {
						// A null stream gives an empty result, which the listener receives as a
						// success with empty msg and data.
						result = "";
					}
                }
			} catch (Exception e) {
			    e.printStackTrace();
				// Any exception, such as a malformed URL, a timeout or an I/O failure, collapses
				// to this one fixed string.
				return "P: 999 Internal Error";
			} finally {
				if(conn != null){
					conn.disconnect();
				}
			}

			return result;
		}

		private void LogHeader(Map<String, List<String>> headers) {
			LogUtil.LOGI(TAG, "====Response Header...");
			for (Entry<String, List<String>> entry : headers.entrySet()) {
				LogUtil.LOGI(TAG, "Key : " + entry.getKey() + " ,Value : " + entry.getValue());
			}
		}

		/**
		 * Logs long bodies in 2000-character pieces. A 4500-character result gives chunkCount 2
		 * and chunks 0–1999, 2000–3999 and 4000 to the end. At exactly 4000 characters the last
		 * chunk is an empty substring from 4000.
		 */
		private void LogResult(String result) {
			if(result.length() > 2000){
				LogUtil.LOGI(TAG, "result.length = " + result.length());
			    int chunkCount = result.length() / 2000;     // integer division
			    for (int i = 0; i <= chunkCount; i++) {
			        int max = 2000 * (i + 1);
			        if (max >= result.length()) {
			        	LogUtil.LOGI(TAG, "chunk " + i + " of " + chunkCount + "＝ " + result.substring(2000 * i));
			        } else {
			        	LogUtil.LOGI(TAG, "chunk " + i + " of " + chunkCount + "＝ " + result.substring(2000 * i, max));
			        }
			    }
			}else{
				LogUtil.LOGI(TAG, result);
			}
		}

		@Override
		protected void onPostExecute(final String s) {
			if (showProgDialog) {
				dismissProgDialog();
			}
			
			// early error returns of doInBackground are only passed in s
			result = s;
			
			// Error strings from doInBackground reach onConnectionError unchanged.
			if(result != null && (result.startsWith("Error:") || result.startsWith("P:"))){
				listener.onConnectionError(connSrv, result);
			}else if(!TextUtils.isEmpty(result)){
				try{
					
					// If parsing fails or the body is not a JSON object, the catch sends a fixed
					// failure message to onConnectionError.
					JsonObject jobject = gson.fromJson(result, JsonObject.class);
					String success = JsonUtils.GetAsString(jobject.get("code"));
					String msg = JsonUtils.GetAsString(jobject.get("message"));
					String data = JsonUtils.GetAsJsonString(jobject.get("data"));
					
					// Success depends on the envelope's code field, not the HTTP status. For
					// {"code":"200","message":"ok","data":{...}}, onConnectionResponse receives
					// data as JSON text; any other code sends message as the error.
					if("200".equals(success)){
						listener.onConnectionResponse(connSrv, msg, data);
					}else{
						listener.onConnectionError(connSrv, msg);
					}
				}catch(Exception e){
					LogUtil.LOGE(TAG, e.getMessage());
					e.printStackTrace();
					listener.onConnectionError(connSrv, "資料讀取失敗...");
				}
			}else if(TextUtils.isEmpty(result)){
				listener.onConnectionResponse(connSrv, "", "");
			}
		}
		
		private ProgressDialog createProgDialog(){
			ProgressDialog pDialog = null;
			if(mContext != null){
				pDialog = new ProgressDialog(mContext);
				pDialog.setMessage("讀取中.....");
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setCancelable(false);
			}
			
			return pDialog;
		}
		
		private void showProgDialog(){
			if(progDialog != null && !progDialog.isShowing()){
				try {
					// A finishing Activity gets no dialog. A non-Activity context makes the cast
					// throw, and the catch only logs it.
					if(!((Activity)mContext).isFinishing()){
						progDialog.show();
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
		private void dismissProgDialog(){
			if(progDialog != null && progDialog.isShowing()){
				try {
					// The dialog is left in place while the Activity is finishing, and the same
					// cast rule applies.
					if(!((Activity)mContext).isFinishing()){
						progDialog.dismiss();
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * 連線 Listener
	 */
	public interface ConnectionListener{
		/**
		 * Called on the main thread from onPostExecute; data holds the envelope's data field as
		 * JSON text.
		 */
		void onConnectionResponse(ConnectionService connSrv, String msg, String data);
		/**
		 * errMsg is a raw status string such as "P: 404", the internet error string, the server's
		 * message or the fixed parse-failure text.
		 */
		void onConnectionError(ConnectionService connSrv, String errMsg);
	}

}
