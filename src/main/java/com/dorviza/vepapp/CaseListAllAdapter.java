/*
 * Binds case items to rows showing a type label, the creation time, a name looked up by HPCode,
 * the applicant and the approval status, and lets the user open, approve or reject a case. Rows
 * are recycled through a ViewHolder kept in the view tag. Each bind resets visibility and replaces
 * all three click listeners, so a recycled row does not keep an earlier item's state. Opening a
 * case serialises the item and passes it as the "caseData" extra to ApplyAc or BackDepotAc.
 * Approve and reject both post setReturnApplyPass; the adapter itself receives the reply, shows it
 * and restarts MenuAc as a new task.
 */
package com.dorviza.vepapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviza.lib.AppPreferences;
import com.dorviza.lib.ConnectionManager;
import com.dorviza.lib.ConnectionService;
import com.dorviza.lib.DataMode;
import com.dorviza.lib.GsonUTCDateAdapter;
import com.dorviza.models.CaseListAllItem;
import com.dorviza.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CaseListAllAdapter extends BaseAdapter implements
ConnectionManager.ConnectionListener {
	private final String TAG = "CaseListAllAdapter";
	private Context mContext;
	private Activity mAct;
	/**
	 * Starts empty, so a null list passed to the constructor yields zero rows.
	 */
	private List<CaseListAllItem> itemList = new ArrayList<CaseListAllItem>();
	/**
	 * Holds the views of the row being bound; getView overwrites it before use on each call.
	 */
	private ViewHolder holder;
	private Gson gson = new GsonBuilder()
	.disableHtmlEscaping()
	.excludeFieldsWithoutExposeAnnotation()
	.registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
	.setPrettyPrinting().create();
	private AppPreferences appPerf;

	/**
	 * The activity is the context for inflating views and reading preferences, and it also starts
	 * the detail screens and owns the dialogs.
	 */
	public CaseListAllAdapter(Activity cont, List<CaseListAllItem> list) {
		mContext = cont;
		if (list != null) {
			itemList = list;
		}
		mAct = cont;
		appPerf = new AppPreferences(mContext);
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay the same only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// New rows are inflated and get a holder in their tag; recycled rows reuse the holder
		// already in the tag.
		if (convertView == null && mInflater != null) {
			convertView = mInflater.inflate(R.layout.case_listitem, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}

		final CaseListAllItem item = itemList.get(position);

		final String SNum;
		String applyStatus = "未審核";
		String flag = item.ApproveFlag;
		// Only an unreviewed item, whose flag is neither Y in any case nor exactly N, shows the
		// pass and reject buttons. Every branch sets visibility explicitly, because a recycled row
		// may still carry the previous item's setting.
		if ("Y".equalsIgnoreCase(flag)) {
			applyStatus = "通過";
			holder.lay_pass.setVisibility(View.GONE);
			holder.lay_reject.setVisibility(View.GONE);
		} else if ("N".equals(flag)) {
			applyStatus = "不通過";
			holder.lay_pass.setVisibility(View.GONE);
			holder.lay_reject.setVisibility(View.GONE);
		} else {
			holder.lay_pass.setVisibility(View.VISIBLE);
			holder.lay_reject.setVisibility(View.VISIBLE);
		}
		String applyType = "";
		flag = item.ApplyType;
		// The type comes from the tag set by CaseListAc; any other value leaves the label empty.
		if ("V".equalsIgnoreCase(flag)) {
			applyType = "[申請]";
		} else if ("R".equalsIgnoreCase(flag)) {
			applyType = "[回倉]";
		}
		holder.tv_apply_type.setText(applyType);

		flag = item.CreateDate;
		if (!TextUtils.isEmpty(flag)) {
			// Swapping the T for a space makes the date and time parts read as separate words.
			flag = flag.replace("T", " ");
		} else {
			flag = "";
		}
		holder.tv_date.setText(flag);
		holder.tv_name.setText(DataMode.hopHashMap.get(item.HPCode));
		holder.tv_apply_name.setText("申請人：" + item.CreateBy);
		holder.tv_apply_status.setText("審核狀態：" + applyStatus);

		// The serial number is captured as a final string, so the dialog handlers below send this
		// row's SN even after the row has been reused.
		SNum = String.valueOf(item.SN);

		holder.lay_detail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent goDetail = null;
					// Matching here is case-sensitive, unlike the label above, and an unknown type
					// opens nothing.
					if ("V".equals(item.ApplyType)) {
						// 帶入到申請單內容
						goDetail = new Intent(mAct, ApplyAc.class);
					} else if ("R".equals(item.ApplyType)) {
						// 帶入到回倉申請單
						goDetail = new Intent(mAct, BackDepotAc.class);
					}
					if (goDetail != null) {
						// The detail screen receives the item as JSON holding only its @Expose
						// fields.
						goDetail.putExtra("caseData", gson.toJson(item));
						mAct.startActivity(goDetail);
					}
				} catch (Exception ex) {
					LogUtil.LOGE(TAG, ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
		holder.lay_pass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The negative button carries the confirm label and sends the request, while the
				// positive one only closes the dialog.
				new AlertDialog.Builder(mAct)
				.setTitle("訊息")
				.setMessage("是否確定批准？")
				.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {
					@Override
							public void onClick(DialogInterface dialog,
									int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton("確定",
						new DialogInterface.OnClickListener() {
					@Override
							public void onClick(DialogInterface dialog,
									int which) {
						try {
								String userID = appPerf.getStringForKey("UserID");
								JsonObject getData = new JsonObject();
							getData.addProperty("UserID", userID);
								getData.addProperty("SN", SNum);
							// IsPassed is sent as the string "true", not a JSON boolean.
							getData.addProperty("IsPassed","true");
								ConnectionManager.getInstance(mAct).sendPost(
									ConnectionService.setReturnApplyPass, getData,
										CaseListAllAdapter.this, true);
						} catch (Exception ex) {
								LogUtil.LOGE(TAG, ex.getMessage());
							ex.printStackTrace();
						}
					}
				}).show();
			}
		});
		holder.lay_reject.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the same dialog as approve but posts IsPassed "false" to the same service.
				new AlertDialog.Builder(mAct)
						.setTitle("訊息")
						.setMessage("是否確定不批准？")
						.setPositiveButton(
								"取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setNegativeButton(
								"確定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
												String userID = appPerf.getStringForKey("UserID");
												JsonObject getData = new JsonObject();
											getData.addProperty("UserID", userID);
											getData.addProperty("SN", SNum);
 											getData.addProperty("IsPassed","false");
												ConnectionManager.getInstance(mAct).sendPost(
												ConnectionService.setReturnApplyPass, getData,CaseListAllAdapter.this,
														true);
										} catch (Exception ex) {
												LogUtil.LOGE(TAG, ex.getMessage());
											ex.printStackTrace();
										}
									}
								}).show();
					}

		});
		} catch (Exception ex) {
			LogUtil.LOGE(TAG, ex.getMessage());
			ex.printStackTrace();
		}
		return convertView;
	}

	@Override
	public void onConnectionResponse(ConnectionService serviceName,
			String response, String responseData) {
		// The toast shows the response string passed to the listener. Restarting MenuAc as a new
		// task confirms the action and drops this list, whose statuses are now out of date.
		try {
			switch (serviceName) {
			case setReturnApplyPass:
				Toast.makeText(mAct, response, Toast.LENGTH_LONG).show();
				// 回到首頁
			Intent intent = new Intent(mAct,MenuAc.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mAct.startActivity(intent);
				break;
			}
		} catch (Exception ex) {
			LogUtil.LOGE(TAG, ex.getMessage());
			ex.printStackTrace();
			Toast.makeText(mAct, "伺服器連線異常！！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onConnectionError(ConnectionService serviceName,
			String errorMessage) {
		// Errors only show the message; the list and buttons stay as they were, so the user can
		// try again.
		Toast.makeText(mAct, errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Caches a row's views so findViewById runs only once for each inflated row.
	 */
	private static class ViewHolder {
		public TextView tv_apply_type;
		public TextView tv_date;
		public TextView tv_name;
		public TextView tv_apply_name;
		public TextView tv_apply_status;
		/**
		 * item布局
		 */
		public LinearLayout layout_case;
		/**
		 * Tapping lay_detail opens the case, and lay_pass and lay_reject hold the approve and
		 * reject actions.
		 */
		public RelativeLayout lay_detail;
		public RelativeLayout lay_pass;
		public RelativeLayout lay_reject;

		ViewHolder(View view) {
			layout_case = (LinearLayout) view.findViewById(R.id.layout_case);
			tv_apply_type = (TextView) view.findViewById(R.id.tv_apply_type);
			tv_date = (TextView) view.findViewById(R.id.tv_date);
			tv_name = (TextView) view.findViewById(R.id.tv_name);
			tv_apply_name = (TextView) view.findViewById(R.id.tv_apply_name);
			tv_apply_status = (TextView) view.findViewById(R.id.tv_apply_status);
			lay_detail = (RelativeLayout) view.findViewById(R.id.lay_detail);
			lay_pass = (RelativeLayout) view.findViewById(R.id.lay_pass);
			lay_reject = (RelativeLayout) view.findViewById(R.id.lay_reject);
		}
	}

}
