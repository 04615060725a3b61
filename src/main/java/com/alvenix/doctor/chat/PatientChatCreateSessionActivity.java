/*
 * Shows the patient from the Parcelable extra by name and phone, and the Create button sends a
 * session request with the doctor's id from LocalStorage and the patient's id. On success the
 * returned chat goes into PatientDb, the chat list activity starts and this one finishes, so Back
 * does not return here. On error the activity stays open for another try.
 */
package com.alvenix.doctor.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.ChatManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.ChatSessionCreateRequest;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.Utils;

/**
 * Opens a chat session between the doctor and the patient in the extra "data". The new chat is
 * stored in PatientDb and the chat list is shown.
 */
public class PatientChatCreateSessionActivity extends AppCompatActivity {
    /**
     * Set once in onCreate from the intent and read by createSession.
     */
    private Patient mPatient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_chat_create_session);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Create Chat Session");
        // The extra must be present, since its name and phone are read at once.
        mPatient = getIntent().getParcelableExtra("data");
        ((TextView) findViewById(R.id.patient)).setText(mPatient.getName() + "  " + mPatient.getPhone());
        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createSession();
            }
        });
    }

    void createSession() {
        ChatSessionCreateRequest req = new ChatSessionCreateRequest();
        req.setDocId(LocalStorage.getInstance().getDoctor().getDocId());
        req.setPatId(mPatient.getId());
        ChatManager.getInstance().creatChatSession(req, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // The reply is taken as the new chat and stored before the chat list opens.
                PatientDb.getInstance().addChat((DoctorPatientChat) response);
                Toast.makeText(PatientChatCreateSessionActivity.this, "Chat session created", Toast.LENGTH_LONG).show();
                startActivity(new Intent(PatientChatCreateSessionActivity.this, ChatListActivity.class));
                // Finishing removes this screen from the back stack after the chat list starts.
                finish();
            }

            @Override
            public void onError(int errorCode, String error) {
                Utils.dismissProgressDialog();
                // The screen stays open, so the user can press Create again.
                ErrorUtils.handleError(PatientChatCreateSessionActivity.this, errorCode, error, "Error creating chat session: " + error);
            }
        });
        // The dialog is shown after the request is issued; both callbacks dismiss it.
        Utils.showProgressDialog(this, "Creating...", "Creating chat session...");
    }
}
