/*
 * Lists medicine names fetched from the server, filtered by a search box, and lets the user add
 * any of them as a local drug. onCreate binds the adapter and starts the fetch. The response is
 * parsed into mListFromServer, and the adapter's setData copies the matching entries into mData,
 * which the list shows. Each keystroke re-runs that filter. Adding a row stores a DrugRef with a
 * default schedule, passes it to DrugSyncService, and removes the name from the server list so it
 * leaves the display.
 */
package com.alvenix.doctor.consultation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class newPharmaStockActivity extends AppCompatActivity {

    /**
     * mData holds the filtered rows on screen; mListFromServer holds the full fetched list and
     * stays null until a fetch succeeds.
     */
    private List<newPharmaMed>mData=new ArrayList<newPharmaMed>();
    private newPharmaStockAdapetr mAdapter;
    private EditText nameSearch;
    private List<newPharmaMed> mListFromServer=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_pharma_stock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        ListView listView = (ListView) findViewById(R.id.list);
        mAdapter = new newPharmaStockAdapetr(this);
        listView.setAdapter(mAdapter);
        nameSearch = (EditText) findViewById(R.id.search);
        setSupportActionBar(toolbar);


        // Until the fetch succeeds, filtering does nothing, because setData returns while
        // mListFromServer is null.
        newPharmaListFromServer();



        nameSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                 // The whole current text is used as the filter, not only the changed characters.
                 String src=nameSearch.getText().toString();
                 mAdapter.setData(src);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nameSearch.requestFocus();
    }

    void newPharmaListFromServer(){

        Utils.showProgressDialog(this,"Retreiving","new stock info...");
        Utils.newPharmaListFromServer(new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {

                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                Type type = new TypeToken<List<newPharmaMed>>() {
                }.getType();
                // Only medicineName is read from each parsed entry.
                mListFromServer=(List<newPharmaMed>)gson.fromJson(object.toString(), type);
                // After loading, the list is filtered with an empty string rather than with
                // whatever is already typed.
                mAdapter.setData("");
                Utils.dismissProgressDialog();

            }

            @Override
            public void onError(int errorCode, String msg) {
                Utils.dismissProgressDialog();

            }
        });


    }

    /**
     * Builds a DrugRef named after the medicine, holding one tablet with a fixed schedule: 1-0-0
     * once a day for 30 days, and a total count of 0. A null name does nothing.
     */
    void addNewDrug(String name){

        if (name==null)
            return;

        DrugDetails d= new DrugDetails();
        d.setName(name);
        d.setDrugType("tablet");
        List<DrugDetails.Schedule> schs=new ArrayList<DrugDetails.Schedule>();
        DrugDetails.Schedule s=new DrugDetails.Schedule();
        s.setDuration("1 month");
        s.setGuide("NA");
        s.setFrequency("1-0-0");
        s.setDailyCount(1);
        s.setTotalCount(0);
        s.setDays(30);
        schs.add(s);
        d.setSchedule(schs);

        DrugRef ref=new DrugRef();
        ref.setRefName(name);
        List<DrugDetails> drugs=new ArrayList<DrugDetails>();
        drugs.add(d);
        ref.setDrugs(drugs);
        // The reference is stored locally first, then handed to the sync service for upload.
        PatientDb.getInstance().updateDrugRef(ref);
        addDrugToServer(ref);
        Toast.makeText(this,"New medicine:"+name+" added to DB." ,Toast.LENGTH_LONG).show();
        // Iterating a copy lets entries be removed from mListFromServer without a
        // ConcurrentModificationException. Every case-insensitive name match is removed, and the
        // list is re-filtered after each removal.
        List<newPharmaMed>nlist=new ArrayList(mListFromServer);
        for (newPharmaMed mm:nlist){
            if (mm.medicineName!=null && mm.medicineName.toUpperCase().equals(name.toUpperCase())) {
                mListFromServer.remove(mm);
                mAdapter.setData(nameSearch.getText().toString());
            }
        }





    }

    void addDrugToServer(DrugRef ref) {

        // The service receives the action and the DrugRef as extras, so DrugRef has to be
        // Serializable or Parcelable for putExtra to accept it.
        Intent intent = new Intent(this, DrugSyncService.class);
        intent.putExtra("action", "ADD_DRUG");
        intent.putExtra("DRUG_DETAILS", ref);
        startService(intent);

    }

     /**
      * Reads the outer activity's mData and mListFromServer directly, so it needs no data of its
      * own.
      */
     class newPharmaStockAdapetr extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;

        public newPharmaStockAdapetr(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebuilds mData from the server entries whose name matches src according to
         * Utils.ContainsUpper, then refreshes the list.
         */
        public void setData(String src) {

            // A missing server list leaves the current rows untouched.
            if (mListFromServer==null)
                return;
                mData.clear();
            for (newPharmaMed m:mListFromServer){
                if (Utils.ContainsUpper(m.medicineName,src))
                    mData.add(m);
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_row_common, null);
            TextView name = (TextView) vi.findViewById(R.id.name);
            // Views are recycled, so the name and the click listener are set again on every bind.
            name.setText(mData.get(position).medicineName);

              vi.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                      // Reads mData at click time with the captured position.
                      addNewDrug(mData.get(position).medicineName);

                  }
              });


            return vi;
        }


    }


    /**
     * Shape of one server entry as parsed by Gson; only medicineName is mapped.
     */
    class newPharmaMed {

        String medicineName;
    }

}
