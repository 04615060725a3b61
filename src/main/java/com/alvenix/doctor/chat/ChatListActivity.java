/*
 * Shows a chat screen with three frame containers: a chat list, a chat window and a patient
 * history view. It swaps fragments into those containers as the doctor moves between them. On
 * creation it shows the list, fetches the doctor's chats from the server into PatientDb, and then
 * has the list fragment reload from that local store. A selected chat arrives from the list
 * fragment as a JSON string. The activity opens the chat window with that string, resolves the
 * patient, and saves the patient in LocalStorage. The consult menu item then opens that patient's
 * history, and its consult callback starts PatientConsultActivity. Tablets keep the list beside
 * the other pane, while phones show one pane at a time.
 */
package com.alvenix.doctor.chat;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.consultation.PatientConsultActivity;
import com.alvenix.doctor.engine.ChatManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.mainMenu.PatientDetailFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChatListActivity extends AppCompatActivity implements ChatListFragment.ChatListFragmentListener, PatientDetailFragment.OnPatientCconsultListener {
    private static final String TAG = "ChatListActivity";
    /**
     * Request code passed to startActivityForResult when the consultation screen is launched.
     */
    private static final int PATIENT_CONSULT = 1;
    private ChatListAdapter mAdapter;
    private List<DoctorPatientChat> mChats = new ArrayList<>();
    /**
     * Patient of the chat opened last; while it is null, configPatHistoryContainer returns without
     * doing anything.
     */
    private Patient mPatient = null;
    private Toolbar toolbar;
    private FrameLayout chatListContainer;
    private FrameLayout chatWindowContainer;
    private FrameLayout PatientHistoryViewContainer;
    private ChatListFragment mChatListFragment;
    private PatientDetailFragment mPatientDetailFragment;
    private ChatWindowFragment mChatWindowFragment;

    /**
     * Called by ChatListFragment with a chat serialized as JSON. The chat window is built from the
     * raw string first. The string is then parsed here with the same date format the fragment used
     * to write it, so the date fields round-trip.
     */
    @Override
    public void onPatientSelected(String chatLink) {
        configchatWindowContainer(chatLink);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        Type selectedChat = new TypeToken<DoctorPatientChat>() {
        }.getType();
        DoctorPatientChat content = gson.fromJson(chatLink, selectedChat);

        // Prefers the stored patient record. When PatientDb has none, a minimal Patient is built
        // from the id, name and date of birth carried in the chat, so the history pane still has a
        // patient to show.
        mPatient = PatientDb.getInstance().getPatientById(content.getPatId());
        if (mPatient == null) {
            LogUtils.d("Raghuddd", "Patient empty");
            mPatient = new Patient();
            mPatient.setId(content.getPatId());
            mPatient.setName(content.getPatName());
            mPatient.setDob(content.getPatDOB());
        } else {
            LogUtils.d("Raghuddd", "Patient available");
        }

        // Stored in LocalStorage so other screens can read the patient of the open chat.
        LocalStorage.getInstance().setPatient(mPatient);
        getSupportActionBar().setTitle("Chat Sessions:" + content.getPatName());
    }

    /**
     * Activty onCreate()
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        chatListContainer = (FrameLayout) findViewById(R.id.chatListContainer);
        chatWindowContainer = (FrameLayout) findViewById(R.id.chatWindowContainer);
        PatientHistoryViewContainer = (FrameLayout) findViewById(R.id.PatientHistoryViewContainer);
        getSupportActionBar().setTitle("Chat Sessions");
        // The list fragment must exist before getChatsServer runs, because both of its callbacks
        // call mChatListFragment.refresh().
        configchatListContainer();
        getChatsServer();
    }


    /**
     * Hides the window and history panes and leaves the list container as it is; each caller then
     * makes its own pane visible.
     */
    void disableALl() {
        chatWindowContainer.setVisibility(View.GONE);
        PatientHistoryViewContainer.setVisibility(View.GONE);
    }

    void configchatListContainer() {
        disableALl();
        chatListContainer.setVisibility(View.VISIBLE);
        // On tablets the chat window is INVISIBLE, so it keeps its layout space beside the list.
        // On phones it is GONE, so the list takes the full screen.
        if (getResources().getBoolean(R.bool.isTablet)) {
            chatWindowContainer.setVisibility(View.INVISIBLE);
        } else {
            chatWindowContainer.setVisibility(View.GONE);
        }
        mChatListFragment = ChatListFragment.newInstance();
        // On a new instance this call returns early, because the adapter only exists after
        // onCreateView; the fragment loads its list there itself.
        mChatListFragment.refresh();
        // add the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.chatListContainer, mChatListFragment).addToBackStack("ChatWindow");
        fragmentTransaction.commit();

    }

    void configPatHistoryContainer() {
        // With no chat selected there is no patient to show, so the menu item does nothing.
        if (mPatient == null) return;
        disableALl();
        PatientHistoryViewContainer.setVisibility(View.VISIBLE);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            chatListContainer.setVisibility(View.GONE);
        }
        mPatientDetailFragment = PatientDetailFragment.newInstance(mPatient, null, null, "", 0);
        // add the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.PatientHistoryViewContainer, mPatientDetailFragment);
        fragmentTransaction.commit();

    }

    void configchatWindowContainer(String chatLink) {
        disableALl();
        chatWindowContainer.setVisibility(View.VISIBLE);
        // On phones the chat window replaces the list; tablets show both side by side.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            chatListContainer.setVisibility(View.GONE);
        }
        mChatWindowFragment = ChatWindowFragment.newInstance(chatLink);
        // add the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.chatWindowContainer, mChatWindowFragment).addToBackStack("ChatWindow");
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        // Wraps the consult_list icon with DrawableCompat so it can be tinted white through the
        // support library, then sets the tinted copy back on the item.
        final Drawable upArrow = menu.findItem(R.id.consult_list).getIcon();
        Drawable wrappedDrawable = DrawableCompat.wrap(upArrow);
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.white));
        menu.findItem(R.id.consult_list).setIcon(wrappedDrawable);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // consult_list opens the history pane for the current patient, and refresh fetches the
            // chat list from the server again.
            case R.id.consult_list:
                configPatHistoryContainer();
                return true;
            case R.id.refresh:
                getChatsServer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPatientConsulted(Patient pat, PatientAppointment keptAppo, String slotId, String patNotes, String APPO_ACTIVITY_MODE) {
        // When LocalStorage reports isMoCredit as true, a toast is shown and no consultation
        // screen is started.
        if (LocalStorage.getInstance().isMoCredit()) {
            Toast.makeText(this, "Not enough credit available for doing consultation", Toast.LENGTH_LONG).show();
            return;
        }

        Intent startActivityIntent = new Intent(this,
                PatientConsultActivity.class);
        startActivityIntent.putExtra("patient", pat);
        startActivityIntent.putExtra("slotId", slotId);
        startActivityIntent.putExtra("patNotes", patNotes);
        // The kept appointment is passed as JSON with the shared date format. When there is none,
        // a null String is put under the same key, so the extra is always present.
        if (keptAppo != null) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();
            String json_keptAppo = gson.toJson(keptAppo);
            startActivityIntent.putExtra("ORIG_APPO_JSON", json_keptAppo);
        } else {
            startActivityIntent.putExtra("ORIG_APPO_JSON", (String) null);
        }
        startActivityIntent.putExtra("APPO_ACTIVITY_MODE", APPO_ACTIVITY_MODE);
        startActivityForResult(startActivityIntent, PATIENT_CONSULT);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Fetches the logged-in doctor's chats through ChatManager. The response is not shown
     * directly: each chat is added to PatientDb, and the list fragment then rereads PatientDb, so
     * it shows the merged local data. With no network the method only shows a toast and changes
     * nothing.
     */
    void getChatsServer() {
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(ChatListActivity.this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        String DocId = LocalStorage.getInstance().getDoctor().getDocId();
        ChatManager.getInstance().getChatList(DocId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                // The response is cast unchecked to a list of DoctorPatientChat.
                List<DoctorPatientChat> chatList = (List<DoctorPatientChat>) response;
                for (DoctorPatientChat chat : chatList) {
                    PatientDb.getInstance().addChat(chat);
                }
                mChatListFragment.refresh();
                Utils.dismissProgressDialog();

            }

            @Override
            public void onError(int ERROR_CODE, String error) {

                LogUtils.d("Namaz", "Error: " + error);
                // On failure the list is still rebuilt from whatever PatientDb already holds, and
                // then the error is reported.
                mChatListFragment.refresh();
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(ChatListActivity.this, ERROR_CODE, error, "Error getting chat information from server. Please try again later ");
            }
        });
        // The progress dialog is shown after the request is queued. Both callbacks dismiss it.
        Utils.showProgressDialog(this, "Loading...", "Loading chat list...");
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly rather than popping the back stack entries that the
        // fragment transactions add.
        finish();
    }
}
