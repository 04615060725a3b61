/*
 * The host passes the chat as a JSON string, which onCreate parses with a Gson set to one fixed
 * date pattern. The view first shows the messages from that copy, then asks ChatManager for the
 * chat by id. Loading and deleting share ChatResponse, which replaces mChat with the returned
 * chat, stores it in PatientDb and redraws the list only while the fragment is attached.
 */
package com.alvenix.doctor.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.ChatManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the messages of one chat, given as JSON by the host, as loaded from the server. A long
 * press deletes a message. Each loaded copy of the chat is stored in PatientDb.
 */
public class ChatWindowFragment extends Fragment {
    private static final String ARG_CHAT = "chat";
    private DoctorPatientChat mChat;
    private ListView mList;
    /**
     * Dates in the argument JSON must match this pattern, with the T and Z as literal characters;
     * Gson rejects a date in another format.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    public static ChatWindowFragment newInstance(String chatLink) {
        ChatWindowFragment fragment = new ChatWindowFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHAT, chatLink);
        fragment.setArguments(args);
        return fragment;
    }

    public ChatWindowFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the argument set by newInstance; the parsed chat is the first copy shown before
        // the server replies.
        mChat = gson.fromJson(getArguments().getString(ARG_CHAT), DoctorPatientChat.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_chat_window, container, false);
        ((TextView) rootView.findViewById(R.id.chatPatient)).setText(mChat.getPatName());
        mList = (ListView) rootView.findViewById(R.id.chatMessages);
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A row's position matches the index of its message because showMessages builds
                // one row per message in order; with no messages there are no rows to press.
                confirmDelete(mChat.getMessages().get(position));
                return true;
            }
        });
        showMessages();
        // The stored copy is shown first and then replaced when the server's reply arrives.
        ChatManager.getInstance().getChat(mChat.getChatId(), new ChatResponse("Error loading the chat: "));
        return rootView;
    }

    void showMessages() {
        List<String> rows = new ArrayList<>();
        // Each row is the user type, the date in 12-hour form with AM or PM in parentheses, a
        // colon, then the message on the next line.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
        if (mChat.getMessages() != null) {
            for (DoctorPatientChat.Message m : mChat.getMessages()) {
                rows.add(m.getUserType() + " (" + Utils.sdfformat(sdf, m.getDate()) + "):\n" + m.getMessage());
            }
        }
        // A new adapter is set on each call, rebuilt from the current mChat.
        mList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    void confirmDelete(final DoctorPatientChat.Message message) {
        ConfirmDialog.show(getActivity(), "Delete message?", message.getMessage(), false, new ConfirmDialog.OnConfirmationListener() {
            @Override
            public void onConfirmed() {
                // Deletion is sent with the user id from LocalStorage, the chat id and the
                // message's _id, and its reply is taken as the updated chat.
                ChatManager.getInstance().deleteChat(LocalStorage.getInstance().getUserId(), mChat.getChatId(), message.get_id(),
                        new ChatResponse("Error deleting the message: "));
            }

            @Override
            public void onConfirmedAll() {
            }
        });
    }

    /** Takes the chat in the reply as the shown one. */
    class ChatResponse implements IAsyncResponse {
        /**
         * Prefix put before the server's error text, such as "Error loading the chat: " followed
         * by the error.
         */
        private final String mErrorText;

        ChatResponse(String errorText) {
            mErrorText = errorText;
        }

        @Override
        public void onResponse(Object response) {
            // mChat is replaced even when the fragment is detached, so a later view starts from
            // the newest copy; the isAdded check keeps the list and the activity untouched once
            // the fragment has left.
            mChat = (DoctorPatientChat) response;
            PatientDb.getInstance().addChat(mChat);
            if (isAdded()) showMessages();
        }

        @Override
        public void onError(int errorCode, String error) {
            // Errors arriving after the fragment has left are dropped, since there is no activity
            // to show them.
            if (isAdded()) ErrorUtils.handleError(getActivity(), errorCode, error, mErrorText + error);
        }
    }
}
