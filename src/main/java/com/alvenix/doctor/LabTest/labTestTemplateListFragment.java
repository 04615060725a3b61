/*
 * Lists the stored custom lab test templates, filtered by the search box, and lets the user pick
 * one or reorder them. The adapter's setData loads templates from PatientDb for the current search
 * text and sorts them by list order. When none are stored and the search is empty, it first seeds
 * one single-test template per lab test template. setData runs at view creation and on each text
 * change. Tapping a row hands that template to the host activity, which onAttach requires to
 * implement OnTestTemplateSelectListener; up and down change only the in-memory order until SAVE
 * ORDER, while move-to saves at once.
 */
package com.alvenix.doctor.LabTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.data.LabTestTemplate;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class labTestTemplateListFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private labTestListAdapter mlabTestListAdapter;
    private ListView mlabTestLists;
    private OnTestTemplateSelectListener mCallback;
    private List<LabCustomTemplate> mData = new ArrayList<>();
    private EditText labSearch;

    public static labTestTemplateListFragment newInstance() {
        labTestTemplateListFragment fragment = new labTestTemplateListFragment();
        return fragment;
    }

    public labTestTemplateListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gen_search_list_view, container,
                false);

        mlabTestLists = (ListView) view.findViewById(R.id.listview);
        mlabTestListAdapter = new labTestListAdapter(getActivity());
        mlabTestLists.setAdapter(mlabTestListAdapter);
         // The shared layout's save button is relabeled to store the current row order.
         Button btnSave = (Button)view.findViewById(R.id.save);
        btnSave.setText("SAVE ORDER");
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reorderTemplateList();
            }
        });
        mlabTestLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the row index into mData, which setData keeps sorted by list order.
                mCallback.onTestsTemplateSelected(mData.get(i));
            }
        });
        labSearch = (EditText) view.findViewById(R.id.search);
        labSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change reloads from PatientDb with the new text, so unsaved up and down
                // reordering is replaced by the stored order.
                mlabTestListAdapter.setData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mlabTestListAdapter.setData();
        mlabTestListAdapter.notifyDataSetChanged();
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    public void refresh(){
    }
    /**
     * Writes each template's current index as its list order and stores it again; with three rows
     * the orders become 0, 1 and 2.
     */
    void reorderTemplateList(){
        for(int ii=0;ii<mData.size();ii++){
            LabCustomTemplate cTemplate = mData.get(ii);
            cTemplate.setListOrder(ii);
            PatientDb.getInstance().addLabCustomtemplate(cTemplate);
        }
        Toast.makeText(getActivity(),"Sequance order saved..",Toast.LENGTH_LONG).show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnTestTemplateSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTestTemplateSelectListener");
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public interface OnTestTemplateSelectListener {
        public void onTestsTemplateSelected(LabCustomTemplate cusTemplate);

    }

    class labTestListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater = null;
        private static final String TAG = "TESTTEMPLATE";

        public labTestListAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // With no custom templates stored yet, one is created and saved for each lab test template.
        public void setData(){
            // The raw search text is the query pattern; an empty text is passed on as is.
            String pattern = labSearch.getText().toString();
            List<LabCustomTemplate> tempList = PatientDb.getInstance().getAllLabCustomTemplates(pattern);
            // A search that matches nothing shows nothing.
            if(tempList.size()==0 && pattern.isEmpty()){
                // Each seeded template is named after the test's ref name, holds only that test,
                // and is stored at once, so the next empty search finds it in PatientDb.
                List<LabTestTemplate> labTestTemplates = PatientDb.getInstance().getAllLabTestTemplates("");
                List<LabCustomTemplate> customTemplates = new ArrayList<LabCustomTemplate>();
                for(LabTestTemplate test:labTestTemplates){
                    LabCustomTemplate cTemplate = new LabCustomTemplate();
                    cTemplate.setTemplateName(test.getRefName());
                    List<LabTestTemplate> tests = new ArrayList<LabTestTemplate>();
                    tests.add(test);
                    cTemplate.setList(tests);
                    customTemplates.add(cTemplate);
                    PatientDb.getInstance().addLabCustomtemplate(cTemplate);
                }
                mData = customTemplates;
            }else {
                mData = tempList;
            }

            // The sort is ascending by list order, so orders 2, 0, 1 come out as 0, 1, 2;
            // Collections.sort is stable, so templates with equal order keep the order PatientDb
            // returned.
            Collections.sort(mData, new Comparator<LabCustomTemplate>() {
                @Override
                public int compare(LabCustomTemplate lhs, LabCustomTemplate rhs) {
                    if(lhs.getListOrder() < rhs.getListOrder()){
                        return -1;
                    }else if(lhs.getListOrder() > rhs.getListOrder()){
                        return 1;
                    }else{
                        return 0;
                    }
                }
            });
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(R.layout.list_item_pat_lab_test_new, parent,
                        false);

            TextView text = (TextView) vi.findViewById(R.id.labTestRef);

            // The raw template name is compared with each test's ref name. A matching test adds
            // only its cost to the first line, and each other test gets its own line. A template
            // "Lipid" holding test "Lipid" at 300 and test "Sugar" at 50 shows the converted name,
            // " (300)", then a line "Sugar ( 50)".
            String templateName = mData.get(position).getTemplateName();
            StringBuilder sb = new StringBuilder();
            sb.append(Utils.ToUpperCase(templateName));
            List<LabTestTemplate> testlist = mData.get(position).getList();
            for(LabTestTemplate test:testlist){
                if(!templateName.equals(test.getRefName())){
                    sb.append("\n"+test.getRefName()+" ( "+test.getCost()+")");
                }else {
                    sb.append(" ("+test.getCost()+")");
                }
            }
            // Templates cannot be deleted from this list, so the row's delete button is hidden.
            vi.findViewById(R.id.btnDelete).setVisibility(View.GONE);
            text.setText(sb.toString());
//MOVEMENT CODE
            Button up = (Button) vi
                    .findViewById(R.id.btnmvup);
            Button down = (Button) vi
                    .findViewById(R.id.btnmvdown);
            Button moveto = (Button) vi
                    .findViewById(R.id.btnmvto);

            moveto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                            activity, android.R.layout.select_dialog_singlechoice);

                    for (int ii = 0; ii < mData.size(); ii++) {
                        arrayAdapter.add("" + (ii + 1));
                    }

                    AlertListDialog.show(activity, "MOVE TO POSITION",
                            arrayAdapter, new AlertListDialog.OnItemSelectListener() {
                                @Override
                                public void onItemSelected(String msg) {
                                    // The item is removed by object and reinserted at the chosen
                                    // index. reorderTemplateList then rewrites every order from
                                    // the new indexes and stores all templates, so move-to is
                                    // saved at once, unlike up and down.
                                    LabCustomTemplate item = mData.get(position);
                                    mData.remove(item);
                                    int newPos = Integer.parseInt(msg)-1;
                                    item.setListOrder(newPos);
                                    mData.add(newPos,item);
                                    reorderTemplateList();
                                    notifyDataSetChanged();
                                }
                            });
                }
            });

            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = position;
                    // The first row cannot move up; the swap changes only mData until SAVE ORDER
                    // stores it.
                    if (pos == 0) {
                        LogUtils.d(TAG, "Tomas: btn up click. movement not possible ");
                        return;
                    }

                    LabCustomTemplate l1 = mData.get(position);
                    LabCustomTemplate l2 = mData.get(pos - 1);

                    mData.set(position, l2);
                    mData.set(pos - 1, l1);

                    notifyDataSetChanged();
                }
            });

            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = position;
                    int count = mData.size();

                    // This is true only for the last row; with four rows, position 3 stops here.
                    if (pos >count-2 ) {
                        LogUtils.d(TAG, "Tomas: btn down click movement not possible ");
                        return;
                    }

                    LabCustomTemplate l1 = mData.get(position);
                    LabCustomTemplate l2 = mData.get(pos + 1);

                    mData.set(position, l2);
                    mData.set(pos + 1, l1);

                    notifyDataSetChanged();
                }
            });
            return vi;

        }

    }
}
