/*
 * Shows the doctor's vital templates, each with a description, a name and a unit, and lets the
 * user add one through a dialog or remove one either locally (hide) or on the server (delete). The
 * inner adapter's setData reads the templates from PatientDb into the shared mData list. When the
 * local list is null or empty, setData asks the server for templates, and that request's success
 * calls refresh, which rereads PatientDb. Adds and server deletes go through vitalUtils with the
 * doctor id from LocalStorage. Hides go straight to PatientDb. Each successful change ends in
 * refresh, so the list is always rebuilt from the local database rather than edited in place.
 */
package com.alvenix.doctor.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.vitals.vitalTemplate;
import com.alvenix.doctor.vitals.vitalUtils;

import java.util.ArrayList;
import java.util.List;

public class VitalTemplateFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private IpdVitalTemplateListAdapter mIpdVitalTemplateListAdapter;
    private ListView mVitalTemplateList;
    /**
     * Shared by the fragment and the inner adapter. setData replaces the whole reference instead
     * of changing its contents, and getView indexes into whatever list is current.
     */
    private List<vitalTemplate> mData = new ArrayList<>();

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment VitalTemplateFragment.
     */
    public static VitalTemplateFragment newInstance() {
        VitalTemplateFragment fragment = new VitalTemplateFragment();

        return fragment;
    }

    public VitalTemplateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout root = (FrameLayout)inflater.inflate(R.layout.fragment_common_list, container, false);
        // The common list layout also holds search, add and refresh controls. This screen hides
        // search and wires only add and refresh.
        mVitalTemplateList = (ListView)root.findViewById(R.id.list);
        mIpdVitalTemplateListAdapter = new IpdVitalTemplateListAdapter(getActivity());
        mVitalTemplateList.setAdapter(mIpdVitalTemplateListAdapter);

        View searchV = root.findViewById(R.id.search);
        searchV.setVisibility(View.GONE);

        ImageButton addImg = (ImageButton)root.findViewById(R.id.add);
        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vitalTemplateInput();
            }
        });

        ImageButton refreshImg = (ImageButton)root.findViewById(R.id.refresh);
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshFromServer();
            }
        });

        // Initial load. If PatientDb has no templates, this also starts a server fetch, and the
        // list fills in later when that fetch's response calls refresh.
        mIpdVitalTemplateListAdapter.setData();
        mIpdVitalTemplateListAdapter.notifyDataSetChanged();

        return root;
    }

    public void refresh(){
        // Server callbacks can call this before onCreateView has built the adapter, so the null
        // check skips the reload in that case.
        if(mIpdVitalTemplateListAdapter != null){
            mIpdVitalTemplateListAdapter.setData();
            mIpdVitalTemplateListAdapter.notifyDataSetChanged();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so the fragment holds no reference to the activity it has left.
        mListener = null;
    }

    /**
     * Implemented by activities that contain this fragment to receive
     * interaction events from it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    class IpdVitalTemplateListAdapter extends BaseAdapter {

        private Activity activity;

        private static final String TAG = "HospPatList";
        private LayoutInflater inflater=null;
        public IpdVitalTemplateListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // setData assigns the database result directly and it may be null, so a null list
            // counts as zero rows.
            return (mData!= null) ? mData.size() : 0;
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
            View vi=convertView;
            // Rows are recycled, so a row is inflated only when no old view is handed in. Every
            // field and listener below is then set again on each bind.
            if(convertView == null) {
                vi = inflater.inflate(R.layout.list_common_delete, parent, false);
            }

            TextView title = (TextView)vi.findViewById(R.id.title);
            // The description becomes the row title, upper-cased by Utils.ToUpperCase.
            title.setText(Utils.ToUpperCase(mData.get(position).getVitalDescription()));

            TextView details = (TextView)vi.findViewById(R.id.details);
            final ImageButton bt = (ImageButton)vi.findViewById(R.id.delete);

            // The listener is replaced on every bind so a recycled row deletes the template it
            // shows now, not the one it was first built for.
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteOption(mData.get(position));
                }
            });

            String name = mData.get(position).getVitalName();
            // The unit goes on a second line under the name: name "Pulse" and unit "bpm" display
            // as "Pulse" above "bpm".
            String unit = "\n" + mData.get(position).getVitalUnit();
            details.setText(name + unit);

            return vi;
        }

        public void setData(){
            // Reloads from the local database. A null or empty result starts a server fetch, whose
            // success calls refresh and runs this method again.
            mData = PatientDb.getInstance().getVitalTemplate();
            if(mData == null || mData.size() == 0){
                refreshFromServer();
            }
        }
    }


    void refreshFromServer(){
        // The response object is ignored and the list is reloaded from PatientDb through refresh.
        // The error callback does nothing, so a failed fetch leaves the list unchanged.
        vitalUtils.getVitalTemplatesFromServer(new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                refresh();
            }

            @Override
            public void onError(int error, String errorMsg) {

            }
        });
    }

    public void vitalTemplateInput(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Inflated with a null parent because the dialog supplies the container once setView
        // attaches the view.
        View view = inflater.inflate(R.layout.dialog_vital_template, null);
        builder.setView(view);
        builder.setTitle("Vital Template");

        final EditText descrVal = (EditText) view.findViewById(R.id.descrVal);
        final EditText nameVal = (EditText) view.findViewById(R.id.nameVal);
        final EditText unitVal = (EditText) view.findViewById(R.id.unitVal);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String descr = descrVal.getText().toString();
                String name = nameVal.getText().toString();
                String unit = unitVal.getText().toString();
                // All three fields are required. If any is empty, only a toast appears and the
                // dialog still closes on OK, so the typed values are lost.
                if(!descr.isEmpty() && !name.isEmpty() && !unit.isEmpty()){
                    vitalTemplate temp = new vitalTemplate();
                    temp.setVitalDescription(descr);
                    temp.setVitalName(name);
                    temp.setVitalUnit(unit);
                    addVitalTemplate(temp);
                }else{
                    Toast.makeText(VitalTemplateFragment.this.getContext(), "Fill All values", Toast.LENGTH_SHORT).show();
                }

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

     void addVitalTemplate(vitalTemplate v){
            // Sends the template to the server under the current doctor's id. Both callbacks
            // dismiss any open progress dialog. Only success reloads the list, and failure shows
            // the server's message in a toast.
            vitalUtils.addVitalTemplate(LocalStorage.getInstance().getDoctor().getDocId(), v, new IAsyncResponse() {
                @Override
                public void onResponse(Object result) {
                    Utils.dismissProgressDialog();
                    refresh();
                }

                @Override
                public void onError(int error, String errorMsg) {
                    Utils.dismissProgressDialog();
                    Toast.makeText(VitalTemplateFragment.this.getActivity(), "Error Adding vital template " + errorMsg, Toast.LENGTH_LONG).show();
                }
            });
    }
    void removeTemplateLocal(vitalTemplate v){
        // Hide removes the template from the local database only. The server copy is untouched,
        // and refresh rebuilds the list without it.
        PatientDb.getInstance().removeVitalTemplate(v, "notused");
        refresh();
    }

   void removeVitalTemplate(vitalTemplate v){
        // Delete removes the template on the server under the doctor's id. On success the list is
        // rebuilt from PatientDb through refresh.
        vitalUtils.removeVitalTemplate(LocalStorage.getInstance().getDoctor().getDocId(), v, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                Utils.dismissProgressDialog();
                refresh();
            }

            @Override
            public void onError(int error, String errorMsg) {
                Utils.dismissProgressDialog();
                Toast.makeText(VitalTemplateFragment.this.getActivity(), "Error removing vital template " + errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    void deleteOption(final  vitalTemplate vt){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        builder.setTitle("Delete Permenently or Hide?");
        String msg = "Delete will remove the entry from Server and is not recoverable. Use Hide option if has to be removed locally";
        builder.setMessage(msg);
        // The positive button is the local hide and the negative button is the permanent server
        // delete.
        builder.setPositiveButton("HIDE ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                removeTemplateLocal(vt);
            }
        });
        builder.setNegativeButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                 removeVitalTemplate(vt);
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
        // AlertDialog creates its buttons only when it is shown, so the colours can be set only
        // after show().
        alert11.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
        alert11.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
    }
}
