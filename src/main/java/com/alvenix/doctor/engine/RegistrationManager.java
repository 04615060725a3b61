/*
 * Sends account requests to the server through the shared NetworkManager: doctor registration,
 * profile update, nurse access update, login, hospital registration, password change, and doctor
 * and hospital lookups. Each method takes its endpoint's url, method and tag from
 * NetworkConstants.urlMap by a fixed key, and builds a JSON body either by serialising a request
 * object with Gson or by putting fields by hand. An IResponseCallback adapter parses the reply,
 * mostly into a Doctor using one shared timestamp pattern, and may write it into LocalStorage. It
 * then forwards the result or error to the caller's IAsyncResponse. init must run before
 * getInstance returns anything but null.
 */
package com.alvenix.doctor.engine;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.Hospital;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.DoctorRegistrationResquest;
import com.alvenix.doctor.engine.json.NurseUpdateAccessRequest;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationManager {
	/**
	 * Stays null until init runs, so getInstance called earlier returns null.
	 */
	static RegistrationManager mInstance;

	private Context mContext;

	/**
	 * Synchronized so two threads calling init together cannot both see null and build two
	 * instances; later calls keep the first instance and ignore their context.
	 */
	public synchronized static void init(Context context) {
		if (mInstance == null) {
			mInstance = new RegistrationManager(context);
		}
	}

	public static RegistrationManager getInstance() {
		return mInstance;
	}

	private RegistrationManager(Context context) {
		mContext = context;
	}

	/** Registration API call **/
	public boolean registerDoctor(DoctorRegistrationResquest doctorReq, final IAsyncResponse callback) {

		// Returns true once the request is handed to NetworkManager, and false only if the Gson
		// output cannot be parsed into a JSONObject; the server's answer arrives later through
		// callback.
		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(0);
		Gson gson = new Gson();
		// The request object is serialised to a string and reparsed below, because
		// NetworkManager.request takes an org.json JSONObject body.
		String jsonStr = gson.toJson(doctorReq);
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);

			IResponseCallback callbackInt = new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
					LogUtils.d("Namaz", "JSON :" + jObj.toString());
					// The whole reply body, not a "data" field, is mapped onto Doctor, and no
					// status is checked, so any reply NetworkManager reports as success reaches
					// onResponse.
					Doctor doctor = gson.fromJson(jObj.toString(), Doctor.class);
					callback.onResponse(doctor);
				}

				@Override
				public void onError(int errCode, String errMsg) {
					callback.onError(errCode, errMsg);
				}
			};

			nf.request(params.url, params.method, null, jsonObj, params.tag, callbackInt);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Sends the whole Doctor as the body; only a reply with status 200 replaces the stored doctor
	 * with the server's "data" copy, and that happens before the callback, so the caller already
	 * finds the saved version.
	 */
	public boolean updateDoctor(Doctor doctorReq, final IAsyncResponse callback) {

		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(38);
		Gson gson = new Gson();
		String jsonStr = gson.toJson(doctorReq);
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);

			IResponseCallback callbackInt = new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
					LogUtils.d("Namaz", "JSON :" + jObj.toString());
					try {
						int responseCode = jObj.getInt("status");
						// Any other status goes to onError with the server's "message"; for
						// example status 404 reaches callback.onError(404, message).
						if (responseCode == 200) {
							// success
							Doctor doctor = gson.fromJson(jObj.getString("data"), Doctor.class);
							LocalStorage.getInstance().setDoctor(doctor);
							callback.onResponse(doctor);
						} else {
							callback.onError(responseCode, jObj.getString("message"));
						}
					} catch (JSONException e) {
						// Reached when "status", "data" or "message" is missing or of the wrong
						// type; the caller then gets code -1.
						callback.onError(-1, "Error updating doctor details");
					}
				}

				@Override
				public void onError(int errCode, String errMsg) {
					callback.onError(errCode, errMsg);
				}
			};

			nf.request(params.url, params.method, null, jsonObj, params.tag, callbackInt);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** UpdateNurseAccess API call **/
	public boolean updateNurseAccess(NurseUpdateAccessRequest doctorReq, final IAsyncResponse callback) {

		// Same flow as registerDoctor, except the Doctor mapped from the whole reply is also saved
		// with LocalStorage.setDoctor before the callback runs.
		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(30);
		Gson gson = new Gson();
		String jsonStr = gson.toJson(doctorReq);
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);

			IResponseCallback callbackInt = new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
					LogUtils.d("Namaz", "JSON :" + jObj.toString());
					Doctor doctor = gson.fromJson(jObj.toString(), Doctor.class);
					LocalStorage.getInstance().setDoctor(doctor);
					callback.onResponse(doctor);
				}

				@Override
				public void onError(int errCode, String errMsg) {
					callback.onError(errCode, errMsg);
				}
			};

			nf.request(params.url, params.method, null, jsonObj, params.tag, callbackInt);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Login API call **/
	public boolean loginDoctor(final String user, String password, String app, final IAsyncResponse callback) {

		// Builds the body by hand from user, password and app; returns false only if
		// JSONObject.put throws.
		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(21);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("user", user);
			jsonObj.put("password", password);
			jsonObj.put("app", app);

			IResponseCallback callbackInt = new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					// The response carries the session token, so only the status is logged
					LogUtils.d("Namaz: RegistrationManager:LoginDoctor", "JSON status :" + jObj.optInt("status"));
					try {
						int responseCode = jObj.getInt("status");
						if (responseCode == 200) {
							// getString throws if "token" is missing, which skips every storage
							// step below and reports code 500 to the caller.
							String token = jObj.getString("token");
							// success
							Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
							Doctor doctor = gson.fromJson(jObj.getString("data"), Doctor.class);

							// Make sure we delete all the data before storing
							// new data. This may be different user
							String existingUser = LocalStorage.getInstance().getUserId();
							// Local data is wiped when no user id is stored or a different user
							// logs in, for example stored "a" and user "b"; the same user keeps
							// cached patients. The wipe must come before the setters below, or it
							// would erase the new doctor, token and user id.
							if (existingUser == null || existingUser.isEmpty() || !existingUser.equals(user)) {

								PatientDb.getInstance().clearAll();
								LocalStorage.getInstance().clearAll();
							}
							LocalStorage.getInstance().setDoctor(doctor);
							List<Doctor.Hospital> hospitals = doctor.getHospitals();
							// With a null or empty list nothing is written here, so the same user
							// logging in again keeps the hospital stored earlier.
							if (hospitals != null && hospitals.size() > 0) {
								// TODO: Only one Hospital is handled. Need to
								// handle the case when the doctor belongs to
								// multiple hospitals
								LocalStorage.getInstance().setDoctorsHospital(hospitals.get(0));
							}
							// Token and user id are written after the doctor, and the stored user
							// id is what the next login compares against.
							LocalStorage.getInstance().setToken(token);
							LocalStorage.getInstance().setUserId(user);
							callback.onResponse(doctor);
						} else {
							// Statuses other than 200 reach the caller with the server's
							// "message", and LocalStorage is left untouched.
							callback.onError(responseCode, jObj.getString("message"));
						}
					} catch (JSONException e) {
						callback.onError(500, "Error getting token");
						e.printStackTrace();
					}
				}

				@Override
				public void onError(int errCode, String errMsg) {
					callback.onError(errCode, errMsg);
				}
			};

			nf.request(params.url, params.method, null, jsonObj, params.tag, callbackInt);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Register Hospital API call **/
	public boolean registerHospital(String docId, Hospital hospitalReq, final IAsyncResponse callback) {
		// docId travels in the query string while the Hospital object forms the body; the reply is
		// mapped onto Doctor as in registerDoctor and is not stored.
		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(13);
		Gson gson = new Gson();
		String jsonStr = gson.toJson(hospitalReq);
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);

			IResponseCallback callbackInt = new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
					LogUtils.d("Namaz", "JSON :" + jObj.toString());
					Doctor doctor = gson.fromJson(jObj.toString(), Doctor.class);

					callback.onResponse(doctor);
				}

				@Override
				public void onError(int errCode, String errMsg) {
					callback.onError(errCode, errMsg);
				}
			};

			// Uri.encode escapes reserved characters, so a docId of "a b" becomes "?docId=a%20b".
			String queryParams = "?docId=" + Uri.encode(docId);
			nf.request(params.url + queryParams, params.method, null, jsonObj, params.tag, callbackInt);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns nothing; the old password goes in the "password" field and the new one in
	 * "newPassword". Any reply NetworkManager reports as success yields the string "success", with
	 * no status check.
	 */
	public void changePassword(String user, String oldPass, String newPass, final IAsyncResponse callback) {

		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(22);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("user", user);
			jsonObj.put("password", oldPass);
			jsonObj.put("newPassword", newPass);

			IResponseCallback callbackInt = new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					LogUtils.d("Namaz", "JSON :" + jObj.toString());
					callback.onResponse("success");
				}

				@Override
				public void onError(int errCode, String errMsg) {
					callback.onError(errCode, errMsg);
				}
			};

			nf.request(params.url, params.method, null, jsonObj, params.tag, callbackInt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Get Doctor Info API call **/
	public boolean getDoctor(final String docId, final Date lastSync, final IAsyncResponse callback) {
	    // Asks the server for the doctor together with the lastSyncTime mark; returns false only
	    // if building the body throws.
	    NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(35);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("docId", docId);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			Date lastSyncTime;
			// Without a previous sync, the current moment is moved back to the year 1970, keeping
			// month, day and time, so the request covers everything since then.
			if (lastSync == null) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, 1970);
				lastSyncTime = cal.getTime();
			} else {
				lastSyncTime = lastSync;
			}
			jsonObj.put("lastSyncTime", sdf.format(lastSyncTime));

			IResponseCallback callbackInt = new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					LogUtils.d("Namaz:RegistrationManager:GetDoctor", "JSON :" + jObj.toString());
					try {
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
						int responseCode = jObj.getInt("status");
						if (responseCode == 200) {
							// With status 200 and "avail" false, the caller gets onResponse(null)
							// and the stored doctor is left as it was.
							if (jObj.getBoolean("avail")) {
								Doctor doctor = gson.fromJson(jObj.getString("data"), Doctor.class);
								LocalStorage.getInstance().setDoctor(doctor);
								callback.onResponse(doctor);
							} else {
								callback.onResponse(null);
							}
						} else {
							callback.onError(responseCode, jObj.getString("message"));
						}
					} catch (JSONException e) {
						callback.onError(500, "Error getting token");
						e.printStackTrace();
					}
				}

				@Override
				public void onError(int errCode, String errMsg) {
					callback.onError(errCode, errMsg);
				}
			};

			nf.request(params.url, params.method, null, jsonObj, params.tag, callbackInt);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Get Hospital Info API call **/
	public boolean getHospitalInfo(String hospitalID, final IAsyncResponse callback) {
		// Here callback may be null, and every use of it is guarded, so the hospital is still
		// fetched and stored when nobody listens.
		NetworkManager nf = NetworkManager.getInstance();

		NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(45);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id", hospitalID);

			IResponseCallback callbackInt = new IResponseCallback() {
				@Override
				public void onSuccess(JSONObject jObj) {
					LogUtils.d("Devtag333", "JSON : Hospital Info" + jObj.toString());
					try {
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
						// No status field is read; "avail" alone decides, and a missing "avail" or
						// "data" lands in the catch and produces code 500.
						if (jObj.getBoolean("avail")) {
							Hospital hospital = gson.fromJson(jObj.getString("data"), Hospital.class);
							// A null result from Gson is passed to the callback but not stored.
							if (hospital != null) {
								LocalStorage.getInstance().setHospitalInfo(hospital);
								LogUtils.d("Devtag333", " Hosp info Saved");
							}
							if (callback != null) {
								callback.onResponse(hospital);
							}
						} else {
							if (callback != null) {
								callback.onResponse(null);
							}
						}
					} catch (JSONException e) {
						if (callback != null) {
							callback.onError(500, "Error getting hospital");
						}
						e.printStackTrace();
					}
				}

				@Override
				public void onError(int errCode, String errMsg) {
					if (callback != null) {
						callback.onError(errCode, errMsg);
					}
				}
			};

			nf.request(params.url, params.method, null, jsonObj, params.tag, callbackInt);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
