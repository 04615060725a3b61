/*
 * Wraps the doctor-side chat requests behind a singleton that is created once by init and then
 * read through getInstance. Each method takes an endpoint entry from NetworkConstants.urlMap,
 * appends query parameters and passes the request to NetworkManager. An IResponseCallback then
 * unwraps the reply: a "status" of 200 means "data" is parsed with Gson and handed to
 * IAsyncResponse.onResponse, and any other status forwards "message" to onError. The chat list is
 * fetched incrementally using a sync time kept in LocalStorage. Results arrive later through the
 * callback, and the boolean methods return true no matter how the request turns out.
 */
package com.alvenix.doctor.engine;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.json.ChatSessionCreateRequest;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {
    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    static ChatManager mInstance;
    private static final String TAG = "ChatManager";

    private final Context mContext;

    /**
     * Synchronized so that two first calls racing each other still create a single instance. Calls
     * made after the first keep the existing instance and ignore their context.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new ChatManager(context);
        }
    }

    public static ChatManager getInstance() {
        return mInstance;
    }

    private ChatManager(Context context) {
        mContext = context;
    }


    /**
     * Fetches the chats changed since the last stored sync time. For example, docId "d1" with no
     * stored time gives "?docId=d1", and with stored time T gives "?docId=d1&lastSyncTime=T". The
     * values are concatenated into the query without encoding.
     */
    public boolean getChatList(String docId, final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();
        LocalStorage localStorage = LocalStorage.getInstance();
        // The stored chat sync time takes no docId, so a single value is shared by every docId
        // passed here.
        String temp= localStorage.getLastChatSyncTime();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(60);
        String param = "?docId=" + docId;
        if(temp!=null)
            param += "&lastSyncTime=" + temp;
        nm.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Namaz","JSON :"+response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        JSONArray customerJsonObj = response.getJSONArray("data");

                        // The quoted 'Z' is matched as a literal character, so timestamps are read
                        // in the default time zone of the underlying SimpleDateFormat rather than
                        // as UTC.
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();

                        List<DoctorPatientChat> chatList =
                                gson.fromJson(customerJsonObj.toString(),
                                        new TypeToken<List<DoctorPatientChat>>() {
                                        }.getType());


                        // The new sync time is saved only after the list has parsed. If "syncTime"
                        // is missing, getString throws and the catch reports the -1 parse error,
                        // so the stored time stays unchanged and no list is delivered.
                        String syncTime = response.getString("syncTime");
                        LocalStorage.getInstance().setLastChatSyncTime(syncTime);

                        callback.onResponse(chatList);


                        return;
                    }
                    // If the reply has no "message", getString throws here too and the caller gets
                    // the -1 parse error instead.
                    callback.onError(status, response.getString("message"));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only after a JSONException, because both the success path and the
                // non-200 path return early.
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });


        return true;
    }

    /**
     * Loads one chat as a single DoctorPatientChat object. The userType is fixed to "doctor", and
     * no sync time is sent, so every call fetches the whole chat.
     */
    public boolean getChat(String chatId, final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(61);
        String param = "?chatId=" + chatId + "&userType=doctor";
        nm.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Namaz","JSON :"+response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        JSONObject customerJsonObj = response.getJSONObject("data");

                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();
                        DoctorPatientChat chat =
                                gson.fromJson(customerJsonObj.toString(),
                                        DoctorPatientChat.class);

                        callback.onResponse(chat);
                        return;
                    }
                    callback.onError(status, response.getString("message"));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });

        

        return true;
    }

    /**
     * Builds its query only from msgId and chatId. Unlike the other methods, every use of callback
     * is null-checked, so a caller may pass null and ignore the reply. On status 200 the returned
     * "data" is parsed as a DoctorPatientChat.
     */
    public boolean deleteChat(String userId, String chatId, String msgId, final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(82);
        String param = "?msgId=" + msgId + "&chatId=" + chatId;
        nm.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Namaz","JSON :"+response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        JSONObject customerJsonObj = response.getJSONObject("data");

                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();
                        DoctorPatientChat chat =
                                gson.fromJson(customerJsonObj.toString(),
                                        DoctorPatientChat.class);

                        if(callback!=null)
                            callback.onResponse(chat);
                        return;
                    }
                    if(callback!=null)
                        callback.onError(status, response.getString("message"));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(callback!=null)
                    callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                if(callback!=null)
                    callback.onError(statusCode, message);
            }
        });

        

        return true;
    }

    /**
     * The request object is serialized with Gson and re-parsed into a JSONObject that becomes the
     * request body. If that re-parse throws, the outer catch only prints the stack trace, no
     * request is sent and callback is never called.
     */
    public void creatChatSession( ChatSessionCreateRequest req, final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(62);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        JSONObject checkSumJsonObj = null;
        try {
            checkSumJsonObj = new JSONObject(gson.toJson(req));
            nm.request(params.url, params.method, null, checkSumJsonObj, params.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Namaz","JSON :"+response.toString());
                    try {
                        int status = response.getInt("status");
                        if (status == 200) {
                            JSONObject respObj = response.getJSONObject("data");
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            DoctorPatientChat doctorPatientChat =
                                    gson.fromJson(respObj.toString(),
                                            DoctorPatientChat.class);
                            callback.onResponse(doctorPatientChat);
                            return;
                        }
                        callback.onError(status, response.getString("message"));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached only when parsing the reply throws. It uses the same -1 code as the
                    // other methods but a different message text.
                    callback.onError(-1, "Error: registering slot");

                }

                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Asks whether the user has unread messages. org.json's getBoolean accepts either a JSON
     * boolean or the strings "true" and "false" in "data", so the callback receives a Boolean.
     */
    public boolean hasUnreadMessages(String userId, final IAsyncResponse callback) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(63);
        String param = "?userId=" + userId + "&userType=doctor";
        nm.request(params.url+param, params.method, null, null, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Namaz","JSON :"+response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        Boolean hasUnread = response.getBoolean("data");

                        callback.onResponse(hasUnread);
                        return;
                    }
                    callback.onError(status, response.getString("message"));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });

        

        return true;
    }
}
