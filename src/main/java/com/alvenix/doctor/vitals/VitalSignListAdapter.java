/*
 * Lists vital sign templates as rows with a name and an editable value, and holds the entered
 * values in a map keyed by vital name. setData fills that map from the patient's recorded vitals.
 * getView shows and records values for each row, and getData hands the map back to the caller.
 */
package com.alvenix.doctor.vitals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.HashMap;
import java.util.List;

public class VitalSignListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Each adapter holds its own inflater.
     */
    private LayoutInflater inflater;

    private List<patVitals> mVitalList;
    private List<vitalTemplate> mvitalTemplates;
    /**
     * Keyed by vital name and not tied to any row view, so edits persist when rows scroll off and
     * are recycled.
     */
    private HashMap<String, String> vital_daywise = new HashMap<>();
    private View selectedView;
    private InputMethodManager imm;

    public VitalSignListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    @Override
    public int getCount() {
        // Rows follow the templates, not the patient vitals, and a null list means no rows before
        // setData.
        return (mvitalTemplates != null) ? mvitalTemplates.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position,  View convertView,  ViewGroup parent) {
        View vi = convertView;

        if (vi == null)
            vi = inflater.inflate(R.layout.list_item_vital_sign, null);
        final TextView paramName = (TextView) vi.findViewById(R.id.vsName);
        final EditText paramvalue = (EditText) vi.findViewById(R.id.vsValue);
        final String param = mvitalTemplates.get(position).getVitalName();
        paramName.setText(param);
        // A vital with no value yet gets null text, which clears whatever the recycled row showed.
        paramvalue.setText(vital_daywise.get(param));
        // Setting a new listener replaces the one left from the row's previous position. The value
        // is saved on both gaining and losing focus, keyed by the displayed name.
        paramvalue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String value = paramvalue.getText().toString();
                vital_daywise.put(paramName.getText().toString(), value);
                LogUtils.d("Tracer66", "position:" + position + " Param: " + paramName.getText().toString() + " Value:" + value);
            }
        });
        return vi;

    }

    /**
     * Returns the live map rather than a copy, so later edits and setData calls show through.
     */
    public HashMap<String, String> getData() {
        return vital_daywise;
    }

    /* Sets the vital templates to show and fills each vital's value
    from the first entry in the given patient vitals that contains it.
     */
    public void setData(List<vitalTemplate> vt, List<patVitals> patvitals) {
        mvitalTemplates = vt;
        mVitalList = patvitals;
        vital_daywise.clear();
        // Example: entries [{Pulse 72}, {Pulse 80, Temp 98}] give Pulse=72 and Temp=98, because a
        // name that already holds a non-null value is skipped, while a null value is overwritten
        // by a later entry.
        for (patVitals pv : patvitals) {
            List<vitalTemplate> vitals = pv.getVitals();
            if (vitals == null) continue;
            for (vitalTemplate vital : vitals) {
                String param = vital.getVitalName();
                if(vital_daywise.get(param)==null) {
                    vital_daywise.put(param, vital.getVitalValue());
                }
            }
        }
        notifyDataSetChanged();
    }

}
