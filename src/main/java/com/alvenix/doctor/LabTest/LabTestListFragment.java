/*
 * Lists the current patient's lab tests, grouped by test name or by creation day, and hands the
 * group the user taps to the hosting activity as JSON. The inner adapter does the grouping:
 * createMap fills mTestsHashMap, which maps each key to its entries, and mUniqeList, which holds
 * the keys in row order. getView and the item click both look a group up through mUniqeList by
 * list position, so the map and the list must always be rebuilt together. createMap reads
 * mSortType when it picks keys, so the sort mode must be set before setData is called. The refresh
 * button starts a server sync and waits for a local broadcast before reloading from PatientDb.
 */
package com.alvenix.doctor.LabTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.print.LabPrintBuilder;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LabTestListFragment extends Fragment {
    /**
     * In this mode the adapter shows each day's test names and a print button.
     */
    private static final int SORTBYDATE = 0;
    private static final int SORTBYTEST = 1;

    private OnFragmentInteractionListener mListener;
    /**
     * Set in onAttach. It receives the JSON of the tapped group.
     */
    private LabTestListFragmentListener mCallback;
    private ImageButton refreshPatLabTest;
    private LabTestListAdapter patLabTestListAdapter;
    private ListView patLabTestlist;
    private int mSortType = SORTBYTEST;
    /**
     * Maps each key, a dd/MM/yyyy day or a test name, to its entries with the highest test
     * sequence number first.
     */
    private HashMap<String, List<PatientLabTestRef>> mTestsHashMap = new HashMap<>();
    /**
     * Row i shows the group mTestsHashMap.get(mUniqeList.get(i)).
     */
    private List<String> mUniqeList = new ArrayList<>();
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    public interface LabTestListFragmentListener {
        public void onLabTestItemSelected(String json);
    }
    public LabTestListFragment() {
        // Required empty public constructor
    }

    /**
     * Throws a ClassCastException that names the activity when it does not implement
     * LabTestListFragmentListener, because item clicks call mCallback without checking it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (LabTestListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LabTestListFragmentListener");
        }
    }
    public static LabTestListFragment newInstance() {
        LabTestListFragment fragment = new LabTestListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_pat_lab_test, container, false);
        patLabTestlist = (ListView) v.findViewById(R.id.ipLabTestlist);
        patLabTestListAdapter = new LabTestListAdapter(getActivity());
        patLabTestlist.setAdapter(patLabTestListAdapter);

        final RadioGroup sortType = (RadioGroup) v.findViewById(R.id.sortType);
        // The checked button is read before the first setData, so the first grouping matches what
        // the radio group shows.
        if (sortType.getCheckedRadioButtonId() == R.id.dateWise)
            mSortType = SORTBYDATE;
        else
            mSortType = SORTBYTEST;
        // This call needs a current patient in LocalStorage.
        final List<PatientLabTestRef> labtests = PatientDb.getInstance().getPatLabTests(LocalStorage.getInstance().getPatient().getId());
        sortType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (RadioGroup radioGroup,int i){
                    if (sortType.getCheckedRadioButtonId() == R.id.dateWise)
                        mSortType = SORTBYDATE;
                    else
                        mSortType = SORTBYTEST;
                    // Loads the tests again from PatientDb and regroups them under the new mode.
                    patLabTestListAdapter.setData(PatientDb.getInstance().getPatLabTests(LocalStorage.getInstance().getPatient().getId()));
                    patLabTestListAdapter.notifyDataSetChanged();
                }
            });

            patLabTestListAdapter.setData(labtests);
            patLabTestListAdapter.notifyDataSetChanged();
            refreshPatLabTest = (ImageButton) v.findViewById(R.id.refreshPatLabTest);
            refreshPatLabTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog stays open until onEvent receives
                    // PAT_LAB_TEST_SYNC_FINISHED_EVENT. Each tap registers the same receiver
                    // instance again.
                    Utils.syncLabTestData(getActivity());
                    IntentFilter filter = new IntentFilter("PAT_LAB_TEST_SYNC_FINISHED_EVENT");
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEvent, filter);
                    Utils.dismissProgressDialog();
                    Utils.showProgressDialog(getActivity(), "Loading...", "Loading lab tests...");
                    LogUtils.d("Dev4", "Registered Sync event");
                }
            });
            patLabTestlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int viewPosition, long idposition) {
                    // viewPosition indexes mUniqeList directly because the adapter's rows follow
                    // that list. The group is serialised with the same date pattern that
                    // LabTestDetailsFragment parses.
                    String key = mUniqeList.get(viewPosition);
                    List<PatientLabTestRef> obj = mTestsHashMap.get(key);
                    final Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .create();

                    mCallback.onLabTestItemSelected(gson.toJson(obj));
                }
            });
            return v;
    }

    /**
     * Handles the end of a sync. A true "result" extra reloads and regroups the list, and anything
     * else, including a missing extra, shows a toast. The receiver unregisters itself in both
     * cases, so the next refresh tap has to register it again.
     */
    private BroadcastReceiver onEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("Dev4", "received Sync event");
            Utils.dismissProgressDialog();
            if ( intent.getBooleanExtra("result", false) == true ) {
                final List<PatientLabTestRef> labtests = PatientDb.getInstance().getPatLabTests(LocalStorage.getInstance().getPatient().getId());
                patLabTestListAdapter.setData(labtests);
                patLabTestListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(), "Error receiving data from server", Toast.LENGTH_LONG).show();
            }
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEvent);
        }
    };

    /**
     * Prints one group through LabPrintBuilder and HTMLPrinter, using the doctor and patient from
     * LocalStorage. The print time comes from the first entry, which after createMap's sort has
     * the highest test sequence number, so the list must not be empty.
     */
    private void printLabTest(List<PatientLabTestRef> list) {
        Doctor doctor = LocalStorage.getInstance().getDoctor();
        Patient patient = LocalStorage.getInstance().getPatient();
        LabPrintBuilder builder = new LabPrintBuilder(getActivity());
        builder.   setPatient(patient)
                .setLabList(list)
                .setTime(list.get(0).getCreated())
                .setDoctor(doctor);
        String html = builder.toHTML(0);
        LogUtils.d("Dev", " HTML : " + html);
        HTMLPrinter printer = new HTMLPrinter(getActivity());
        printer.print(html);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here as well stops a sync broadcast from reaching onEvent after the view
        // is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEvent);
        super.onDestroyView();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Stores no data of its own. It reads the fragment's map and key list, which createMap fills.
     */
    class LabTestListAdapter extends BaseAdapter {

        private static final String TAG = "LabTestListAdapter";
        private LayoutInflater inflater = null;
        private Activity activity;

        public LabTestListAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            return mUniqeList != null ? mUniqeList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself. The click listener reads the group from mUniqeList
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_item_pat_lab_test, parent, false);

            String title = mUniqeList.get(position);
            final List<PatientLabTestRef> testLists = mTestsHashMap.get(title);
            if (testLists == null)
                return vi;
            // After createMap's sort, this entry has the highest test sequence number in its
            // group.
            PatientLabTestRef item = testLists.get(0);
            if (item == null)
                return vi;

            TextView header = (TextView) vi.findViewById(R.id.header);
            header.setText(title.toUpperCase());
            final ImageButton print = (ImageButton) vi.findViewById(R.id.print);
            TextView details = (TextView) vi.findViewById(R.id.details);

            // By-test mode shows the date of that top entry and hides printing. By-date mode lists
            // every test name in the group and lets the user print it.
            if (mSortType == SORTBYTEST) {
                details.setText("Tested: " + sdf.format(item.getCreated()));
                print.setVisibility(View.GONE);
            } else {
                print.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                for (PatientLabTestRef ref :testLists) {
                    sb.append(ref.getTestName());
                    sb.append("\n"); }
                details.setText(sb.toString());
            }

            // The listener is set on every bind, so a recycled row prints the group it currently
            // shows.
            print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printLabTest(testLists);
                }
            });
            return vi;
        }

        public void setData(List<PatientLabTestRef> data) {
            createMap(data);
        }

        /**
         * Rebuilds the map and the key list from scratch, so each call replaces the earlier
         * grouping. A null list leaves both empty, and the list then shows no rows.
         */
        void createMap(List<PatientLabTestRef> list) {
            mTestsHashMap.clear();
            mUniqeList.clear();
            if (list == null)
                return;
            //Sort by test sequence number, highest first
            Collections.sort(list, new Comparator<PatientLabTestRef>() {
                public int compare(PatientLabTestRef ref1, PatientLabTestRef ref2) {

                   if (ref1.getTestSeqNumber() < ref2.getTestSeqNumber())
                         return 1;
                   else if (ref1.getTestSeqNumber() > ref2.getTestSeqNumber())
                        return -1;
                    else
                        return 0;
                }
            });

            for (PatientLabTestRef ref : list) {
                String key;
                // By-date keys are day strings, so all tests created on the same calendar day fall
                // into one group.
                if (mSortType == SORTBYDATE)
                    key = sdf.format(ref.getCreated());
                else
                    key = ref.getTestName();
                List<PatientLabTestRef> li = mTestsHashMap.get(key);
                if (li == null) {
                    li = new ArrayList<>();
                    mTestsHashMap.put(key, li);
                    // Putting each new key at the front reverses first-seen order. With sequence
                    // numbers 5 (test A), 4 (test B) and 3 (test A), the keys come out as [B, A],
                    // so groups appear in ascending order of their highest sequence number.
                    mUniqeList.add(0, key);
                }
                li.add(ref);
            }
        }
    }
}
