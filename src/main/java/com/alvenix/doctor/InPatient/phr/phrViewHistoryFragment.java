/*
 * Renders the inpatient health records of one record id as a single HTML page in a WebView.
 * newInstance puts the id in the fragment arguments and onCreate reads it back. onCreateView and
 * refreshView then call webdata, which loads the records through getPhrs, sorts them newest first
 * and writes a block per record, with phrdata adding each record's drug table. Text taken from the
 * records is HTML-escaped before it is embedded. Discharge summaries get their own heading layout,
 * while other records show the attending staff and any observations.
 */
package com.alvenix.doctor.InPatient.phr;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alvenix.doctor.InPatient.engine.IPPHRData;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class phrViewHistoryFragment extends Fragment {

    private static final String RECORD_ID = "record_id";

    private String mRecordId;
    private WebView phr_historyWV;

    private OnFragmentInteractionListener mListener;

    public phrViewHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the id through the arguments bundle lets it survive the fragment being recreated,
     * because onCreate reads it back from the same bundle.
     */
    public static phrViewHistoryFragment newInstance(String recId) {
        phrViewHistoryFragment fragment = new phrViewHistoryFragment();
        Bundle args = new Bundle();
        // Uses the same key string as RECORD_ID. Both places must agree, or onCreate reads null.
        args.putString("record_id", recId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

           mRecordId = getArguments().getString("record_id");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_phr_view_history, container, false);

        phr_historyWV = (WebView) view.findViewById(R.id.phr_historyWV);

        // An empty base URL with text/html in UTF-8 loads the generated string directly, with no
        // page fetch.
        phr_historyWV.loadDataWithBaseURL("", webdata(),
                "text/html", "UTF-8", null);

        return view;
    }

    /**
     * Forwards the uri only when a listener is set.
     */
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

    /**
     * Rebuilds the page from the database using the WebView found in onCreateView, so it must only
     * be called after the view exists.
     */
    public void refreshView() {
        phr_historyWV.loadDataWithBaseURL("", webdata(),
                "text/html", "UTF-8", null);
    }

    String webdata() {
        // Day/month/year with a 12-hour clock and an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        StringBuilder sb = new StringBuilder();
        List<IPPHRData.IPPHR> phrlist = getPhrs(mRecordId);
        // With no record data for the id, an empty string is returned and the WebView shows a
        // blank page.
        if (phrlist == null) {
            LogUtils.d("Devan3PHR"," Some issue. phrs empty:" + mRecordId) ;
            return "";
        }

        sb.append("<!DOCTYPE html>\n" +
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
                "}" +
                " </style>\n" +
                "</head>\n" +
                "<body>"
        );
        // newest record first
        Collections.sort(phrlist, new Comparator<IPPHRData.IPPHR>() {
            @Override
            public int compare(IPPHRData.IPPHR lhs, IPPHRData.IPPHR rhs) {
                // Comparing rhs against lhs orders by etime descending, so the latest entry is
                // written first.
                return (rhs.getEtime().compareTo(lhs.getEtime()));
            }
        });
        for (int i = 0; i < phrlist.size(); i++) {
            IPPHRData.IPPHR phr = phrlist.get(i);
            // A discharge summary shows its observations as the diagnosis and its drugs as
            // post-discharge medications, then skips the normal block.
            if (phr.isDischargeSummary()){
                // add HEADER of presc. date. doctor details
                sb.append("<b>DISCHARGE SUMMARY<br></b><hr>");
                sb.append("<b><font  size=2 color=\"blue\">"  + Utils.sdfformat(sdf, phr.getEtime()) + "<br>" + escapeHtml(phr.getStaffID()) + "<br></b></font><br>");
                sb.append("<b>DIAGNOSIS<br></b>");
                sb.append("<b><font  size=2 color=\"green\">"  + escapeHtml(phr.getObservations()) +"<br></b></font><br>"  );
                sb.append("<b>POST DISCHARGE MEDICATIONS<br></b>");;
                sb.append(phrdata(phr));
                continue;
            }
            String obsrvtn =  phr.getObservations();
            sb.append("<b><hr><font  size=2 color=\"blue\">"  + Utils.sdfformat(sdf, phr.getEtime()) + "<br> Attended By: " + escapeHtml(phr.getStaffID()) +"<br></b></font><br>");
            // Observations are shown only when they contain text other than whitespace.
            if ((obsrvtn != null) && (!obsrvtn.trim().isEmpty()))  {
                sb.append("<b>OBSERVATIONS<br></b>");
                sb.append("<b><font  size=2 color=\"red\">"  + escapeHtml(obsrvtn) +"<br></b></font><br>"  );
            }
            sb.append(phrdata(phr));
        }

        sb.append("</body></html>");
        return sb.toString();
    }
    String phrdata(IPPHRData.IPPHR phr) {
        String phrData = "";
        List<DrugDetails> drugs = phr.getDrugs();
        // A record without drugs adds nothing, not even an empty table.
        if ((drugs == null) || (drugs.size() <= 0)) {
            return phrData;
        }
        int sno = 1;
        StringBuilder sbData = new StringBuilder();;
        sbData.append("<table style=\"width:100%\">");
        sbData.append("<th>Name</th>\n");
        sbData.append("<th>Schedule</th>\n");
        sbData.append("<th>Duration</th>\n");
        for (DrugDetails drug : drugs) {
            List<DrugDetails.Schedule> sched = drug.getSchedule();
            // Escaping runs before the replacements, so the added tags stay markup. A name such as
            // "Drug (500mg)" puts the bracketed part on a new line inside an rfs element.
            String presc = escapeHtml(drug.getName()).replace("(","<br><rfs>(").replace(")", ")</rfs>");
            LogUtils.d("Devan11", "Drug Name " + presc);
            // A drug with no schedule gets no row and does not use up a serial number.
            if ((sched == null) || (sched.size() <= 0)) {
                continue;
            }
            for (int i = 0; i < sched.size(); i++) {
                sbData.append("<tr>"); // heading is already populated above.
                if (i ==0) { // added first row of schedule for every presc
                    // The rowspan equals the schedule count. For 2 schedules, the first row holds
                    // the name, frequency and duration, and the second holds only the frequency
                    // and duration.
                    sbData.append("<td rowspan='" + sched.size() + "'> ");
                    sbData.append(sno + ". " + presc + "</td> \n"); // the name cell spans all schedule rows
                    sno++;
                }
                sbData.append("<td> " + escapeHtml(sched.get(i).getFrequency()) + "</td> \n");
                sbData.append("<td> " + escapeHtml(sched.get(i).getDuration()) + "</td> \n");
                sbData.append("</tr> \n");
            }
        }

        sbData.append("</table><br>\n");
        phrData = sbData.toString();
        return phrData;
    }
    List<IPPHRData.IPPHR> getPhrs(String recId) {
        // Returns null when the database has no data for the id, and otherwise returns the list
        // from that data.
        IPPHRData phrData = IPPatientDb.getInstance().getIPPHRByRecordId(recId);
        List<IPPHRData.IPPHR> phrs;
        if (phrData != null) {
            phrs = phrData.getPhrs();
        }
        else {
            return null;
        }

        return (phrs);
    }

    private static String escapeHtml(String text) {
        // htmlEncode turns markup characters such as < and & into entities, and a null value
        // passes through as null.
        return text == null ? null : TextUtils.htmlEncode(text);
    }



    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
