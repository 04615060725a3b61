/*
 * Shows the history of one or more lab tests for a patient as HTML tables in a WebView, and lets
 * the doctor attach remarks. The caller passes a JSON list of PatientLabTestRef through
 * newInstance, onCreate parses it back, and onCreateView renders it. drawChart collects the
 * distinct test names in that list. For each name it asks PatientDb for that test's history for
 * the patient of the first entry, and trendView turns each non-empty history into one table. The
 * edit button opens an input dialog, and the text it returns goes through updateRemarks to the
 * server.
 */
package com.alvenix.doctor.LabTest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.alvenix.doctor.alert.AlertInputDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.PatientLabTestRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LabTestDetailsFragment extends Fragment {
    private static final String LABTESTSJSON = "labTestJson";

    /**
     * Filled only in onCreate from the arguments. drawChart and updateRemarks read it with no null
     * or empty check, so it must hold at least one entry before the view is created.
     */
    List<PatientLabTestRef> mtestRefs;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public LabTestDetailsFragment() {
    }

    /**
     * Keeping the JSON in the arguments Bundle means it comes back with the fragment when the
     * system recreates it.
     */
    public static LabTestDetailsFragment newInstance(String labTestJson) {
        LabTestDetailsFragment fragment = new LabTestDetailsFragment();
        Bundle args = new Bundle();
        args.putString(LABTESTSJSON, labTestJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mLabTestJson = getArguments().getString(LABTESTSJSON);
            LogUtils.d("Dev44","Labtest string in detailed fragment:"+mLabTestJson);
            // This date pattern must match the one LabTestListFragment uses when it serialises the
            // list, or the created dates would not parse.
            final Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();
            Type listType = new TypeToken<List<PatientLabTestRef>>() {
            }.getType();
            mtestRefs = gson.fromJson(mLabTestJson, listType);
        }
    }

    /**
     * Only the first entry of the list gets the remarks and the signed-in doctor's id before it is
     * sent to the server. The WebView is not redrawn here.
     */
    void updateRemarks(String remarks) {
        mtestRefs.get(0).setDocRemarks(remarks);
        mtestRefs.get(0).setDocId(LocalStorage.getInstance().getDoctor().getDocId());
        Utils.updateLabTestServer(getActivity(), mtestRefs.get(0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.webview_gen, container, false);
        WebView webView = (WebView) v.findViewById(R.id.details);
        ImageButton edit = (ImageButton) v.findViewById(R.id.edit);
        edit.setVisibility(View.VISIBLE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertInputDialog.show(getActivity(), "Comments from Doctor", 1, new AlertInputDialog.OnInputListener() {
                    @Override
                    public void onItemInput(String input) {
                        updateRemarks(input);
                    }
                });
            }
        });

        webView.loadDataWithBaseURL(null, drawChart(mtestRefs), "text/html", "UTF-8", null);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds the whole HTML page, with one table per distinct test name in first-seen order. For
     * example, entries for tests A, B and A give two tables, A then B. A name whose history from
     * PatientDb is null or empty gets no table.
     */
    String drawChart(List<PatientLabTestRef> testRefs) {
        List<String> uniqeList = new ArrayList<>();

        for (PatientLabTestRef ref : testRefs) {
            String testName = ref.getTestName();
            if (!uniqeList.contains(testName))
                uniqeList.add(testName);
        }

        StringBuilder sb = new StringBuilder();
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
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>");

        //One trend table per distinct test name
        for (int i = 0; i < uniqeList.size(); i++) {
            // The rows come from the local database, not from testRefs, so a table can show dates
            // that were not in the passed JSON. The patient id is taken from the first entry only.
            List<PatientLabTestRef> labtrend = PatientDb.getInstance().getPatLabTestParamtrend(testRefs.get(0).getPatId(), uniqeList.get(i));
            if (labtrend != null && labtrend.size() > 0) {
                sb = sb.append(trendView(labtrend));
                sb.append("<br>");
            }
        }
        sb.append("</body>\n" +
                "</html>");

        return sb.toString();
    }

    /**
     * Lays the history out as a grid. Row 0 holds the date headers and column 0 holds the
     * parameter names. Each cell holds the escaped value of one parameter on one date, and any
     * cell left unwritten prints as '-'.
     */
    String trendView(List<PatientLabTestRef> labRef) {
        StringBuilder sb = new StringBuilder();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        List<String> uniqeList = new ArrayList<>();
        //Rows are parameters, columns are test dates
        String mregData[][] = new String[50][11];

        String testName = labRef.get(0).getTestName();
        mregData[0][0] = "<th>Parameter/Dates</th>";
        int k = 1;
        for (PatientLabTestRef ref : labRef) {
            // Only the first 10 entries of labRef get a column. After the tenth entry k is 11 and
            // the loop stops.
            if (k < 11) {
            for (PatientLabTestRef.PatientLabTest test : ref.getTests()) {
                String param = test.getParam();
                if (uniqeList.indexOf(param) == -1)
                    uniqeList.add(param);
                // A parameter keeps the row it got when first seen, so its values on different
                // dates line up. For example, an entry with A and B followed by one with B and C
                // puts A in row 1, B in row 2 and C in row 3.
                int index = uniqeList.indexOf(param) + 1;
                // Parameters after the 49th are still added to uniqeList but get no row.
                if (index < 50) {
                    String val = test.getValue();
                    if (val == null || val.trim().isEmpty())
                        val = "-";
                    mregData[index][k] = "<td>" + TextUtils.htmlEncode(val) + "</td>";
                    mregData[index][0] = "<td>" + TextUtils.htmlEncode(param) + "</td>";
                }
            }
                String dateStr = df.format(ref.getCreated());
                mregData[0][k] = "<th>" + dateStr + "</th>";
                k++;
            } else
                break;
        }
        sb.append("<table style=\"width:100%\">\n" +
                "  <caption> <b><font color=\"red\">" + TextUtils.htmlEncode(Utils.ToUpperCase(testName)) + "</b>");

        // For example, 3 parameters over 12 entries give rowLen 4 and colLen 13, which are clamped
        // to a 4 by 11 table showing the first 10 dates.
        int rowLen = 1 + uniqeList.size();   //Parameter + List of uniq parameter names
        int colLen = 1 + labRef.size();     //Date + List of dated test name

        //Maximum row and colomn is limited as 50 and 10
        int tRow = (rowLen > 50) ? 50 : rowLen;
        int tCol = (colLen > 11) ? 11 : colLen;

        for (int i = 0; i < tRow; i++) {
            sb.append("<tr>");
            for (int j = 0; j < tCol; j++) {
                String val = mregData[i][j];
                // A parameter missing on some date leaves a null cell, so each row still has the
                // full number of cells.
                if (val == null || val.trim().isEmpty())
                    val = "<td>" + '-' + "</td>";
                sb.append(val + "\n");
            }
            sb.append("</tr>");
        }

        sb.append("</table>\n");
        return sb.toString();
    }
}
