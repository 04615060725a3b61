/*
 * Runs one patient consultation as a tabbed editor. The tabs shown depend on AdvanceSettings.
 * Choosing a tab calls disableAll and then makes one container visible, backed by a fragment for
 * the case sheet, notes, history, general activity, lab tests, vitals, diagnosis, vaccination or
 * dental data. Prescriptions live in PrescriptionEditListAdapter, and images and drawings are kept
 * by file name in imageList. onCreate reads the patient, the mode ("NEW", "EDIT" or "COPY") and
 * the optional original appointment, then seeds the editors from a chosen source appointment.
 * Saving in EDIT mode sends the modified original appointment to the server; other modes build an
 * UpdateConsultationRequest, write it to PatientDb in an AsyncTask, start AppointmentSyncService
 * and finish with RESULT_OK.
 */
package com.alvenix.doctor.consultation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.LabTest.LabCustomTemplate;
import com.alvenix.doctor.LabTest.LabTestDetailsFragment;
import com.alvenix.doctor.LabTest.LabTestListFragment;
import com.alvenix.doctor.LabTest.labTestSelectedFragment;
import com.alvenix.doctor.LabTest.labTestTemplateListFragment;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertInputDialog;
import com.alvenix.doctor.alert.AlertListDialog;
import com.alvenix.doctor.booking.BookMainActivity;
import com.alvenix.doctor.drawArt.drawArtActivity;
import com.alvenix.doctor.engine.AppointmentManager;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LabManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.UserProfileManager;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.data.PharmaSales;
import com.alvenix.doctor.engine.data.Prescription;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.json.UpdateConsultationRequest;
import com.alvenix.doctor.engine.print.HTMLPrinter;
import com.alvenix.doctor.engine.print.PrescriptionPrintBuilder;
import com.alvenix.doctor.engine.sync.AppointmentSyncService;
import com.alvenix.doctor.engine.sync.DrugSyncService;
import com.alvenix.doctor.engine.util.ErrorUtils;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.settings.AdvanceSettings;
import com.alvenix.doctor.vitals.VitalSignFragment;
import com.alvenix.doctor.vitals.vitalTemplate;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The listener interfaces let the hosted fragments call back into this activity: drug search
 * results, lab template and test choices, and diagnosis picks. Each callback switches the visible
 * container or adds to the shared adapter or list fragment.
 */
public class PatientConsultActivity extends AppCompatActivity
		implements TabLayout.OnTabSelectedListener, SearchDrugFragment.OnDrugSearchedListener, PrescriptionEditFragment.OnPrescriptionSaveListener,LabTestListFragment.LabTestListFragmentListener,SearchDiagnosticTemplateFragment.onDiagnosticListner,PatDiagnosticListFragment.onDiagnosticTemplateSearchListner,labTestTemplateListFragment.OnTestTemplateSelectListener, labTestSelectedFragment.onlabTestSelectedFragmentListner {

	private static final String TAG = "PatientConsultActivity";

	/**
	 * These strings are both the visible tab labels and the keys that onTabSelected switches on.
	 * AdvanceSettings.getDefaultTab is also compared against them, so renaming one changes which
	 * panel a tab opens and which tab starts selected.
	 */
	public static final String LAB_TEST_TAB = "LAB TEST";

	public static final String CASE_SHEET_TAB = "CASE SHEET";
	public static final String HISTORY_TAB = "HISTORY";
	public static final String PATIENT_NOTE_TAB = "NOTES TO PATIENTS";
	public static final String DIAGNOSIS_TAB = "DIAGNOSIS";
	public static final String PRESCRIPTION_TAB = "PRESCRIPTION";
	public static final String GENERAL_ACTIVITY_TAB = "GENERAL";

	public static final String VITALS_TAB = "VITALS";

	public static final String VACCINATION_TAB = "VACCINATION";

	public static final String DENTAL_TAB = "DENTAL";

	/**
	 * Case sheet, notes, history, general activity, lab list, selected tests and the patient
	 * diagnosis list are created once and reused. Vitals, dental, vaccination, lab template list,
	 * lab details and diagnosis search fragments are rebuilt each time their panel is configured.
	 */
	private SearchCSCommonFragment mSearchGeneralActivityFragment;
	private VaccinationFragment mVaccinationFragment;
    private VitalSignFragment mVitalSignFragment;
	private DentalFragment mDentalFragment;

	private PrescriptionEditFragment mPrescEditFragment;
	private SearchDrugFragment mSearchDrugFragment;
	private SearchCSCommonFragment mSearchObsFragment;
	private SearchCSCommonFragment mSearchNotesFragment;
	private SearchCSCommonFragment mSearchHistFragment;
	private LabTestListFragment mLabTestFragment;
	private labTestSelectedFragment mSelectedTestsFragment;
	private labTestTemplateListFragment mLabTestTemplateFragment;
	private LabTestDetailsFragment mLabTestDetailsFragment;
	private SearchDiagnosticTemplateFragment searchDiagnosticTemplateFragment;
	private PatDiagnosticListFragment mPatDiagnosticListFragment;

	/**
	 * searchDrug, drugScheduleContainer and drugSearchListContainer are assigned only by
	 * initTabletViews and initTabletSearchDrug. On a phone they stay null, so every use of them is
	 * guarded by mIsTwoPane.
	 */
	private EditText searchDrug;
	private View drugScheduleContainer;
	private View drugSearchListContainer;
	private View searchObsFragContainer;
	private View searchNotesFragContainer;
	private View vitalDetailsContainer;
	private View diagnosticTemplateSearchContainer;
	private View patDiagnosticListContainer;
	private View drugListContainer;
	private View searchHistFragContainer;
	private View searchGeneralActivityFragContainer;
	private View labTemplateListContainer;
	private View selectedlabTestContainer;
	private View LabTestAddContainer;
	private View LabTestViewContainer;
	private View labTestListContainer;
	private View labTestDetailsContainer;
	/**
	 * Looked up only when the matching tracker setting is on and left null otherwise; disableAll
	 * null-checks both.
	 */
	private View vaccinationContainer;
	private View dentalContainer;
	private RadioGroup consultTypeGroup;

	FloatingActionButton mFab;
	private Toolbar toolbar;

	private Menu mMenu;

	/**
	 * Starts as the parcel from the intent or saved state and is then replaced by the PatientDb
	 * copy when one exists, so it must be non-null before the lookup.
	 */
	private Patient mPatient;
	String mSlotId;
	/**
	 * True when the R.bool.isTablet resource is true. It selects between editing drugs inline
	 * beside the list and opening PrescriptionEditActivity.
	 */
	private boolean mIsTwoPane;

	/**
	 * Holds "NEW", "EDIT" or "COPY". It must be non-null, because setInitialPHRData switches on it
	 * and several handlers call equals on it directly.
	 */
	private String mAppoActivityMode;
	/**
	 * Set to the current time each time onCreate runs, including after recreation, because
	 * onSaveInstanceState does not store it. It is sent as the request's consultStartTime.
	 */
	private Date consultStartTime;

	private PatientAppointment mTodaysAppo; // appointment of current date
	/**
	 * Non-null only when ORIG_APPO_JSON was a non-empty string. modifyAppoToServer writes into it,
	 * so EDIT mode depends on that extra.
	 */
	private PatientAppointment origAppo; // appointment of selected date

	private PrescriptionEditListAdapter mAdapter;
	private ListView listPresc;
    private AdvanceSettings mAdvanceSetting;
	/**
	 * Starts as the source appointment's dental history. setModifiedPHRValues replaces it with
	 * DentalFragment's data whenever that data is non-null.
	 */
	private List<PatientAppointment.DentalHistory> mDentalHistory;

	private TabLayout labTestsubTab;
    /**
     * Request codes that onActivityResult matches together with RESULT_OK to decide how a returned
     * Intent updates the adapter, the notes or imageList.
     */
    private final static int ADD_DRUG = 1;
    private final static int EDIT_DRUG = 2;
    private final static int UPDATE_NOTES = 5;
    public final static int CAPTURE_IMAGE_ACTIVITY = 100;
    public final static int CAPTURE_DRAWING_ACTIVITY = 101;
    /**
     * Holds file names relative to directoryName, not full paths. Entries come from the source
     * appointment (only files still on disk), from camera captures and from drawings, and the list
     * is stored with the consultation.
     */
    private List<String> imageList = new ArrayList<String>();
    /**
     * Built from the external storage root when the field is initialised; onCreate creates the
     * folder if it is missing.
     */
    String directoryName = Environment.getExternalStorageDirectory()+ "/c/alvenix/Mypics/";
    String mDocNotes = null;

	/**
	 * The case sheet, notes, history and general-activity values below are seeded by
	 * setInitialPHRData. setModifiedPHRValues overwrites them from their fragments just before any
	 * save, print or preview.
	 */
	String mNotes; //patient notes
	private String mObsVal;
	private String mNotesVal;
	private String mHistoryVal;
	private String mGeneral;
	List<DrugDetails> mListPres = null;
	private String origAppoJson;
	private TextView otherDrsDiscussions;
	/**
	 * Shared by the ORIG_APPO_JSON parse in onCreate and by the dental JSON passed to
	 * DentalFragment. Dates use a fixed ISO-like pattern with a literal 'Z'.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    @Override
    public void onNewTemapletAdded() {
        configureTestsAddTab();
    }

    @Override
    public void onNewPatTestAdded() {
        configureTestsViewTab();
    }

    @Override
    public void onTestsTemplateSelected(LabCustomTemplate selectedTemplate) {
        configureSelectedTestList(selectedTemplate);
    }

    @Override
    public void onDiagnosticTemplateSearchSelected() {
        diagnosticTemplateSearchContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane) {
            patDiagnosticListContainer.setVisibility(View.VISIBLE);
        } else {
            patDiagnosticListContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDiagnosisSelected(String slelectedTemplate) {
        LogUtils.d("Tracer4","diagnostic string:"+slelectedTemplate);
        patDiagnosticListContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane) {
            diagnosticTemplateSearchContainer.setVisibility(View.VISIBLE);
        } else {
            diagnosticTemplateSearchContainer.setVisibility(View.GONE);
        }
        if (mPatDiagnosticListFragment == null) {
            mPatDiagnosticListFragment = PatDiagnosticListFragment.newInstance("");
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.patDiagnosticListContainer, mPatDiagnosticListFragment).addToBackStack("Patinet_list");
            fragmentTransaction.commit();
        }
        mPatDiagnosticListFragment.addData(slelectedTemplate);
    }

    @Override
    public void onLabTestItemSelected(String labItem) {
        LogUtils.d("Tracer4","Labtest string:"+labItem);
        configurePatLabHistTestDetails(labItem);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Makes sure the image folder exists before the camera, drawings and addImagestoList use
        // it; the mkdirs result is not checked.
        File directory = new File(directoryName);
        if(!directory.exists()){
			directory.mkdirs();
        }
        // Refreshes pharmacy stock availability; the refresh menu item makes the same call.
        Utils.getPharmaAvailableStock(this);
		consultStartTime = new Date();
		// The first launch reads intent extras. Recreation reads the same keys from the Bundle
		// written by onSaveInstanceState, so the key names in both places must match.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			mPatient = intent.getParcelableExtra("patient");
			mSlotId = intent.getStringExtra("slotId");
			mNotes = intent.getStringExtra("patNotes");

			intent.getLongExtra("useConsultedTime", -1);
			mAppoActivityMode = intent.getStringExtra("APPO_ACTIVITY_MODE");
			origAppoJson = intent.getStringExtra("ORIG_APPO_JSON");
			if (origAppoJson != null && !origAppoJson.isEmpty()) {
				origAppo = gson.fromJson(origAppoJson, new TypeToken<PatientAppointment>(){}.getType());
			}

		} else {
			mPatient = savedInstanceState.getParcelable("patient");
			mSlotId = savedInstanceState.getString("slotId");
			mNotes = savedInstanceState.getString("patNotes");

			savedInstanceState.getLong("useConsultedTime");
			mAppoActivityMode = savedInstanceState.getString("APPO_ACTIVITY_MODE");
			origAppoJson = savedInstanceState.getString("ORIG_APPO_JSON");
			if (origAppoJson != null && !origAppoJson.isEmpty()) {
				origAppo = gson.fromJson(origAppoJson, new TypeToken<PatientAppointment>(){}.getType());
			}
		}

		// mPatient.getId() is dereferenced here, so the "patient" extra is required; a local
		// record with the same id replaces the passed copy.
		PatientDb pdb = PatientDb.getInstance();
		Patient pLocal = pdb.getPatientById(mPatient.getId());
		if (pLocal != null) {
			mPatient = pLocal;
		}

		if (getResources().getBoolean(R.bool.isTablet)) {
			mIsTwoPane = true;
		} else {
			mIsTwoPane = false;
		}

		setContentView(R.layout.activity_consult);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        mAdvanceSetting = LocalStorage.getInstance().getAdvanceSettings() ;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Patient consult");

        // When enabled, the latest vitals are fetched from the server. setSubTitle touches the
        // action bar, so it is posted to the UI thread. On error nothing happens, and the subtitle
        // keeps whatever PatientDb already had, as set by initTabletViews.
        if (mAdvanceSetting.isDownloadPatVitalsAutomatically()) {
            //Download latest vitals from server
            LabManager labManager = LabManager.getInstance();
            labManager.getPatVitalSigns(mPatient.getId(), new IAsyncResponse() {
                @Override
                public void onResponse(Object response) {
                    //Refresh the vitals shown in the subtitle
                    PatientConsultActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSubTitle();
                        }
                    });
                }

                @Override
                public void onError(int error, String msg) {
                }
            });
        }
		// mFab must be found before initialize, which attaches its click listener and changes its
		// visibility.
		mFab = findViewById(R.id.fab);
		initialize();
	}

	/**
	 * Picks the appointment whose data seeds the editors. NEW uses today's appointment only if it
	 * already has a consulted time; EDIT always uses origAppo; COPY prefers a consulted
	 * appointment from today and otherwise falls back to origAppo. Any other mode leaves no
	 * source, so the editors start empty except for history.
	 */
	void setInitialPHRData() {
		SimpleDateFormat sdfweek = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		Doctor doc = LocalStorage.getInstance().getDoctor();
		Doctor.Hospital hosp = LocalStorage.getInstance().getDoctorsHospital();
		PatientDb db = PatientDb.getInstance();
		// Looks up today's appointment by patient, doctor, hospital and current date. The doctor
		// and hospital must be present in LocalStorage.
		mTodaysAppo = db.getPatAppo(mPatient.getId(), doc.getDocId(), hosp.getHospId(), new Date());
		// The review radio is checked only when the source's consult type is exactly "review";
		// otherwise the layout's default choice stays.
		RadioButton r = findViewById(R.id.radReview);

		PatientAppointment srcAppo = null;
		switch (mAppoActivityMode) {
		case "NEW":
			//In case of add new appointment and current day is being prescribed
			if ((mTodaysAppo != null) && (mTodaysAppo.getConsultedTime() != null)) {
				srcAppo = mTodaysAppo;
			}
			break;
		case "EDIT":
			//In case of add new appointment and older date consultions are being edited
			srcAppo = origAppo;
			break;
		case "COPY":
			//In case of add new appointment and older date consultions are being used for copy
			//In case of add new appointment, there might be older data (inprogress), so use it
			if ((mTodaysAppo != null) && (mTodaysAppo.getConsultedTime() != null)) {
				srcAppo = mTodaysAppo;
			} else {
				srcAppo = origAppo;
			}
			break;
		}

		if (srcAppo != null) {
			// The source appointment's own list is used, so preprocessAppoInfo trims and edits
			// those DrugDetails objects in place.
			mListPres = srcAppo.getDrugPrescriptions();
			addImagestoList(srcAppo.getImageList());
			if (srcAppo.getConsultType() != null) {
				if (srcAppo.getConsultType().equals("review"))
					r.setChecked(true);
			}
			mDentalHistory = srcAppo.getDentalHistory();
			if (mDentalHistory != null) {
				for (PatientAppointment.DentalHistory his : mDentalHistory) {
					String complaint = his.getComplaint();
					String procedure = his.getProcedure();
					if (complaint != null) {
						if (((!complaint.trim().isEmpty()) && (!complaint.contains(""))))
							his.setComplaint(complaint + "\n");
					}
					if (procedure != null) {
						if (((!procedure.trim().isEmpty()) && (!procedure.contains(""))))
							his.setProcedure(procedure + "\n");
					}
				}
			}

			// Only the first observation is used. Saves always send observations as a one-element
			// list built from mObsVal.
			if (srcAppo.getDocObservations() != null && srcAppo.getDocObservations().size() > 0) {
				mObsVal = Utils.Trim(srcAppo.getDocObservations().get(0));
			}

			mNotesVal = Utils.Trim(srcAppo.getDocNotes());
		}
		// History comes from the patient record rather than the appointment, so it is filled even
		// when no source appointment was chosen.
		mHistoryVal = Utils.Trim(mPatient.getDocNotes());

		// Guarantees a non-null list, so preprocessAppoInfo and the adapter can iterate without
		// checks.
		if (mListPres == null) {
			mListPres = new ArrayList<>();
		}
		preprocessAppoInfo(mListPres);
		mAdapter.setData(mListPres);
	}

	/**
	 * Finds views, fills the prescription list, builds the tab bar from settings, wires the click
	 * handlers and tablet panels, and finally selects the default tab. mAdapter must be created
	 * before setInitialPHRData, which calls mAdapter.setData.
	 */
	void initialize() {

		listPresc = findViewById(R.id.presc_list);
		consultTypeGroup = findViewById(R.id.consultType);
		searchObsFragContainer = findViewById(R.id.searchObsFragContainer);
		searchNotesFragContainer = findViewById(R.id.searchNotesFragContainer);
		drugListContainer = findViewById(R.id.drugListContainer);
		searchHistFragContainer = findViewById(R.id.searchHistFragContainer);
		searchGeneralActivityFragContainer = findViewById(R.id.searchGeneralActivityFragContainer);
        vitalDetailsContainer = findViewById(R.id.vitalDetailsContainer);
        diagnosticTemplateSearchContainer = findViewById(R.id.diagnosticTemplateSearchContainer);
        patDiagnosticListContainer = findViewById(R.id.patDiagnosticListContainer);

		mAdapter = new PrescriptionEditListAdapter(this);
		listPresc.setAdapter(mAdapter);

		//Filling initial data
		setInitialPHRData();

		// Tabs are added in a fixed order, each gated by its setting. EDIT mode leaves out
		// history, general, lab, vitals and diagnosis, so those editors are never shown when
		// changing an older consultation.
		TabLayout tabs = findViewById(R.id.tabs);

		if (mAdvanceSetting.isCsTracker()) {
			tabs.addTab(tabs.newTab().setText(CASE_SHEET_TAB));
		}

		if (mAdvanceSetting.isPrescriptionTracker()) {
			tabs.addTab(tabs.newTab().setText(PRESCRIPTION_TAB));
		}
		if (mAdvanceSetting.isPatNotesTracker()) {
			tabs.addTab(tabs.newTab().setText(PATIENT_NOTE_TAB));
		}
		//Dont add few tabs for EDIT APPOINTMENTS
		if (!mAppoActivityMode.equals("EDIT")) {
			if (mAdvanceSetting.isPatHistoryTracker()) {
				tabs.addTab(tabs.newTab().setText(HISTORY_TAB));
			}
			if (mAdvanceSetting.isGeneralActivityTracker()) {
				tabs.addTab(tabs.newTab().setText(GENERAL_ACTIVITY_TAB));
			}
			if (mAdvanceSetting.isLabTracker()) {
				tabs.addTab(tabs.newTab().setText(LAB_TEST_TAB));
			}
			if (mAdvanceSetting.isVitalTracker()) {
				tabs.addTab(tabs.newTab().setText(VITALS_TAB));
			}
			if (mAdvanceSetting.isDiagnosisTracker()) {
				tabs.addTab(tabs.newTab().setText(DIAGNOSIS_TAB));
			}
		}

		if (mAdvanceSetting.isVaccinationTracker()) {
			tabs.addTab(tabs.newTab().setText(VACCINATION_TAB));
		}
		if (mAdvanceSetting.isDentalTracker()) {
			tabs.addTab(tabs.newTab().setText(DENTAL_TAB));
		}


		tabs.setOnTabSelectedListener(this);

		TextView patName = findViewById(R.id.patient);
		patName.setText(mPatient.getName());

		TextView slotTime = findViewById(R.id.slotTime);
		// The label shows the slot number only when it is positive. Slot 3 at 10:30 gives "3 -
		// 10:30", slot 0 gives "10:30", and with no appointment time it reads "<<Slot NA>>".
		if (mTodaysAppo != null && mTodaysAppo.getAppointmentTime() != null) {
			Date d = mTodaysAppo.getAppointmentTime();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
			int slotNum = mTodaysAppo.getAppointmentSlotNum();
			if (slotNum > 0) {
				slotTime.setText(slotNum + " - " + sdf.format(d));
			} else {
				slotTime.setText(sdf.format(d));
			}
		} else {
			slotTime.setText("<<Slot NA>>");
		}

		// Opens PrescriptionEditActivity with ADD_DRUG; onActivityResult appends every drug from
		// the returned DrugRef.
		mFab.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		        Intent intent = new Intent(PatientConsultActivity.this,
		                PrescriptionEditActivity.class);
		        startActivityForResult(intent, ADD_DRUG);
		    }
		});

		// On tablets the tapped drug is edited inline: the schedule panel replaces the search
		// panel, and one PrescriptionEditFragment is reused through setData. On phones
		// PrescriptionEditActivity gets the position and drug, and onActivityResult writes the
		// edit back at that position.
		listPresc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (mIsTwoPane) {
                    if (drugScheduleContainer.getVisibility() != View.VISIBLE) {
                        drugScheduleContainer.setVisibility(View.VISIBLE);
                        drugSearchListContainer.setVisibility(View.GONE);
                        mFab.setVisibility(View.VISIBLE);
                    }
                    if (mPrescEditFragment == null) {
                        // The position kept by the fragment is what the Save buttons later pass to
                        // mAdapter.setDataAt, so it must still match the adapter row.
                        mPrescEditFragment = PrescriptionEditFragment.newInstance(mAdapter.getData().get(position), position, false);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.drugScheduleEditFragContainer, mPrescEditFragment).addToBackStack("Patinet_list");
                        fragmentTransaction.commit();
                    } else {
                        mPrescEditFragment.setData(mAdapter.getData().get(position), position, false);
                    }
                    mAdapter.setSelectedRow(position);
                    LogUtils.d("Tracer3","Position"+position);
                } else {
                    Intent intent = new Intent(PatientConsultActivity.this,
                            PrescriptionEditActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("prescription", (Parcelable) mAdapter.getData().get(position));
                    startActivityForResult(intent, EDIT_DRUG);
                }
            }
        });
        LogUtils.d("TRACER9999 GC_FOR_ALLOC", "Before initTabletViews ");
        // Builds the tablet-only title, subtitle, schedule buttons and inline drug search; phones
        // skip it and keep those fields null.
        if (mIsTwoPane) {
            initTabletViews();
        }

		// Prompts for a name and saves the whole current prescription list as a reusable drug
		// template.
		Button btnAddToTemplate = findViewById(R.id.btnAddRef);
		btnAddToTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertInputDialog.show(PatientConsultActivity.this, "Template Name",
						InputType.TYPE_CLASS_TEXT, new AlertInputDialog.OnInputListener() {
							@Override
							public void onItemInput(String item) {
								saveAsMedcineTemplate(item);
							}
				});
			}
		});

        // The lab sub tabs are always set up, even when the lab tab is off, so disableAll and the
        // lab callbacks find their views.
        initLabubTab();
        initVaccinationTracker();
        initDentalTracker();

        hideKeyboard(null);

		// Walks the tabs looking for the label equal to the default-tab setting. If none matches,
		// the loop ends on the last tab, which is then selected. Example: tabs [CASE SHEET,
		// PRESCRIPTION, VACCINATION] with default "PRESCRIPTION" selects index 1, and with default
		// "DENTAL" selects VACCINATION. If the chosen tab is already selected, onTabReselected
		// forwards to onTabSelected, so the first panel is still configured.
		TabLayout.Tab tab = tabs.getTabAt(0);
		String defTab = mAdvanceSetting.getDefaultTab();
		for (int i =0; i<tabs.getTabCount();i++) {
			tab = tabs.getTabAt(i);
            if(tab.getText().toString().equals(defTab)) {
                break;
			}
        }
		tab.select();
	}

	/**
	 * An empty or null adapter list shows a toast and stores nothing. Otherwise the drugs are
	 * stored locally as a DrugRef under refName and queued for upload through DrugSyncService.
	 */
	void saveAsMedcineTemplate(String refName) {
		List<DrugDetails> drugs = mAdapter.getData();
		if (drugs == null || drugs.size() <=0) {
			Toast.makeText(this, "No drugs found", Toast.LENGTH_SHORT).show();
			return;
		}
		DrugRef dr = new DrugRef();
		dr.setRefName(refName);
		dr.setDrugs(drugs);
		PatientDb.getInstance().updateDrugRef(dr);
		addDrugToServer(dr);

		Toast.makeText(this, "Prescrption reference saved", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Looks up the dental container only when the tracker is enabled, since configureDentalTracker
	 * is reachable only through the DENTAL tab that the same setting adds.
	 */
	void initDentalTracker(){
		if (!mAdvanceSetting.isDentalTracker())
			return;
		dentalContainer = findViewById(R.id.dentalContainer);
	}

	/**
	 * Same rule as the dental tracker: the container exists in a field only when the vaccination
	 * tab is added.
	 */
	void initVaccinationTracker() {
		if (!mAdvanceSetting.isVaccinationTracker())
			return;
		vaccinationContainer = findViewById(R.id.vaccinationContainer);
	}

	/**
	 * Sub tab 0 is "VIEW REPORTS" and sub tab 1 is "ADD TEST". The listener maps those positions
	 * to the two configure methods. Reselecting the current sub tab does nothing, so tapping it
	 * again does not rebuild the panel.
	 */
	void initLabubTab() {

        labTestsubTab = findViewById(R.id.labTestsubTab);

        labTestsubTab.addTab(labTestsubTab.newTab().setText("VIEW REPORTS"));
        labTestsubTab.addTab(labTestsubTab.newTab().setText("ADD TEST"));
        labTestsubTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                switch (pos){
                    case 0:
                        configureTestsViewTab();
                        break;
                    case 1:
                        configureTestsAddTab();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        LabTestAddContainer = findViewById(R.id.LabTestAddContainer);
        labTemplateListContainer = findViewById(R.id.labTemplateListContainer);
        selectedlabTestContainer = findViewById(R.id.selectedlabTestContainer);

        LabTestViewContainer = findViewById(R.id.LabTestViewContainer);
        labTestListContainer = findViewById(R.id.labTestListContainer);
		labTestDetailsContainer = findViewById(R.id.labTestDetailsContainer);
    }

    /**
     * On tablets the details pane is INVISIBLE so it keeps its share of the layout next to the
     * list; on phones it is GONE so the list gets the full width. The list fragment instance is
     * reused but replaced into its container each time.
     */
    void configureTestsViewTab() {
        disableAll();
        labTestsubTab.getTabAt(0).select();
        labTestsubTab.setVisibility(View.VISIBLE);
        LabTestViewContainer.setVisibility(View.VISIBLE);
        labTestListContainer.setVisibility(View.VISIBLE);
		if (mIsTwoPane) {
			labTestDetailsContainer.setVisibility(View.INVISIBLE);
		} else
			labTestDetailsContainer.setVisibility(View.GONE);
        if (mLabTestFragment == null)
            mLabTestFragment = LabTestListFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.labTestListContainer, mLabTestFragment).addToBackStack("Patinet_list");
        fragmentTransaction.commit();
    }

	/**
	 * On phones the list is hidden so the details take the screen. On tablets list and details sit
	 * side by side. A new details fragment is made for each test name.
	 */
	void configurePatLabHistTestDetails(String testName) {
		disableAll();
		labTestsubTab.setVisibility(View.VISIBLE);
		LabTestViewContainer.setVisibility(View.VISIBLE);
		labTestDetailsContainer.setVisibility(View.VISIBLE);
		if (!mIsTwoPane)
			labTestListContainer.setVisibility(View.GONE);
		mLabTestDetailsFragment =  LabTestDetailsFragment.newInstance(testName);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.labTestDetailsContainer, mLabTestDetailsFragment).addToBackStack("Patinet_list");
		fragmentTransaction.commit();
	}

    /**
     * The selected-tests fragment is created once and reused, so templates picked one after
     * another build up in its cart via addTestToCart with this patient's id.
     */
    void configureSelectedTestList(LabCustomTemplate selectedTemplate) {
        disableAll();
        labTestsubTab.setVisibility(View.VISIBLE);
        LabTestAddContainer.setVisibility(View.VISIBLE);
		selectedlabTestContainer.setVisibility(View.VISIBLE);
		if (!mIsTwoPane) {
			labTemplateListContainer.setVisibility(View.GONE);
		}
        if (mSelectedTestsFragment == null)
        	mSelectedTestsFragment = labTestSelectedFragment.newInstance();
        mSelectedTestsFragment.addTestToCart(selectedTemplate, mPatient.getId());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.selectedlabTestContainer, mSelectedTestsFragment).addToBackStack("Patinet_list");
        fragmentTransaction.commit();
    }

    /**
     * Shows the template list with the selected-tests pane reserved (tablet) or removed (phone);
     * the template fragment is always recreated.
     */
    void configureTestsAddTab() {
        disableAll();
        labTestsubTab.setVisibility(View.VISIBLE);
        LabTestAddContainer.setVisibility(View.VISIBLE);
        labTemplateListContainer.setVisibility(View.VISIBLE);
		if (mIsTwoPane) {
			selectedlabTestContainer.setVisibility(View.INVISIBLE);
		} else
			selectedlabTestContainer.setVisibility(View.GONE);

        mLabTestTemplateFragment = labTestTemplateListFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.labTemplateListContainer, mLabTestTemplateFragment).addToBackStack("Patinet_list");
        fragmentTransaction.commit();
    }

	/**
	 * The case-sheet fragment is created on first display with the mObsVal known then. Later edits
	 * are read back with getOutput in setModifiedPHRValues, not pushed into the fragment.
	 */
	void configureOBS() {
		disableAll();
		searchObsFragContainer.setVisibility(View.VISIBLE);
		if (mSearchObsFragment == null) {
			mSearchObsFragment = SearchCSCommonFragment.newInstance(mPatient.getId(), "CASE SHEET", mObsVal);
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.searchObsFragContainer, mSearchObsFragment).addToBackStack("Patinet_list");
		fragmentTransaction.commit();
	}

	/**
	 * Same pattern as the case sheet, seeded once with mHistoryVal from the patient record.
	 */
	void configureHistory() {
		disableAll();
		searchHistFragContainer.setVisibility(View.VISIBLE);
		if (mSearchHistFragment == null) {
			mSearchHistFragment = SearchCSCommonFragment.newInstance(mPatient.getId(), "HISTORY", mHistoryVal);
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.searchHistFragContainer, mSearchHistFragment).addToBackStack("Patinet_list");
		fragmentTransaction.commit();
	}

	/**
	 * Seeded with mGeneral. setInitialPHRData never sets that field, so the fragment starts with
	 * null unless a previous save read it from the fragment.
	 */
	void configureGeneralActivityTracker() {
		disableAll();
		searchGeneralActivityFragContainer.setVisibility(View.VISIBLE);
		if (mSearchGeneralActivityFragment == null) {
			mSearchGeneralActivityFragment = SearchCSCommonFragment.newInstance(mPatient.getId(), "GENERAL", mGeneral);
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.searchGeneralActivityFragContainer, mSearchGeneralActivityFragment).addToBackStack("Patinet_list");
		fragmentTransaction.commit();
	}


	/**
	 * Same pattern, seeded once with the appointment's notes value.
	 */
	void configureNotes() {
		disableAll();
		searchNotesFragContainer.setVisibility(View.VISIBLE);
		if (mSearchNotesFragment == null) {
			mSearchNotesFragment = SearchCSCommonFragment.newInstance(mPatient.getId(), "NOTES TO PATIENTS", mNotesVal);
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.searchNotesFragContainer, mSearchNotesFragment).addToBackStack("Patinet_list");
		fragmentTransaction.commit();
	}


	/**
	 * Keeps only names whose file still exists under directoryName. For ["a.jpg","b.jpg"] with
	 * only a.jpg on disk, imageList gains "a.jpg". A null list is skipped.
	 */
	void addImagestoList(List<String> tmpImageList) {
        if (tmpImageList == null)
            return;
        for (int i=0;i<tmpImageList.size();i++) {
            LogUtils.d("Tracer77",tmpImageList.get(i));
            boolean exists = (new File(directoryName+tmpImageList.get(i))).exists();
            if (exists)
                imageList.add(tmpImageList.get(i));
		}
	}

	/**
	 * Trims each drug name. When the default schedule setting equals 1, it also overwrites the
	 * guide of every schedule with "NA", discarding the stored guide text.
	 */
	void preprocessAppoInfo(List<DrugDetails> mListPres) {
		for (DrugDetails d: mListPres) {
			String str = d.getName();
			if (str != null) {
				str = str.trim();
				d.setName(str);
			}
			List<DrugDetails.Schedule> sList = d.getSchedule();
            int scheduleSetting = mAdvanceSetting.getDefaultScheduleSetting()  ;
			if (scheduleSetting == 1) {
                for (DrugDetails.Schedule s : sList) {
                    s.setGuide("NA");
                }
			}
		}
	}

	/**
	 * Posted to the list view so the selection runs after the adapter change has been laid out.
	 * For a list of 5 it selects row 4.
	 */
	private void scrollPrescListViewToBottom() {
		listPresc.post(new Runnable() {
			@Override
			public void run() {
				listPresc.setSelection(mAdapter.getCount() - 1);
			}
		});
	}



	/**
	 * Builds the action bar subtitle from the age plus, when vitals download is enabled, the
	 * newest weight and BP stored in PatientDb. Example: age text A, weight "70" and BP "120/80"
	 * produce "AGE: A, WEIGHT: 70, BP: 120/80" in bold white HTML.
	 */
	void setSubTitle() {

		boolean showVitals = mAdvanceSetting.isDownloadPatVitalsAutomatically();
		String vs1 = "";
		String wt = "";
		String bp = "";
		if (showVitals)
		{
			PatientDb db = PatientDb.getInstance();
			// Vital names are compared with EqualsUpper, so "Weight" matches, and BP accepts both
			// "BP" and "BLOOD PRESSURE".
			List<vitalTemplate> vitallist = db.getLatestVital(mPatient.getId());
			if (vitallist != null) {
				int count = 0;
                for (vitalTemplate v : vitallist) {
					if (Utils.EqualsUpper(v.getVitalName(), "WEIGHT")) {
						wt = v.getVitalValue();
						count++;
					}
					if ((Utils.EqualsUpper(v.getVitalName(), "BP")) || (Utils.EqualsUpper(v.getVitalName(), "BLOOD PRESSURE"))) {
						bp = v.getVitalValue();
						count++;
					}
					// The scan stops once two matches have been counted. Any two matches count, so
					// two weight rows also end it, leaving the later weight value and no BP.
					if (count >= 2)
						break;
				}
			}
			LogUtils.d("Tracer555","BP:"+bp+",wt:"+wt);
			// A literal "null" string from storage is treated like a missing value, so no empty
			// label is shown.
			if ((wt == null) || (Utils.EqualsUpper(wt,"null")))
				wt = "";
			if ((bp == null) || (Utils.EqualsUpper(bp,"null")))
				bp = "";


			if (!Utils.IsEmpty(wt))
				wt = ", WEIGHT: "+wt;
			if (!Utils.IsEmpty(bp))
				bp = ", BP: "+bp;

			LogUtils.d("Tracer5555","BP:"+bp+",wt:"+wt);
			vs1 = wt+bp;
		}

		String val = "<font color='#FFFFFF'><big><b>AGE: " +
				Utils.getAgeInStrings(mPatient.getDob()) + vs1 +
				"</b></big></font>";
		getSupportActionBar().setSubtitle(Html.fromHtml(val));

	}

	/**
	 * Sets the tablet title as "ID:NAME:GENDER" in upper case, where gender is FEMALE only for "F"
	 * and MALE otherwise. Example: id "p12", name "ab", gender "f" gives "P12:AB:FEMALE". It then
	 * wires the inline schedule buttons and the drug search.
	 */
	void initTabletViews() {
		SimpleDateFormat stf = new SimpleDateFormat("HH:mm", Locale.US);
		String gender = "MALE";
		if (Utils.EqualsUpper(mPatient.getGender(), "F"))
			gender = "FEMALE";
		String title = mPatient.getId() + ":" + mPatient.getName() + ":" + gender;
		title = Utils.ToUpperCase(title);
		getSupportActionBar().setTitle(title);

		setSubTitle();

		// On tablets the fab stays hidden while the search list is showing; the list click handler
		// shows it again when the schedule panel opens.
		mFab.setVisibility(View.INVISIBLE);

		drugScheduleContainer = findViewById(R.id.drugScheduleContainer);
		drugSearchListContainer = findViewById(R.id.drugSearchListContainer);

		// Cancel discards the inline edit by switching back to the search list without calling
		// setDataAt.
		Button btnCancel = findViewById(R.id.btnCancelDrugScehdule);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drugScheduleContainer.setVisibility(View.GONE);
				drugSearchListContainer.setVisibility(View.VISIBLE);
				mFab.setVisibility(View.INVISIBLE);
				searchDrug.requestFocus();
			}
		});

		// Save copies the fragment's edited drug back into the adapter at the fragment's stored
		// position. mPrescEditFragment exists only after a list row was tapped, which is the only
		// way this panel becomes visible.
		Button btnSave = findViewById(R.id.btnSaveDrugScehdule);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DrugDetails dd = mPrescEditFragment.getData();
				int pos = mPrescEditFragment.getDataPosition();
				mAdapter.setDataAt(dd, pos);
				Toast.makeText(PatientConsultActivity.this, "Schedule saved", Toast.LENGTH_SHORT).show();
				drugScheduleContainer.setVisibility(View.GONE);
				drugSearchListContainer.setVisibility(View.VISIBLE);
				searchDrug.requestFocus();
			}
		});

		// Save-as-reference also stores the edited drug as a one-drug template named after the
		// drug, queues it to the server, and reruns the search with an empty query so the new
		// template shows up.
		btnSave = findViewById(R.id.btnSaveRefDrugSchedule);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DrugDetails dd = mPrescEditFragment.getData();
				int pos = mPrescEditFragment.getDataPosition();
				mAdapter.setDataAt(dd, pos);

				DrugRef dr = new DrugRef();
				dr.setRefName(dd.getName());
				List<DrugDetails> drugs = new ArrayList<DrugDetails>();
				drugs.add(dd);
				dr.setDrugs(drugs);

				PatientDb.getInstance().updateDrugRef(dr);
				addDrugToServer(dr);
				mSearchDrugFragment.searchAndShowResults("");

				Toast.makeText(PatientConsultActivity.this, "Schedule reference saved", Toast.LENGTH_SHORT).show();
				drugScheduleContainer.setVisibility(View.GONE);
				drugSearchListContainer.setVisibility(View.VISIBLE);
				searchDrug.requestFocus();
			}
		});

		initTabletSearchDrug();

		hideKeyboard(null);
	}

	/**
	 * The search fragment is replaced into its container, and every text change reruns its search.
	 * The clear button is wired only when the layout has it. keyCode 131 is consumed to add the
	 * typed name; every other key passes through.
	 */
	void initTabletSearchDrug() {
		LogUtils.d(TAG, "Tablet layout - setting search drug fragment");
		mSearchDrugFragment = SearchDrugFragment.newInstance("");
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.searchDrugFragContainer, mSearchDrugFragment).addToBackStack("Patinet_list");
		fragmentTransaction.commit();

		searchDrug = findViewById(R.id.editSearchDrugs);

		searchDrug.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				mSearchDrugFragment.searchAndShowResults(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ImageButton ib = findViewById(R.id.clearSearchText);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchDrug.setText("");
				}
			});
		}

		searchDrug.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == 131){
					checkAndAddDrug();
					return true;
				}
				return false;
			}
		});

		ImageButton addDrug = findViewById(R.id.btnAddDrug);
		addDrug.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndAddDrug();
			}
		});
	}

	/**
	 * Empty text is ignored. Otherwise the typed name becomes a new drug and the field is cleared,
	 * which fires the text watcher with an empty query.
	 */
	void checkAndAddDrug() {
		EditText searchDrug = findViewById(R.id.editSearchDrugs);
		String prodName = searchDrug.getText().toString();
		boolean empty = prodName.isEmpty();
		if (!empty) {
			addNewDrug(prodName);
			searchDrug.setText("");
		}
	}

	/**
	 * Stores only the keys onCreate reads back. The prescription list and editor texts are rebuilt
	 * from the source appointment by setInitialPHRData after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("patient", mPatient);
		outState.putString("slotId", mSlotId);
		outState.putString("patNotes", mNotes);

		//Pass original appointment as arguments
		outState.putString("ORIG_APPO_JSON", origAppoJson);
		outState.putString("APPO_ACTIVITY_MODE", mAppoActivityMode);

		super.onSaveInstanceState(outState);
	}


	/**
	 * Keeps the menu so the print handler can tint its icon later, and tints the print icon white
	 * when the menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_consult, menu);
		mMenu = menu;
		MenuItem item = menu.findItem(R.id.print);
		Drawable icon = item.getIcon();
        Drawable wrappedDrawable = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.white));
		return true;
	}

	/**
	 * Copies the latest editor contents into the fields. A fragment that was never opened, or that
	 * returns null, leaves its field unchanged, so saves send the seeded value in that case.
	 */
	void setModifiedPHRValues() {
        //Get all the lates/modified texts
        mListPres = mAdapter.getData();

        if (mSearchObsFragment != null) {
            if (mSearchObsFragment.getOutput() != null)
                mObsVal = mSearchObsFragment.getOutput();
        }

        if (mSearchNotesFragment != null) {
            if (mSearchNotesFragment.getOutput() != null)
                mNotesVal = mSearchNotesFragment.getOutput();
        }

        if (mSearchHistFragment != null) {
            if (mSearchHistFragment.getOutput() != null)
                mHistoryVal = mSearchHistFragment.getOutput();
        }

        if (mSearchGeneralActivityFragment != null) {
            if (mSearchGeneralActivityFragment.getOutput() != null)
                mGeneral = mSearchGeneralActivityFragment.getOutput();
        }

        if (mDentalFragment != null) {
			List<PatientAppointment.DentalHistory> val = mDentalFragment.getData();
			if (val  != null)
				mDentalHistory = mDentalFragment.getData();
		}
	}

	/**
	 * The EDIT-mode save writes the edits into origAppo and sends it to the server. Success ends
	 * the screen through consultaionCompleted, and an error keeps it open with a message.
	 */
	void modifyAppoToServer() {

		//Make sure latest data is set
		setModifiedPHRValues();

		//Set the changed values
		origAppo.setDrugPrescriptions(mListPres);
		// Observations are always sent as a one-element list. When no case sheet value exists,
		// that element is null.
		List<String> obsList = new ArrayList<String>();
		obsList.add(mObsVal);
		origAppo.setDocObservations(obsList);
		origAppo.setDocNotes(mNotesVal);
		origAppo.setDentalHistory(mDentalHistory);
		origAppo.setImageList(imageList);
		// The consult type is "review" only when the review radio is checked; any other choice, or
		// none, is sent as "consult".
		int selectedId = consultTypeGroup.getCheckedRadioButtonId();
		if (selectedId == R.id.radReview) {
			origAppo.setConsultType("review");
		} else {
			origAppo.setConsultType("consult");
		}

		// The progress dialog shown here is dismissed in both callbacks. Only success leaves the
		// screen.
		Utils.showProgressDialog(this, "Updating Server", "please wait..");
		AppointmentManager am = AppointmentManager.getInstance();
		am.modifyPatAppo(origAppo, new IAsyncResponse<PatientAppointment>() {
			@Override
			public void onResponse(PatientAppointment response) {
				Utils.dismissProgressDialog();
				consultaionCompleted();
			}

			@Override
			public void onError(int errCode, String errMsg) {
				Utils.dismissProgressDialog();
				Toast.makeText(PatientConsultActivity.this, "Consultation update failed : " + errMsg,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Collects every editor value into a new request. Besides building the request, this method
	 * writes history and diagnostics to PatientDb. createHTML calls it too, so printing or
	 * previewing also updates those local records.
	 */
	public UpdateConsultationRequest getUpdateConsultationDetails() {

		//Make sure latest data is set
		setModifiedPHRValues();

		SimpleDateFormat sdfweek = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		Calendar selDate = Calendar.getInstance();

		UpdateConsultationRequest outData = new UpdateConsultationRequest();

		// The consultation is stamped with the current time, not the selected appointment's date.
		// Day, month and year come from the same Calendar, so month is zero-based: March is sent
		// as 2.
		Date consultedTime = selDate.getTime();

		outData.setConsultedTime(consultedTime);

		Doctor doc = LocalStorage.getInstance().getDoctor();
		Doctor.Hospital hosp = LocalStorage.getInstance().getDoctorsHospital();

		outData.setDocId(doc.getDocId());
		outData.setDocName(doc.getName());
		outData.setDocSpeciality(doc.getSpeciality());

		outData.setHospId(hosp.getHospId());
		outData.setHospName(hosp.getName());
		outData.setHospPlace(hosp.getPlace());

		//get TimeRangeId, in case of specific slot, set it accordingly
		if (mTodaysAppo != null) {
			outData.setSlotId(mTodaysAppo.getAppointmentId());
			outData.setTimeRangeId(mTodaysAppo.getTimeRangeId());
		} else {
			// Without an appointment for today the request carries no slot id and the range
			// "00:00-00:00". updateDocAppointmentConfirmationLocally later uses that range to
			// match or create a non-slot appointment.
			outData.setSlotId(null);
			outData.setTimeRangeId("00:00-00:00");
		}

		// Copies the hospital-specific patient id from the first PatHospital whose hospital id
		// equals the doctor's current hospital; no match leaves it unset.
		if ((outData.getHospPatId() == null) || (outData.getHospPatId().isEmpty())) {
			List<Patient.PatHospital> pathosp = mPatient.getHospitals();
			if (pathosp != null) {
				for (Patient.PatHospital ph : pathosp) {
					if (ph.getHospId().equals(hosp.getHospId())) {
						outData.setHospPatId(ph.getHospPatId());
						break;
					}
				}
			}
		}


		outData.setDocAcademic(doc.getAcademic());
		outData.setDocRegnNo(doc.getRegnNo());

		// dayTime is today at 00:00:00. Milliseconds are not cleared, so it carries the current
		// millisecond value.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		outData.setDayTime(c.getTime());


		outData.setPatId(mPatient.getId());
		outData.setPatName(mPatient.getName());
		outData.setPatPhone(mPatient.getPhone());
		outData.setPatGender(mPatient.getGender());
		outData.setPatDOB(mPatient.getDob());
		outData.setPatAddress(mPatient.getAddress());
		outData.setDay(selDate.get(Calendar.DAY_OF_MONTH));
		outData.setMonth(selDate.get(Calendar.MONTH));
		outData.setYear(selDate.get(Calendar.YEAR));
		outData.setLocation(mPatient.getLocation());

		outData.setDrugPrescription(mListPres);
		List<String> obsList = new ArrayList<String>();
		obsList.add(mObsVal);
		outData.setDocObservations(obsList);
		outData.setDocNotes(mNotesVal);
        outData.setDentalHistory(mDentalHistory);
        outData.setImageList(imageList);

        PatientDb db = PatientDb.getInstance();
		//Update history and notes if there are changes
		db.getPatientDocNotes(mPatient.getId());
		// A non-empty history is written to the local patient record and added to the request;
		// empty history sends nothing and leaves the stored value.
		if (!Utils.IsEmpty(mHistoryVal)) {
			db.setPatientDocNotes(mPatient.getId(), mHistoryVal);
			outData.setPatDocNotes(mHistoryVal);
		}

		if (!Utils.IsEmpty(mGeneral)) {
			outData.setGeneralActivity(mGeneral);
		}

        // Diagnostics are sent and stored only when the diagnosis list fragment exists, that is
        // after the diagnosis tab was opened or a diagnosis was picked.
        if (mPatDiagnosticListFragment != null) {
            List<String> updatedItems = mPatDiagnosticListFragment.updatedDiagnosticRecord();
            if (updatedItems != null) {
                outData.setDiagnostics(updatedItems);
				PatientDb.getInstance().setPatientDiagnistics(mPatient.getId(), updatedItems);
				LogUtils.d("Tracer4","Setting in server also . diagnostic string:"+updatedItems.get(0));
            }
        }

		int selectedId = consultTypeGroup.getCheckedRadioButtonId();
		if (selectedId == R.id.radReview) {
			outData.setConsultType("review");
		} else {
			outData.setConsultType("consult");
		}

		outData.setConsultStartTime(consultStartTime);

		return outData;
	}

  /**
   * Confirm, and the preview's confirm action, branch on mode: EDIT updates the original
   * appointment on the server, and every other mode writes the consultation locally.
   */
  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.appointment:
            showBooking();
			return true;
		// After sending the HTML to the printer, the icon is mutated before the gray filter is
		// applied, so the tint changes only this menu's icon instance.
		case R.id.print:
			printPrescription();
			Drawable icon = mMenu.findItem(R.id.print).getIcon();
			if (icon != null) {
				icon.mutate();
				icon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
			}

			return true;
		case R.id.confirm:
			if (mAppoActivityMode.equals("EDIT")) {
				modifyAppoToServer();
			} else {
				updateConsultation();
			}
			return true;
		case android.R.id.home:
			LogUtils.d("Tracer33","on back key");
			onBackPressed();
			return true;

        case R.id.drugTemplates:
				Utils.getAllDrugTemplates(this, null);
            return true;
        // The camera writes to tmp.jpg in the image folder. onActivityResult with
        // CAPTURE_IMAGE_ACTIVITY copies it to a unique name and records that name.
        case R.id.camera:
			Utils.takeImage(this,directoryName+"tmp.jpg");
            return true;
        case R.id.drawing:
            Intent intent = new Intent(this, drawArtActivity.class);
            startActivityForResult(intent, CAPTURE_DRAWING_ACTIVITY);
            return true;
		case R.id.more:
			Utils.handleActions(this, mPatient);
			return true;
        // Lists images as "Image:1" to "Image:n". Choosing "Image:2" splits on ':' to "2", reads
        // imageList index 1, and opens that file's full path in the gallery. With no images the
        // item does nothing.
        case R.id.viewDrawing:
            if (imageList.size() == 0)
                return true;
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.select_dialog_singlechoice);
            for (int i =0;i<imageList.size();i++) {
                arrayAdapter.add("Image:"+(i+1));
                LogUtils.d("Tracer66", "file Name:" + imageList.get(i));
            }
            AlertListDialog.show(this, "FileName", arrayAdapter,
                    new AlertListDialog.OnItemSelectListener() {
                //using inline listener to avoid selection object list at the activity
                @Override
                public void onItemSelected(String strName) {
                    //get position from the string
                    String pos = strName.split(":")[1];
                    int index = Integer.parseInt(pos);
                    strName = imageList.get(index-1);
                    strName =  directoryName+strName;
                    LogUtils.d("Tracer66", "Selected file Name:" + strName);
                    Utils.LaunchGallary(PatientConsultActivity.this,strName);
                }
            });
            return true;
        case R.id.saveDiagHist:
			saveHistAndDiag();
			return true;

		// Fetches lab test templates. The progress dialog is dismissed on both outcomes and
		// nothing else is shown.
		case R.id.labTemplates:
			Utils.showProgressDialog(this,"Sync", "Sync in progress . pl wait.");
			LabManager manager = LabManager.getInstance();
			manager.getLabTestTemplates(new IAsyncResponse() {
				@Override
				public void onResponse(Object response) {
					Utils.dismissProgressDialog();
				}

				@Override
				public void onError(int errCode, String msg) {
					Utils.dismissProgressDialog();
				}
			});
			return true;
		case R.id.csTemplates:
			getAllObs();
			return true;
		case R.id.patNoteTemplates:
			getAllNotes();
    		return true;
        // Builds the prescription HTML and hands it to previewPrescription with the patient's
        // phone. Confirming there saves exactly as the confirm item does.
        case R.id.whatsapp:
			String html = createHTML();
			previewPrescription(html, mPatient.getPhone());
            return true;
        case R.id.refresh:
        		// Refresh pharma stock availability
				Utils.getPharmaAvailableStock(this);
		// Reruns the pharmacy stock refresh also made in onCreate.
		return true;

		case R.id.pharmaSales:
			showPharmaSalesDetails();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Opens the booking screen for the logged-in doctor, passing name, speciality and id as
	 * extras.
	 */
	void showBooking() {
		Doctor doc = LocalStorage.getInstance().getDoctor();
		Intent intent = new Intent(this, BookMainActivity.class);
		intent.putExtra("drname", doc.getName());
		intent.putExtra("drspl", doc.getSpeciality());
		intent.putExtra("drid", doc.getDocId());
		startActivity(intent);
	}

	/**
	 * Sends history and diagnosis straight to the server without saving the consultation. History
	 * comes from the editor if it was opened, else the stored value, and diagnosis is null when
	 * the diagnosis list never existed. The dialog is shown after the request starts; the
	 * callbacks dismiss it, and success closes the screen without setting a result.
	 */
	void saveHistAndDiag() {
    	String hist = mHistoryVal;
		if ((mSearchHistFragment != null) && (mSearchHistFragment.getOutput() != null))
			hist = mSearchHistFragment.getOutput();

		List<String> diagnosis = null;
        if (mPatDiagnosticListFragment != null) {
			diagnosis = mPatDiagnosticListFragment.updatedDiagnosticRecord();
		}
		UserProfileManager.getInstance().setPatientDiagAndHist(mPatient.getId(),
				hist, diagnosis, new IAsyncResponse() {
					@Override
					public void onResponse(Object response) {
						Utils.dismissProgressDialog();
						finish();
					}

					@Override
					public void onError(int errCode, String msg) {
						Utils.dismissProgressDialog();
						Toast.makeText(PatientConsultActivity.this, "Error receiving notes : "+msg, Toast.LENGTH_LONG).show();
					}
				});
		Utils.dismissProgressDialog();
		Utils.showProgressDialog(PatientConsultActivity.this,
				"Saving ..", "Diagnosis and Discussion . pl wait..");
	}

	/**
	 * Builds the printable prescription from a fresh request, so the same side effects as saving
	 * details apply. Only the first observation is printed, and print type 1 is always used.
	 */
	String createHTML() {
		Doctor doc = LocalStorage.getInstance().getDoctor();
		UpdateConsultationRequest concData = getUpdateConsultationDetails();
		PrescriptionPrintBuilder ppBuilder = new PrescriptionPrintBuilder(this);
		String ostr = "";
		if (concData.getDocObservations().size() > 0 )
			ostr = concData.getDocObservations().get(0);
		List<PatientAppointment.DentalHistory> DHistory = concData.getDentalHistory();
		if (DHistory  == null || DHistory .size() == 0) {
			LogUtils.d("Tracer121", "dental history is not present:");
		}
		  ppBuilder.setPatient(mPatient).setHosp(concData.getHospId()).setHospPatId(concData.getHospPatId())
                .setDrugList(concData.getDrugPrescription()).setNotes(concData.getDocNotes())
				.setObserv(ostr).setTime(concData.getConsultedTime())
				.setprintType(1).setDoctor(doc).setDentalHist(DHistory);
		String html = ppBuilder.prescriptionHTML();
		LogUtils.d("TRACER676", " OBS : " + ostr);
		LogUtils.d("TRACER676", " HTML : " + html);
		return html;
	}
	/**
	 * The Runnable is the "CONFIRM" action of the PDF preview; it saves by mode, the same way the
	 * confirm menu item does.
	 */
	void previewPrescription(String html, String phone) {

		Utils.makeHTMLToPDF(this, html, phone, "CONFIRM", new Runnable() {
			@Override
			public void run() {
				if (mAppoActivityMode.equals("EDIT")) {
					modifyAppoToServer();
				} else {
					updateConsultation();
				}
			}
		});
	}

	/**
	 * Prints the same HTML that the preview uses.
	 */
	private void printPrescription() {
		String html = createHTML();

		HTMLPrinter printer= new HTMLPrinter(this);
		printer.print(html);
	}


	/**
	 * Maps one doctor-appointment cursor row to an object. Dates use "yyyy-MM-dd" and times
	 * "yyyy-MM-dd HH:mm:ss". Null columns are skipped, and parse failures only log and leave that
	 * field unset. With populateSlots true, the row's patient columns fill one Slot, and
	 * drs_is_non_slot equal to 1 marks the appointment as non-slot.
	 */
	DoctorAppointment getDocAppointment(Cursor cursor, boolean populateSlots) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat fullsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DoctorAppointment docAppo = new DoctorAppointment();
		docAppo.setHospId(cursor.getString(cursor.getColumnIndex("drs_hosp")));
		docAppo.setDay(cursor.getInt(cursor.getColumnIndex("drs_day")));
		docAppo.setMonth(cursor.getInt(cursor.getColumnIndex("drs_month")));
		docAppo.setYear(cursor.getInt(cursor.getColumnIndex("drs_year")));
		docAppo.setHospName(cursor.getString(cursor.getColumnIndex("drs_hosp_name")));
		docAppo.setHospPlace(cursor.getString(cursor.getColumnIndex("drs_hosp_place")));

		docAppo.setDocId(cursor.getString(cursor.getColumnIndex("drs_doc_id")));
		docAppo.setDocName(cursor.getString(cursor.getColumnIndex("drs_doc_name")));
		docAppo.setDocSpeciality(cursor.getString(cursor.getColumnIndex("drs_doc_spl")));

		try {
			docAppo.setAppoDate(sdf.parse(cursor.getString(cursor.getColumnIndex("drs_date"))));
		} catch (ParseException e) {
			LogUtils.e(TAG, "Parsing ISO8601 datetime failed " + e);
		}

		String dateStr;
		if (!cursor.isNull(cursor.getColumnIndex("drs_from_date"))) {
			dateStr = cursor.getString(cursor.getColumnIndex("drs_from_date"));
			try {
				docAppo.setTimeFrom(fullsdf.parse(dateStr));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (!cursor.isNull(cursor.getColumnIndex("drs_to_date"))) {
			dateStr = cursor.getString(cursor.getColumnIndex("drs_to_date"));
			try {
				docAppo.setTimeTo(fullsdf.parse(dateStr));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		docAppo.setMessage(cursor.getString(cursor.getColumnIndex("drs_msg")));
		int isNonSlot = cursor.getInt(cursor.getColumnIndex("drs_is_non_slot"));
		docAppo.setNonSlot(isNonSlot == 1);
		docAppo.setTimeRangeId(cursor.getString(cursor.getColumnIndex("drs_time_range")));

		if (populateSlots) {
			DoctorAppointment.Slot s = new DoctorAppointment.Slot();
			docAppo.getSlots().add(s);
			s.setPatId(cursor.getString(cursor.getColumnIndex("drs_pat_id")));
			s.setPatName(cursor.getString(cursor.getColumnIndex("drs_pat_name")));
			s.setPatPhone(cursor.getString(cursor.getColumnIndex("drs_pat_phone")));
			s.setPatAddress(cursor.getString(cursor.getColumnIndex("drs_pat_addr")));
			s.setPatGender(cursor.getString(cursor.getColumnIndex("drs_pat_gend")));
			s.setHospPatId( cursor.getString(cursor.getColumnIndex("drs_pat_hosp_id")));
			s.setPatNotes(cursor.getString(cursor.getColumnIndex("drs_pat_notes")));
			s.setStatus(cursor.getString(cursor.getColumnIndex("drs_status")));
			s.setConsultType(cursor.getString(cursor.getColumnIndex("drs_cons_type")));
			s.setSlotNum(cursor.getInt(cursor.getColumnIndex("drs_num")));
			s.setId(cursor.getString(cursor.getColumnIndex("drs_id")));

			if (!cursor.isNull(cursor.getColumnIndex("drs_pat_dob"))) {
				dateStr = cursor.getString(cursor.getColumnIndex("drs_pat_dob"));
				try {
					s.setPatDOB(sdf.parse(dateStr));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if (!cursor.isNull(cursor.getColumnIndex("drs_cons_time"))) {
				dateStr = cursor.getString(cursor.getColumnIndex("drs_cons_time"));
				try {
					s.setConsultedTime(fullsdf.parse(dateStr));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if (!cursor.isNull(cursor.getColumnIndex("drs_schd_time"))) {
				dateStr = cursor.getString(cursor.getColumnIndex("drs_schd_time"));
				try {
					s.setScheduledTime(fullsdf.parse(dateStr));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if (!cursor.isNull(cursor.getColumnIndex("drs_arr_time"))) {
				dateStr = cursor.getString(cursor.getColumnIndex("drs_arr_time"));
				try {
					s.setArrivalTime(fullsdf.parse(dateStr));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return docAppo;
	}


	/**
	 * Records the consultation in the doctor's local schedule in one of three ways. If a row
	 * exists for this patient, its slot is marked consulted. Otherwise, if an appointment exists
	 * for that day, doctor, hospital and time range, a new consulted slot is added for the
	 * patient. If neither exists, CreateAndupdateDocAppointment creates a non-slot appointment.
	 * cursor1 is opened only in the fallback branch and closed there.
	 */
	void updateDocAppointmentConfirmationLocally(UpdateConsultationRequest concData) {

		PatientDb db = PatientDb.getInstance();
		Cursor cursor = db.getDocAppo(concData.getConsultedTime(),
				concData.getDocId(), concData.getHospId(),
				concData.getTimeRangeId(),
				concData.getPatId());
		if (cursor.moveToFirst()) {
			DoctorAppointment docAppo = getDocAppointment(cursor, true);
			DoctorAppointment.Slot s = docAppo.getSlots().get(0);
			s.setConsultType(concData.getConsultType());
			s.setConsultedTime(concData.getConsultedTime());
			s.setStatus("consulted");
			db.updateDocAppo(docAppo, false);
		} else {
			Cursor cursor1 = db.getDocAppo(concData.getConsultedTime(),
					concData.getDocId(), concData.getHospId(),
					concData.getTimeRangeId());
			if (cursor1.moveToFirst()) {
				DoctorAppointment docAppo = getDocAppointment(cursor1, false);
				DoctorAppointment.Slot s = new DoctorAppointment.Slot();
				s.setPatId(concData.getPatId());
				s.setPatAddress(concData.getPatAddress());
				s.setPatDOB(concData.getPatDOB());
				s.setPatGender(concData.getPatGender());
				s.setPatName(concData.getPatName());
				s.setPatPhone(concData.getPatPhone());
				s.setConsultType(concData.getConsultType());
				s.setConsultedTime(concData.getConsultedTime());
				s.setStatus("consulted");

				// The hospital-specific id is taken from the patient held in LocalStorage, not
				// from mPatient.
				Patient p = LocalStorage.getInstance().getPatient();
				List<Patient.PatHospital> phospitals = p.getHospitals();
				if ((phospitals != null) && (phospitals.size() > 0)) {
					for (Patient.PatHospital ph: phospitals) {
						if (ph.getHospId().equals(concData.getHospId())) {
							s.setHospPatId(ph.getHospPatId());
							break;
						}
					}
				}

				docAppo.getSlots().add(s);
				db.updateDocAppo(docAppo, false);
			} else {
				CreateAndupdateDocAppointment(concData);
			}
			cursor1.close();
		}
		cursor.close();
	}



    /**
     * Builds a non-slot appointment for the consultation date with range "00:00-00:00" and one
     * consulted slot, then stores it with the insert flag true. Date.getYear counts years since
     * 1900, hence the +1900, and getMonth is zero-based, as in the request. Address, birth date,
     * gender and hospital id come from the patient in LocalStorage; the local variable hides the
     * mPatient field.
     */
    void CreateAndupdateDocAppointment(UpdateConsultationRequest concData) {

		Date selDate = concData.getConsultedTime();
		DoctorAppointment docAppo = new DoctorAppointment();
		docAppo.setDay(selDate.getDate());
		docAppo.setMonth(selDate.getMonth());
		docAppo.setYear(selDate.getYear()+1900);
		docAppo.setAppoDate(concData.getConsultedTime());
		Doctor doc = LocalStorage.getInstance().getDoctor();
		Doctor.Hospital hosp = LocalStorage.getInstance().getDoctorsHospital();
		String name = concData.getPatName();
		LogUtils.d("Tracer772"," Hops "+hosp.getName()+ " Pat Name  "+name);


		docAppo.setHospId(hosp.getHospId());
		docAppo.setHospName(hosp.getName());
		docAppo.setHospPlace(hosp.getPlace());
		docAppo.setTimeRangeId("00:00-00:00");

		docAppo.setNonSlot(true);
		//add an slot
		DoctorAppointment.Slot s = new DoctorAppointment.Slot();
		docAppo.getSlots().add(s);
		s.setConsultedTime(concData.getConsultedTime());
		s.setPatId(concData.getPatId());
		s.setPatName(concData.getPatName());
		s.setPatPhone(concData.getPatPhone());
		s.setConsultType(concData.getConsultType());
		Patient mPatient = LocalStorage.getInstance().getPatient();
		s.setPatAddress(mPatient.getAddress());
		s.setPatDOB(mPatient.getDob());
		s.setPatGender(mPatient.getGender());
		s.setStatus("consulted");

		List<Patient.PatHospital> phospitals = mPatient.getHospitals();
		if ((phospitals != null) && (phospitals.size() > 0)) {
			for (Patient.PatHospital ph: phospitals) {
				if (ph.getHospId().equals(hosp.getHospId())) {
					s.setHospPatId(ph.getHospPatId());
					break;
				}
			}
		}

		final Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
				.create();

		PatientDb db = PatientDb.getInstance();
		db.updateDocAppo(docAppo, true);	//Adding Non slot docAppo
		LogUtils.d(TAG, "Added " + gson.toJson(docAppo));
	}

	/**
	 * Queues pending patient appointments for upload through AppointmentSyncService and returns
	 * the patient and slot id to the caller under "patient" and "slotID". It then closes the
	 * screen; it is reached after a successful EDIT update or after the local write task finishes.
	 */
	void consultaionCompleted() {
		Utils.dismissProgressDialog();
		Intent intent = new Intent(this, AppointmentSyncService.class);
		intent.putExtra("action", "SYNC_PENDING_PAT_APPOS");
		startService(intent);
		Toast.makeText(PatientConsultActivity.this, "Consultation update success",
				Toast.LENGTH_LONG).show();
		Intent outInt = new Intent();
		outInt.putExtra("patient", mPatient);
		outInt.putExtra("slotID", mSlotId);
		setResult(RESULT_OK, outInt);
		finish();
	}

	/**
	 * Runs on the AsyncTask's background thread. It finds or creates today's patient appointment
	 * using a midnight key date, overwrites its fields from the request, and stores it as JSON
	 * together with a one-element JSON list holding the request. It then updates the doctor's
	 * schedule. Dental history replaces the stored one only when it is non-null.
	 */
	void updatePatientConfirmationLocally(UpdateConsultationRequest concData) {

		final Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
				.create();
		// The key date is built from the request's day and zero-based month plus the year from the
		// consulted time. Hours, minutes and seconds are zeroed to match the midnight date used by
		// the getPatAppo lookup.
		int selectedYear = concData.getConsultedTime().getYear()+1900;
		Calendar selDate = Calendar.getInstance();
		selDate.set(Calendar.DATE, concData.getDay());
		selDate.set(Calendar.MONTH, concData.getMonth());
		selDate.set(Calendar.YEAR, selectedYear);
		selDate.set(Calendar.HOUR_OF_DAY, 0);
		selDate.set(Calendar.MINUTE, 0);
		selDate.set(Calendar.SECOND, 0);

		PatientDb db = PatientDb.getInstance();
		PatientAppointment patAppo = db.getPatAppo(concData.getPatId(),
				concData.getDocId(), concData.getHospId(),
				selDate.getTime());
		if (patAppo == null) {
			patAppo = new PatientAppointment();
		}
		patAppo.setYear(selectedYear);
		patAppo.setMonth(concData.getConsultedTime().getMonth());
		patAppo.setDay(concData.getConsultedTime().getDate());
		patAppo.setTimeRangeId(concData.getTimeRangeId());
		patAppo.setPatId(concData.getPatId());
		patAppo.setLocation(concData.getLocation());

		patAppo.setDocId(concData.getDocId());
		patAppo.setDocName(concData.getDocName());
		patAppo.setDocSpeciality(concData.getDocSpeciality());

		patAppo.setIsDeleted(false);

		patAppo.setHospId(concData.getHospId());
		patAppo.setHospName(concData.getHospName());
		patAppo.setHospPlace(concData.getHospPlace());
		patAppo.setStatus("consulted");
		patAppo.setConsultType(concData.getConsultType());
		patAppo.setConsultedTime(concData.getConsultedTime());
		patAppo.setDrugPrescriptions(concData.getDrugPrescription());
		patAppo.setDocObservations(concData.getDocObservations());
		patAppo.setDocNotes(concData.getDocNotes());
		patAppo.setImageList(concData.getImageList());
		if (concData.getDentalHistory() != null)
			patAppo.setDentalHistory(concData.getDentalHistory());
		String patAppoJson = gson.toJson(patAppo);

		List<UpdateConsultationRequest> concData1 = new ArrayList<>();
		concData1.add(concData);
		String concJson = gson.toJson(concData1);
		db.updatePatAppo(concData.getPatId(), concData.getDocId(),
				concData.getHospId(), patAppoJson, selDate.getTime(), concJson);
		updateDocAppointmentConfirmationLocally(concData);

		LogUtils.d(TAG, "Added the consultastion detail to local");
	}

	/**
	 * AsyncTask.execute runs onPreExecute at once on this thread, so the details are gathered
	 * before the progress dialog appears. onPostExecute runs later on the main thread and calls
	 * consultaionCompleted, which dismisses it.
	 */
	private void updateConsultation() {

        new LocalDBUpdateConfReadTask().execute();
        Utils.dismissProgressDialog();
		Utils.showProgressDialog(this, "Updating...", "Updating consultation details...");
	}

	/**
	 * On tablets, Back first closes an open inline schedule editor and returns to the drug search
	 * without asking. Otherwise a dialog offers SAVE or IGNORE; IGNORE closes the screen without
	 * saving or setting a result.
	 */
	@Override
	public void onBackPressed() {
	    if (mIsTwoPane) {
            if (drugScheduleContainer.getVisibility() == View.VISIBLE) {
                drugScheduleContainer.setVisibility(View.GONE);
                drugSearchListContainer.setVisibility(View.VISIBLE);
                mFab.setVisibility(View.INVISIBLE);
                searchDrug.requestFocus();
                return;
            }
        }
		// The SAVE choice saves as confirm does: EDIT modifies the original appointment.
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("CHANGES NOT SAVED. SAVE NOW?");
		adb.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mAppoActivityMode.equals("EDIT")) {
					modifyAppoToServer();
				} else {
					updateConsultation();
				}
			}
		});
		adb.setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				PatientConsultActivity.this.finish();
			}
		});
		adb.show();
	}

	/**
	 * Registered in onResume and removed in onPause, so the receiver is active only while the
	 * screen is in front and is never registered twice.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard(null);
		registerReceiver(syncFinishedReceiver, new IntentFilter("ACTION_PAT_APPO_SYNC_FINISHED"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(syncFinishedReceiver);
	}

	/**
	 * Handles the "ACTION_PAT_APPO_SYNC_FINISHED" broadcast. A status of 0 with a credit between 1
	 * and 499 shows a low-balance toast; for example, 120 shows "Low credit balance 120", and 500
	 * shows nothing. Otherwise error codes 9000 and 8100 go to ErrorUtils, and any other code is
	 * only logged. Missing extras default to status 1 and -1 values.
	 */
	private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.d(TAG, "Sync finished received from local broadcast");
			int status = intent.getIntExtra("status", 1);
			int credit = intent.getIntExtra("credit", -1);
			int error = intent.getIntExtra("errCode", -1);
			String errMsg = intent.getStringExtra("errMsg");
			LogUtils.d(TAG, "Error " + error + " - " + errMsg);
			if (status == 0 && credit > 0 && credit < 500) {
				Toast.makeText(PatientConsultActivity.this,
						"Low credit balance " + credit, Toast.LENGTH_SHORT).show();
			} else if (error == 9000 || error == 8100) {
				ErrorUtils.handleError(PatientConsultActivity.this, error, errMsg,
						"Syncing local data to server failed; Try again later");
			}

		}
	};

	
	/**
	 * Uses the given view's window token, or the focused view when null. With nothing focused, the
	 * call does nothing.
	 */
	private void hideKeyboard(View view) {
		View focussedView;
		if (view != null)
			focussedView = view;
		else
			focussedView = this.getCurrentFocus();

		if (focussedView != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focussedView.getWindowToken(), 0);
		}
	}


	/**
	 * Creates a tablet-type drug with one default schedule: "1-0-0", daily count 1, 30 days
	 * described as "1 month", total 0, guide "NA". The drug is saved locally and queued to the
	 * server as a one-drug template under its own name, then appended to the list.
	 */
	void addNewDrug(String prodName) {
		DrugDetails dd = new DrugDetails();
		dd.setName(prodName);
		dd.setDrugType("tablet"); //default is tablet

		List<DrugDetails.Schedule> sList = new ArrayList<DrugDetails.Schedule>();
		DrugDetails.Schedule ss = new DrugDetails.Schedule();
		ss.setDuration("1 month");
		ss.setGuide("NA");
		ss.setFrequency("1-0-0");
		ss.setDailyCount(1f);
		ss.setTotalCount(0);
		ss.setDays(30);
		sList.add(ss);
		dd.setSchedule(sList);

		DrugRef dr = new DrugRef();
		dr.setRefName(prodName);
		List<DrugDetails> drugs = new ArrayList<DrugDetails>();
		drugs.add(dd);
		dr.setDrugs(drugs);

		PatientDb.getInstance().updateDrugRef(dr);
		addDrugToServer(dr);

		mAdapter.addData(dd);
		scrollPrescListViewToBottom();
	}

	/**
	 * Hands the DrugRef to DrugSyncService with action "ADD_DRUG"; the upload happens in that
	 * service.
	 */
	void addDrugToServer(DrugRef dr) {
		Intent intent = new Intent(this, DrugSyncService.class);
		intent.putExtra("action", "ADD_DRUG");
		intent.putExtra("DRUG_DETAILS", dr);
		startService(intent);

	}

	@Override
	public void onDrugSearchResult(DrugRef dr, boolean isSearch) {
		List<DrugDetails> drugs = dr.getDrugs();
		for (DrugDetails d : drugs) {
			mAdapter.addData(d);
		}

		scrollPrescListViewToBottom();

		if (mIsTwoPane) {
			searchDrug.setText("");
			searchDrug.requestFocus();
		}
	}

	@Override
	public void onPrescriptionAdded(Prescription p) {

	}

	@Override
	public void onPrescriptionUpdated(Prescription p) {

	}

	@Override
	public void onPrescriptionSearch(String searchString) {

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADD_DRUG && resultCode == RESULT_OK) {
			DrugRef dr = data.getParcelableExtra("prescription");
			List<DrugDetails> drugs = dr.getDrugs();
			for (DrugDetails d : drugs) {
				mAdapter.addData(d);
			}

			scrollPrescListViewToBottom();
		} else if (requestCode == EDIT_DRUG && resultCode == RESULT_OK) {
			int pos = data.getIntExtra("position", -1);
			if (pos != -1) {
				DrugRef dr = data.getParcelableExtra("prescription");
				List<DrugDetails> drugs = dr.getDrugs();
				mAdapter.setDataAt(drugs.get(0), pos);
			}
		}else if (requestCode == UPDATE_NOTES && resultCode == RESULT_OK) {
            mDocNotes = data.getStringExtra("notes");
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY && resultCode == RESULT_OK) {
            String fName = mPatient.getId()+new Date().getTime()+".jpg";
			imageList.add(fName);
            LogUtils.d("Tracer66", "file Name added After Image Capture:" + fName);
			Utils.savebitmap(directoryName+"tmp.jpg",directoryName + fName);
		} else if (requestCode == CAPTURE_DRAWING_ACTIVITY && resultCode == RESULT_OK) {
			String fName = data.getStringExtra("FileName");
            LogUtils.d("Tracer66", "file Name added After Drawing:" + fName);
			imageList.add(fName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hides every top-level panel so the caller can show exactly one. Each field is null-checked
	 * because some containers exist only on tablets or when their tracker is enabled.
	 */
	void disableAll() {
		if (searchHistFragContainer != null)
			searchHistFragContainer.setVisibility(View.GONE);
		if (searchGeneralActivityFragContainer != null)
			searchGeneralActivityFragContainer.setVisibility(View.GONE);
		if (searchNotesFragContainer != null)
			searchNotesFragContainer.setVisibility(View.GONE);
		if (searchObsFragContainer != null)
			searchObsFragContainer.setVisibility(View.GONE);
		if (drugListContainer != null)
			drugListContainer.setVisibility(View.GONE);
		if (vitalDetailsContainer != null)
            vitalDetailsContainer.setVisibility(View.GONE);
        if (diagnosticTemplateSearchContainer != null)
            diagnosticTemplateSearchContainer.setVisibility(View.GONE);
        if (patDiagnosticListContainer != null)
            patDiagnosticListContainer.setVisibility(View.GONE);
        if (labTestsubTab != null)
            labTestsubTab.setVisibility(View.GONE);
        if (LabTestViewContainer != null)
            LabTestViewContainer.setVisibility(View.GONE);
        if (LabTestAddContainer != null)
            LabTestAddContainer.setVisibility(View.GONE);
			if (vaccinationContainer != null) {
				vaccinationContainer.setVisibility(View.GONE);
			}
			if (dentalContainer != null) {
				dentalContainer.setVisibility(View.GONE);
			}
	}

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
		LogUtils.d("namaz", "Tab position selected " + tab.getPosition());
		mFab.setVisibility(View.INVISIBLE);

		String tabText = tab.getText().toString();
		switch (tabText) {
			case CASE_SHEET_TAB:
				configureOBS();
				break;
			case LAB_TEST_TAB:
				configureTestsViewTab();
				break;
			case PATIENT_NOTE_TAB:
				configureNotes();
				break;
			case GENERAL_ACTIVITY_TAB:
				configureGeneralActivityTracker();
				break;
			case HISTORY_TAB:
				 configureHistory();
				break;
			case PRESCRIPTION_TAB:
				View focussedView = this.getCurrentFocus();
				if(focussedView != null){
					hideKeyboard(focussedView);
				}
				if (!mIsTwoPane || drugScheduleContainer.getVisibility() == View.VISIBLE)
					mFab.setVisibility(View.VISIBLE);
				disableAll();
				drugListContainer.setVisibility(View.VISIBLE);
				if (mIsTwoPane)
					searchDrug.requestFocus();
				else
					listPresc.requestFocus();
				hideKeyboard(null);
				break;
            case VITALS_TAB:
                configureVitalsTab();
                break;
			case VACCINATION_TAB:
				configureVaccinationTracker();
				break;

			case DENTAL_TAB:
				configureDentalTracker();
				break;
            case DIAGNOSIS_TAB:
                configureDiagnostics();
                break;
			default:
			LogUtils.e("namaz", "wrong position of tab ");
            }
	}

    /**
     * A new vitals fragment is created on every selection, so it reloads each time the tab is
     * shown.
     */
    void configureVitalsTab() {
        disableAll();
        vitalDetailsContainer.setVisibility(View.VISIBLE);
        mVitalSignFragment = VitalSignFragment.newInstance("");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.vitalDetailsContainer, mVitalSignFragment).addToBackStack("Patinet_list");
        fragmentTransaction.commit();
    }

	/**
	 * The dental fragment is rebuilt on each selection from mDentalHistory serialised with the
	 * shared gson; with no history it receives null.
	 */
	void configureDentalTracker() {
		disableAll();
		dentalContainer.setVisibility(View.VISIBLE);

		String dh = null;
		if (mDentalHistory != null) {
			dh = gson.toJson(mDentalHistory);
		}
		mDentalFragment = DentalFragment.newInstance(mPatient.getId(), dh);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.dentalContainer, mDentalFragment).addToBackStack("Patinet_list");
		fragmentTransaction.commit();
	}

	/**
	 * A new vaccination fragment is created on every selection with the patient id.
	 */
	void configureVaccinationTracker() {
		disableAll();
		vaccinationContainer.setVisibility(View.VISIBLE);
		mVaccinationFragment = VaccinationFragment.newInstance(mPatient.getId());
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.vaccinationContainer, mVaccinationFragment).addToBackStack("Patinet_list");
		fragmentTransaction.commit();
	}

    /**
     * The patient's diagnosis list is created once and seeded from the local patient record,
     * falling back to mPatient when none exists. The template search fragment is replaced on each
     * selection. Tablets show both panes; phones show only the list.
     */
    void configureDiagnostics() {
        disableAll();
        patDiagnosticListContainer.setVisibility(View.VISIBLE);

		if (mIsTwoPane)
			diagnosticTemplateSearchContainer.setVisibility(View.VISIBLE);
		else
			diagnosticTemplateSearchContainer.setVisibility(View.GONE);

        if (mPatDiagnosticListFragment == null) {
            mPatDiagnosticListFragment =  PatDiagnosticListFragment.newInstance(mPatient.getId());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.patDiagnosticListContainer, mPatDiagnosticListFragment).addToBackStack("Patinet_list");
            fragmentTransaction.commit();

            PatientDb pdb = PatientDb.getInstance();
            Patient pLocal = pdb.getPatientById(mPatient.getId());
            mPatDiagnosticListFragment.loadInitialData(pLocal != null ? pLocal.getDiagnostics() : mPatient.getDiagnostics());

            LogUtils.d("Tracer4","Created fragment. Load data called:");
        }
        searchDiagnosticTemplateFragment = SearchDiagnosticTemplateFragment.newInstance("");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.diagnosticTemplateSearchContainer, searchDiagnosticTemplateFragment).addToBackStack("Patinet_list");
        fragmentTransaction.commit();
    }

    @Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	/**
	 * Reselecting a tab rebuilds its panel, as in the default-tab selection at startup.
	 */
	@Override
    public void onTabReselected(TabLayout.Tab tab) {
		//re select will call the select again
        onTabSelected(tab);
    }

	/**
	 * Fetches sales for the patient held in LocalStorage, not mPatient, and shows them in a
	 * dialog; errors show nothing.
	 */
	void showPharmaSalesDetails() {
		Patient patient = LocalStorage.getInstance().getPatient();
		String patId = patient.getId();
		AppointmentManager.getInstance().getPharmaSalesForPatient(patId,
				new IAsyncResponse<List<PharmaSales>>() {
					@Override
					public void onResponse(List<PharmaSales> response) {
						SalesDialog(response);
					}

					@Override
					public void onError(int errCode, String errMsg) {

					}
				});
	}

	/**
	 * Shows the sales HTML in a WebView inside a plain dialog, loaded with a null base URL.
	 */
	void SalesDialog(List<PharmaSales> salesList) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View genView = inflater.inflate(R.layout.webview_gen, null);
		adb.setView(genView);

		WebView details = genView.findViewById(R.id.details);
		details.loadDataWithBaseURL(null, webData(salesList), "text/html", "UTF-8", null);
		adb.show();
	}

	/**
	 * Renders one bordered table per sale. The caption holds the date, bill number, rounded total
	 * in red and the doctor's name, followed by header cells and one row per drug. Money is
	 * formatted with two decimals in the default locale, and the whole body is wrapped in an FS
	 * element styled to 70% font size. Example: a total of 249.6 is shown as 250. An empty list
	 * yields an empty body.
	 */
	String webData(List<PharmaSales> salesList) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		int zoom = 70;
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
				"FS {\n"+
				"font-size:"+zoom+"%; ;\n"+
				"}"+
				"</style>\n" +
				"</head>\n" +
				"<body><FS>");
		
		for (PharmaSales puchase: salesList) {
			sb.append("<table style=\"width:100%\">\n  <caption>");
			sb.append("\nDate:"+Utils.sdfformat(sdf, puchase.getPurchaseDate()));
			sb.append("\n&nbsp; &nbsp;BillNo:"+puchase.getBillId());
			sb.append("\n&nbsp; &nbsp; <b> <font color=\"red\"> Amount: "+Math.round(puchase.getTotalBillAmount())+"</b></font>");
			sb.append("\n&nbsp; &nbsp;  "+ Utils.ToUpperCase(puchase.getDocName()));
			sb.append("<th>Name</th>\n");
			sb.append("<th>MFR</th>\n");
			sb.append("<th>Qty</th>\n");
			sb.append("<th>Amount</th>\n");
			sb.append("<th>Discount</th>\n");
			sb.append("<th>MFD</th>\n");
			sb.append("<th>EXP</th>\n");
			sb.append("<th>MRP</th>\n");
			sb.append("<th>RP</th>\n");
			sb.append("<th>IGST</th>\n");
			sb.append("<th>CGST</th>\n");
			sb.append("<th>SGST</th>\n");
			sb.append("<th>GST</th>\n");
			List<PharmaSales.PharmaSaleDrugs> drug = puchase.getDrugList();
			for (PharmaSales.PharmaSaleDrugs d: drug) {
				sb.append("<tr>");
				sb.append("<td>"+d.getMedicineName() + "</td> \n");
				sb.append("<td>"+d.getManuf() + "</td> \n");
				sb.append("<td>"+d.getPurchasedQty() + "</td> \n");
				sb.append("<td>"+String.format("%.2f",d.getTotalAmount()) + "</td> \n");
				sb.append("<td>"+String.format("%.2f",d.getDiscount()) + "</td> \n");
				sb.append("<td>"+Utils.sdfformat(sdf, d.getManufactureredDate()) + "</td> \n");
				sb.append("<td>"+Utils.sdfformat(sdf, d.getExpiryDate()) + "</td> \n");
				sb.append("<td>"+String.format("%.2f",d.getMRP()) + "</td> \n");
				sb.append("<td>"+String.format("%.2f",d.getRP()) + "</td> \n");
				sb.append("<td>"+d.getIgst() + "</td> \n");
				sb.append("<td>"+d.getCgst() + "</td> \n");
				sb.append("<td>"+d.getSgst() + "</td> \n");
				sb.append("<td>"+d.getGst() + "</td> \n");
				sb.append("</tr>");
			}
			sb.append("</table><br>\n");
		}
		sb.append("</FS></body></html>");
		return sb.toString();
	}
		
	/**
	 * Clears the last observation sync time and downloads the doctor's full observation list. Each
	 * entry is added to PatientDb with flag 1; the dialog closes on both success and error.
	 */
	void getAllObs() {

		Doctor doctor = LocalStorage.getInstance().getDoctor();

		LogUtils.d(TAG, "Getting obs list from server");
		LocalStorage.getInstance().setLastObsSyncTime(null);

		Utils.showProgressDialog(this, "Loading..", "please wait..");
        DrugManager drugManager = DrugManager.getInstance();
        drugManager.getObservations(doctor.getDocId(), new IAsyncResponse() {
			@Override
			public void onResponse(Object response) {
				List<String> obsData = (List) response;
				LogUtils.d(TAG, "Received obs list from server");

				if (obsData != null) {
					LogUtils.d(TAG, "Received obs list from server, total: " + obsData.size());
					LogUtils.d(TAG, "Before inserting data to Database");
					PatientDb db = PatientDb.getInstance();
					for (String str : obsData) {
						db.addObservation(str, 1);
						LogUtils.d("Tracer77777",str);
					}
				}
				Utils.dismissProgressDialog();
			}

			@Override
			public void onError(int errCode, String errMsg) {
				LogUtils.e(TAG, "Error: " + errMsg);
				Utils.dismissProgressDialog();
			}
		});
	}

	/**
	 * Same flow as getAllObs for patient notes: clears the notes sync time, downloads them, and
	 * adds each with flag 1.
	 */
	void getAllNotes() {
		Doctor doctor = LocalStorage.getInstance().getDoctor();

		LogUtils.d(TAG, "Getting notes list from server");
		Utils.showProgressDialog(this, "Loading..", "please wait..");

		LocalStorage.getInstance().setLastNotesSyncTime(null);
		DrugManager drugManager = DrugManager.getInstance();
		drugManager.getPatientNotes(doctor.getDocId(), new IAsyncResponse() {
			@Override
			public void onResponse(Object response) {
				List<String> obsData = (List) response;
				LogUtils.d(TAG, "Received notes list from server");

				if (obsData != null) {
					LogUtils.d(TAG, "Received notes list from server, total: " + obsData.size());
					LogUtils.d(TAG, "Before inserting data to Database");
					PatientDb db = PatientDb.getInstance();
					for (String str : obsData) {
						db.addPatientNotes(str, 1);
					}
					LogUtils.d("Tracer77777", "After inserting data to Database");
				}
				Utils.dismissProgressDialog();
			}

			@Override
			public void onError(int errCode, String errMsg) {
				LogUtils.e(TAG, "Error: " + errMsg);
				Utils.dismissProgressDialog();
			}
		});


	}

    /**
     * Gathers the consultation on the main thread and writes it to the local database off the
     * main thread, then finishes the screen on the main thread.
     */
    class LocalDBUpdateConfReadTask extends AsyncTask {

        /**
         * Filled in onPreExecute on the main thread and read in doInBackground; AsyncTask makes
         * the value visible across that thread handoff.
         */
        private UpdateConsultationRequest concData;

        /**
         * Runs on the main thread, where the editor views are read.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            //Read the consultation details
            concData = PatientConsultActivity.this.getUpdateConsultationDetails();
        }

        /**
         * Only the local database writes run off the main thread; no views are touched here.
         */
        protected Object doInBackground(Object... params) {
            PatientConsultActivity.this.updatePatientConfirmationLocally(concData);
            return null;
        }

        /**
         * Back on the main thread after the write, it starts the sync and finishes the activity
         * through consultaionCompleted.
         */
        protected void onPostExecute(Object results) {
            super.onPostExecute(results);
			PatientConsultActivity.this.consultaionCompleted();
        }

        /**
         * A cancelled task only dismisses the progress dialog and leaves the screen open.
         */
        protected void onCancelled() {
            super.onCancelled();
            Utils.dismissProgressDialog();
        }
    }
}
