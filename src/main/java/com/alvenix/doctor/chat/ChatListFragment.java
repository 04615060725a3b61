/*
 * Shows a searchable list of the doctor's chats from PatientDb, with chats the doctor has not read
 * yet placed first. Typing in the search box reloads the list filtered by that text. Tapping a row
 * marks it read, serializes it to JSON and hands it to the host through ChatListFragmentListener.
 * The host activity must implement that interface, and it calls refresh after storing new chats.
 */
package com.alvenix.doctor.chat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.drug.PatientDb;

import java.util.ArrayList;
import java.util.List;

public class ChatListFragment extends Fragment {

    private static final String TAG = "ChatListActivity";
    private ChatListAdapter mAdapter;
    private List<DoctorPatientChat> mChats = new ArrayList<>();
    private Toolbar toolbar;

    /**
     * Fragment interface listener
     */
    public interface ChatListFragmentListener {
        void onPatientSelected(String chatLink);
    }

    /**
     * Fragment interface listener
     */
    private ChatListFragmentListener mCallback;

    /**
     * Captures the host as the selection callback and fails at attach time, naming the activity,
     * if the host does not implement the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (ChatListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChatListFragmentListener");
        }
    }

    public static ChatListFragment newInstance() {
        ChatListFragment fragment = new ChatListFragment();
        return fragment;
    }


    public ChatListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach()  {
        super.onDetach();
    }


    /**
     * Rebuilds mChats from PatientDb for the keyword; refresh passes an empty keyword. Each unread
     * chat is inserted at index 0, which puts unread chats before read ones but reverses their
     * order. For example, database order A unread, B read, C unread gives [A], then [A, B], then
     * [C, A, B].
     */
    void getChatList(String keyword) {
        mChats.clear();
        List<DoctorPatientChat> chatList = PatientDb.getInstance().getAllChatMessage(keyword);
        for (DoctorPatientChat chat : chatList) {
            if (!chat.isReadByDoctor()) {
                mChats.add(0, chat);
            } else
                mChats.add(chat);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_chat_list, container, false);
        ListView lstChats = (ListView) rootView.findViewById(R.id.lstChats);
        mAdapter = new ChatListAdapter(getActivity());
        lstChats.setAdapter(mAdapter);
        lstChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The row position indexes straight into mChats, so this relies on the adapter
                // listing mChats in the same order.
                DoctorPatientChat content = mChats.get(position);
                content.setReadByDoctor(true);
                mAdapter.notifyDataSetChanged();
                // Uses the same date format that ChatListActivity parses with, so the chat's dates
                // survive the JSON handoff.
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                String json = gson.toJson(content);
                mCallback.onPatientSelected(json);

            }
        });

        final EditText patSearch = (EditText) rootView.findViewById(R.id.patSearch);
        patSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Query your data set and show results
                String searchedname = patSearch.getText().toString();
                // Each keystroke queries PatientDb again with the full text of the field.
                getChatList(searchedname);
                mAdapter.setData(mChats);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // First load of the list, now that the adapter exists.
        refresh();
        return rootView;
    }

    /**
     * Does nothing until onCreateView has created the adapter. After that it reloads every chat
     * without a filter.
     */
    void refresh() {
        if (mAdapter == null) return;
        getChatList("");
        mAdapter.setData(mChats);
        mAdapter.notifyDataSetChanged();

    }


}
