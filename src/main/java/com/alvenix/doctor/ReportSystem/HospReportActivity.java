/*
 * Shows the hospital reports screen, where a main tab row picks a module (medicine, lab, OPD or
 * billing) and each module has a two-tab sub row, one per report. Every tab tap goes to a
 * configure method. That method hides all sub rows and report containers, shows the module's sub
 * row and one container, and sets the action bar title. It then replaces that container's content
 * with a newly created report fragment in a transaction added to the "HOSP_REPORTS" back stack.
 * The init methods must all run before any configure method, since configure methods use the views
 * those init methods look up.
 */
package com.alvenix.doctor.ReportSystem;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alvenix.doctor.R;
import com.alvenix.doctor.ReportSystem.BILLING.ReportBillingDetailsFragment;
import com.alvenix.doctor.ReportSystem.BILLING.ReportBillingSummaryFragment;
import com.alvenix.doctor.ReportSystem.LAB.ReportLABPATwiseSummaryFragment;
import com.alvenix.doctor.ReportSystem.LAB.ReportLABTestwiseSummaryFragment;
import com.alvenix.doctor.ReportSystem.MEDICINE.ReportMedicinesSummaryFragment;
import com.alvenix.doctor.ReportSystem.MEDICINE.ReportOPDMedicineSummaryFragment;
import com.alvenix.doctor.ReportSystem.OPD.ReportOPDConsultSummaryFragment;
import com.alvenix.doctor.ReportSystem.OPD.ReportOPDPendingVaccFragment;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.Date;

/**
 * Activity which contains reports of the Hospital Management Module(Medicine,Lab,BillingOPD)
 * and Modules Functionalities of the Hospital Management System
 * loads fragment
 */
public class HospReportActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private Date mDateSelected;
    private String mRecordId, mPatId;
    /**
     * Set from the isTablet boolean resource in onCreate; false until then.
     */
    private boolean mIsTwoPane = false;
    /**
     * Module name last written by configureLABTab, configureMEDICINETab, configureOPDTab or
     * configureBillingTab; null until the first configure call. The OPD and billing report methods
     * pass it to their fragment's newInstance right after setting it.
     */
    private String mModule = null;
    //////////////////////////////////
    // reports fragments
    private ReportLABTestwiseSummaryFragment mReportLabTestwiseFragment;
    /**
     * Each report fragment field holds the instance last made by its configure method; every
     * selection creates a new instance, and the replace transaction drops the previous one from
     * the container.
     */
    private ReportBillingSummaryFragment mReportBillingSummaryFragment;
    private ReportBillingDetailsFragment mReportBillingDetailsFragment;
    private ReportLABPATwiseSummaryFragment mReportLabPatientFragment;
    private ReportOPDPendingVaccFragment mReportOPDPendingVaccFragment;
    private ReportOPDConsultSummaryFragment mReportOPDConsultSummaryFragment;
    private ReportMedicinesSummaryFragment mReportPharmaSalesFragment;
    private ReportOPDMedicineSummaryFragment mReportOPDmedicineFragment;

    // Views
    private TabLayout mainTab;

    /**
     * One sub tab row per module; only the current module's row is visible, since disableAllTabs
     * sets the others to GONE.
     */
    private TabLayout labsubTab;
    private TabLayout opdsubTab;
    private TabLayout billingsubTab;
    private TabLayout medicinesReportsubTab;
    /**
     * Report containers, each the target of one configure method's replace transaction.
     */
    private View pharmaReportsSalesListContainer;
    private View labPatientListContainer;
    private View labTestListContainer;
    private View opdMedicineSummary;
    private View opdPendingVacc;
    private View opdNewPatsRegistration;
    private View opdConsultSummary;
    private View billingSummary;
    private View billingDetails;
    //////////////////////////////
    private static final int MEDICINES = 0;
    /**
     * Main tab positions, matching the order initMainTab adds tabs: "MEDICINE" is added first, so
     * it is position 0. Only MEDICINES, LAB, OPD and BILLING have tabs and switch cases.
     */
    private static final int LAB = 1;
    private static final int OPD = 2;
    private static final int BILLING = 3;
    private static final int MEDICAL_REPORT = 4;
    private static final int IPD = 5;
    private static final int GENERAL = 6;
    /////////////////////////////////////////////////////
    // Overridden methods

    /**
     * Called when the activity is first created.
     * This is where you should do all of your normal static set up:
     * create views, bind data to lists, and so on.
     *
     * @param savedInstanceState The activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in {@link #onSaveInstanceState}.
     *                           <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_hosp_report_system);

        // Set up the support action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title goes to the toolbar that setSupportActionBar just installed as the action bar.
        getSupportActionBar().setTitle("REPORTS");
        mIsTwoPane = getResources().getBoolean(R.bool.isTablet);

        // All four sub row inits must run before configurePharamcySalesTab, because every
        // configure method goes through disableAllTabs, which touches every row and container
        // these methods look up.
        initMainTab();
        initMedicieSubTab();
        initLabSubTab();
        initOPDubTab();
        initBillingSubTab();
        // The first addTab on an empty TabLayout selects that tab, but listeners are attached only
        // after the tabs are added, so no onTabSelected fires for MEDICINE. This call shows the
        // starting report directly.
        configurePharamcySalesTab();
    }
    void initMainTab() {
        mainTab = ((TabLayout) findViewById(R.id.maintabs));
        mainTab.addTab(mainTab.newTab().setText("MEDICINE"));
        mainTab.addTab(mainTab.newTab().setText("LAB"));
        mainTab.addTab(mainTab.newTab().setText("OPD"));
        mainTab.addTab(mainTab.newTab().setText("BILLING"));

        mainTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Example: tapping "LAB" gives position 1, which matches LAB, so the patient-wise
                // lab report opens. The select() after it finds tab 0 already selected by the
                // configure method, so TabLayout calls the empty onTabReselected instead.
                switch (tab.getPosition()) {
                    case MEDICINES:
                        configurePharamcySalesTab();
                        break;
                    case LAB:
                        configureLabPatientWiseTab();
                        labsubTab.getTabAt(0).select();
                        break;
                    case OPD:
                        configureOPDConsultSummaryTab();
                        opdsubTab.getTabAt(0).select();
                        break;
                    case BILLING:
                        configureBillingConsultSummaryTab();
                        billingsubTab.getTabAt(0).select();
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

        });
    }
    void initMedicieSubTab() {

        medicinesReportsubTab = (TabLayout) findViewById(R.id.medicinesReportsubTab);
        medicinesReportsubTab.addTab(medicinesReportsubTab.newTab().setText("SALES REPORTS"));
        medicinesReportsubTab.addTab(medicinesReportsubTab.newTab().setText("OPD MEDICINES"));

        medicinesReportsubTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Positions follow the addTab order above: 0 is sales reports, 1 is OPD medicines.
                switch (tab.getPosition()) {
                    case 0:
                        configurePharamcySalesTab();
                        break;
                    case 1:
                        configureOPDMedicineTab();
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

        });


        // The containers can be looked up after the listener is attached: the first tab was
        // selected by addTab before any listener existed, so nothing reads them until a later tap.
        pharmaReportsSalesListContainer = findViewById(R.id.pharmaReportsSalesListContainer);
        opdMedicineSummary = findViewById(R.id.opdMedicineSummary);
    }
    void initLabSubTab() {

        labsubTab = (TabLayout) findViewById(R.id.labsubTab);
        labsubTab.addTab(labsubTab.newTab().setText("PATIENT WISE"));
        labsubTab.addTab(labsubTab.newTab().setText("TEST WISE"));

        labsubTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // 0 is patient wise and 1 is test wise, in the order the tabs were added.
                switch (tab.getPosition()) {
                    case 0:
                        configureLabPatientWiseTab();
                        break;
                    case 1:
                        configureLabTestWiseTab();
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

        });

        labPatientListContainer = findViewById(R.id.labPatientListContainer);
        labTestListContainer = findViewById(R.id.labTestListContainer);
    }
    void initOPDubTab() {

        opdsubTab = (TabLayout) findViewById(R.id.opdsubTab);
        opdsubTab.addTab(opdsubTab.newTab().setText("OPD CONSULT STATS"));
        opdsubTab.addTab(opdsubTab.newTab().setText("PENDING VACCINATION"));

        opdsubTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // 0 is consult stats and 1 is pending vaccination, in add order.
                switch (tab.getPosition()) {
                    case 0:
                        configureOPDConsultSummaryTab();
                        break;
                    case 1:
                        configurePendingVaccination();
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

        });

        opdConsultSummary = findViewById(R.id.opdConsultSummary);
        opdPendingVacc = findViewById(R.id.opdPendingVacc);
        // Found here and hidden by disableAllTabs; none of the configure methods makes this
        // container visible.
        opdNewPatsRegistration = findViewById(R.id.opdNewPatsRegistration);
    }
    void initBillingSubTab() {

        billingsubTab = (TabLayout) findViewById(R.id.billingsubTab);
        billingsubTab.addTab(billingsubTab.newTab().setText("Summary"));
        billingsubTab.addTab(billingsubTab.newTab().setText("DETAILS"));

        billingsubTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // 0 is summary and 1 is details, in add order.
                switch (tab.getPosition()) {
                    case 0:
                        configureBillingConsultSummaryTab();
                        break;
                    case 1:
                        configureBillingDetailsTab();
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

        });

        billingSummary = findViewById(R.id.billingSummary);
        billingDetails = findViewById(R.id.billingDetails);
    }

    /**
     * Puts the screen in a blank state: every sub row and every container is GONE, so each
     * configure method then shows only its own row and container. Any row or container added to
     * the layout must also be hidden here, or it stays on screen when another report is picked.
     */
    void disableAllTabs() {
        medicinesReportsubTab.setVisibility(View.GONE);
        labsubTab.setVisibility(View.GONE);
        opdsubTab.setVisibility(View.GONE);
        billingsubTab.setVisibility(View.GONE);

        pharmaReportsSalesListContainer.setVisibility(View.GONE);
        opdMedicineSummary.setVisibility(View.GONE);

        labPatientListContainer.setVisibility(View.GONE);
        labTestListContainer.setVisibility(View.GONE);

        opdConsultSummary.setVisibility(View.GONE);
        opdNewPatsRegistration.setVisibility(View.GONE);
        opdPendingVacc.setVisibility(View.GONE);

        billingSummary.setVisibility(View.GONE);
        billingDetails.setVisibility(View.GONE);
    }

    /**
     * Records the module in mModule, clears the screen, then shows the lab sub row. The report
     * methods call this before showing their container, because calling it afterwards would hide
     * the container again.
     */
    void configureLABTab() {
        mModule = "LAB";
        disableAllTabs();
        labsubTab.setVisibility(View.VISIBLE);
    }
    void configureMEDICINETab() {
        mModule = "MEDICINE";
        disableAllTabs();
        medicinesReportsubTab.setVisibility(View.VISIBLE);
    }
    void configureOPDTab() {
        mModule = "OPD";
        disableAllTabs();
        opdsubTab.setVisibility(View.VISIBLE);
    }
    void configureBillingTab() {
        mModule = "BILLING";
        disableAllTabs();
        billingsubTab.setVisibility(View.VISIBLE);
    }

    void configureLabPatientWiseTab() {

        // The title is set first; configureLABTab never touches the title, so the order of these
        // two calls does not matter for the title.
        getSupportActionBar().setTitle("LAB REPORTS- PATIENT WISE");
        configureLABTab();
        labPatientListContainer.setVisibility(View.VISIBLE);
        // Keeps the sub row in step when this method is reached from the main tab. If tab 0 is
        // already selected, TabLayout calls the empty onTabReselected. If the row was on tab 1,
        // this fires onTabSelected, which runs this method once more and commits a second
        // transaction.
        labsubTab.getTabAt(0).select();

        LogUtils.d("ReportLog", "configureipdPatientListTab called");
        mReportLabPatientFragment = ReportLABPATwiseSummaryFragment.newInstance("");
        // refresh runs on the new fragment before its transaction is even committed, so the
        // fragment is not attached to the activity yet at this point.
        mReportLabPatientFragment.refresh();
        FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever fragment the container holds; each switch is recorded under
        // the back stack name "HOSP_REPORTS".
        fragmentTransaction1.replace(R.id.labPatientListContainer, mReportLabPatientFragment).addToBackStack("HOSP_REPORTS");
        fragmentTransaction1.commit();
    }
    void configureLabTestWiseTab() {

        getSupportActionBar().setTitle("LAB REPORTS- TEST WISE");
        configureLABTab();
        labTestListContainer.setVisibility(View.VISIBLE);
        // Same pattern as the patient-wise method, with sub tab 1 and the test-wise container.
        labsubTab.getTabAt(1).select();

        LogUtils.d("ReportLog", "configureipdPatientListTab called");
        mReportLabTestwiseFragment = ReportLABTestwiseSummaryFragment.newInstance("");
        mReportLabTestwiseFragment.refresh();
        FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction1.replace(R.id.labTestListContainer, mReportLabTestwiseFragment).addToBackStack("HOSP_REPORTS");
        fragmentTransaction1.commit();
    }
    void configurePharamcySalesTab() {

        getSupportActionBar().setTitle("PHARMACY SALES REPORTS");
        configureMEDICINETab();
        pharmaReportsSalesListContainer.setVisibility(View.VISIBLE);
        medicinesReportsubTab.getTabAt(0).select();

        LogUtils.d("ReportLog", "configureipdPatientListTab called");
        // Only the sales report gets the argument "PHARMACY"; the OPD medicine and lab fragments
        // get an empty string.
        mReportPharmaSalesFragment = ReportMedicinesSummaryFragment.newInstance("PHARMACY");
        mReportPharmaSalesFragment.refresh();
        FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction1.replace(R.id.pharmaReportsSalesListContainer, mReportPharmaSalesFragment).addToBackStack("HOSP_REPORTS");
        fragmentTransaction1.commit();
    }
    void configureOPDMedicineTab() {

        getSupportActionBar().setTitle("OPD MEDICINES SUMMARY");
        configureMEDICINETab();
        opdMedicineSummary.setVisibility(View.VISIBLE);
        // If the row was still on tab 0, this select fires the sub row listener for position 1,
        // which runs this method a second time.
        medicinesReportsubTab.getTabAt(1).select();

        LogUtils.d("ReportLog", "configureOPDMedicineTab called");
        mReportOPDmedicineFragment = ReportOPDMedicineSummaryFragment.newInstance("");
        mReportOPDmedicineFragment.refresh();
        FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction1.replace(R.id.opdMedicineSummary, mReportOPDmedicineFragment).addToBackStack("HOSP_REPORTS");
        fragmentTransaction1.commit();
    }
    void configurePendingVaccination() {
        // Unlike the lab and medicine methods, the OPD and billing methods set the title after the
        // module setup and never call refresh on the new fragment.
        configureOPDTab();
        getSupportActionBar().setTitle("PENDING VACCINATION REPORTS");
        opdPendingVacc.setVisibility(View.VISIBLE);
        opdsubTab.getTabAt(1).select();

        LogUtils.d("ReportLog", "configurePendingVaccination called");
        // configureOPDTab has just set mModule, so this always passes "OPD".
        mReportOPDPendingVaccFragment = ReportOPDPendingVaccFragment.newInstance(mModule);
        FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction1.replace(R.id.opdPendingVacc, mReportOPDPendingVaccFragment).addToBackStack("HOSP_REPORTS");
        fragmentTransaction1.commit();
    }
    void configureOPDConsultSummaryTab() {
        configureOPDTab();
        getSupportActionBar().setTitle("OPD CONSULT STATS REPORTS");
        opdConsultSummary.setVisibility(View.VISIBLE);
        opdsubTab.getTabAt(0).select();

        LogUtils.d("ReportLog", "configureOPDConsultSummaryTab called");
        // Also always "OPD", set two calls earlier by configureOPDTab.
        mReportOPDConsultSummaryFragment = ReportOPDConsultSummaryFragment.newInstance(mModule);
        FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction1.replace(R.id.opdConsultSummary, mReportOPDConsultSummaryFragment).addToBackStack("HOSP_REPORTS");
        fragmentTransaction1.commit();
    }

    void configureBillingDetailsTab() {
        configureBillingTab();
        // The billing details and billing summary reports share this title.
        getSupportActionBar().setTitle("BILLING STATS REPORTS");
        billingDetails.setVisibility(View.VISIBLE);
        billingsubTab.getTabAt(1).select();

        LogUtils.d("ReportLog", "billing details Tab called");
        // configureBillingTab has just set mModule, so this always passes "BILLING".
        mReportBillingDetailsFragment = ReportBillingDetailsFragment.newInstance(mModule);
        FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction1.replace(R.id.billingDetails, mReportBillingDetailsFragment).addToBackStack("HOSP_REPORTS");
        fragmentTransaction1.commit();
    }
    void configureBillingConsultSummaryTab() {
        configureBillingTab();
        getSupportActionBar().setTitle("BILLING STATS REPORTS");
        billingSummary.setVisibility(View.VISIBLE);
        billingsubTab.getTabAt(0).select();

        LogUtils.d("ReportLog", "configureBillingConsultSummaryTab called");
        // Always "BILLING" for the same reason as in the details method.
        mReportBillingSummaryFragment = ReportBillingSummaryFragment.newInstance(mModule);
        FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction1.replace(R.id.billingSummary, mReportBillingSummaryFragment).addToBackStack("HOSP_REPORTS");
        fragmentTransaction1.commit();
    }
    /////////////////////////////////////////////////////
    // Cycle methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to the base class lets it pass results on to fragments that started the
        // request.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Only delegates to the base class; no report selection or fragment state is saved here.
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The base call pops the top back stack entry if one exists, and otherwise finishes.
        // finish() then closes the activity in either case, so a single back press always leaves
        // the reports screen, whatever "HOSP_REPORTS" entries were recorded.
        super.onBackPressed();
        finish();
    }



}
