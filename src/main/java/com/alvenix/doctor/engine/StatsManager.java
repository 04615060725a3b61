/*
 * Fetches a doctor's consultation and drug statistics from the server incrementally. Each request
 * carries the doctor id and, when LocalStorage holds one from an earlier reply, the last sync
 * time, sent to an endpoint taken from NetworkConstants.urlMap. On success the reply's "data"
 * array becomes a typed list through Gson. The reply's "syncTime" is saved as the next starting
 * point, and the list goes to the callback; failures go to onError. init must run before
 * getInstance returns anything but null.
 */
package com.alvenix.doctor.engine;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.data.ConsultStats;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.json.DrugStatsResponse;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsManager {
	/**
	 * Stays null until init runs; init is synchronized and keeps only the first instance.
	 */
	static StatsManager mInstance;

	private final Context mContext;

	public synchronized static void init(Context context) {
		if (mInstance == null) {
			mInstance = new StatsManager(context);
		}
	}

	public static StatsManager getInstance() {
		return mInstance;
	}

	private StatsManager(Context context) {
		mContext = context;
	}

	/**
	 * The first call, with no stored sync time, omits "lastSynced"; later calls send back,
	 * unchanged, the "syncTime" string saved from the previous successful reply.
	 */
	public boolean getConsultStats(String docId, final IAsyncResponse callback) {
		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(23);

		JSONObject jObj = new JSONObject();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		try {
			jObj.put("docId", docId);
			String lastSyncTime = LocalStorage.getInstance().getLastStatsSyncTime();
			if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
				jObj.put("lastSynced", lastSyncTime);
			}
			
			nf.request(params.url, params.method, null, jObj, params.tag, new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					LogUtils.d("Namaz", "JSON :" + jObj.toString());
					try {
						JSONArray array = jObj.getJSONArray("data");
						// "syncTime" is read before parsing, so a reply without it fails as a
						// whole with code -1. It is saved only after the list parses, right before
						// the callback, so a failed reply never advances the stored sync point.
						String lastSyncTime = jObj.getString("syncTime");

						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
						// The anonymous TypeToken subclass keeps the generic type
						// List<ConsultStats>, so Gson builds ConsultStats elements rather than
						// untyped maps.
						Type type = new TypeToken<List<ConsultStats>>() {
						}.getType();
						List<ConsultStats> statsList = gson.fromJson(array.toString(), type);
						LocalStorage.getInstance().setLastStatsSyncTime(lastSyncTime);
						callback.onResponse(statsList);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onError(-1, "failure");
					}

				}

				@Override
				public void onError(int errCode, String err) {
					callback.onError(errCode, err);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Same flow as getConsultStats, but with its own stored sync time, so the two kinds of
	 * statistics advance independently; currDate is also sent as "curDate" in the timestamp
	 * pattern.
	 */
	public boolean getDrugStats(String docId, Date currDate, final IAsyncResponse callback) {
		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(28);

		JSONObject jObj = new JSONObject();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		try {
			jObj.put("docId", docId);
			jObj.put("curDate", sdf.format(currDate));
			String lastSyncTime = LocalStorage.getInstance().getLastDrugStatsSyncTime();
			if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
				jObj.put("lastSynced", lastSyncTime);
			}			
			nf.request(params.url, params.method, null, jObj, params.tag, new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					LogUtils.d("Namaz", "JSON :" + jObj.toString());
					try {
						JSONArray array = jObj.getJSONArray("data");
						String lastSyncTime = jObj.getString("syncTime");

						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
						Type type = new TypeToken<List<DrugStatsResponse>>() {
						}.getType();
						List<DrugStatsResponse> statsList = gson.fromJson(array.toString(), type);
						// The drug sync point has its own LocalStorage key, so it never moves the
						// consultation one.
						LocalStorage.getInstance().setLastDrugStatsSyncTime(lastSyncTime);						
						callback.onResponse(statsList);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onError(-1, "failure");
					}

				}

				@Override
				public void onError(int errCode, String err) {
					callback.onError(errCode, err);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

}
