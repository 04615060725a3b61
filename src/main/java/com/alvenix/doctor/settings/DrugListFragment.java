/*
 * Lists the drug names held in the local PatientDb, filtered by the search box, and lets the user
 * rename a drug for every patient record. loadData reads the search text, queries
 * PatientDb.getDrugNames and hands the list to the adapter. It runs once when the view is built
 * and again on each text change. A rename asks for the new name, upper-cases it and sends it
 * through DrugManager. On success it drops the local drug table, fetches the templates again and
 * then reloads the list.
 */
package com.alvenix.doctor.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialogGeneral;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.Utils;

import java.util.List;

public class DrugListFragment extends Fragment {
    /**
     * Null until onCreateView assigns it; loadData then filters with an empty string.
     */
    private  EditText seatchEt;
    /**
     * The list last returned by PatientDb; the adapter gets this same reference through setData.
     */
    private List<String> mDrugList ;

    public static DrugListFragment newInstance( ) {
        DrugListFragment fragment = new DrugListFragment( );

        return fragment;
    }

    public DrugListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Must run only after onCreateView has created mAdapter, since it calls setData on it. Each
     * call replaces the whole list with a fresh query result.
     */
    void loadData(){
        String searchstr="";
        if (seatchEt!=null) searchstr=seatchEt.getText().toString();

        mDrugList=PatientDb.getInstance().getDrugNames(searchstr);
        mAdapter.setData(mDrugList);
    }

    private  ListView mDrugListll;
    private DrugListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        LinearLayout root=(LinearLayout) inflater.inflate(R.layout.fragment_druglist,container,false);
        mDrugListll=(ListView) root.findViewById(R.id.druglst);

        mAdapter = new DrugListAdapter(getActivity());
        mDrugListll.setAdapter(mAdapter);

        seatchEt=(EditText) root.findViewById(R.id.search);
        // Runs after seatchEt is assigned, so the field's current text, normally empty, is the
        // first filter.
        loadData();
        seatchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke, insert or delete, starts a new PatientDb query with the full
                // current text.
                loadData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return root;

    }



    /**
     * Binds each drug name to a row showing its stock and a rename button; rows come from the
     * fragment's mDrugList.
     */
    class DrugListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        Activity activity;
        List<String> mData;

        DrugListAdapter(Activity context) {
            activity = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        void setData(List<String> mData){
            this.mData=mData;
            notifyDataSetChanged();
        }

        public List<String> getData(){
            return this.mData;
        }

        @Override
        public int getCount() {
            // Before the first setData, mData is null and the list shows zero rows.
            return mData==null? 0:mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View currentView = convertView;
            // Recycled rows are reused as they are; every field is set again below, so nothing
            // stale remains.
            if (convertView == null) {
                currentView= inflater.inflate(R.layout.list_item_drugname, parent, false);
            }


            // Final so the click listener renames the drug bound to this row at bind time.
            final String name= mData.get(position);

            TextView refIdView=currentView.findViewById(R.id.name);
            // Stock is looked up on every bind. A drug named ABC with stock 5 shows as "ABC
            // (Stock:5)".
            refIdView.setText(name+"  (Stock:"+PatientDb.getInstance().getPharmaStockQty(name)+")");

            ImageButton modify=currentView.findViewById(R.id.modify);
            modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialogGeneral.show(getActivity(), "This will change the medicine name  in all patients record also. Are you sure to proceed?",
                        name,new AlertInputDialogGeneral.OnInputListener() {
                            @Override
                            public void onItemInput(String item) {
                                // Null, empty or whitespace-only input is ignored and no rename
                                // starts.
                                if (item != null && !item.trim().isEmpty()) {
                                    modifyMedicineName(name,  Utils.ToUpperCase(item));
                                }
                            }
                        });

                }
            });
            return currentView;
        }

    }



    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    /**
     * The progress dialog stays up until DrugManager answers, and each callback below dismisses
     * it.
     */
    void modifyMedicineName(final String oldDrugName, String newDrugName){

        Utils.showProgressDialog(getActivity(),"Updating  medicine Name","medicine updation in progress");
        DrugManager.getInstance().renameDrugDBMedicine(oldDrugName,newDrugName,new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                // The stored drug sync time is cleared only on success, and the local drug table
                // is fetched again in full so the new name replaces the old one. On error the list
                // is not reloaded and the old name stays on screen.
                LocalStorage.getInstance().setLastDrugSyncTime(null);
                PatientDb.getInstance().clearDrug();
                // loadData runs whichever way the template fetch ends, so the list always shows
                // what the drug table holds afterwards.
                Utils.getAllDrugTemplates(getActivity(), new IAsyncResponse() {
                    @Override
                    public void onResponse(Object result) {
                        loadData();
                    }

                    @Override
                    public void onError(int err, String errMsg) {
                        loadData();
                    }
                });
            }

            @Override
            public void onError(int err, String errMsg) {
                Utils.dismissProgressDialog();
            }
        });
    }



}
