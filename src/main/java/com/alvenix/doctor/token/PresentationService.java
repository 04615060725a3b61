/*
 * Shows each doctor's current tokens on a Cast remote display. When the Cast framework creates a
 * presentation, the inner presentation builds a list backed by RemoteTokenListAdapter. TokenList
 * reads appointment rows from PatientDb, groups them into one Token per doctor id, and pushes that
 * list to the presentation. Each TokenList call also replaces a repeating timer; on each tick the
 * timer posts a Utils request to the handler, and either outcome of that request runs TokenList
 * again. Dismissal sets a flag and cancels both timers, which stops the cycle until a new
 * presentation is created.
 */
package com.alvenix.doctor.token;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.widget.ListView;

import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PresentationService extends CastRemoteDisplayLocalService {
    private static final String TAG = "PresentationService";

    /**
     * Same object as mPresentation, held as the concrete type so setToken and its paging timer can
     * be reached; null until the first presentation is created, and updates sent before then are
     * dropped.
     */
    private RemoteTokenPresentation mInstance;
    private Timer token_refresh_timer;
    /**
     * Created lazily on the thread that first calls TokenList; refresh ticks post to it so the
     * refresh work runs on that thread rather than the timer thread.
     */
    private Handler mtokenRefreshHandler;
    /**
     * Refresh period in milliseconds, used as both the first delay and the repeat period; only a
     * non-zero argument to TokenList changes it.
     */
    private int mRefreshWindow;
    /**
     * Checked before scheduling and inside the request callbacks so that a reply arriving after
     * dismissal does not restart the cycle.
     */
    private boolean mDismissAutoRefresh=false;
    private CastPresentation mPresentation;

    /**
     * Rebuilt on every TokenList call; since it is a HashMap, doctors appear in hash order, not
     * cursor order.
     */
    HashMap<String, Token> mTokensByDoctorId = new HashMap<>();

    @Override
    public void onCreate() {

        super.onCreate();
     }

    @Override
    public void onCreatePresentation(Display display) {
        // Cleared so that a presentation created after a dismissal resumes auto refresh.
        mDismissAutoRefresh=false;
        createPresentation(display);
    }

    @Override
    public void onDismissPresentation() {
        LogUtils.d("Raghu9", "Presentation dismissed in Presnetation Service");
        // Set before the timers are cancelled so a callback already in flight sees it and cancels
        // instead of reloading.
        mDismissAutoRefresh=true;
        if(token_refresh_timer!=null)
            token_refresh_timer.cancel();
        // Also stops the row-paging timer of the presentation.
        if (mInstance != null && mInstance.timer != null) {
            mInstance.timer.cancel();
            mInstance.timer = null;
        }
    }

    private void createPresentation(Display display) {
        mPresentation = new RemoteTokenPresentation(this, display);
        mInstance = (RemoteTokenPresentation) mPresentation;
        mPresentation.show();
    }

    public void updateDisplayList(List<Token> list) {
        if (mInstance != null)
            mInstance.setToken(list);
        else
            LogUtils.d("Raghu9","mList Instance is null");
    }


    public void TokenList(int duration) {
        // TokenList Called every Refresh duration. Duration specified in Millisec
        LogUtils.d("Raghu9", "TokenList Updated Called: Refresh Duration:"+duration+" Auto Refresh:"+mDismissAutoRefresh);
        // Zero keeps the previous window; refresh callbacks pass mRefreshWindow back in, so the
        // period stays the same.
        if(duration!=0)mRefreshWindow=duration;
        // Reset only when a new doctor id is first seen, so the five-per-doctor cap holds only if
        // the cursor returns each doctor's rows together.
        int doc_refresh_count = 0;
        // Cleared so doctors with no rows in this read drop off the display.
        mTokensByDoctorId.clear();

        // A null cursor returns before the display update and before the timer is replaced.
        Cursor cursor = PatientDb.getInstance().getAppoForTokenDisplay();
        if (cursor == null) {
            return;
        }
        List<Token> mylist = new ArrayList<Token>();
        mylist.clear();
        if (cursor.moveToFirst()) {
            do {

                String str_doc_name = Utils.ToUpperCase(cursor.getString(cursor
                        .getColumnIndex("drs_doc_name")));
                String str_doc_id = cursor.getString(cursor
                        .getColumnIndex("drs_doc_id"));
                String str_dr_special = cursor.getString(cursor
                        .getColumnIndex("drs_doc_spl"));
                String str_name = cursor.getString(cursor.getColumnIndex("drs_pat_name"));
                String str_num = cursor.getString(cursor.getColumnIndex("drs_num"));
                String str_appointmentType = cursor.getString(cursor.getColumnIndex("drs_appo_type"));
                String str_caps_name = Utils.ToUpperCase(str_name);

                        /* add front numbers */
                int numLength = str_num.length();
                // Pads to three digits: "7" becomes "007", "42" becomes "042"; three or more
                // digits stay as they are.
                switch (numLength) {
                    case 1:
                        str_num="00"+str_num;
                        break;
                    case 2:
                        str_num="0"+str_num;
                }

                // The first row for a doctor creates the Token with name and specialty; later rows
                // only append to it.
                Token myToken = mTokensByDoctorId.get(str_doc_id );
                if (myToken == null) {
                    myToken = new Token();
                    myToken.setDrName(str_doc_name);
                    myToken.setDr_details(str_dr_special );
                    mTokensByDoctorId.put(str_doc_id , myToken);
                    doc_refresh_count = 0;
                } else {
                    doc_refresh_count++;

                }
                // add token to the display list , Max=5 per doctor
                if (doc_refresh_count <= 4) {

                    // Prefix is the appointment type, or "N" when it is null: type "B" with "007"
                    // gives "B007", and no type gives "N007".
                    if (str_appointmentType != null) {
                        myToken.setTokenNum(str_appointmentType+str_num);

                    } else
                    {
                        myToken.setTokenNum("N"+str_num);
                    }

                    // Appended in the same step as the number so both lists of the Token stay
                    // index-paired, which the adapter relies on.
                    myToken.setTokenName(str_caps_name);

                }

            } while (cursor.moveToNext());

        }
        cursor.close();
        Set<String> dr_id_set = mTokensByDoctorId.keySet();
        for (String dr_id : dr_id_set) {
            mylist.add(mTokensByDoctorId.get(dr_id));
        }
        updateDisplayList(mylist);
        if(mtokenRefreshHandler==null)
            mtokenRefreshHandler = new Handler();
        // Cancels the previous timer so only one refresh timer runs at a time.
        if(token_refresh_timer!=null)
            token_refresh_timer.cancel();

        if(!mDismissAutoRefresh) {
            // Creating the New Token Refresh Timer task
            token_refresh_timer = new Timer();
            MyRefreshTimerTask token_refresh = new MyRefreshTimerTask();
            // Timer.schedule needs a positive period, so a non-zero window must have been set by
            // this or an earlier call; the first tick comes one window from now.
            token_refresh_timer.schedule(token_refresh, mRefreshWindow, mRefreshWindow);
        }

     }

    private class MyRefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            mtokenRefreshHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Both callbacks behave the same, so a failed request still reloads the
                    // display from the local database.
                    Utils.getAllOPDAppointmentsFromServer(null, new IAsyncResponse() {
                        @Override
                        public void onResponse(Object obj) {

                            if(!mDismissAutoRefresh)
                                TokenList(mRefreshWindow);
                            else {
                                token_refresh_timer.cancel();
                                LogUtils.d("Raghu9", " Timer Cancelled for Autorefresh stop");
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            if(!mDismissAutoRefresh)
                                TokenList(mRefreshWindow);
                            else
                                token_refresh_timer.cancel();

                        }
                    });
                    LogUtils.d("Raghu9", "Starting new Timer");
                }        });
        }
    }

    /**
     * The second-screen view: the token list, a background color that flips on every update, and a
     * timer that pages the selection through the rows.
     */
    private class RemoteTokenPresentation extends CastPresentation {
        private final String TAG = "FirstScreenPresentation";

        private int color;

        private ListView lv;
        private RemoteTokenListAdapter mAdapter;
        private Timer timer;
        Handler mHandler;
        private int max;
        /**
         * Row to select on the next paging tick; it advances by the page size and wraps to 0.
         */
        private int position = 0;
        /**
         * Rows per page; this default is replaced in onCreate by the stored setting.
         */
        private int MAX_LIMT_FOR_DISPLAY = 2;

        private Context mcontext;

        public RemoteTokenPresentation(Context context, Display display) {
            super(context, display);
            mcontext = context;
        }

        /**
         * Depends on onCreate having run, since the ListView and adapter are created there.
         */
        public void setToken(List<Token> list) {

            if(list==null) return;
            // Alternates blue and black on each update so every refresh is visible on screen.
            if (color != 0xFF0000FF) {
                color = 0xFF0000FF;
            } else {
                color = 0xFF000000;
            }
            lv.setBackgroundColor(color);
            mAdapter.setData(list);
            max = list.size();
            mAdapter.notifyDataSetChanged();

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // Pages only when the entries do not fit: 5 doctors with 2 rows per page start the
            // timer, 2 doctors do not.
            if (max > MAX_LIMT_FOR_DISPLAY) {
                timer = new Timer();
                TimerTask mTimerTask = new MyTimerTask();
                // First step after 10 ms, then every 5 seconds.
                timer.schedule(mTimerTask, 10, 5000);
            }

        }

        /**
         * Example with max 5 and a page size of 2: the selection goes 0, 2, 4, then 6 is at least
         * 5, so it goes back to 0; the background flips between grey and black on each step.
         */
        private void setfocus() {

            // Selecting the item in listview
            lv.setSelection(position);
            if (color != 0xFF444444) {
                color = 0xFF444444;
            } else {
                color = 0xFF000000;
            }
            lv.setBackgroundColor(color);

            position = position + MAX_LIMT_FOR_DISPLAY;
            if (position >= max) {
                position = 0;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.remote_token_display);

            // Read once per presentation, so a changed row setting takes effect on the next
            // presentation.
            MAX_LIMT_FOR_DISPLAY = LocalStorage.getInstance().getTokenDisplayRows();

            lv = (ListView) findViewById(R.id.lstTokenRemote);
            mAdapter = new RemoteTokenListAdapter(mcontext);
            lv.setAdapter(mAdapter);
            // Created on the thread running onCreate; MyTimerTask posts to it so setfocus does not
            // touch the ListView from the timer thread.
            mHandler = new Handler();

        }

        private class MyTimerTask extends TimerTask {

            @Override
            public void run() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        setfocus();
                    }

                });
            }
        }
    }
}
