package com.alvenix.doctor.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.consultation.DrugDurationDialog;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DrugDuration;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.Utils;

import java.util.List;

public class DurationTemplatManageFragment extends Fragment {

    /**
     * Last list shown; loadData and saveDuration both replace it and pass it to the adapter.
     */
    private List<DrugDuration> listDurationInfo ;
    private EditText searchEt;
    private  ListView mDurationList;
    private DurationAdapter mAdapter;

    public static DurationTemplatManageFragment newInstance( ) {
        DurationTemplatManageFragment fragment = new DurationTemplatManageFragment( );

        return fragment;
    }

    public DurationTemplatManageFragment() {}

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
     * Needs mAdapter to exist, so it may only run after onCreateView has created it. An empty
     * searchstr asks PatientDb for every template.
     */
    void loadData(String searchstr){
        listDurationInfo=PatientDb.getInstance().getDurations(searchstr);
        mAdapter.setData(listDurationInfo);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        LinearLayout root=(LinearLayout) inflater.inflate(R.layout.fragment_edit_duration_template,container,false);
        mDurationList=(ListView)root.findViewById(R.id.lstduration);

        mAdapter = new DurationAdapter(getActivity());
        mDurationList.setAdapter(mAdapter);

       // The first load is unfiltered and runs before the search field is wired up.
       loadData("");


        ImageView btnAdd = (ImageView) root.findViewById(R.id.btnAdd);
        ImageView saveDrug = (ImageView) root.findViewById(R.id.save);
        saveDrug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDuration();
            }
        });

        // The host activity's layout must contain a view with R.id.fab, or setVisibility is called
        // on null.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        searchEt = (EditText) root.findViewById(R.id.Search);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the field again rather than the charSequence argument; both hold the same
                // text at this point.
                loadData(searchEt.getText().toString()) ;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DrugDurationDialog.show(getActivity(), "Duration",
                        new DrugDurationDialog.OnDurationAddListener() {
                            @Override
                            public void onDurationAdded(DrugDuration newDurInfo, boolean isCustom) {
                                // Order matters. The template is stored locally first, then sent
                                // to the sync service, then the list is reloaded with the current
                                // filter so the new entry shows if it matches.
                                PatientDb.getInstance().addDuraion(newDurInfo,1);
                                addDrugDurationToServer(newDurInfo);
                                loadData(searchEt.getText().toString());
                            }

                            @Override
                            public void onCancelled() {

                            }
                        });

            }
        });
        return root;

    }

     /**
      * Hands the template to DrugSyncService through Intent extras under action ADD_DURATION.
      * putExtra with a DrugDuration compiles only because that type is Parcelable or Serializable.
      */
     void addDrugDurationToServer(DrugDuration drugDuration){
        Intent intent=new Intent(getActivity(), DrugSyncService.class);
        intent.putExtra("action","ADD_DURATION");
        intent.putExtra("DRUG_DURATION",drugDuration);
        getActivity().startService(intent);

    }

    /**
     * Always works on the full unfiltered list, whatever the search box holds. Each template's seq
     * becomes its index, so three templates get 0, 1 and 2 before the list is sent.
     */
    void  saveDuration(){
        listDurationInfo=PatientDb.getInstance().getDurations("");
        for (int i=0; i<listDurationInfo.size();i++){
            listDurationInfo.get(i).setSeq(i);
        }
        Utils.showProgressDialog(getActivity(),"Saving","pl wait");
        DrugManager.getInstance().setDuration(
                LocalStorage.getInstance().getDoctor().getDocId(),
                listDurationInfo, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                // On success the list is reloaded unfiltered, even if the search box still holds
                // text.
                listDurationInfo=PatientDb.getInstance().getDurations("");
                mAdapter.setData(listDurationInfo);
                Utils.dismissProgressDialog();

            }

            @Override
            public void onError(int err, String errMsg) {
                // On error only the dialog is dismissed. The seq values set above stay on the
                // in-memory objects.
                Utils.dismissProgressDialog();
            }
        });
    }


    /**
     * Binds each DrugDuration to a row with delete and move controls. mData is the same list the
     * fragment last passed in.
     */
    class DurationAdapter  extends BaseAdapter{
        private final LayoutInflater inflater;
        Activity activity;
        List<DrugDuration> mData;

         DurationAdapter(Activity context) {
            activity = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        void setData(List<DrugDuration> mData){
            this.mData=mData;
            notifyDataSetChanged();
        }

        public List<DrugDuration> getData(){
            return this.mData;
        }

        @Override
        public int getCount() {
            // A null list before the first setData gives zero rows.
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

            if (convertView == null) {
                currentView= inflater.inflate(R.layout.list_item_duration_template, parent, false);
            }


            final DrugDuration dd= mData.get(position);
            final TextView durNameTv=(TextView) currentView.findViewById(R.id.durationTemp);

            // A template named X with 5 days and seq 2 shows as "X   ==> (5) days. Position:2".
            durNameTv.setText(dd.getName()+"   ==> ("+dd.getDays()+") days. Position:"+dd.getSeq());

            final ImageView deleteImg=(ImageView) currentView.findViewById(R.id.imgDelete);
            deleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog.show(activity, "Delete?", "Delete Duration? \n[ " + dd.getName() + " ]",
                            false, new ConfirmDialog.OnConfirmationListener() {
                                @Override
                                public void onConfirmed() {
                                    // The row is deleted from PatientDb with flag 0 and dropped
                                    // from the shown list without querying again.
                                    PatientDb.getInstance().deleteDuration(dd,0);
                                    // mData is the list currently shown. position is the row's
                                    // index in it, which may be filtered.
                                    mData.remove(position);
                                    // Redraws the rows so the removed one disappears and later
                                    // rows shift up one position.
                                    notifyDataSetChanged();

                                }

                                @Override
                                public void onConfirmedAll() {


                                }
                            });
                }
            });

            final Button moveBtn=currentView.findViewById(R.id.move);
            moveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity,
                            android.R.layout.select_dialog_singlechoice);

                    // The choices are the indexes of the full unfiltered list, as strings. With
                    // four templates they are "0" to "3".
                    final List<DrugDuration> list= PatientDb.getInstance().getDurations("");
                    for ( int i=0;i<list.size();i++) {
                        arrayAdapter.add(""+i);
                    }

                    AlertListDialog.show(activity, "MOVE TO POSITION", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(String value) {
                            // This entry is taken out of the full list and put back at the
                            // chosen index, then every entry is renumbered 0 to n-1.
                            DrugDuration currDur=mData.get(position);
                            // The chosen label is parsed back into the target index in the full
                            // list.
                            int selected=Integer.parseInt(value);
                            // Finds the moving entry by name in the full list and removes the
                            // first match only.
                            for (int i=0;i<list.size();i++) {
                                if (list.get(i).getName().equals(currDur.getName())) {
                                    list.remove(i);
                                    break;
                                }
                            }
                            // Example: full list A,B,C,D with B moved to 3. Removing B gives
                            // A,C,D, and inserting at 3 gives A,C,D,B with seq 0 to 3.
                            list.add(selected, currDur);
                            for (int i=0;i<list.size();i++) {
                                list.get(i).setSeq(i);
                                // Every entry is written back with its new seq and flag 0, not
                                // only the moved one.
                                PatientDb.getInstance().addDuraion(list.get(i),0);
                            }
                            // Shows the full list again; the search box text is left as it was.
                            loadData("") ;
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
}
