/*
 * Static helpers that screens call to run IPManager requests and keep the local in-patient
 * database up to date. They wrap IPManager's callbacks, show and dismiss a progress dialog around
 * the longer syncs, and do database writes off the UI thread. getIPHospId supplies the hospital id
 * that IPManager puts into its queries.
 */
package com.alvenix.doctor.InPatient.engine.manage;

import android.app.Activity;
import android.os.AsyncTask;

import com.alvenix.doctor.InPatient.engine.InPatientAppointment;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.util.List;

public class IPUtils {
    /**
     * Triggers the room-template download; IPManager stores the template itself. This method only
     * reports "DONE", or on any failure code 0 with "FAILED", dropping the server's code and
     * message.
     */
    public static void getRoomTemplateFromServer(final IAsyncResponse callback)
    {
        final IPManager manager = IPManager.getInstance();

        manager.IP_getHospRoomTemplate(new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                if(callback != null) {
                    callback.onResponse("DONE");
                }
            }

            @Override
            public void onError(int error, String errMsg) {
                LogUtils.d("Dev3", "error from server, getRoomTemplateFromServer " );
                if(callback != null) {
                    callback.onError(0, "FAILED");
                }
            }
        });
     }
    /**
     * Runs a reservation sync under a progress dialog. On error, the dialog is dismissed and the
     * callback gets code 0 with the server's message. On success, each returned patient is added
     * to IPPatientDb on a new thread. The callback and the dialog dismissal then run on the
     * activity's UI thread.
     */
    public static void getHospAllReservationList(final Activity activity, final IAsyncResponse callback)
    {
        final IPManager mgr = IPManager.getInstance();
        Utils.showProgressDialog(activity, "sync", "syncing reservation List from Server");
        mgr.IP_getHospAllReservationList(new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                LogUtils.d("Dev3213", "Received response from server, total: " + obj);
                // Unchecked cast; IP_getHospAllReservationList passes its parsed list to
                // onResponse.
                List<InPatientAppointment> appos = (List<InPatientAppointment>) obj;
                 // store the received patients off the UI thread, then report back on it
                 new Thread(new Runnable() {
                     @Override
                     public void run() {
                         IPPatientDb inPatientDb = IPPatientDb.getInstance();
                         // An empty list adds nothing and still reports DONE.
                         for (InPatientAppointment inPatient : appos) {
                             inPatientDb.addIPPatient(inPatient);
                             LogUtils.d("Dev3","inPatient : "+inPatient.getPatId());
                         }

                         activity.runOnUiThread(new Runnable()
                         {
                             @Override
                             public void run()
                             {
                                 if(callback != null) {
                                     callback.onResponse("DONE");
                                 }
                                 Utils.dismissProgressDialog();
                             }
                         });
                     }
                 }).start();
            }
            @Override
            public void onError(int error, String errMsg) {
                LogUtils.d("Dev3", "error from server, on vital template retrieval " );
                Utils.dismissProgressDialog();
                if(callback != null) {
                    callback.onError(0, errMsg);
                }
            }
        });
    }
    /**
     * Fetches one patient record by id and adds it to IPPatientDb inside an AsyncTask. There is no
     * callback, so the only visible sign of completion is the dialog closing. A null record or a
     * server error closes the dialog without writing anything.
     */
    public static void getIPRecordForPatient(final Activity activity, String recordId)
    {
        IPManager mgr = IPManager.getInstance();
        Utils.showProgressDialog(activity, "sync", "syncing reservation List from Server");
        mgr.IP_getIPRDataForPatient(recordId, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                LogUtils.d("Dev3", "Received response from server, total: " );
                final InPatientAppointment appo = (InPatientAppointment)obj;
                if(appo != null) {
                    LogUtils.d("Dev3", "Received rooms from server, total: " );
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Utils.showProgressDialog(activity, "LocalDB Update", "Updating Local DB");
                            IPPatientDb.getInstance().addIPPatient(appo);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param) {
                            Utils.dismissProgressDialog();
                            super.onPostExecute(param);
                        }
                    }.execute();
                } else {
                    Utils.dismissProgressDialog();
                }
            }
            @Override
            public void onError(int error, String errMsg) {
                LogUtils.d("Dev3", "error from server, on iproom allocation retrieval " + errMsg);
                Utils.dismissProgressDialog();
            }
        });
    }
    /**
     * Reads the hospital from LocalStorage on every call, so each request uses the hospital that
     * is current when its URL is built.
     */
    public static String getIPHospId()
    {
        return LocalStorage.getInstance().getHospital().getHospId();
    }
}
