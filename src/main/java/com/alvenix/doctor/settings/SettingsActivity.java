/*
 * Shows the doctor app's settings as a master/detail screen. A list fragment in listContainer
 * reports each tapped option name to onSelected, which either swaps a manager fragment into
 * detailContainer, opens a dialog or launches another activity. On tablets, chosen through the
 * isTablet resource, both panes stay visible and the drug list is loaded up front. On phones only
 * one pane shows at a time, and onBackPressed switches back to the list. The advanced settings
 * dialog loads one AdvanceSettings object from LocalStorage, fills its controls, then on OK writes
 * every control back and saves the object before finishing.
 */
package com.alvenix.doctor.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.medicalreport.MedicalReportActivity;

public class SettingsActivity extends AppCompatActivity implements SettingsListFragment.OnSettingSelectedListener {
    private static final String TAG = "SettingsActivity";
    /**
     * Set once in onCreate from the isTablet resource. It decides whether onSelected hides the
     * list pane and whether back returns to the list or closes the screen.
     */
    private boolean mIsTwoPane = false;
    private View listContainer, detailContainer;
    /**
     * onSelected hides this button for every option and shows it again only for the duration and
     * schedule managers.
     */
    private FloatingActionButton fab;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        listContainer = findViewById(R.id.listContainer);
        detailContainer = findViewById(R.id.detailContainer);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Settings");
        // Tablet mode makes the detail pane visible at once and titles it for the drug list
        // preloaded below. Phones start with only the list pane visible and no button.
        if (getResources().getBoolean(R.bool.isTablet)) {
            mIsTwoPane = true;
            detailContainer.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle("Settings - Drug List");
        } else {
            fab.setVisibility(View.GONE);
        }
        // The list fragment is always placed in listContainer. replace swaps out any fragment
        // already held there instead of stacking another on top.
        SettingsListFragment detailView = SettingsListFragment.newInstance("");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.listContainer, detailView);
        ft.commit();
        // In two-pane mode the detail pane starts with the drug list so it is never blank. This
        // matches the title set above.
        if (mIsTwoPane) {
            ft = getSupportFragmentManager().beginTransaction();
            DrugListFragment getTabFragment = DrugListFragment.newInstance();
            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.detailContainer, getTabFragment);
            ft.commit();
        }
    }

    @Override
    public void onSelected(String settingOptionName) {
        getSupportActionBar().setTitle("Settings - " + settingOptionName);
        fab.setVisibility(View.GONE);
        switch (settingOptionName) {
            case SettingsListFragment.DRUG_LIST:
                DrugListFragment drugManageFragmen = DrugListFragment.newInstance();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.detailContainer, drugManageFragmen);
                ft.commit();
                break;

            case SettingsListFragment.DRUG_DURATION:
                DurationTemplatManageFragment durationTemplaateFragment = DurationTemplatManageFragment.newInstance();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.detailContainer, durationTemplaateFragment);
                fragmentTransaction.commit();
                fab.setVisibility(View.VISIBLE);
                break;

            case SettingsListFragment.DRUG_SCHEDULES:
                DrugFrequenciesManageFragment drugFrequenciesFragment = DrugFrequenciesManageFragment.newInstance();
                FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction1.replace(R.id.detailContainer, drugFrequenciesFragment);
                fragmentTransaction1.commit();
                fab.setVisibility(View.VISIBLE);
                break;
            case SettingsListFragment.VITAL_TEMPLATE:
                VitalTemplateFragment vitalTemplateFragment = VitalTemplateFragment.newInstance();
                FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction2.replace(R.id.detailContainer, vitalTemplateFragment);
                fragmentTransaction2.commit();
                break;
            // This and the next three cases open dialogs or helpers and leave detailContainer
            // untouched. On phones the block after the switch still hides the list and shows the
            // detail pane with whatever fragment it last held.
            case SettingsListFragment.CLEAR_CACHE:
                Utils.ClearCacheAlert(this);
                break;
            case SettingsListFragment.AUTO_UPDATE_DB:
                AutoUpdateContactSetting();
                break;
            case SettingsListFragment.DEFAULT_WHATSAPP_MSG:
                Utils.setDefaultMessage(this);
                break;
            case SettingsListFragment.BILLING_OPTION:
                BillingOptionSetting();
                break;
            // The print templates are edited in MedicalReportActivity, which is told which screen
            // to open through the report_type extra.
            case SettingsListFragment.PRINT_TEMPLATE:
                Intent intent = new Intent(this, MedicalReportActivity.class);
                intent.putExtra("report_type", "PRINT_TEMPLATE");
                startActivity(intent);
                break;
            case SettingsListFragment.ADVANCE_SETTINGS:
                advanceFeatureSetting();
                break;
            case SettingsListFragment.NURSE_ACCESS:
                getSupportFragmentManager().beginTransaction().replace(R.id.detailContainer, NurseAccessManageFragment.newInstance()).commit();
                break;
            default:
        }
        // On phones the detail pane replaces the list on screen. onBackPressed reverses exactly
        // these two visibility changes.
        if (!mIsTwoPane) {
            listContainer.setVisibility(View.GONE);
            detailContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the advanced settings dialog from the dialog_setting layout. The AdvanceSettings
     * object is read once and captured as final, so the OK handler changes and saves this same
     * instance. Cancel leaves it unsaved. Both buttons end by finishing the activity, so the whole
     * settings screen closes after the dialog.
     */
    public void advanceFeatureSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dalogView = LayoutInflater.from(this).inflate(R.layout.dialog_setting, null);
        builder.setView(dalogView);
        final AdvanceSettings advanceSettings = LocalStorage.getInstance().getAdvanceSettings();
        final CheckBox disableAdvanceSetting = (CheckBox) dalogView.findViewById(R.id.disableAdvanceSetting);
        final CheckBox cleanupFeature = (CheckBox) dalogView.findViewById(R.id.cleanupFeature);
        final CheckBox onlyPendingList = (CheckBox) dalogView.findViewById(R.id.onlyPendingList);
        final CheckBox hideDeletedRecords = (CheckBox) dalogView.findViewById(R.id.hideDeletedRecords);
        final CheckBox patVitalAudoDownload = (CheckBox) dalogView.findViewById(R.id.patVitalAudoDownload);
        final CheckBox standAloneVersion = (CheckBox) dalogView.findViewById(R.id.standAloneVersion);
        final CheckBox linkPharma = (CheckBox) dalogView.findViewById(R.id.linkPharma);
        final CheckBox csTracker = (CheckBox) dalogView.findViewById(R.id.csTracker);
        final CheckBox prescriptionTracker = (CheckBox) dalogView.findViewById(R.id.prescriptionTracker);
        final CheckBox patNotesTracker = (CheckBox) dalogView.findViewById(R.id.patNotesTracker);
        final CheckBox patHistoryTracker = (CheckBox) dalogView.findViewById(R.id.patHistoryTracker);
        final CheckBox generalActivityTracker = (CheckBox) dalogView.findViewById(R.id.generalActivityTracker);
        final CheckBox labTracker = (CheckBox) dalogView.findViewById(R.id.labTracker);
        final CheckBox diagnosisTracker = (CheckBox) dalogView.findViewById(R.id.diagnosisTracker);
        final CheckBox vaccinationTracker = (CheckBox) dalogView.findViewById(R.id.vaccinationTracker);
        final CheckBox dentalTracker = (CheckBox) dalogView.findViewById(R.id.dentalTracker);
        final CheckBox vitalTracker = (CheckBox) dalogView.findViewById(R.id.vitalTracker);
        final EditText dental_radius = (EditText) dalogView.findViewById(R.id.dental_radius);
        final EditText dentalTableWidth = (EditText) dalogView.findViewById(R.id.dentalTableWidth);
        final EditText prev_days = (EditText) dalogView.findViewById(R.id.prev_days);
        final EditText next_days = (EditText) dalogView.findViewById(R.id.next_days);
        final RadioGroup appoViewGroup = (RadioGroup) dalogView.findViewById(R.id.appoViewOption);
        final RadioGroup launchScreenGroup = (RadioGroup) dalogView.findViewById(R.id.defaultLaunchScreen);
        final RadioGroup medicineGuideGroup = (RadioGroup) dalogView.findViewById(R.id.defaultMedicineScheduleGuide);
        final CheckBox smsBooking = (CheckBox) dalogView.findViewById(R.id.smsBooking);
        final EditText defaultsmsText = (EditText) dalogView.findViewById(R.id.defaultsmsText);
        // Each control starts from its stored value. The int fields are shown as decimal text
        // through string concatenation, for example 5 prior days shows as "5".
        disableAdvanceSetting.setChecked(advanceSettings.isAdvanseSettingDisabled());
        cleanupFeature.setChecked(advanceSettings.isCleanupFeatureEnabled());
        onlyPendingList.setChecked(advanceSettings.isConsultListHiden());
        hideDeletedRecords.setChecked(advanceSettings.isMarkedDeleteListHidden());
        smsBooking.setChecked(advanceSettings.issendSmsEnabled());
        patVitalAudoDownload.setChecked(advanceSettings.isDownloadPatVitalsAutomatically());
        standAloneVersion.setChecked(advanceSettings.isStandAloneVersion());
        linkPharma.setChecked(advanceSettings.isLinkwithPharmaDB());

        csTracker.setChecked(advanceSettings.isCsTracker());
        vitalTracker.setChecked(advanceSettings.isVitalTracker());
        prescriptionTracker.setChecked(advanceSettings.isPrescriptionTracker());
        patNotesTracker.setChecked(advanceSettings.isPatNotesTracker());
        patHistoryTracker.setChecked(advanceSettings.isPatHistoryTracker());
        boolean general = advanceSettings.isGeneralActivityTracker();
        generalActivityTracker.setChecked(general);
        boolean lab = advanceSettings.isLabTracker();
        labTracker.setChecked(lab);
        diagnosisTracker.setChecked(advanceSettings.isDiagnosisTracker());
        vaccinationTracker.setChecked(advanceSettings.isVaccinationTracker());
        dentalTracker.setChecked(advanceSettings.isDentalTracker());
        dentalTableWidth.setText("" + advanceSettings.getDentalTableWidth());
        dental_radius.setText("" + advanceSettings.getDental_radius());
        String prev = "" + advanceSettings.getBookingStatusWindowPriorDays();
        prev_days.setText(prev);
        next_days.setText("" + advanceSettings.getBookingStatusWindowFutureDays());

        // Any stored value other than "STATUS_WISE" selects the session-wise button. Because OK
        // writes back only "STATUS_WISE" or "SESSION_WISE", any other stored value becomes
        // "SESSION_WISE" once the dialog is confirmed.
        if (advanceSettings.getViewOptions().equals("STATUS_WISE")) {
            appoViewGroup.check(R.id.appoStatusWise);
        } else {
            appoViewGroup.check(R.id.appoSessionwise);
        }
        final CheckBox patHistoryfgCB = (CheckBox) dalogView.findViewById(R.id.patHistoryfgCB);
        final EditText patHistoryBgEt = (EditText) dalogView.findViewById(R.id.patHistoryBgEt);
        final CheckBox PatNotesfgCB = (CheckBox) dalogView.findViewById(R.id.patNotesfgCB);
        final EditText patNotesBgEt = (EditText) dalogView.findViewById(R.id.patNotesBgEt);
        final CheckBox patObsfgCB = (CheckBox) dalogView.findViewById(R.id.patObsfgCB);
        final EditText patObsBgEt = (EditText) dalogView.findViewById(R.id.patObsBgEt);

        patHistoryfgCB.setChecked(advanceSettings.isPatientHistoryIsBlack());
        PatNotesfgCB.setChecked(advanceSettings.isPatientNoteIsBlack());
        patObsfgCB.setChecked(advanceSettings.isPatientObsIsBlack());
        // Colours appear as bare hex digits with no prefix. For example, opaque white (int -1)
        // shows as "ffffffff". parseHexOr turns this text back into the same int on OK.
        patHistoryBgEt.setText(Integer.toHexString(advanceSettings.getPatientHistoryBg()));
        patNotesBgEt.setText(Integer.toHexString(advanceSettings.getPatientNoteBg()));
        patObsBgEt.setText(Integer.toHexString(advanceSettings.getPatientObsBg()));

        // An unrecognised tab name falls back to the history button. Confirming the dialog then
        // stores "HISTORY" in its place.
        String defaultTab = advanceSettings.getDefaultTab();
        switch (defaultTab) {
            case "HISTORY":
                launchScreenGroup.check(R.id.history);
                break;
            case "DENTAL":
                launchScreenGroup.check(R.id.dental);
                break;
            case "DIAGNOSIS":
                launchScreenGroup.check(R.id.diagnostics);
                break;
            case "PRESCRIPTION":
                launchScreenGroup.check(R.id.prescription);
                break;
            case "CASE SHEET":
                launchScreenGroup.check(R.id.CaseSheet);
                break;
            default:
                launchScreenGroup.check(R.id.history);
        }

        // Schedule codes 0, 1 and 2 map to same-as-template, NA and after-food. Any other code
        // shows same-as-template and is saved as 0 on OK.
        switch (advanceSettings.getDefaultScheduleSetting()) {
            case 0:
                medicineGuideGroup.check(R.id.sameAsTemplate);
                break;
            case 1:
                medicineGuideGroup.check(R.id.na);
                break;
            case 2:
                medicineGuideGroup.check(R.id.afterFood);
                break;
            default:
                medicineGuideGroup.check(R.id.sameAsTemplate);
        }

        // A null or empty stored text is replaced by a built-in booking template with $DOCTOR,
        // $TOKEN, $DATE and $TIME placeholders. OK saves whatever the field holds, so accepting
        // the dialog unchanged stores this default.
        String defaultSMSText = advanceSettings.getDefaultSMSText();
        if(defaultSMSText == null || defaultSMSText.isEmpty()){
            defaultSMSText = "Booking confirmed for  $DOCTOR: .\n$TOKEN: \n$DATE: \n$TIME:\n\nDownload ALVENIX app for 24hrs booking. \nhttps://play.google.com/store/apps/details?id=com.alvenix.patient";
        }
        defaultsmsText.setText(defaultSMSText);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Copies every control back onto the captured object. Nothing is written to
                // storage until setAdvanceSettings further down.
                advanceSettings.setAdvanseSettingDisabled(disableAdvanceSetting.isChecked());
                advanceSettings.setConsultListHiden(onlyPendingList.isChecked());
                advanceSettings.setCleanupFeatureEnabled(cleanupFeature.isChecked());
                // Numeric fields go through parseIntOr with the current value as the fallback.
                // Blank or non-numeric input such as "" or "7d" leaves the stored number
                // unchanged.
                advanceSettings.setBookingStatusWindowPriorDays(parseIntOr(prev_days.getText().toString(), advanceSettings.getBookingStatusWindowPriorDays()));
                advanceSettings.setBookingStatusWindowFutureDays(parseIntOr(next_days.getText().toString(), advanceSettings.getBookingStatusWindowFutureDays()));
                advanceSettings.setMarkedDeleteListHidden(hideDeletedRecords.isChecked());
                advanceSettings.setDownloadPatVitalsAutomatically(patVitalAudoDownload.isChecked());
                advanceSettings.setStandAloneVersion(standAloneVersion.isChecked());

                advanceSettings.setCsTracker(csTracker.isChecked());
                advanceSettings.setVitalTracker(vitalTracker.isChecked());
                advanceSettings.setPrescriptionTracker(prescriptionTracker.isChecked());
                advanceSettings.setPatNotesTracker(patNotesTracker.isChecked());
                advanceSettings.setPatHistoryTracker(patHistoryTracker.isChecked());
                advanceSettings.setGeneralActivityTracker(generalActivityTracker.isChecked());
                advanceSettings.setDentalTableWidth(parseIntOr(dentalTableWidth.getText().toString(), advanceSettings.getDentalTableWidth()));
                advanceSettings.setDental_radius(parseIntOr(dental_radius.getText().toString(), advanceSettings.getDental_radius()));
                advanceSettings.setLabTracker(labTracker.isChecked());
                advanceSettings.setDiagnosisTracker(diagnosisTracker.isChecked());
                advanceSettings.setVaccinationTracker(vaccinationTracker.isChecked());
                advanceSettings.setDentalTracker(dentalTracker.isChecked());
                advanceSettings.setPatientHistoryIsBlack(patHistoryfgCB.isChecked());
                advanceSettings.setPatientNoteIsBlack(PatNotesfgCB.isChecked());
                advanceSettings.setPatientObsIsBlack(patObsfgCB.isChecked());
                // The old pharma link flag is read before the setter overwrites it, so the code
                // below can detect a switch from off to on.
                boolean earlierStatus = advanceSettings.isLinkwithPharmaDB();
                advanceSettings.setLinkwithPharmaDB(linkPharma.isChecked());
                // parseHexOr turns the hex text back into an int. Text that isn't valid hex keeps
                // the current colour.
                advanceSettings.setPatientHistoryBg(parseHexOr(patHistoryBgEt.getText().toString(), advanceSettings.getPatientHistoryBg()));
                advanceSettings.setPatientNoteBg(parseHexOr(patNotesBgEt.getText().toString(), advanceSettings.getPatientNoteBg()));
                advanceSettings.setPatientObsBg(parseHexOr(patObsBgEt.getText().toString(), advanceSettings.getPatientObsBg()));

                if (appoViewGroup.getCheckedRadioButtonId() == R.id.appoStatusWise) {
                    advanceSettings.setViewOptions("STATUS_WISE");
                } else {
                    advanceSettings.setViewOptions("SESSION_WISE");
                }
                advanceSettings.setDefaultSMSText(defaultsmsText.getText().toString());
                advanceSettings.setsendSmsEnabled(smsBooking.isChecked());
                int defLaunchScreenId = launchScreenGroup.getCheckedRadioButtonId();
                String defLaunchScreen = "HISTORY";
                // If no radio is checked, getCheckedRadioButtonId returns -1, matches no case, and
                // "HISTORY" is kept.
                switch (defLaunchScreenId) {
                    case R.id.history:
                        defLaunchScreen = "HISTORY";
                        break;
                    case R.id.dental:
                        defLaunchScreen = "DENTAL";
                        break;
                    case R.id.diagnostics:
                        defLaunchScreen = "DIAGNOSIS";
                        break;
                    case R.id.prescription:
                        defLaunchScreen = "PRESCRIPTION";
                        break;
                    case R.id.CaseSheet:
                        defLaunchScreen = "CASE SHEET";
                        break;
                }
                advanceSettings.setDefaultTab(defLaunchScreen);

                // An unchecked group returns -1 here as well, which leaves the code at 0 (same as
                // template).
                int defaultMedGuide = medicineGuideGroup.getCheckedRadioButtonId();
                int scheduleSetting = 0;
                switch (defaultMedGuide) {
                    case R.id.afterFood:
                        scheduleSetting = 2;
                        break;
                    case R.id.sameAsTemplate:
                        scheduleSetting = 0;
                        break;
                    case R.id.na:
                        scheduleSetting = 1;
                        break;
                }
                advanceSettings.setDefaultScheduleSetting(scheduleSetting);

                // The settings are saved before any download starts, so the new link flag is kept
                // even if the sync below fails.
                LocalStorage.getInstance().setAdvanceSettings(advanceSettings);
                // Linking with the pharma DB was just switched on: resync drugs before closing
                if (!earlierStatus && linkPharma.isChecked()) {
                    LocalStorage.getInstance().setLastDrugSyncTime(null);
                    LocalStorage.getInstance().setPharmaSyncTime(null);
                    // Downloads the pharma medicines, then on success fetches all drug templates.
                    // The activity finishes only when this chain ends, on success or on error at
                    // either step. An error in the first step skips the template fetch.
                    Utils.getPharmaMedicine(new IAsyncResponse() {
                        @Override
                        public void onResponse(Object response) {
                            Utils.getAllDrugTemplates(SettingsActivity.this, new IAsyncResponse() {
                                @Override
                                public void onResponse(Object response) {
                                    finish();
                                }

                                @Override
                                public void onError(int error, String errorMessage) {
                                    finish();
                                }
                            });
                        }


                        @Override
                        public void onError(int error, String errorMessage) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        });
        // Cancel discards every edit because the captured object is never saved on this path, then
        // closes the settings screen.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Shows a two-item single-choice list. The stored billing option is the item's position, so
     * "Enable Billing Option" saves 0 and "Disable Billing Option" saves 1, with a toast such as
     * "Billing Option Modified 1". The activity then finishes.
     */
    void BillingOptionSetting() {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("Enable Billing Option");
        arrayAdapter.add("Disable Billing Option");
        LocalStorage.getInstance().getBillingOption();
        AlertListDialog.show(this, "Billing Option", arrayAdapter,
                new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String itemText) {
                        int selectedOption = arrayAdapter.getPosition(itemText);
                        LocalStorage.getInstance().setBillingOption(selectedOption);
                        Toast.makeText(SettingsActivity.this,"Billing Option Modified "+selectedOption,Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
        );
    }

    /**
     * Maps the chosen label to a boolean contact-update flag in LocalStorage. Text matching
     * neither label changes nothing. Unlike the billing dialog, the activity stays open
     * afterwards.
     */
    void AutoUpdateContactSetting() {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("Enable Patient Name updation to contact DB");
        arrayAdapter.add("Disable Patient Name updation to contact DB");
        AlertListDialog.show(this, "Action", arrayAdapter,
                new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String choice) {
                        if (choice.equals("Enable Patient Name updation to contact DB")) {
                            LocalStorage.getInstance().setAutoUpdateContactDBStatus(true);
                        } else if (choice.equals("Disable Patient Name updation to contact DB")) {
                            LocalStorage.getInstance().setAutoUpdateContactDBStatus(false);
                        }
                    }
                }
        );
    }

    /**
     * Parses decimal text and returns fallback on any NumberFormatException. That covers empty
     * text, spaces, letters and values outside the int range, so "3000000000" returns fallback.
     */
    private static int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Parses as a long and then narrows to int, so full eight-digit ARGB values above
     * Integer.MAX_VALUE still work. For example, "ff000000" gives 4278190080L, which becomes
     * -16777216, the same int that toHexString printed. Text of 9 to 16 digits keeps only its low
     * 32 bits. Invalid text, or text past the long range, returns fallback.
     */
    private static int parseHexOr(String text, int fallback) {
        try {
            return (int) Long.parseLong(text, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * On a phone showing the detail pane, back returns to the list, restores the plain title and
     * hides the button. The detail fragment is only hidden, not removed. On a tablet, or with the
     * list already showing, back closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (!mIsTwoPane && detailContainer.getVisibility() == View.VISIBLE) {
            listContainer.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.GONE);
            getSupportActionBar().setTitle("Settings");
            fab.setVisibility(View.GONE);
        } else {
            finish();
        }
    }
}
