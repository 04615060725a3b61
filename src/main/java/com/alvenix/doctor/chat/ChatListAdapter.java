package com.alvenix.doctor.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DoctorPatientChat;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows come from the list given to setData. Before that call, or with null, the adapter shows zero
 * rows.
 */
public class ChatListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Per instance; each constructor sets it from its own activity.
     */
    private LayoutInflater inflater = null;
    private List<DoctorPatientChat> mChats;

    public ChatListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Uses Locale.US, so week rules do not vary with the device locale.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    @Override
    public int getCount() {
        if (mChats != null)
            return mChats.size();
        else return 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the chat. Callers index their own list to get the chat.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setData(List<DoctorPatientChat> chats) {
        mChats = chats;
        notifyDataSetChanged(); // need to do this, if you want the data changes to reflect
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // Recycled rows are reused. Every field below is set on each call, including the tag
        // visibility in both branches, so no values from an old row remain.
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row_chat, null);
        final TextView chatTime = (TextView) vi.findViewById(R.id.chatDate);
        final TextView patname = (TextView) vi.findViewById(R.id.patient);
        final TextView patId = (TextView) vi.findViewById(R.id.patientId);
        final TextView patientAddress = (TextView) vi.findViewById(R.id.patientAddress);
        final TextView patientAge = (TextView) vi.findViewById(R.id.patientAge);
        final TextView newTag = (TextView) vi.findViewById(R.id.msgNew);

        // Day, short month name and two-digit year, with the month name in the device's default
        // locale.
        chatTime.setText(new SimpleDateFormat("dd/MMM/yy").format(mChats.get(position).getLastUpdated()));
        patname.setText(mChats.get(position).getPatName());
        // Shown as "id : gender, age".
        patId.setText(mChats.get(position).getPatId() +" : "+ mChats.get(position).getPatGender() + ", " + Utils.getAgeInStrings(mChats.get(position).getPatDOB()));
        patientAddress.setText(mChats.get(position).getPatAddress());
        // The patientAge view holds the phone number.
        patientAge.setText("Ph: " + mChats.get(position).getPatPhone());
        if (mChats.get(position).isReadByDoctor())
            newTag.setVisibility(View.GONE);
        else
            newTag.setVisibility(View.VISIBLE);
        return vi;
    }

}
