/*
 * Shows the nurses linked to the doctor stored in LocalStorage and lets the doctor choose which of
 * the doctor's hospitals each nurse may access. loadData reads the doctor once into mDoctor, and
 * both row binding and saving read the doctor id and hospital list from it. Each row has four
 * hospital slots. Binding hides all four, then fills one slot for each of the first four
 * hospitals. A slot's checkbox is ticked when the nurse already has that hospital, and the
 * Hospital is stored in its tag. Saving builds a NurseUpdateAccessRequest from the ticked visible
 * slots, sends it through RegistrationManager.updateNurseAccess, and reports the result with a
 * toast.
 */
package com.alvenix.doctor.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.RegistrationManager;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DrugFrequency;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.json.NurseUpdateAccessRequest;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NurseAccessManageFragment extends Fragment {

    private  ListView mNurseList;

    private RadioGroup drugType;
    private RadioButton rbTab;
    private RadioButton rbDrop;
    private RadioButton rbSyrup;
    private RadioButton rbInj;
    private RadioButton rbOthers;
    private String mDrugType="tablet";
    /**
     * Set by loadData; getView and the save handler read its id and hospitals, so it must be
     * loaded before any row is bound.
     */
    private Doctor mDoctor;

    public static NurseAccessManageFragment newInstance( ) {
        NurseAccessManageFragment fragment = new NurseAccessManageFragment( );

        return fragment;
    }

    public NurseAccessManageFragment() {}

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
     * Reloads the doctor from LocalStorage on each call and shows that doctor's nurse list.
     */
    void loadData(){
        mDoctor=LocalStorage.getInstance().getDoctor();
        mAdapter.setData(mDoctor.getNurses());
    }

    private List<DrugFrequency> listDrugScheduleInfo;
    private NurseListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        LinearLayout root=(LinearLayout) inflater.inflate(R.layout.fragment_nurse_access,container,false);


        mNurseList=(ListView) root.findViewById(R.id.lstNurseAccess);

        mAdapter = new NurseListAdapter(getActivity());
        mNurseList.setAdapter(mAdapter);

        // Called after mAdapter is created, because loadData hands the nurses straight to it.
        loadData();

        return root;

    }


    /**
     * One row per nurse, holding the name, id, phone, hospital checkboxes and a save button.
     */
    class NurseListAdapter  extends BaseAdapter{
        private final LayoutInflater inflater;
        Activity activity;
        List<Doctor.NurseAccess> mData;

        NurseListAdapter (Activity context) {
            activity = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        void setData(List<Doctor.NurseAccess> mData){
            this.mData=mData;
            notifyDataSetChanged();
        }

        public List<Doctor.NurseAccess> getData(){
            return this.mData;
        }

        @Override
        public int getCount() {
            // A null list, before setData or when the doctor has no nurses, gives zero rows.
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

        /**
         * Adds one AccessTo only for a checkbox that is ticked, visible and tagged. Hidden slots
         * are skipped even if a recycled view left them ticked. Each entry copies the tagged
         * hospital's id, name and place, and gets the single role "PatientBook".
         */
        void addHospDetails(CheckBox cb, List<Doctor.AccessTo> accessTos){
            if (cb.isChecked() && cb.getVisibility()==View.VISIBLE){
                if (cb.getTag()!=null){
                    Doctor.AccessTo accessTo=new Doctor.AccessTo();
                    Doctor.Hospital hospital=(Doctor.Hospital) cb.getTag() ;

                    accessTo.setHospId(hospital.getHospId());
                    accessTo.setHospName(hospital.getName());
                    accessTo.setHospPlace(hospital.getPlace());
                    List<String > roles= new ArrayList<>();
                    roles.add("PatientBook");
                    accessTo.setRoles(roles);

                    accessTos.add(accessTo);
                }
            }

        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View currentView = convertView;
            if (convertView == null) {
                currentView= inflater.inflate(R.layout.list_row_nurse_access, parent, false);
            }
            // Used only to fill the name and id texts; the save handler looks the nurse up again
            // by position.
            Doctor.NurseAccess nurseAccess=mData.get(position);

            TextView nameTv=(TextView)currentView.findViewById(R.id.nurse);
            nameTv.setText(nurseAccess.getName());

            TextView nurIdTv=(TextView)currentView.findViewById(R.id.nurseId);
            // A nurse with id N1 and phone 123 shows as "N1, Ph: 123".
            nurIdTv.setText(nurseAccess.getNurId()+", Ph: "+nurseAccess.getPhone());


            final TextView hosp1Tv=(TextView) currentView.findViewById(R.id.hosp1);
            final CheckBox chkHosp1=(CheckBox) currentView.findViewById(R.id.chkHosp1);

            final TextView hosp2Tv=(TextView) currentView.findViewById(R.id.hosp2);
            final CheckBox chkHosp2=(CheckBox) currentView.findViewById(R.id.chkHosp2);

            final TextView hosp3Tv=(TextView) currentView.findViewById(R.id.hosp3);
            final CheckBox chkHosp3=(CheckBox) currentView.findViewById(R.id.chkHosp3);

            final TextView hosp4Tv=(TextView) currentView.findViewById(R.id.hosp4);
            final CheckBox chkHosp4=(CheckBox) currentView.findViewById(R.id.chkHosp4);

            ImageView save=(ImageView)currentView.findViewById(R.id.imgSave);
            // The checkbox state is read when save is clicked, so the request carries the user's
            // current ticks and not the state at bind time.
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NurseUpdateAccessRequest  request=new NurseUpdateAccessRequest();

                    request.setDocId(mDoctor.getDocId());
                    request.setNurId(mData.get(position).getNurId());
                    List<Doctor.AccessTo> accessTos=new ArrayList<Doctor.AccessTo>();
                    // Slots are added in order 1 to 4, so the access list follows the doctor's
                    // hospital order.
                    addHospDetails(chkHosp1,accessTos);
                    addHospDetails(chkHosp2,accessTos);
                    addHospDetails(chkHosp3,accessTos);
                    addHospDetails(chkHosp4,accessTos);

                    request.setAccess(accessTos);
                    saveNurseAccess(request);

                }
            });

            // All four slots are hidden first, so a recycled row keeps no hospital from an earlier
            // bind, and slots without a hospital stay hidden.
            hosp1Tv.setVisibility(View.GONE);
            chkHosp1.setVisibility(View.GONE);
            hosp2Tv.setVisibility(View.GONE);
            chkHosp2.setVisibility(View.GONE);
            hosp3Tv.setVisibility(View.GONE);
            chkHosp3.setVisibility(View.GONE);
            hosp4Tv.setVisibility(View.GONE);
            chkHosp4.setVisibility(View.GONE);


            List<Doctor.Hospital> hospitals=mDoctor.getHospitals();
            // With a null or empty hospital list every slot stays hidden, and save sends an empty
            // access list. With two hospitals, only slots 1 and 2 are shown, and addHospDetails
            // skips 3 and 4. Hospitals past the fourth get no slot.
            if (hospitals!=null && hospitals.size()>0){
                for (int i=0; i<hospitals.size(); i++){


                    if (i==0){
                        hosp1Tv.setText(hospitals.get(i).getName()+", "+hospitals.get(i).getPlace());
                        // Ticked when the nurse's current access list already holds this
                        // hospital's id.
                        chkHosp1.setChecked(isHospAvailable(mData.get(position).getAccessTo(),hospitals.get(i).getHospId()));
                        hosp1Tv.setVisibility(View.VISIBLE);
                        chkHosp1.setVisibility(View.VISIBLE);
                        // The tag holds the Hospital, which addHospDetails reads back to build the
                        // request.
                        chkHosp1.setTag(hospitals.get(i));
                    } else if (i==1){

                        hosp2Tv.setText(hospitals.get(i).getName()+", "+hospitals.get(i).getPlace());
                        chkHosp2.setChecked(isHospAvailable(mData.get(position).getAccessTo(),hospitals.get(i).getHospId()));
                        hosp2Tv.setVisibility(View.VISIBLE);
                        chkHosp2.setVisibility(View.VISIBLE);
                        chkHosp2.setTag(hospitals.get(i));

                    }
                    else if (i==2){
                        hosp3Tv.setText(hospitals.get(i).getName()+", "+hospitals.get(i).getPlace());
                        chkHosp3.setChecked(isHospAvailable(mData.get(position).getAccessTo(),hospitals.get(i).getHospId()));
                        hosp3Tv.setVisibility(View.VISIBLE);
                        chkHosp3.setVisibility(View.VISIBLE);
                        chkHosp3.setTag(hospitals.get(i));

                    }
                    else if (i==3){
                        hosp4Tv.setText(hospitals.get(i).getName()+", "+hospitals.get(i).getPlace());
                        chkHosp4.setChecked(isHospAvailable(mData.get(position).getAccessTo(),hospitals.get(i).getHospId()));
                        hosp4Tv.setVisibility(View.VISIBLE);
                        chkHosp4.setVisibility(View.VISIBLE);
                        chkHosp4.setTag(hospitals.get(i));
                    }

               }
            }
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
     * Starts the update request, then closes any open progress dialog and shows a new one; both
     * callbacks dismiss it.
     */
    private void saveNurseAccess(NurseUpdateAccessRequest request) {
        RegistrationManager.getInstance().updateNurseAccess(request, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                // getActivity is null once the fragment is detached, and the toast is then
                // skipped.
                if (getActivity()!=null)
                    Toast.makeText(getActivity(),"Saved access details",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int err, String errMsg) {
                Utils.dismissProgressDialog();
                if (getActivity()!=null)
                    Toast.makeText(getActivity(),"Failed to save access details",Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(),"Saving...","Saving access details...");
    }

    /**
     * Returns true when any AccessTo has this hospital id, and false when the list is null or
     * empty. Example: access to H1 and H2 with hospId H2 returns true.
     */
    boolean isHospAvailable(List<Doctor.AccessTo> accessTos,String hospId){
        if (accessTos==null) return false;
        for (Doctor.AccessTo accs:accessTos){
            // Calls equals on each entry's id, so each AccessTo must carry a non-null hospId.
            if (accs.getHospId().equals(hospId))
                return true;
        }
        return false;
    }


}
