/*
 * Shows a dialog listing items from a caller-supplied search, with up to six optional radio
 * options and a filter box, and lets the user select one or many items. Every list comes from the
 * listener's getData(option, filter, type): the first call, with an empty filter, becomes the
 * master list, and later calls on text or option changes become the shown list. Selections are
 * copied between the two lists by matching id and name, and Done hands the master list back. All
 * of this state is static, so it is shared by every dialog shown through this class and replaced
 * on each show call.
 */
package com.alvenix.doctor.engine.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvenix.doctor.R;

import java.util.List;

public class MultiSelectionSearchDialog {


    /**
     * Master list loaded once per show call; it keeps every selection and is returned on Done.
     */
    private static List<SpinnerData> mFullData;
    /**
     * List currently on screen, set only through the adapter's setData.
     */
    private static List<SpinnerData> mData;
    private static SpinnerAdapater mSearchListAdapter;
    public static void show(int pos,String radioItems[],boolean showRadioButtons,
                            final Activity ctx, final boolean multiChoice, String title, final int SearchType, boolean hideSearchbox, final OnSearchListener listener) {

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        View layout = LayoutInflater.from(ctx).inflate(R.layout.dialog_search,null);
        alert.setView(layout);

        final EditText searchitem=(EditText)layout.findViewById(R.id.searchitem);
        searchitem.requestFocus();
        final RadioGroup RG = (RadioGroup) layout.findViewById(R.id.RG);

        if ( showRadioButtons )
        {
            RG.setVisibility(View.VISIBLE);
            // pos must index a child of the radio group; that child is checked before any labels
            // are applied.
            RadioButton radioButton = (RadioButton) RG.getChildAt(pos);
            radioButton.setChecked(true);

            // Labels fill the buttons in order, up to six; buttons past the array's length keep
            // the visibility set in the layout.
            if(radioItems!=null) {
                int len=radioItems.length;

                RadioButton rb1=(RadioButton)layout.findViewById(R.id.RB1);
                if(len>0) {
                    rb1.setVisibility(View.VISIBLE);
                    rb1.setText(radioItems[0]);
                }

                RadioButton rb2=(RadioButton)layout.findViewById(R.id.RB2);
                if(len>1) {
                    rb2.setVisibility(View.VISIBLE);
                    rb2.setText(radioItems[1]);
                }

                RadioButton rb3=(RadioButton)layout.findViewById(R.id.RB3);
                if(len>2) {
                    rb3.setVisibility(View.VISIBLE);
                    rb3.setText(radioItems[2]);
                }

                RadioButton rb4=(RadioButton)layout.findViewById(R.id.RB4);
                if(len>3) {
                    rb4.setVisibility(View.VISIBLE);
                    rb4.setText(radioItems[3]);
                }

                RadioButton rb5=(RadioButton)layout.findViewById(R.id.RB5);
                if(len>4) {
                    rb5.setVisibility(View.VISIBLE);
                    rb5.setText(radioItems[4]);
                }
                RadioButton rb6=(RadioButton)layout.findViewById(R.id.RB6);
                if(len>5) {
                    rb6.setVisibility(View.VISIBLE);
                    rb6.setText(radioItems[5]);
                }
            }
        }

        if ( hideSearchbox )
        {
            searchitem.setVisibility(View.GONE);
        }
        final Dialog dialog;
        final ListView searchlst=(ListView)layout.findViewById(R.id.searchlst);

        mSearchListAdapter = new SpinnerAdapater(ctx);
        searchlst.setAdapter(mSearchListAdapter);



        // The master list always uses an empty filter. If no radio button is checked, the option
        // index passed is -1.
        mFullData = listener.getData(RG.indexOfChild(RG.findViewById(RG.getCheckedRadioButtonId())),"", SearchType);
        mSearchListAdapter.setData(mFullData);

        final Button selectAllBtn = (Button)layout.findViewById(R.id.selectAllBtn);
        if (!multiChoice) {
            selectAllBtn.setVisibility(View.GONE);
        }

        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selectAll = false;
                // The button's label is its toggle state, so if the layout's initial text differs
                // from "SELECT ALL" the first press clears selections.
                if ( selectAllBtn.getText().toString().equals("SELECT ALL")) {
                    selectAllBtn.setText("UN SELECT ALL");
                    selectAll = true;
                } else {
                    selectAllBtn.setText("SELECT ALL");
                }

                // Applies to every item of the master list, whatever filter is currently shown,
                // and to every item of the list on screen.
                for (SpinnerData sd: mFullData) {
                    sd.setSelected(selectAll);
                }
                for (SpinnerData sd: mData) {
                    sd.setSelected(selectAll);
                }
                mSearchListAdapter.notifyDataSetChanged();

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
                listener.onCancelled();
            }
        });


        // Done returns the whole master list, including selections on items hidden by the current
        // filter.
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();

                listener.onCompleted(mFullData);
            }
        });
        alert.setTitle(title);
        // The dialog reference is needed by the item listener below to close it in single-choice
        // mode.
        dialog=alert.show();
        searchlst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes mData, the same list the adapter draws from.
                SpinnerData data = (SpinnerData)mData.get(i);
                if (data.isSelected()) {
                    data.setSelected(false);
                } else {
                    data.setSelected(true);
                }
                // Copying the change into the master list keeps it through later filter changes
                // and in the Done result.
                updateMasterData(data);
                mSearchListAdapter.notifyDataSetChanged();
                listener.OnItemSelected(data);
                // In single-choice mode the dialog closes after one tap, so only OnItemSelected is
                // called, not onCompleted or onCancelled.
                if (!multiChoice) {
                    dialog.cancel();
                }
            }

        });

        // Changing the option re-queries with the current search text.
        RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String searchStr=searchitem.getText().toString();
                int radioButtonID = RG.getCheckedRadioButtonId();
                View radioButton = RG.findViewById(radioButtonID);
                int idx = RG.indexOfChild(radioButton);
                List<SpinnerData> data = listener.getData(idx, searchStr, SearchType);
                mSearchListAdapter.setData(data);
            }
        });

        // Each text change re-queries with the checked option and the full text.
        searchitem.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                String searchStr=searchitem.getText().toString();
                int radioButtonID = RG.getCheckedRadioButtonId();
                View radioButton = RG.findViewById(radioButtonID);
                int idx = RG.indexOfChild(radioButton);
                List<SpinnerData> data = listener.getData(idx, searchStr, SearchType);
                mSearchListAdapter.setData(data);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
    }

    public interface OnSearchListener {

        public void onCancelled();

        /**
         * option is the checked radio index, or -1 when none is checked, and filter is the search
         * text, empty on the first call. Returned items may be new objects, because selection is
         * restored by id and name.
         */
        public List<SpinnerData> getData(int option, String filter, int SearchType);

        public void OnItemSelected(SpinnerData item);
        public void onCompleted(List<MultiSelectionSearchDialog.SpinnerData> data);

    }

    /**
     * Items are matched across lists by id and name together, and both must be non-null because
     * equals is called on them.
     */
    public static class SpinnerData {
        boolean selected = false;
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        String id;
        String name;

        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Only the first master item with the same id and name is updated.
     */
    static void updateMasterData(SpinnerData selectedData) {
        for (SpinnerData sd: mFullData) {
            if (sd.getId().equals(selectedData.getId()) && sd.getName().equals(selectedData.getName())) {
                sd.setSelected(selectedData.isSelected());
                return;
            }
        }
    }

    /**
     * Each shown item takes the selection of its first id-and-name match in the master list; items
     * with no match keep their own state.
     */
    static void updateSelectionFromMasterData(List<SpinnerData> data) {
        for (SpinnerData sd: data) {
            for (SpinnerData smd : mFullData) {
                if (sd.getId().equals(smd.getId()) && sd.getName().equals(smd.getName())) {
                    sd.setSelected(smd.isSelected());
                    break;
                }
            }

        }
    }

    /**
     * Reads the static mData rather than its own list, so it always draws whatever setData stored
     * last.
     */
    static class SpinnerAdapater extends BaseAdapter {
        Activity activity;

        SpinnerAdapater(Activity activity) {
            this.activity = activity;
        }

        void setData(List<SpinnerData> data) {
            // Selection is restored before the list is exposed, so redrawn rows show the master
            // state.
            updateSelectionFromMasterData(data);
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // mData is null until the first setData.
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView tv = null;

            // A recycled row is reused as a TextView, so every row this adapter makes must be a
            // TextView.
            if (view == null) {
                tv = new TextView(activity);
            } else {
                tv = (TextView)view;
            }

            SpinnerData sd = mData.get(i);
            tv.setText(sd.getName());
            // Selected items are marked only by red text.
            if (sd.isSelected()) {
                tv.setTextColor(Color.RED);
            } else {
                tv.setTextColor(Color.BLACK);
            }

            tv.setTextSize(15);
            tv.setPadding(0, 20, 0, 20);

            return tv;
        }
    }
}
