/*
 * Hosts the local control screen and starts the Cast remote display service. Selecting a Cast
 * route starts PresentationService for that device; when the session starts, the service instance
 * is captured and loaded through nextToken, which turns the minutes typed in the refresh field
 * into milliseconds. The options menu edits display settings and token priority in LocalStorage,
 * and the consultation delay dialog saves its value and then ends the process. Unselecting the
 * route stops the service and drops the reference, so nextToken then does nothing.
 */
package com.alvenix.doctor.token;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class TokenDisplayActivity extends AppCompatActivity {

    private static final String TAG = "Raghu:TokenDisplay";

    /**
     * Set only when the remote session starts and cleared when the route is unselected; nextToken
     * does nothing while it is null.
     */
    private PresentationService mPresentationService;
    private List<Token> mToken;
    private TokenListAdapter mAdapter;
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * Device of the selected route; onResume uses it to start the service again if none is
     * running.
     */
    private CastDevice mCastDevice;
    private MediaRouter mMediaRouter;
    private Button mBnNext;
    private EditText mrefreshDurationET;
    private Button mBconslut_delay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_token_display);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mBnNext = (Button) findViewById(R.id.bn_next);
        mBconslut_delay = (Button) findViewById(R.id.bn_consulation_Delay);
        mBconslut_delay.setText("Change Consul Delay: Current("+LocalStorage.getInstance().getConsulationDelay()+")");
        mrefreshDurationET = (EditText) findViewById(R.id.refreshDuration);

        ListView lv = (ListView) findViewById(R.id.lstToken);
        mAdapter = new TokenListAdapter(this);
        lv.setAdapter(mAdapter);

        // Must run before setData because it creates mToken.
        init();

        mAdapter.setData(mToken);
        mAdapter.notifyDataSetChanged();


        // The selector matches Cast receivers for the app id in the string resources.
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent
                        .categoryForCast(getString(R.string.app_id)))
                .build();
        // When a service is already running, recover its device from the selected route.
        if (isRemoteDisplaying()) {
            mCastDevice = CastDevice.getFromBundle(mMediaRouter
                    .getSelectedRoute().getExtras());
        }
        // CALLBACK_FLAG_REQUEST_DISCOVERY keeps route discovery active while this callback is
        // registered; onDestroy removes it.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

        // Refresh the token list on the remote display
        mBnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nextToken(v);
            }
        });

        mBconslut_delay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                consultaionDelayAlert();
            }
        });
    }
    /**
     * Both buttons call finish and System.exit(0), so the process ends whether or not a value is
     * saved.
     */
    public void consultaionDelayAlert()
    {
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this);
        alert.setTitle("Set Consulation Delay Start in minutes");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);

        input.setText(""+LocalStorage.getInstance().getConsulationDelay());
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                int consultaionDelay=0;

                // Empty input saves 0; a digit string beyond int range makes parseInt throw
                // NumberFormatException.
                if(!input.getText().toString().isEmpty() && input.getText().toString()!=null)
                    consultaionDelay= Integer.parseInt(input.getText().toString());

                LocalStorage.getInstance().setConsulationDelay(consultaionDelay);
                finish();
                System.exit(0);
            }
        });


        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
                System.exit(0);

            }
        });
        alert.show();
    }

    /**
     * Example: "2" becomes 120000 ms, and empty or non-numeric text falls back to 60000 ms. "0"
     * gives 0, and TokenList then keeps its previous window. The view is not used, so the session
     * callback passes null.
     */
    public void nextToken(View v) {
        if (mPresentationService != null) {
            String prefDuration = mrefreshDurationET.getText().toString();
            int rDuration;
            try {
                rDuration=Integer.parseInt(prefDuration);
            } catch (NumberFormatException e) {
                // The field's default, one minute.
                rDuration=1;
            }
            // Inputs above 35791 minutes overflow int here.
            rDuration=rDuration*60*1000;
            mPresentationService.TokenList(rDuration);
        }
    }

    /**
     * A single placeholder entry; the empty number and empty name keep the two lists paired.
     */
    public void init() {

        mToken = new ArrayList<>();

        mToken.clear();

        {
            Token tk = new Token();
            tk.setDrName("Welcome to Alvenix Token Display Service.");
            tk.setDr_details("Click START");
            tk.setTokenNum("");
            tk.setTokenName("");
            mToken.add(tk);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_token_display, menu);

        // Gives the Cast button in the action bar the selector, so it offers only matching routes.
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                        menu.findItem(R.id.media_route_menu_item));
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Other items return false without being handled here.
        switch (id) {
            case R.id.token_display_setting:
                this.display_setting();
                return true;
            case R.id.token_priority_setting:
                this.setTokenPriorityOrder();
                return true;

        }
        return false;

    }

    /**
     * The patient name box saves as soon as it is toggled, even if Cancel is pressed. Text size
     * and rows are saved only on OK, and only when both parse, since both are parsed before either
     * is stored. Rows and the name switch are read when a presentation is created; text size is
     * read each time a row is bound.
     */
    public void display_setting()
    {
        final AlertDialog.Builder alert;

        alert = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View dv = layoutInflater.inflate(
                R.layout.dialog_token_display_setting, null);
        alert.setView(dv);
        alert.setTitle("Token Display Setting");

        final EditText txtSize = (EditText) dv.findViewById(R.id.txtsize_val);
        final EditText row = (EditText) dv.findViewById(R.id.row_count_val);

        int TextSize = LocalStorage.getInstance().getTokenDisplayTextSize();
        int rowCount = LocalStorage.getInstance().getTokenDisplayRows();

        txtSize.setText("" + TextSize);
        row.setText(""+rowCount);

        CheckBox patName_chk = (CheckBox) dv.findViewById(R.id.chk_pat_name);

        if (LocalStorage.getInstance().getTokenDisplayPatName()==1)
            patName_chk.setChecked(true);
        else
            patName_chk.setChecked(false);

        patName_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    LocalStorage.getInstance().setTokenDisplayPatName(1);
                }
                else {
                    LocalStorage.getInstance().setTokenDisplayPatName(0);
                }
            }
        });


        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int size = Integer.parseInt(txtSize.getText().toString());
                    int rows = Integer.parseInt(row.getText().toString());
                    LocalStorage.getInstance().setTokenDisplayTextSize(size);
                    LocalStorage.getInstance().setTokenDisplayRows(rows);
                } catch (NumberFormatException e) {
                    LogUtils.d(TAG, "Invalid token display setting");
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alert.show();

    }

    void setTokenPriorityOrder() {
        ArrayAdapter<String> adapterSort = new ArrayAdapter<String>(
                this, android.R.layout.select_dialog_singlechoice);
        adapterSort.add("Booking Time");
        adapterSort.add("Arrival Time");
        adapterSort.add("Booking & Arrival Time");
        adapterSort.add("Booking & Arrival Time with Late Arrival Penalty");

        AlertListDialog.show(this, "Token priority Based on", adapterSort,
                new AlertListDialog.OnItemSelectListener() {

                    @Override
                    public void onItemSelected(String item) {

                        // Stores the chosen label text itself.
                        LocalStorage.getInstance().setTokenPriorityOrder(item);
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the service again when a device is known but no service is running.
        if (!isRemoteDisplaying() && mCastDevice != null) {
            startCastService(mCastDevice);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    private boolean isRemoteDisplaying() {
        // Non-null while any CastRemoteDisplayLocalService instance is running.
        return CastRemoteDisplayLocalService.getInstance() != null;
    }

    private void initError() {
        Toast toast = Toast.makeText(getApplicationContext(),
                R.string.init_error, Toast.LENGTH_SHORT);

        // Selecting the default route moves output off the Cast device before the error toast
        // shows.
        mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
        toast.show();
    }

    private void startCastService(CastDevice castDevice) {
        Intent intent = new Intent(TokenDisplayActivity.this, TokenDisplayActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes the notification bring back the existing activity
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Class<PresentationService> serviceClass = PresentationService.class;
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                this, 0, intent, 0);

        // Notification shown by the Cast service; tapping it returns to this activity.
        CastRemoteDisplayLocalService.NotificationSettings settings
                = new CastRemoteDisplayLocalService.NotificationSettings.Builder()
                .setNotificationPendingIntent(notificationPendingIntent).build();

        CastRemoteDisplayLocalService.startService(this,
                serviceClass, getString(R.string.app_id),
                castDevice, settings,
                new CastRemoteDisplayLocalService.Callbacks() {
                    @Override
                    public void onServiceCreated(
                            CastRemoteDisplayLocalService service) {
                        Log.d(TAG, "onServiceCreated");
                    }

                    @Override
                    public void onRemoteDisplaySessionStarted(
                            CastRemoteDisplayLocalService service) {

                        LogUtils.d(TAG, "onServiceStarted");

                        // The cast holds because serviceClass passed to startService is
                        // PresentationService.
                        mPresentationService = (PresentationService) CastRemoteDisplayLocalService
                                .getInstance();
                        // First load right after the session starts; it also starts the refresh
                        // timer using the minutes in the field.
                        nextToken(null);
                    }

                    @Override
                    public void onRemoteDisplaySessionError(Status status) {
                        @SuppressWarnings("unused")
                        int code = status.getStatusCode();

                        LogUtils.d(TAG, "onServiceError: "
                                + status.getStatusCode());

                        initError();
                        // The device is forgotten so onResume does not try again.
                        mCastDevice = null;
                        finish();
                    }
                });
    }

    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {

            // Stops any running service before starting one for the new device.
            if (isRemoteDisplaying()) {
                CastRemoteDisplayLocalService.stopService();
            }
            mCastDevice = CastDevice.getFromBundle(info.getExtras());
            startCastService(mCastDevice);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            LogUtils.d("Raghu9", " Casting service disconnected from TokenDispaly ACtivity");
            if (isRemoteDisplaying()) {
                CastRemoteDisplayLocalService.stopService();
            }
            // Both references are cleared, so onResume does not restart the service and nextToken
            // does nothing.
            mCastDevice = null;
            mPresentationService = null;
        }
    };
}
