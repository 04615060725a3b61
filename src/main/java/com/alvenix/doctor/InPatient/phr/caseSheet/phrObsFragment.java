package com.alvenix.doctor.InPatient.phr.caseSheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.phr.DrugSyncService;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialogGeneral;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.util.SearchDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits a case-sheet observation and can save the current text as a reusable template under a
 * category. The text box is prefilled from the arguments given to newInstance. The save button
 * opens a category chooser whose first entry asks for a new category name. The chosen or typed
 * name, together with the current text, is handed to DrugSyncService as an ADD_OBS action. The
 * host reads and writes the text through getObservation, setObservation and resetObserv.
 */
public class phrObsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String RECORD_ID = "param1";
    private static final String INIT_OBS = "param2";
    private static final int SEARCH_OBS = 2;

    private String mRecordId;
    private String mInitialVal;
    private EditText phrObservation;

    private OnFragmentInteractionListener mListener;

    public phrObsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recordId Caserecord ID.
     * @param initialVal initialobsvalue
     * @return A new instance of fragment phrObsFragment.
     */
    public static phrObsFragment newInstance(String recordId, String initialVal) {
        phrObsFragment fragment = new phrObsFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        args.putString(INIT_OBS, initialVal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
            mInitialVal = getArguments().getString(INIT_OBS);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout rootview = (FrameLayout) inflater.inflate(R.layout.fragment_phr_obs, container, false);
        phrObservation = (EditText) rootview.findViewById(R.id.phrObservation);
        final ImageButton saveTemplate = (ImageButton) rootview.findViewById(R.id.saveTemplate);
        // A null starting value leaves the box as the layout defines it.
        if (mInitialVal != null) phrObservation.setText(mInitialVal);
        saveTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveObservationTemplate();
            }
        });
        return rootview;
    }

    /**
     * The text is read when the method runs, so any edits made while the chooser was open are
     * included.
     */
    void saveObservationTemplateInServer(String category) {
        Intent serviceIntent = new Intent(getActivity(), DrugSyncService.class);
        serviceIntent.putExtra("action", "ADD_OBS");
        serviceIntent.putExtra("cs", phrObservation.getText().toString());
        serviceIntent.putExtra("category", category);
        // Starting the service only queues the work; nothing here waits for the server to reply.
        getActivity().startService(serviceIntent);
        // The toast appears as soon as the service is started, before any confirmation that the
        // template reached the server.
        Toast.makeText(getActivity(), "Case Template Saved in Server",Toast.LENGTH_LONG).show();
    }
    public void saveObservationTemplate() {

        SearchDialog.show(getActivity(), "Case Sheet Template Save. \nChoose the Categry", 0, new SearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(SearchDialog.SpinnerData item) {
                // The sentinel entry opens a text prompt, and the save happens only when the user
                // submits a name; the explicit return prevents a second save under the sentinel's
                // own name.
                if (item.getName().equals("{ADD NEW CATEGORY}")) {
                    AlertInputDialogGeneral.show(getActivity(), "Enter New Category Type", new AlertInputDialogGeneral.OnInputListener() {
                        @Override
                        public void onItemInput(String str) {
                            saveObservationTemplateInServer(str);
                        }
                    });
                    return;
                } else
                    saveObservationTemplateInServer(item.getName());
            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String selector, int spinnertype) {
                List<String> categorylist = IPPatientDb.getInstance().getCategoryList();
                List<SearchDialog.SpinnerData> data = new ArrayList<>();
                SearchDialog.SpinnerData spinnerData = new SearchDialog.SpinnerData();
                spinnerData.setName("{ADD NEW CATEGORY}");
                data.add(spinnerData);
                for (String c: categorylist){
                    spinnerData = new SearchDialog.SpinnerData();
                    spinnerData.setName(c);
                    data.add(spinnerData);
                }
                return data;
            }

            @Override
            public void onSearchRefresh(IAsyncResponse delegate) {

            }

            @Override
            public void onCancelled() {

            }
        });
    }

    public void onButtonPressed(Uri uri) {
        // Forwarding happens only while a listener is set; onDetach clears it.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public String getObservation() {
        // Returns null until onCreateView has created the text box, which lets callers tell "no
        // view yet" apart from empty text.
        if (phrObservation != null) return phrObservation.getText().toString();
        return null;
    }

    public void setObservation(String val) {
        if (phrObservation != null) phrObservation.setText(val);
    }
    /**
     * Unlike the getter and setter, this assumes onCreateView has already run.
     */
    public void resetObserv() {
        phrObservation.setText("");
    }
    /**
     * Shows the given HTML in a WebView inside a dialog with only a Close button; the null base
     * URL means relative links have nothing to resolve against.
     */
    public static void webview (Activity a, String str){
        AlertDialog.Builder alert = new AlertDialog.Builder(a);
        WebView wv = new WebView(a);
        wv.loadDataWithBaseURL(null, str, "text/html; charset=utf-8", "UTF-8", null);
        alert.setView(wv);
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}

        });
        alert.show();

    }
}
