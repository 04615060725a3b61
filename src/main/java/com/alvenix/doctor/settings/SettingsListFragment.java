/*
 * Lists the settings options and passes the tapped option's label to the host activity. The host
 * must implement OnSettingSelectedListener; onAttach checks this and throws ClassCastException if
 * it doesn't. The entries follow a fixed order, and "Advance Settings" is added at the end only
 * when the stored AdvanceSettings does not disable it.
 */
package com.alvenix.doctor.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;

import java.util.ArrayList;

public class SettingsListFragment extends Fragment {
    /**
     * Each constant is both the label shown in the list and the key that
     * SettingsActivity.onSelected switches on. Changing a string changes both the display and the
     * matching.
     */
    public static final String DRUG_LIST = "Drug List";
    public static final String CLEAR_CACHE = "Clear Cache";
    public static final String AUTO_UPDATE_DB = "Auto Update Contact DB";
    public static final String DEFAULT_WHATSAPP_MSG = "Deafult whatsapp/sms message";
    public static final String DRUG_SCHEDULES = "Drug Schedules";
    public static final String DRUG_DURATION = "Duration Template";
    public static final String VITAL_TEMPLATE = "Vital Template";
    public static final String PRINT_TEMPLATE = "Print Templates";
    public static final String BILLING_OPTION = "Billing Option";
    public static final String ADVANCE_SETTINGS = "Advance Settings";
    public static final String NURSE_ACCESS = "Nurse Access";

    private ListView mListChart;
    private ArrayAdapter<String> mListAdapter;
    private OnSettingSelectedListener mCallback;

    /**
     * Implemented by the host activity. It receives the exact label string of the tapped row.
     */
    public interface OnSettingSelectedListener {
        void onSelected(String drugName);
    }

    public static SettingsListFragment newInstance(String drugName) {
        SettingsListFragment fragment = new SettingsListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_chart_list, container, false);
        mListChart = (ListView) rootView.findViewById(R.id.list);
        final ArrayList<String> lstValues = new ArrayList<>();
        // Stored settings are read each time the view is created. A change to the disable flag
        // therefore shows only the next time the list is built.
        AdvanceSettings advanceSettings = LocalStorage.getInstance().getAdvanceSettings();

        lstValues.add(DRUG_LIST);
        lstValues.add(DRUG_SCHEDULES);
        lstValues.add(DRUG_DURATION);
        lstValues.add(VITAL_TEMPLATE);
        lstValues.add(CLEAR_CACHE);
        lstValues.add(AUTO_UPDATE_DB);
        lstValues.add(DEFAULT_WHATSAPP_MSG);
        lstValues.add(BILLING_OPTION);
        lstValues.add(PRINT_TEMPLATE);
        lstValues.add(NURSE_ACCESS);
        if(!advanceSettings.isAdvanseSettingDisabled()){
            lstValues.add(ADVANCE_SETTINGS);
        }

        mListAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, lstValues);
        mListChart.setAdapter(mListAdapter);
        // The click position indexes lstValues, the same list that backs the adapter. Row order
        // and label therefore always line up.
        mListChart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallback.onSelected(lstValues.get(position));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the host as the click callback. A host that does not implement the interface fails
     * here on attach rather than later on the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnSettingSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDrugObsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
