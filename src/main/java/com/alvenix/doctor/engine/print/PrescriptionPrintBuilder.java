/*
 * Builds the HTML for a printed prescription or case sheet by filling a template whose
 * placeholders are written as a dollar sign, a two-digit code and a name. Callers set the patient,
 * doctor, drugs, notes and hospital through the chained setters, then call prescriptionHTML or
 * makeHTMLFromString. Both run processData first, which turns the inputs and the stored print
 * options into the mStr fields, the drug table rows and mTotLineCount. The template text is then
 * scanned, and each tag is swapped for the string getReplacedCode returns for its code, so
 * processData must finish before any substitution.
 */
package com.alvenix.doctor.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.Patient;
import com.alvenix.doctor.engine.data.PatientAppointment;
import com.alvenix.doctor.engine.data.PharmacyMedicine;
import com.alvenix.doctor.engine.data.PrintTemplate;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.engine.util.Utils;
import com.alvenix.doctor.vitals.patVitals;
import com.alvenix.doctor.vitals.vitalTemplate;
import com.alvenix.doctor.vitals.vitalUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrescriptionPrintBuilder {


	/**
	 * Holds settings read from a JSON block embedded in the template; Gson fills these fields from
	 * JSON keys of the same names, and dentalRadius replaces the default image radius for
	 * DENTAL_IMG_RAD.
	 */
	public class localConfig {
		private boolean tc ;
		private int dentalRadius;
		private int dentalTableWidth;

		public int getDentalRadius() {
			return dentalRadius;
		}

		public int getDentalTableWidth() {
			return dentalTableWidth;
		}

		public boolean isTc() {
			return tc;
		}
	}

	/**
	 * Local print settings, read once in the constructor; they control headers, footer, logo,
	 * border, title and whether a purchase quantity column is printed.
	 */
	private PrintLocalOptions plo;

	/**
	 * Each constant equals the two-digit number in its template tag and its index in
	 * TEMPLATE_CODES, so adding a tag means adding both in the same position.
	 */
	final int DOC_NAME = 0;
	final int BASE_DIR = 1;
	final int HOSP_NAME = 2;
	final int HOSP_ADDR = 3;
	final int PAT_NAME = 4;
	final int CONS_DATE = 5;
	final int PRESC_TABLE_CONTENT = 6;
	final int DOC_NOTES = 7;
	final int PAT_ID = 8;
	final int REGN_NO = 9;
	final int PAT_DETAIL = 10;
	final int PAT_ADDRESS = 11;
	final int CENTER_HEADER = 12;
	final int LEFT_HEADER = 13;
	final int RIGHT_HEADER = 14;
	final int FOOTER = 15;
	final int OBSERV = 16;
	final int WATERMARK = 17;
	final int LAYOUT_MARGIN = 18;
	final int PAPER_SIZE = 19;
	final int POSITION = 20;
	final int WRAPPER_WIDTH = 21;
	final int SIGNATURE = 22;
	final int BORDER_TYPE = 23;
	final int PRINTOUT_TYPE = 24;
	final int ALVENIX_LOGO = 25;
	final int LEFT_HEADER_COLOR = 26;
	final int CENTRE_HEADER_COLOR = 27;
	final int RIGHT_HEADER_COLOR = 28;
	final int PATIENT_PROFILE_COLOR = 29;
	final int FOOTER_COLOR = 30;
	final int MEDICAL_HISTORY = 31;
	final int PAT_MRD = 32;
	final int PAT_PHONE_NUM = 33;
	final int FONT_SIZE = 34;
	final int OBSERV_WITHOUTHEADER = 35;
	final int DOC_NOTES__WITHOUTHEADER = 36;
	final int VITAL_CHART = 37 ;
	final int VITAL_VALUE = 38 ;
	final int HOSPLOGO = 39;
	final int SIGNATURE_WITHOUT_SIZE = 40;
	final int DOC_SPL = 41;
	final int DENTAL_CHART = 42;
	final int DENTAL_IMG_RAD = 43;
	final int TOTAL_QTY = 44;


	/**
	 * Index order must match the code constants: the two digits after the dollar sign are parsed
	 * and used as the index here, so "$05CONS_DATE" gives 5 and TEMPLATE_CODES[5] is the exact
	 * text that gets replaced.
	 */
	final String[] TEMPLATE_CODES = {
			"$00DOC_NAME",
			"$01BASE_DIR",
			"$02HOSP_NAME",
			"$03HOSP_ADDR",
			"$04PAT_NAME",
			"$05CONS_DATE",
			"$06PRESC_TABLE_CONTENT",
			"$07DOC_NOTES",
			"$08PAT_ID",
			"$09REGN_NO",
			"$10PAT_DETAIL",
			"$11PAT_ADDRESS",
			"$12CENTER_HEADER",
			"$13LEFT_HEADER",
			"$14RIGHT_HEADER",
			"$15FOOTER",
			"$16OBSERV",
			"$17WATERMARK",
			"$18LAYOUT_MARGIN",
			"$19PAPER_SIZE",
			"$20POSITION",
			"$21WRAPPER_WIDTH",
			"$22SIGNATURE",
			"$23BORDER_TYPE",
			"$24PRINTOUT_TYPE",
			"$25ALVENIX_LOGO",
			"$26LEFT_HEADER_COLOR",
			"$27CENTRE_HEADER_COLOR" ,
			"$28RIGHT_HEADER_COLOR",
			"$29PATIENT_PROFILE_COLOR",
			"$30FOOTER_COLOR",
			"$31MEDICAL_HISTORY",
			"$32PAT_MRD",
			"$33PAT_PHONE_NUM",
			"$34FONT_SIZE",
			"$35OBSERV_WITHOUTHEADER",
			"$36DOC_NOTES__WITHOUTHEADER",
			"$37VITAL_CHART",
			"$38VITAL_VALUE",
			"$39HOSPLOGO",
			"$40SIGNATURE_WITHOUT_SIZE",
			"$41DOC_SPL",
			"$42DENTAL_CHART",
			"$43DENTAL_IMG_RAD",
			  "$44TOTAL_QTY"
	};

	private static final String TAG = "PrescriptionPrintBuilde";
	private final Context mContext;
	Patient mPatient;
	Date mTime;
	List<DrugDetails> mDrugList;
	private List<PatientAppointment.DentalHistory> mDentalHist;
	Doctor mDoctor;
	String mNotes = "";
	String mObserv = "";
	private String mHospId;
	private int printType;
	private String mStrDate = "";
	/**
	 * Rough count of printed lines. processData sets it from the drug table and the FONT_SIZE tag
	 * adds note lines to it; POSITION and FONT_SIZE both read it.
	 */
	private int mTotLineCount ;

	private String mStrDocName="";
	private String mStrDocRegnNo="";
	private String mStrDocSpl="";
	private String mStrDrugsTable="";
	private String mStrHospName="";
	private String mStrHospAddr="";
	private String mStrPatName="";
	private String mStrPatId="";
	private String mStrPatDetail="";
	private String mStrPatAddress="";
	private String mStrCenterHeader="";
	private String mStrLeftHeader="";
	private String mStrRightHeader="";
	private String mStrFooter="";
	private String mStrHospPatId="";
    private String mStrPatPhoneNum;

	/**
	 * Defaults to A4 and is overwritten from the stored print options in loadHeaderAndFooter,
	 * falling back to A4 when that value is null or empty.
	 */
	String paper_size = "A4" ;
	private PrintOptions po ;
	private boolean isTcNeeded = true;
	private localConfig mLocalConfig;

	public PrescriptionPrintBuilder(Context context) {

		this.mContext = context;
		plo = LocalStorage.getInstance().getPrintLocalOptions();
	}

	public PrescriptionPrintBuilder setPatient(Patient patient) {
		this.mPatient = patient;
		return this;
	}

	public PrescriptionPrintBuilder setTime(Date time) {
		this.mTime = time;
		return this;
	}

	public PrescriptionPrintBuilder setprintType(int type) {
		this.printType = type;
		return this;
	}

	public PrescriptionPrintBuilder setDentalHist(List<PatientAppointment.DentalHistory> dentalHist) {
		this.mDentalHist = dentalHist;
		return this;
	}


	public PrescriptionPrintBuilder setDrugList(List<DrugDetails> mDrugList) {
		this.mDrugList = mDrugList;
		return this;
	}

	public PrescriptionPrintBuilder setDoctor(Doctor doctor) {
		this.mDoctor = doctor;
		return this;
	}

	/**
	 * A null note is stored as an empty string, so the notes checks in getReplacedCode see no
	 * note.
	 */
	public PrescriptionPrintBuilder setNotes(String notes) {
		this.mNotes = "";
		if(notes != null)
			this.mNotes = Utils.Trim(notes);
		return this;
	}

	public PrescriptionPrintBuilder setObserv(String obs) {
		this.mObserv = Utils.Trim(obs) ;
		return this;
	}

	public PrescriptionPrintBuilder setHosp(String hospId) {
		this.mHospId = hospId;
		return this;
	}

	public PrescriptionPrintBuilder setHospPatId(String patId) {
		this.mStrHospPatId = patId;
		return this;
	}



	public static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}

	/**
	 * Null passes through unchanged; any other text has its HTML special characters encoded so
	 * patient data cannot add markup to the page.
	 */
	private static String escapeText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Fields are only overwritten when their source is non-null, so a builder reused without a
	 * doctor, patient or time keeps the earlier values.
	 */
	private void processData() {
		mTotLineCount = 0 ;
		if(mTime != null){
			// Twelve-hour clock with an AM/PM marker; the pattern uses the device's default
			// locale.
			String rptDate = new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(mTime);
			mStrDate = rptDate ;
		}

		if(mDoctor != null){
			mStrDocName = mDoctor.getName();
			mStrDocSpl = mDoctor.getSpeciality();
			mStrDocRegnNo = mDoctor.getRegnNo();
		}

		if(mPatient != null){
			mStrPatName = mPatient.getName();
			mStrPatAddress = mPatient.getAddress();
			mStrPatId = mPatient.getId();
			mStrPatPhoneNum = mPatient.getPhone();
			// Gender is escaped here because PAT_DETAIL returns mStrPatDetail as it is; the age
			// text comes from Utils and is appended unescaped.
			String detail = escapeText(mPatient.getGender()) + ", &nbsp; " ;
			detail += Utils.getAgeInStrings(mPatient.getDob());
			mStrPatDetail = detail ;
		}

		// Takes the name and place of the first hospital of the doctor whose id equals the id
		// given to setHosp; with no match the hospital fields stay as they were.
		if(mHospId != null && mDoctor != null && mDoctor.getHospitals() != null){
			for (Doctor.Hospital hosp:mDoctor.getHospitals()) {
				if(hosp.getHospId().equals(mHospId)){
					mStrHospName = hosp.getName();
					mStrHospAddr = hosp.getPlace();
					break;
				}
			}
		}

		if(mDrugList != null && mDrugList.size() > 0){
			int line = 1;
			StringBuilder str = new StringBuilder();
			// Starts at the number of drugs, including ones skipped below for a blank name. A drug
			// with more than one schedule adds its schedule count, so three drugs where one has
			// two schedules give 3 + 2 = 5.
			mTotLineCount = mDrugList.size() ;
			for (DrugDetails drug: mDrugList) {
				List<DrugDetails.Schedule> schedList = drug.getSchedule();
				String drugName = drug.getName();
				// Nameless drugs produce no row and do not use up a serial number.
				if(drugName == null || drugName.trim().isEmpty())
					continue;

				PharmacyMedicine med;
				//Add composition to drug name
				med = PatientDb.getInstance().getPharmaMedicine(drugName);
				// The name is escaped before the tags are added so the inserted markup is not
				// encoded; text in brackets is moved to a new line inside an rfs element.
				drugName = escapeText(drugName).replace("(", "<br><rfs>(");
				drugName = drugName.replace(")", ")</rfs>");
				if(med != null) {
					String composition = med.getContents();
					// A composition is appended unless it is null, blank, or "NA" in any letter
					// case.
					if (composition != null && !composition.toUpperCase().equals("NA") && !composition.trim().equals("")) {
						drugName += "<br><rfs>(" + escapeText(composition) + ")</rfs>";
					}
				}

				LogUtils.d("Dev11", "Drug Name "+ drugName);

				if(schedList != null && schedList.size() > 0) {
					if(schedList.size() > 1) {
						mTotLineCount+= schedList.size() ;
					}
					float totalQty = 0 ;
					for (int si = 0; si < schedList.size(); si++) {
						String medName;
						str.append("<tr>");
						// The first schedule row carries the serial-numbered drug name in a cell
						// spanning all schedule rows, and the food guide taken from the first
						// schedule only; later rows show just frequency and duration.
						if (si == 0) {
							str.append("<td class=\"medname\" rowspan='" + schedList.size() + "'> ");
							medName = line++ +". " + drugName ;
							str.append(medName + "</td> \n");

							String strGuide = schedList.get(0).getGuide() ;
							if(strGuide != null)
								strGuide = strGuide.toUpperCase();
							else
								strGuide = "";

							// Only the two full phrases are shortened to BF and AF; any other
							// guide text is shown as given in upper case.
							switch(strGuide){
								case "BEFORE FOOD":
									strGuide = "BF";
									break;
								case "AFTER FOOD":
									strGuide = "AF";
									break;
							}

							if(strGuide == null || strGuide.equals("NA") || strGuide.trim().isEmpty())
								strGuide = "";
							else
								strGuide = " [ "+ strGuide + "]";
							str.append( "<td> " + schedList.get(0).getFrequency() + strGuide + "</td> \n");
						}else {
							str.append( "<td> " + schedList.get(si).getFrequency() + "</td> \n");
						}

						str.append("<td class=\"dur\"> " + schedList.get(si).getDuration() + "</td> \n");
						if(plo.isPurchaseQtyNeeded()) {

							// Sums each schedule's total count when it is positive, otherwise days
							// times daily count. For example, schedules of 5 days at 2 a day and
							// of total count 3 give 10 + 3 = 13.
							totalQty += (schedList.get(si).getTotalCount() > 0) ? schedList.get(si).getTotalCount() : (schedList.get(si).getDays() * schedList.get(si).getDailyCount());

							if (si == 0) {
								str.append("<td class=\"qty\" rowspan='" + schedList.size() + "'> ");
								// The quantity cell is written with a placeholder because the sum
								// is only known after all schedule rows are built.
								str.append(" $PURCHASE_QTY </td> \n");
							}
						}
						str.append("</tr> \n");
					}

					if(plo.isPurchaseQtyNeeded()){
						// The earlier drugs' placeholders have already been replaced, so the first
						// match in the builder belongs to this drug; the sum is rounded up, so
						// 12.5 prints as 13.
						int start = str.indexOf("$PURCHASE_QTY");
						int end = start +13 ; // length of "$PURCHASE_QTY" is 13
						str.replace(start,end, ""+ (int) Math.ceil(totalQty));
					}

				}

				String remarks = drug.getRemarks();
				if(remarks != null && !remarks.isEmpty() && !remarks.toUpperCase().equals("NA")) {
					str.append("\n<td colspan='3'>");
					str.append("\nInstruction: " + "<crem> "+ escapeText(remarks) + "</crem>");
					str.append("</td> \n");
				}

			}
			mStrDrugsTable = str.toString();

		}
		LogUtils.d("Dev:HTML", mStrDrugsTable);

		// Reads the stored print options and builds the header and footer strings that the header
		// tags return.
		loadHeaderAndFooter() ;

	}

	/**
	 * Needs a non-null doctor. Returns name, academic qualification, speciality and registration
	 * number as four stacked divs.
	 */
	String getDocCredential(){
		String docCredential ="";
		String docName = "<div class=\"Large\"> <b>  "+mDoctor.getName()+" </b> </div>";
		String docAcademicQual = "<div class=\"small\"> <b> " +mDoctor.getAcademic() + " </b> </div>";
		String docSplityQual = "<div class=\"small\"> <b>" +mDoctor.getSpeciality() + " </b> </div>";
		String docRegnno = "<div class=\"small\"> Regn. No: "+mDoctor.getRegnNo()+" </div>";
		docCredential = docName + docAcademicQual + docSplityQual + docRegnno ;
		return docCredential;
	}

	/**
	 * The doctor block is placed here only when the print position is 2; position 1 goes to the
	 * left header and 3 to the right. Each line of the configured text becomes its own small div.
	 */
	void loadHeaderCenter(PrintOptions po, int docPrintPos ){
		StringBuilder header = new StringBuilder();

		if(docPrintPos == 2){
			header.append(getDocCredential());
		}
		if(po != null ){
			if(!po.getHeaderCenter().isEmpty()){
				String[] hdr = po.getHeaderCenter().split("\n");
				if(hdr != null && hdr.length > 0) {
					for(int i=0; i<hdr.length; i++) {
						header.append("<div class=\"small\"> "+ hdr[i]+" </div>");
					}
				}
			}
		}

		mStrCenterHeader = header.toString();
	}

	void loadHeaderLeft(PrintOptions po,int docPrintPos ){

		StringBuilder header = new StringBuilder();

		if(docPrintPos == 1){
			header.append(getDocCredential());
		}
		if(po != null ){
			if(!po.getHeaderLeft().isEmpty()){
				String[] hdr = po.getHeaderLeft().split("\n");
				if(hdr != null && hdr.length > 0) {
					for(int i=0; i<hdr.length; i++) {
						header.append("<div class=\"small\"> "+ hdr[i]+" </div>");
					}
				}
			}
		}

		mStrLeftHeader = header.toString();

	}

	void loadHeaderRight(PrintOptions po, int docPrintPos){
		StringBuilder header = new StringBuilder();
		if(docPrintPos == 3){
			header.append(getDocCredential());
		}
		if(po != null ){
			if(!po.getHeaderRight().isEmpty()){
				String[] hdr = po.getHeaderRight().split("\n");
				if(hdr != null && hdr.length > 0) {
					for(int i=0; i<hdr.length; i++) {
						header.append("<div class=\"small\"> "+ hdr[i]+" </div>");
					}
				}
			}
		}

		mStrRightHeader = header.toString();
	}

	/**
	 * mStrFooter is only assigned when a non-empty footer is configured, so otherwise it keeps its
	 * previous value. A footer made only of newlines splits into an empty array and is used
	 * unsplit.
	 */
	void loadFooter(PrintOptions po){
		StringBuilder header = new StringBuilder();
		if(po != null ){
			if(!po.getFooter().isEmpty()){
				String footerStr = po.getFooter();
				String[] hdr = footerStr.split("\n");
				if(hdr != null && hdr.length > 0) {
					for(int i=0; i<hdr.length; i++) {
						header.append("<div class=\"small\"> "+ hdr[i]+" </div>");
					}
					mStrFooter = header.toString();
				}else
					mStrFooter = footerStr ;

			}
		}

	}


	void loadHeaderAndFooter(){
		po  = LocalStorage.getInstance().getPrintOptions();
		if(po!=null)  {
			paper_size = po.getPaperSize();
		}
		int docPrintPos = plo.getDoctorPrintPos() ;

		if (paper_size == null || paper_size.isEmpty())
			paper_size = "A4";

		loadHeaderCenter(po, docPrintPos );
		loadHeaderLeft(po, docPrintPos );
		loadHeaderRight(po, docPrintPos);
		loadFooter(po);
	}



	/**
	 * Tries three template sources in order: a template stream for this doctor, a template stored
	 * for the doctor and hospital, then the bundled general template. Requires a non-null doctor.
	 */
	private String loadContentForPrescription() {


		Resources r = mContext.getResources();
		String tagName = "pres_" + mDoctor.getDocId();
		InputStream is = Utils.getTemplate(tagName);
		if (is != null) {
			return this.loadContent(is);
		}

		PrintTemplate template = PatientDb.getInstance().getMR_Template(
				mDoctor.getDocId(), mHospId, mDoctor.getDocId() + "_PRESCRIPTION_PRINT_TEMPLATE");

		if(template != null && template.getTemplate() != null && !template.getTemplate().trim().isEmpty()) {
			LogUtils.d("Dev1111", "Print template:"+template.getTemplate() );
			return loadContentFromString(template.getTemplate());
		}

		LogUtils.d("Dev1111", " NO Print template: available for "+mDoctor.getDocId()+": Hosp: "+ mHospId);
		//lets download from Web before sending default report
		Utils.refreshTemplateListFromServer(mContext, false);

		is = r.openRawResource(R.raw.prescription_general);
		return this.loadContent(is);

	}


	/**
	 * Looks for a JSON block between the start and end markers on the given text. The pattern's
	 * dot does not match newlines, so the block must sit on one line. Returns true once a block is
	 * parsed so loadContent stops checking later lines.
	 */
	boolean processLocalConfig(String line){
		LogUtils.d("Dev222", "inside processLocalConfig:");
		Pattern regex1 = Pattern.compile("LOCAL_CONFIG_GSON_START:(.*?):LOCAL_CONFIG_GSON_END");
		Matcher cm = regex1.matcher(line);
		if(cm.find()){

			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
					.create();
			String jsonString = cm.group(1);
			Type drugtype = new TypeToken<localConfig>() {
			}.getType();

			mLocalConfig = gson.fromJson(jsonString, drugtype);
			LogUtils.d("Dev222", jsonString +" Raidus:"+ mLocalConfig.dentalRadius);

			return true;
		}

		return false;
	}

	/**
	 * Lines are appended without their line breaks, so the result is one continuous string.
	 */
	private String loadContent(InputStream is) {

		LogUtils.d(TAG, "Loading HTML content");

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		boolean configProcessed = false ;
		try {
			while ((line = reader.readLine()) != null) {
				// A failure on one line is logged and that line is kept as read, so a bad or
				// unknown code leaves the rest of the template intact.
				try {
				if(!configProcessed)
					configProcessed = processLocalConfig(line) ;
				// Only the first dollar sign on a line picks the code; every copy of that one tag
				// on the line is then replaced.
				int replaceIdx = line.indexOf("$");
				if(replaceIdx != -1){
					int code = Integer.parseInt(line.substring(replaceIdx+1, replaceIdx+3));
					String alterString = getReplacedCode(code);
					// A null replacement becomes a single space so String.replace is never given
					// null.
					if(alterString == null){
						alterString = " ";
					}
					line = line.replace(TEMPLATE_CODES[code], alterString);
				}
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception processing template line " + e);
				}
				sb.append(line);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception opening file " + e);
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		LogUtils.d(TAG, "DONE loading HTML.");
		return sb.toString();
	}

	/**
	 * Unlike loadContent, this scans the whole string at once and reads the local config from
	 * anywhere in it.
	 */
	private String loadContentFromString(String content) {

		int replaceTagIdx = content.indexOf("$");
		int replaceIdx = 0;

		processLocalConfig(content);
		while(replaceTagIdx != -1) {
			int code = -1;
			try {
				code = Integer.parseInt(content.substring(replaceTagIdx + 1, replaceTagIdx + 3));
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				// Not a template tag; keep the dollar sign as text
			}
			// A dollar sign not followed by two digits is skipped by searching again just past it.
			if (code < 0) {
				replaceTagIdx = content.indexOf("$", replaceTagIdx + 1);
				continue;
			}

			String alterString = getReplacedCode(code);
			if (alterString == null) {
				alterString = " ";
			}

			// A code with no entry in TEMPLATE_CODES removes every dollar sign in the content,
			// which also ends the loop.
			if(code >= TEMPLATE_CODES.length){
				content = content.replace("$", ""); // Ignore this

			}else {
				content = content.replace(TEMPLATE_CODES[code], alterString);
			}
			// The search restarts at the start of the content because the replacement changes the
			// positions of everything after it.
			replaceTagIdx = content.indexOf("$");

			// Stop after 200 passes in case a tag can't be replaced
			if(++replaceIdx > 200)
				break;

		}

		return content;
	}


	/**
	 * Maps a tag code to its HTML. Patient-supplied text is escaped here, while header, footer and
	 * table strings already contain markup built in this class and are returned as they are.
	 */
	private String getReplacedCode(int code) {
		switch (code) {
			case DOC_NAME:
				return Utils.ToUpperCase(mStrDocName);
			case DOC_SPL:
				return mStrDocSpl;
			case REGN_NO:
				return mStrDocRegnNo;

			case HOSP_NAME:
				return mStrHospName;
			case HOSP_ADDR:
				return mStrHospAddr;
			case PAT_ID:
				return escapeText(mStrPatId);
			case MEDICAL_HISTORY:
			{
				// Needs a non-null patient; the stored doctor notes are joined into one line with
				// "; " separators.
				String patId = mPatient.getId();
				String docNotes = com.alvenix.doctor.engine.drug.PatientDb.getInstance().getPatientDocNotes(patId);
				if(docNotes != null)
					docNotes = escapeText(docNotes).replace("\n", "; &nbsp;&nbsp;");
				else
					docNotes = "";
				return docNotes ;
			}
			case PAT_MRD:
				return escapeText(mStrHospPatId);
			case PAT_NAME:
				return escapeText(Utils.ToUpperCase(mStrPatName));
			case PAT_DETAIL:
				return mStrPatDetail;
			case PAT_ADDRESS:
				return escapeText(mStrPatAddress);

			case CONS_DATE:
				return mStrDate;
			case PRESC_TABLE_CONTENT:
				return mStrDrugsTable;
			case DOC_NOTES:
				if(mNotes != null && !mNotes.isEmpty()) {
					return "\t\t<div class=\"medium\">PATIENT NOTE: </div>\n" +
							escapeText(mNotes).replace("\n","<br />");
				}
				return "";

			case OBSERV:
				// Print type 0 is the patient copy (see PRINTOUT_TYPE), which omits observations.
				if (printType == 0)
					return "";
				if(mObserv != null && !mObserv.isEmpty()) {
					return "\t\t<div class=\"medium\">OBSERVATION: </div>\n" +
							escapeText(mObserv).replace("\n","<br />");
				}
				return "";


			case CENTER_HEADER:
				if (plo.isHeaderStatus()) {
					return mStrCenterHeader;
				} else
					return "";
			case LEFT_HEADER:
				if (plo.isHeaderStatus()) {
					return mStrLeftHeader;
				} else
					return "";
			case RIGHT_HEADER:
				if (plo.isHeaderStatus()) {
					return mStrRightHeader;
				} else
					return "";
			case FOOTER:
				if (plo.isFooterStatus()) {
					return mStrFooter;
				} else
					return "";
			case BASE_DIR:
				return  Environment.getExternalStorageDirectory() + "";

			case WRAPPER_WIDTH:
				return plo.getWrapperWidth();
			case PAPER_SIZE:
				LogUtils.d("Dev5","Paper size "+ paper_size);
				return paper_size;
			case LAYOUT_MARGIN:
				String margin = plo.getLayoutMargin();
				if (margin == null || margin.trim().isEmpty())
					margin = "10mm 5mm 5mm 10mm";
				LogUtils.d("Dev5", "margin " + margin);
				return margin;
			case WATERMARK:
				return plo.getWaterMark();
			case POSITION:

				LogUtils.d("Dev3", "Line count "+ mTotLineCount );
				// The layout is positioned absolutely only on A4 with fewer than 30 counted lines;
				// FONT_SIZE adds to the count, so a FONT_SIZE tag earlier in the template can
				// change this result.
				if(paper_size.equals("A4") && mTotLineCount < 30)
					return "absolute";

				return "relative";
			case PRINTOUT_TYPE: {
				if (!plo.isTitleStatus())
					return "";
				if (printType == 0)
					return "<div class=\"Large\"><b><I>PRESCRIPTION - PATIENT COPY </b></I><br/> </div>";
				else
					return "<div class=\"Large\"><b><I>CASE SHEET - HOSPITAL COPY</b></I> <br/> </div>";
			}

			// Each style is fixed to the window and sized by the wrapper width; the fancy style
			// draws a border image from a file relative to the page, and unknown names give no
			// border.
			case BORDER_TYPE:
				String border = plo.getBorderType();
				String widthStyle = "position: fixed; left: 0; right: 0; top: 0; bottom: 0;  width:"+ plo.getWrapperWidth() + "; ";
				switch(border){
					case "None":
						border = "";
						break; // No Border Style
					case "Fancy":
						border = widthStyle+ " border-radius: 16px; border: 15px solid transparent; padding: 15px; border-image-source: url(./border.png);  border-image-repeat: stretch; border-image-slice: 15; transform: translateZ(0);  z-index=1000;";
						LogUtils.d("Dev9", border);
						break; // Fancy. Set border style for fancy
					case "Plain":
						LogUtils.d("Dev9", widthStyle + "border: 5px solid #888888;");
						border = widthStyle + " border: 5px solid #888888;";
						break; // Set plain border style
					default:
						// Unknown border types get no border style
						border = "";
						break;
				}
				return border;

			case SIGNATURE: {

				// Creates the signature folder if missing, but returns an image tag only when this
				// doctor's file exists.
				String path = Environment.getExternalStorageDirectory() + "/c/alvenix/signature";
				String fileName = path+"/"+mDoctor.getDocId()+".jpg";
				File dir = new File(path);
				File file = new File(fileName);
				if(!dir.exists())
					dir.mkdirs();

				if(file.exists()) {
					LogUtils.d("Dev9",fileName);
					return "<img src=" + fileName + " width=\"200px\"  height=\"36px\" style=\"margin:0px 0px 3px 3px\"/>";
				}
				return "";
			}
			case SIGNATURE_WITHOUT_SIZE: {

				// Returns the expected file path whether or not the image exists.
				String path = Environment.getExternalStorageDirectory() + "/c/alvenix/signature";
				String fileName = path+"/"+mDoctor.getDocId()+".jpg";
				File dir = new File(path);
				if(!dir.exists())
					dir.mkdirs();


				LogUtils.d("Dev9",fileName);
				return fileName;

			}

			case ALVENIX_LOGO:{
				 if(!plo.isLogoStatus()) {
					 return "";
				 }else
					return "\t\t<div class=\"right\">\n" +
							"\t\t\t<img style=\"vertical-align:middle\" src=\"./logo.png\" width=\"36px\"  height=\"36px\"/> <span style=\"font-size:medium;color:#999999\"> CloudMD &nbsp;   </span>\n" +
							"\t\t\t<br>\n" +
							"\t\t\t<br>\n" +
							"\t\t</div>";
			}

			case HOSPLOGO:{
				String path = Environment.getExternalStorageDirectory() + "/c/alvenix/custom";
				String fileName = path+"/logo.jpg";
				File dir = new File(path);
				File file = new File(fileName);
				if(!dir.exists())
					dir.mkdirs();

				LogUtils.d("Dev9",fileName);
				return fileName;
			}

			case LEFT_HEADER_COLOR:
				return plo.getLeftHeaderColor();
			case CENTRE_HEADER_COLOR:
				return plo.getCenterHeaderColor();
			case RIGHT_HEADER_COLOR:
				return plo.getRightHeaderColor();
			case PATIENT_PROFILE_COLOR:
				return plo.getPatientProfileColor();
			case FOOTER_COLOR:
				return plo.getFooterColor();

			case PAT_PHONE_NUM:
				return escapeText(mStrPatPhoneNum);

			// Each text adds its length divided by 60 plus its line count, so 130 characters with
			// one newline add 2 + 2 = 4. Observations and doctor notes count only when print type
			// is not 0. The total is then divided by 4: 13 lines give 3, and anything from 24
			// lines up gives "5".
			case FONT_SIZE:
				int fontSize = 0;
				int docNotesLineCount = 0;
				int obsLineCount = 0;
				int notesLineCount = 0;
				if(printType != 0) {
					if(mObserv != null && !mObserv.isEmpty()) {
						obsLineCount = (mObserv.length() / 60) + mObserv.split("\n", -1).length;
						LogUtils.d("Devzz", " new lines in Obser "+ obsLineCount + " Medicine count " + mTotLineCount);
					}
				}


				if (mNotes != null && !mNotes.isEmpty()) {
					notesLineCount = (mNotes.length() / 60) + mNotes.split("\n", -1).length;
					LogUtils.d("Devzz", " new lines in mNotes "+ notesLineCount + " Medicine count " + mTotLineCount);
				}

				String docNotes = com.alvenix.doctor.engine.drug.PatientDb.getInstance().getPatientDocNotes(mPatient.getId());
				if(printType != 0) {
					if(docNotes != null && !docNotes.trim().isEmpty()) {
						docNotesLineCount = (docNotes.length() / 60) + docNotes.split("\n", -1).length;
					}
				}


				// This changes the shared count, so every later FONT_SIZE or POSITION tag sees the
				// larger value.
				mTotLineCount = mTotLineCount + obsLineCount + notesLineCount + docNotesLineCount ;

				fontSize = (int) mTotLineCount / 4;

				LogUtils.d("Devzz", " mode " + fontSize);


				if (fontSize < 6) {
					return fontSize + "";
				}
			return "5";

			case OBSERV_WITHOUTHEADER:
				if(mObserv != null && !mObserv.isEmpty()) {

					return escapeText(mObserv).replace("\n", "; &nbsp;&nbsp;");
				}
				return "";
			case  DOC_NOTES__WITHOUTHEADER:
				if(mNotes != null && !mNotes.isEmpty()) {

					return escapeText(mNotes).replace("\n", "; &nbsp;&nbsp;");
				}
				return "";

			case DENTAL_CHART:
				return Utils.getDentalTableOnlyChartWebView(mDentalHist);

			case DENTAL_IMG_RAD:
				// Used when no local config block was found in the template.
				int dentalRadius = 24;
				if(mLocalConfig != null)
					dentalRadius = mLocalConfig.dentalRadius;
				return dentalRadius + "em";

			case VITAL_CHART:
				return vitalUtils.VitaltrendTable();

			case VITAL_VALUE:
				// Uses the patient held in LocalStorage, not the one given to setPatient, and only
				// the first record returned for today's date; vitals with blank values are
				// skipped.
				String patIdForVital = LocalStorage.getInstance().getPatient().getId();
				String nowDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				List<patVitals> patvitalList = null;
				StringBuilder str = new StringBuilder();
				patvitalList = com.alvenix.doctor.engine.drug.PatientDb.getInstance().getPatVitalSigns(patIdForVital, nowDate,5 );

				if(patvitalList != null && patvitalList.size()!=0) {

					List<vitalTemplate> vitals = patvitalList.get(0).getVitals();
					if (vitals != null && vitals.size() > 0) {
						for (vitalTemplate vital : vitals) {
							String val = vital.getVitalValue();
							if(val == null || val.trim().isEmpty())
								continue;
							str.append("<tr><b><td> " + escapeText(vital.getVitalName()) + "</td> \n");
							str.append("<td>" + escapeText(vital.getVitalValue()) + "</b></td> </tr><br>\n");
						}
					}

				}else {
					return "";
				}
				return str.toString();

			// Adds the header cell for the quantity column that processData writes into each drug
			// row under the same setting.
			case TOTAL_QTY:
				if(plo.isPurchaseQtyNeeded())
					return "<th>QTY</th>";
				else
					return "";
			default:
				return "";
		}



	}

	/**
	 * Runs processData before loading the template because the tag replacements read the fields it
	 * fills.
	 */
	public String prescriptionHTML() {
		processData();
		return loadContentForPrescription();
	}

	public String makeHTMLFromString(String content) {
		processData();
		return loadContentFromString(content);
	}


}
