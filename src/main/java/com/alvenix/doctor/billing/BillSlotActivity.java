/*
 * Builds and submits an outpatient bill for one appointment slot. It reads the slot and
 * appointment from the launching intent and shows the patient, slot number, time and a
 * newest-first HTML table of earlier visits. The user can then add and remove bill items. Items
 * live in billItems, which is also the item list of consultBill, so the add dialog in
 * AddNewService and the delete buttons in BillListAdapter change the bill directly. Saving copies
 * the notes into the remarks and posts the whole bill as JSON through HospAddBillingData; a 200
 * status closes the screen with RESULT_OK, and any other status asks whether to send it again.
 */
package com.alvenix.doctor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alvenix.doctor.ConfirmDialog;
import com.alvenix.doctor.InPatient.engine.InPatientAppointment;
import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.manage.IPServiceTypeManager;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertSimpleDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.net.IResponseCallback;
import com.alvenix.doctor.engine.net.NetworkConstants;
import com.alvenix.doctor.engine.net.NetworkManager;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BillSlotActivity extends AppCompatActivity {
    /**
     * Read from the "slot" extra in onCreate; supplies the patient details, fees, previous visits
     * and the slot id used as each item's mapping id.
     */
    private DoctorAppointment.Slot slot;
    /**
     * Read from the "appo" extra; supplies the appointment id, the doctor id and the appointment
     * time.
     */
    private DoctorAppointment appo;
    private ListView billListView;
    private BillListAdapter billListAdapter;
    /**
     * The bill posted on save; onCreate fills its header fields and points its items at billItems.
     */
    private HospBilling consultBill = new HospBilling();
    /**
     * Service templates with their charges, read from IPPatientDb; they fill the spinner and give
     * default amounts, and the list may be null or empty.
     */
    private List<InPatientAppointment.IPServiceType> mServeList;
    /**
     * Backs the ListView and, through a shared reference, the bill's items; every add or remove
     * must be followed by notifyDataSetChanged so the rows match.
     */
    private List<HospBilling.HospBillItem> billItems = new ArrayList<HospBilling.HospBillItem>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_slot);
        billListView=findViewById(R.id.svclist);
        billListAdapter=new BillListAdapter(BillSlotActivity.this);
        billListView.setAdapter(billListAdapter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Passes the list object itself, so items added or deleted later are in the saved bill
        // without another setItems call.
        consultBill.setItems(billItems);
        // Both extras are dereferenced below without checks, so the screen must always be started
        // with them.
        slot = getIntent().getParcelableExtra("slot");
        appo = getIntent().getParcelableExtra("appo");
        ((TextView)findViewById(R.id.txtPatient)).setText(slot.getPatName() + ", " + slot.getPatId());
        SimpleDateFormat sdfFor=new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder summary=new StringBuilder();
        mServeList = IPPatientDb.getInstance().getServiceType();
        // When no templates are stored, a fetch starts with no callback; mServeList keeps the
        // value read above until the refresh button in the add dialog reads the store again.
        if(mServeList==null || mServeList.size()==0){
            IPServiceTypeManager.getInstance().getServiceTemplates(null);
        }
        List<DoctorAppointment.PreviousVisitInfo> pvl=slot.getPreviousVisitInfo();
        if(pvl!=null && pvl.size()>0){
            // Sorts newest first by descending appointment date; a pair where either entry or
            // either date is null compares as equal.
            Collections.sort(pvl, new Comparator<DoctorAppointment.PreviousVisitInfo>() {
                @Override
                public int compare(DoctorAppointment.PreviousVisitInfo lhs, DoctorAppointment.PreviousVisitInfo rhs) {
                    if(lhs!=null && rhs!=null && lhs.getAppoDate()!=null && rhs.getAppoDate()!=null)
                        return rhs.getAppoDate().compareTo(lhs.getAppoDate());
                    else
                        return 0;
                }
            });
            // Percent written into the FS style rule; 100 keeps text at the inherited size.
            int fontSize=100;
            summary.append("<!DOCTYPE html>\n" +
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
                    "FS {\n" +
                    "font-size:" +fontSize+ "%; ;\n" +
                    "}"+
                    "</style>\n" +
                    "</head>\n" +
                    "<body><FS>");
            WebView webView = (WebView) findViewById(R.id.previousVisit);
            Date now = new Date();

            summary.append("<table><tr><th>DATE</th><th>DAYS</th><th>DOCTOR</th><th>PAYMENT</th><th>Consult Type</th></tr>");
            for(DoctorAppointment.PreviousVisitInfo pv: pvl){
                summary.append("<tr><td>"+ Utils.sdfformat(sdfFor,pv.getAppoDate())+ "</td>\n");
                // Whole days since the visit, computed as elapsed milliseconds divided by
                // 86,400,000 with integer division. A visit 36 hours ago (129,600,000 ms) shows 1,
                // and a null date leaves the cell empty.
                summary.append("<td>"+ (pv.getAppoDate() == null ? "" : "" + (now.getTime() - pv.getAppoDate().getTime()) / (1000 * 60 * 60 * 24))+ "</td>\n");
                summary.append("<td>"+pv.getDocName()+"</td>\n");
                summary.append("<td>"+pv.getBillConsFees()+"</td>\n");
                summary.append("<td>"+pv.getConsultType()+"</td></tr>\n");
            }
            summary.append("</table>");
            summary.append("</FS></body></html>");
            // The WebView gets content only when there are previous visits; it is loaded with an
            // empty base URL and no history URL.
            webView.loadDataWithBaseURL("", summary.toString(), "text/html", "UTF-8", null);
        }
        LogUtils.d("333333","hi "+ summary.toString());
        ((TextView)findViewById(R.id.txtSlotNumber)).setText(""+slot.getSlotNum());
        ((TextView)findViewById(R.id.txtConsFeesOnline)).setText(""+slot.getConsFeesApp());
        LinearLayout onlinePaymentLayout=(LinearLayout)findViewById(R.id.onlinePayment);
        // The online payment row is shown only for a positive online fee; otherwise it keeps the
        // visibility set in the layout.
        if(slot.getConsFeesApp()>0)
            onlinePaymentLayout.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.txtSlotTime)).setText(
                Utils.sdfformat(new SimpleDateFormat("MMM, d - h:mm a", Locale.US),appo.getAppoDate()));
        ((Button)findViewById(R.id.addsvc)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddNewService();
            }
        });

        // Bill header: module OPD, the appointment as the record, the slot's patient, and the
        // doctor as beneficiary, matching the beneficiary that AddNewService sets on each item.
        consultBill.setModule("OPD");
        consultBill.setRecordId(appo.getAppoId());
        consultBill.setPatId(slot.getPatId());
        consultBill.setPatName(slot.getPatName());
        consultBill.setPatPhone(slot.getPatPhone());
        consultBill.setBillingBeneficiary(appo.getDocId());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_billing, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.add:
                AddNewService();
                return true;
            case R.id.save:
                // Remarks are read from the notes field at the moment of saving, so the notes
                // typed up to then go out with the bill.
                consultBill.setRemarks(((EditText) findViewById(R.id.patNotes)).getText().toString());
                HospAddBillingData(consultBill);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * List.remove(Object) drops the first equal element. HospBillItem does not override equals, so
     * this matches the exact item object, and the adapter is then told to redraw.
     */
    void deleteBillingItem(HospBilling.HospBillItem buli){
        billItems.remove(buli);
        billListAdapter.notifyDataSetChanged();
    }
    /**
     * Posts the bill to the endpoint stored under key 44 in NetworkConstants.urlMap. Gson turns
     * the bill into JSON using its field names as keys, and the result is reparsed into a
     * JSONObject so the hospital id can be added as hospId. It is then sent with the entry's
     * method and tag. The method always returns true; the outcome arrives later in the callback.
     */
    public boolean HospAddBillingData(final HospBilling bill) {
        NetworkManager requestManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap
                .get(44);
        JSONObject jsonData = null;
        Gson gson = new Gson();
        String json = gson.toJson(bill);

        try {
            jsonData = new JSONObject(json);
            jsonData.put("hospId", LocalStorage.getInstance().getHospital().getHospId());
        } catch (JSONException e) {
        }
        LogUtils.d("Alex33","request :"+urlParams.url+urlParams.method+jsonData);
        // Dismissing first keeps a single progress dialog on screen when this method runs again
        // from the resubmit path.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Adding Billing", " to Server");
        requestManager.request(urlParams.url, urlParams.method, null,
                jsonData, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        LogUtils.d("Namaz","JSON :"+response.toString());
                        try {
                            int status = response.getInt("status");
                            // Only status 200 counts as saved; the caller then gets RESULT_OK and
                            // this screen closes.
                            if(status==200){
                                Utils.dismissProgressDialog();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }else{
                                // Any other status is treated as a possible duplicate. Confirming
                                // appends the current date to the remarks, so the resent bill
                                // differs, and calls this method again with the same bill.
                                // Cancelling closes the screen without setting RESULT_OK.
                                ConfirmDialog.show(BillSlotActivity.this,
                                        "Duplicate Entry?",
                                        "Looks like a similiar Entry has made before. Are you sure to Continue? then press OK \n",
                                        false,
                                        new ConfirmDialog.OnConfirmationListener() {
                                            @Override
                                            public void onConfirmed() {
                                                bill.setRemarks(bill.getRemarks()+new Date());
                                                HospAddBillingData(bill);
                                            }

                                            @Override
                                            public void onCancell() {
                                                finish();
                                            }

                                            @Override
                                            public void onConfirmedAll() {

                                            }
                                        });
                                Utils.dismissProgressDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String err) {
                        LogUtils.d("Alex33", "On error :" + err);
                        AlertSimpleDialog.show(BillSlotActivity.this,
                                "Server Error ", err);

                        Utils.dismissProgressDialog();
                    }
                });
        return true;
    }

    /**
     * Opens a dialog that adds one bill item. Each call builds a fresh item with category 3, the
     * slot id as mapping id and the doctor as beneficiary. Picking a service sets the item's bill
     * type and pre-fills the amount from the matching template. ADD stores the typed amount as
     * both cost and amount received, then appends the item to billItems.
     */
    public void AddNewService() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View service = LayoutInflater.from(this).inflate(R.layout.dialog_billing_svc, null);
        builder.setView(service);
        final EditText amount = service.findViewById(R.id.amount);
        final Spinner svcspinner=(Spinner)service.findViewById(R.id.svcspinner);
        ImageButton refresh=(ImageButton)service.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refetches the templates and rereads mServeList when done. The spinner keeps the
                // entries it was built with, but later amount lookups use the new list.
                IPServiceTypeManager.getInstance().getServiceTemplates(new IAsyncResponse() {
                    @Override
                    public void onResponse(Object o) {
                        mServeList = IPPatientDb.getInstance().getServiceType();
                    }

                    @Override
                    public void onError(int errorCode, String err) {

                    }
                });
            }
        });
        final HospBilling.HospBillItem item=new HospBilling.HospBillItem();
        item.setCategory(3);
        item.setMapping_id(slot.getId());
        item.setBillingBeneficiary(appo.getDocId());
        List<String> svcList=new ArrayList<String>();
        if(mServeList != null) {
            for (int i = 0; i < mServeList.size(); i++) {
                svcList.add(mServeList.get(i).getServiceType());
            }
        }
        // CONSULTATION is put first when no template has that type, so the spinner has at least
        // one entry even with no templates.
        if(svcList.indexOf("CONSULTATION")==-1){
            svcList.add(0,"CONSULTATION");
        }

        ArrayAdapter adapter1=new ArrayAdapter(BillSlotActivity.this, android.R.layout.simple_list_item_1, svcList);
        svcspinner.setAdapter(adapter1);

        svcspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String serv=svcspinner.getSelectedItem().toString();
                item.setBillType(serv);
                // Without templates only the bill type is set, and the amount field keeps whatever
                // was typed.
                if(mServeList==null)
                    return;
                LogUtils.d("ALEX770", mServeList.size()+":"+serv);
                for(int j=0;j<mServeList.size();j++){
                    LogUtils.d("ALEX771", mServeList.get(j).getServiceType() +":"  + serv);
                    // The first template whose type matches exactly supplies the charge, and later
                    // ones with the same type are skipped; for example, a charge of 250.0 fills
                    // the field with "250.0".
                    if(mServeList.get(j).getServiceType().equals(serv)){
                        float amt=mServeList.get(j).getServiceCharge();

                        item.setCost(amt);
                        item.setAmt_received(amt);
                        LogUtils.d("ALEX772", ""+amt+"/-");
                        amount.setText("" + amt);
                        break;
                    }
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        builder.setPositiveButton("ADD", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The typed text wins over the template charge: "12.5" gives cost and amount
                    // received 12.5. Empty or non-numeric text makes parsing throw, so the item is
                    // not added, although the dialog still closes.
                    float amt=Float.parseFloat(amount.getText().toString());
                    item.setCost(amt);
                    item.setAmt_received(amt);
                    billItems.add(item);
                    billListAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setTitle("Select the Billing Category");
        builder.show();

    }
    /**
     * Shows billItems by position; each row shows the cost and bill type and has a delete button.
     */
    class BillListAdapter extends BaseAdapter {
        private static final String TAG = "LabTestListAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;

        public BillListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return billItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the item; rows read billItems directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Rows are reused when a convertView is passed in, so the texts and the delete
            // listener are set again on every bind to match the current position.
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_row_consult_bill_item, parent, false);
            ((TextView)vi.findViewById(R.id.svccost)).setText(""+billItems.get(position).getCost());
            ((TextView)vi.findViewById(R.id.svctype)).setText(billItems.get(position).getBillType());
            ((ImageButton)vi.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetches the item at click time using the position from the last bind; the
                    // notifyDataSetChanged after each delete rebinds the rows so positions stay
                    // current.
                    deleteBillingItem(billItems.get(position));
                }
            });
            return vi;
        }
    }
}
