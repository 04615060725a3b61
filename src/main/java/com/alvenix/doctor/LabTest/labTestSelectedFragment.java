/*
 * Keeps the lab tests chosen for one patient and sends them to the server. addTestToCart appends a
 * custom template's tests to mData and, at the same index, appends a PatientLabTestRef to
 * mDataPatLabRef, filled from the stored patient, the hospital and the doctor. The list rows read
 * mData directly, and their delete, move and swap actions repeat each change on the ref list when
 * that index exists there. The save button sends the refs one request at a time through
 * addPatLabTest and tells the host when all have gone; save-as-template copies mData into a new
 * stored custom template. The host activity must implement onlabTestSelectedFragmentListner, which
 * onAttach checks.
 */
package com.alvenix.doctor.LabTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialog;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.LabTestTemplate;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class labTestSelectedFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private labTestListAdapter mlabTestListAdapter;
    private ListView mlabTestLists;
    /**
     * Set in onAttach from the host activity and used for both completion callbacks.
     */
    private onlabTestSelectedFragmentListner mCallback;
    private EditText labSearch;
    /**
     * mData and mDataPatLabRef are kept index-aligned: the ref at index i is built for the test at
     * index i, and the sender walks the ref list by index.
     */
    private List<LabTestTemplate> mData = new ArrayList<>();
    private List<PatientLabTestRef> mDataPatLabRef = new ArrayList<>();

    /**
     * onNewPatTestAdded fires after the last ref has been sent; onNewTemapletAdded fires after a
     * template from mData has been stored.
     */
    public interface onlabTestSelectedFragmentListner {
        void onNewPatTestAdded();
        void onNewTemapletAdded();
    }

    public labTestSelectedFragment() {
    }

    public static labTestSelectedFragment newInstance() {
        labTestSelectedFragment fragment = new labTestSelectedFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time, so later calls through mCallback need no type check.
            mCallback = (onlabTestSelectedFragmentListner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onlabTestSelectedFragmentListner");
        }
    }

    /**
     * Returns id, an underscore and the current time formatted to the millisecond with this
     * pattern through Utils.sdfformat.
     */
    String getUniqueId(String id) {
        Date mydate = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String dt = Utils.sdfformat(fmt, mydate);
        String uniId = id + "_" + dt;
        return uniId;
    }

    /**
     * Adds every test of the custom template to mData and builds a matching ref for each. The
     * check compares test names. At the first name already in mData it shows a toast and returns.
     * Tests added before that point stay and are shown, later ones are skipped.
     */
    public void addTestToCart(LabCustomTemplate cusTemplate, String patId) {
        List<LabTestTemplate> templates = cusTemplate.getList();
        for (LabTestTemplate test : templates) {
            for (LabTestTemplate addedTests : mData) {
                if (addedTests.getTestName().equals(test.getTestName())) {
                    Toast.makeText(getActivity(), "Test Already added", Toast.LENGTH_LONG).show();
                    if (mlabTestListAdapter != null)
                        mlabTestListAdapter.notifyDataSetChanged();
                    return;
                }
            }

            mData.add(test);
            // The patient is read again for each test and dereferenced directly, so patId must
            // name a patient stored in PatientDb.
            Patient pat = PatientDb.getInstance().getPatientDetail(patId);

            PatientLabTestRef patRef = new PatientLabTestRef();
            patRef.setPatId(pat.getId());
            patRef.setPatName(pat.getName());
            patRef.setPatPhone(pat.getPhone());
            patRef.setPatGender(pat.getGender());
            patRef.setPatAddress(pat.getAddress());
            patRef.setPatDOB(pat.getDob());


            patRef.setCreated(new Date());
            patRef.setTestName(test.getTestName());
            patRef.setCost(test.getCost());
            patRef.setCategory(test.getCategory());
            // The lab id, hospital id and lab admin id all take the hospital's id from
            // LocalStorage.
            patRef.setLabId(LocalStorage.getInstance().getHospital().getHospId());
            patRef.setHospId(LocalStorage.getInstance().getHospital().getHospId());
            patRef.setLabAdminId(LocalStorage.getInstance().getHospital().getHospId());

            // The doctor's id starts the unique id; if two refs are already in the list, the new
            // one ends in "_2".
            String id = LocalStorage.getInstance().getDoctor().getDocId();
            // The ref's index keeps the ids of one template's tests apart within a millisecond.
            patRef.setUniqueId(getUniqueId(id) + "_" + mDataPatLabRef.size());

            List<PatientLabTestRef.PatientLabTest> tests = new ArrayList<PatientLabTestRef.PatientLabTest>();
            List<LabTestTemplate.LabTest> testTemplates = test.getTests();
            // A test whose parameter list is null or empty gets an empty tests list rather than
            // null.
            if (testTemplates != null && testTemplates.size() > 0) {
                for (LabTestTemplate.LabTest testt : testTemplates) {
                    PatientLabTestRef.PatientLabTest lt = new PatientLabTestRef.PatientLabTest();
                    lt.setParam(testt.getParam());
                    lt.setUnit(testt.getUnit());
                    lt.setLabRemarks(testt.getRemarks());
                    lt.setRangeMax(testt.getRangeMax());
                    lt.setRangeMin(testt.getRangeMin());
                    lt.setValue(testt.getValue());
                    lt.setSubHeader(testt.getSubHeader());
                    lt.setAdditionalRangeInfo(testt.getAdditionalRangeInfo());
                    tests.add(lt);
                }
            }
            patRef.setTests(tests);
            patRef.setIsNew(true);
            mDataPatLabRef.add(patRef);

        }
        // The adapter is null until onCreateView runs, but tests added before that still appear,
        // because the adapter reads mData when it is created.
        if (mlabTestListAdapter != null)

            mlabTestListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the generic search list layout, hides its search box and icon, and shows both
        // save buttons.
        View view =inflater.inflate(R.layout.gen_search_list_view, container, false);
        mlabTestLists = (ListView) view.findViewById(R.id.listview);
        mlabTestListAdapter = new labTestListAdapter(getActivity());

        mlabTestLists.setAdapter(mlabTestListAdapter);
        mlabTestListAdapter.notifyDataSetChanged();
        view.findViewById(R.id.search).setVisibility(View.GONE);
        view.findViewById(R.id.imgSearch).setVisibility(View.GONE);

        Button btnTemplate = (Button) view.findViewById(R.id.saveAsTemplate);
        btnTemplate.setVisibility(View.VISIBLE);
        btnTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTemplate();
            }
        });
        Button btnsave = (Button) view.findViewById(R.id.save);
        btnsave.setVisibility(View.VISIBLE);
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showProgressDialog(getActivity(), "updating.", "sync in progress. please wait");
                // Sending starts at the last index and counts down; with an empty list the index
                // is -1, so addPatLabTest at once closes the dialog and tells the host.
                addPatLabTest(mData.size() - 1);
            }
        });


        return view;
    }


    /**
     * Asks for a name, then stores the current tests as a new custom template and tells the host.
     */
    void saveTemplate() {
        AlertInputDialog.show(getActivity(), "Template Name", 1, new AlertInputDialog.OnInputListener() {
            @Override
            public void onItemInput(String value) {
                LabCustomTemplate newCusTemplate = new LabCustomTemplate();
                newCusTemplate.setTemplateName(value);
                // The new list holds the same test objects in mData's current order, and the
                // template gets list order 0.
                List<LabTestTemplate> testList = new ArrayList<>();

                for (LabTestTemplate addedTests : mData) {
                    testList.add(addedTests);
                }
                newCusTemplate.setListOrder(0);
                newCusTemplate.setList(testList);
                PatientDb.getInstance().addLabCustomtemplate(newCusTemplate);
                mCallback.onNewTemapletAdded();
            }
        });

    }

    // Sends the tests one at a time, from the given index down to 0; an error stops the sending and is shown.
    void addPatLabTest(final int index) {
        if (index < 0) {
            Utils.dismissProgressDialog();
            mCallback.onNewPatTestAdded();
            return;
        }
        PatientLabTestRef labRef = mDataPatLabRef.get(index);
        // The index is set as the sequence number before serializing, so the JSON carries it;
        // three refs go out in order 2, 1, 0 with those numbers.
        labRef.setTestSeqNumber(index);
        NetworkManager nm = NetworkManager.getInstance();
        // The URL, method and tag for the request come from NetworkConstants.urlMap.
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(93);
        String jsonString = (new Gson()).toJson(labRef);
        LogUtils.d("Tomasaaa"," SEQ:"+labRef.getTestSeqNumber());
        try {

            // The Gson output is parsed into a JSONObject for NetworkManager; a parse failure
            // lands in the catch below, which closes the dialog and shows a toast as an error
            // reply does.
            JSONObject jsonObject = new JSONObject(jsonString);
            nm.request(up.url, up.method, null, jsonObject, up.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The next request starts only from this callback, so one request at a time is
                    // started, and a failure leaves the lower indexes unsent. A reply whose status
                    // is not 200 goes to onError with the reply's message.
                    if (response.optInt("status") == 200)
                        addPatLabTest(index - 1);
                    else
                        onError(response.optInt("status"), response.optString("message"));
                }

                @Override
                public void onError(int resCode, String message) {
                    // The tests stay in the list, and the host is not told, so Save can be pressed again.
                    Utils.dismissProgressDialog();
                    Toast.makeText(getActivity(), "Error saving tests: " + message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            Utils.dismissProgressDialog();
            Toast.makeText(getActivity(), "Error saving tests: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }


    }

    /**
     * Forwards uri only while a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        LogUtils.d("Tomas3", "On onDetach called");
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * getItem and getItemId both return the position, so row code reads mData by index instead.
     */
    class labTestListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater = null;
        private static final String TAG = "TESTTEMPLATE";

        public labTestListAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

            // Rows are recycled, so every listener below is set again on each bind to capture this
            // row's position.
            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(R.layout.list_item_pat_lab_test_new, parent,
                        false);

            TextView text = (TextView) vi.findViewById(R.id.labTestRef);
            text.setText(Utils.ToUpperCase(mData.get(position).getTestName()) + "\n" + mData.get(position).getCost());
            ImageView bdelete = (ImageView) vi.findViewById(R.id.btnDelete);

            bdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialog.show(activity, "Delete?", "Delete " + mData.get(position).getTestName() + " ?", false, new ConfirmDialog.OnConfirmationListener() {
                        @Override
                        public void onConfirmed() {
                            // remove(Object) drops the first element equal to this row's test; the
                            // ref at the row's index is removed only when that index exists.
                            mData.remove(mData.get(position));
                            if (position < mDataPatLabRef.size()) {
                                mDataPatLabRef.remove(position);
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onConfirmedAll() {

                        }
                    });
                }
            });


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

                    // The choices are 1 to n for n rows, so newPos runs from 0 to n-1 and stays a
                    // valid insert index after the item is taken out.
                    for (int ii = 0; ii < mData.size(); ii++) {
                        arrayAdapter.add("" + (ii + 1));
                    }

                    AlertListDialog.show(activity, "MOVE TO POSITION",
                            arrayAdapter, new AlertListDialog.OnItemSelectListener() {
                                @Override
                                public void onItemSelected(String msg) {
                                    LabTestTemplate item = mData.get(position);
                                    mData.remove(position);
                                    // Row 0 of four choosing "3" gives newPos 2: the item is taken
                                    // out and reinserted at index 2, and rows 1 and 2 shift up by
                                    // one.
                                    int newPos = Integer.parseInt(msg)-1;
                                    mData.add(newPos,item);
                                    // The ref moves the same way only when both indexes exist in
                                    // the ref list.
                                    if (position < mDataPatLabRef.size() && newPos < mDataPatLabRef.size()) {
                                        mDataPatLabRef.add(newPos, mDataPatLabRef.remove(position));
                                    }
                                    notifyDataSetChanged();
                                }
                            });
                }
            });

            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = position;
                    // The first row cannot move up; any other row swaps with the row above, and
                    // the refs are swapped when this index exists among them.
                    if (pos == 0) {
                        LogUtils.d(TAG, "Tomas: btn up click. movement not possible ");
                        return;
                    }

                    LabTestTemplate l1 = mData.get(position);
                    LabTestTemplate l2 = mData.get(pos - 1);

                    mData.set(position, l2);
                    mData.set(pos - 1, l1);
                    if (pos < mDataPatLabRef.size()) {
                        Collections.swap(mDataPatLabRef, pos, pos - 1);
                    }

                    notifyDataSetChanged();
                }
            });

            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = position;
                    int count = mData.size();

                    // This is true only for the last row; with three rows, position 2 stops here.
                    if (pos >count-2 ) {
                        LogUtils.d(TAG, "Tomas: btn down click movement not possible ");
                        return;
                    }

                    LabTestTemplate l1 = mData.get(position);
                    LabTestTemplate l2 = mData.get(pos + 1);

                    mData.set(position, l2);
                    mData.set(pos + 1, l1);
                    // Both pos and pos + 1 must exist among the refs before they are swapped.
                    if (pos + 1 < mDataPatLabRef.size()) {
                        Collections.swap(mDataPatLabRef, pos, pos + 1);
                    }

                    notifyDataSetChanged();
                }
            });
            return vi;

        }

    }
}
