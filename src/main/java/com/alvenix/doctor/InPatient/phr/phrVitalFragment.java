package com.alvenix.doctor.InPatient.phr;

import android.app.Activity;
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

import com.alvenix.doctor.InPatient.engine.IPPHRData;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.vitals.vitalUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows the vitals for one in-patient record. A button opens the vital-entry dialog for that
 * record, and a WebView shows an HTML trend table of the stored readings. VitaltrendView builds
 * the table from IPPatientDb each time it is called, once when the view is created and again on
 * each refresh tap. The WebView does not update after new vitals are entered until refresh is
 * pressed.
 */
public class phrVitalFragment extends Fragment {
    // the fragment initialization parameters
    private static final String RECORD_ID = "param1";
    private static final int SEARCH_OBS = 2;
    private ImageButton mbtnvital, mbtnsearch, mbtnvitalTrend;
    private EditText phrObservation;
    private String mRecordId;

    private OnFragmentInteractionListener mListener;

    public phrVitalFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recordId Record ID.

     * @return A new instance of fragment phrVitalFragment.
     */
    public static phrVitalFragment newInstance(String recordId) {
        phrVitalFragment fragment = new phrVitalFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout rootview = (FrameLayout) inflater.inflate(R.layout.fragment_phr_vitals, container, false);
        mbtnvital = rootview.findViewById(R.id.btnvital);

        mbtnvital.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the in-patient vital entry dialog with the "IP" mode, the signed-in
                // doctor's id and this fragment's record id.
                vitalUtils.vitalDialogIP(getActivity(),"IP", LocalStorage.getInstance().getDoctor().getDocId(),mRecordId);
        }
        });
            final ImageButton   tvreload =  rootview.findViewById(R.id.refresh);
            final WebView mWebView = rootview.findViewById(R.id.vitalTrend);
            // The table is built once here; the refresh button below rebuilds it from the
            // database.
            mWebView.loadDataWithBaseURL("",VitaltrendView(getActivity()), "text/html", "UTF-8", null);

        tvreload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mWebView.loadDataWithBaseURL("", VitaltrendView(getActivity()), "text/html", "UTF-8", null);
            }
        });

        return rootview;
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    public String VitaltrendView( Activity activity) {
        // Reading times are shown with a fixed GMT+11:00 offset, whatever the device's time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM hh:mm a");
        df.setTimeZone(TimeZone.getTimeZone("GMT+11:00"));
        IPPHRData phr = IPPatientDb.getInstance().getIPPHRByRecordId(mRecordId);
        // With no record the method returns null; with a record but no readings it shows a toast
        // and returns an empty page.
        if (phr == null) return null;
        List<IPPHRData.IPVitals> vitals = phr.getVitals();
        if (vitals == null || vitals.size() == 0) {
            Toast.makeText(activity, "No Vitals available", Toast.LENGTH_LONG).show();
            return "";
        }
        // newest readings first
        List<IPPHRData.IPVitals> svitals = new ArrayList<>();
        for (IPPHRData.IPVitals s: vitals){
            // Inserting each entry at index 0 reverses the order, e.g. readings [A, B, C] become
            // [C, B, A].
            svitals.add(0,s);
        }
        StringBuilder stringBuilder = new StringBuilder();

        // rows are vital names, columns are reading times (max 20 x 50)
        List<String> vitalName = new ArrayList<>();
        // Row 0 holds column headers and column 0 holds vital names, so data cells start at
        // [1][1].
        String[][] vdata = new String[20][50];
        vdata[0][0] = "<th>Vitals</th>";
        int col = 1;
        for (IPPHRData.IPVitals v : svitals) {
            // Only 49 readings fit; later ones in the reversed order are dropped.
            if (col >= 50) break;
            List<IPPHRData.IPVital> sv = v.getVital();
            for (IPPHRData.IPVital s: sv) {
                String n = s.getName();
                if (vitalName.indexOf(n) == -1)
                    vitalName.add(n);
                // A vital's row is its first-seen position plus one, e.g. Pulse seen first goes to
                // row 1 and BP to row 2; a name reused in a later reading keeps its row.
                int n1= vitalName.indexOf(n)+1;
                // Names whose row would reach 20 are still added to vitalName but get no cells.
                if (n1 >= 20) continue;
                String value = s.getValue();
                // Blank values show as "-", so a reading that has the name but no value still
                // fills its cell.
                if (value == null || value.trim().isEmpty()) value ="-";
                vdata[n1][col] ="<td>"+value+"</td>";
                // The name cell is rewritten for each reading that contains it; the result is the
                // same each time.
                vdata[n1][0] ="<td>"+n+"</td>";
            }
            String time = Utils.sdfformat(df, v.getEtime());
            vdata[0][col] ="<th>"+time+"</th>";
            col++;
        }
        // Row and column counts are capped to the array size. With 2 readings each holding Pulse
        // and BP, r1 = 3 and c1 = 3.
        int r1 = vitalName.size()+1;
        int c1 = vitals.size()+1;
        if (r1 >20) r1 =20;
        if (c1 >50) c1 =50;
        stringBuilder.append("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "table, th, td {\n" +
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "    padding: 5px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>");
        stringBuilder.append("<table style=\"width:100%\">\n" +
                "  <caption>Trend Chart-");

        for (int i=0; i< r1; i++) {
            stringBuilder.append("<tr>");
            for (int j = 0; j < c1; j++) {
                // Cells never set, such as a vital missing from one reading, are filled with "-"
                // before output; this includes empty header cells in row 0.
                if (vdata[i][j] == null || vdata[i][j].trim().isEmpty()) vdata[i][j] ="<td>-</td>";
                stringBuilder.append(vdata[i][j]+"\n");
            }
            stringBuilder.append("</tr>");
        }
        stringBuilder.append("</table>\n" +
                "\n" +
                "</body>\n" +
                "</html>");
        LogUtils.d("Jordan8",stringBuilder.toString());
        return stringBuilder.toString();
    }
}
