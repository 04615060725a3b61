/*
 * Shows a patient's vital sign trend as HTML in a WebView, with an edit button and a refresh
 * button. The HTML comes from vitalUtils.VitaltrendView when the view is first created, and again
 * after each edit or refresh callback. Refresh asks LabManager for the current patient's vital
 * signs and shows a progress dialog until the response or error arrives. Lab test references
 * passed in as JSON are parsed into mtestRefs when the fragment is created.
 */
package com.alvenix.doctor.vitals;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LabManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class VitalSignFragment extends Fragment{
    List<PatientLabTestRef> mtestRefs;
    private static final String LABTESTSJSON = "labTestJson";
    private SimpleDateFormat sdf = new SimpleDateFormat(
            "dd/MM/yyyy");

    /**
     * The JSON travels in the argument bundle, so it survives the system recreating the fragment.
     */
    public static VitalSignFragment newInstance(String labJSON) {
        VitalSignFragment fragment = new VitalSignFragment();
        Bundle args = new Bundle();
        args.putString(LABTESTSJSON,labJSON);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Kept public and empty because the framework recreates fragments through it, and data arrives
     * only through the bundle that newInstance sets.
     */
    public VitalSignFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String labTestJson = getArguments().getString(LABTESTSJSON);
            LogUtils.d("Tracer44","Labtest string in detailed fragment:"+labTestJson);
            // Dates in the JSON are parsed with this pattern, which expects milliseconds and a
            // literal trailing Z.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();
            // TypeToken keeps the generic List<PatientLabTestRef> type, which a plain class
            // literal would lose to erasure.
            mtestRefs = gson.fromJson(labTestJson,new TypeToken<List<PatientLabTestRef>>(){}.getType());

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final FrameLayout  genwebViewView = (FrameLayout) inflater.inflate(R.layout.webview_gen, container, false);
        final WebView mWebView = (WebView) genwebViewView.findViewById(R.id.details);
        final ImageButton editbtn = (ImageButton)genwebViewView.findViewById(R.id.edit);
        editbtn.setVisibility(View.VISIBLE);
        final ImageButton refresh = (ImageButton)genwebViewView.findViewById(R.id.refresh);
        refresh.setVisibility(View.VISIBLE);
        editbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the dialog reports success, the trend HTML is built again and the page
                // reloaded; either outcome dismisses the progress dialog.
                vitalUtils.vitalDialog(getActivity(), new IAsyncResponse() {
                    @Override
                    public void onResponse(Object data) {
                        mWebView.loadDataWithBaseURL("", vitalUtils.VitaltrendView(getActivity()), "text/html", "UTF-8", null);
                        Utils.dismissProgressDialog();
                    }

                    @Override
                    public void onError(int statusCode, String errorResult) {
                        Utils.dismissProgressDialog();
                    }
                });

            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String patId = LocalStorage.getInstance().getPatient().getId();
                Utils.showProgressDialog(getActivity(),"Updating Vital Info for "+patId,"please wait");
                LabManager.getInstance().getPatVitalSigns(patId, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object data) {
                        // The response can arrive after the fragment has been detached, when
                        // getActivity returns null; in that case only the progress dialog is
                        // closed.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            Utils.dismissProgressDialog();
                            return;
                        }
                        // The WebView must be touched on the UI thread, so the reload is posted
                        // there, while the dismiss runs at once on the callback's thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadDataWithBaseURL("", vitalUtils.VitaltrendView(activity), "text/html", "UTF-8", null);
                            }
                        });

                        Utils.dismissProgressDialog();
                    }

                    @Override
                    public void onError(int statusCode, String errorResult) {
                        Utils.dismissProgressDialog();
                    }
                });
            }
        });

        // Initial render with an empty base URL and UTF-8 HTML; later reloads use the same call.
        mWebView.loadDataWithBaseURL("", vitalUtils.VitaltrendView(getActivity()), "text/html", "UTF-8", null);
        return genwebViewView;
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }
}
