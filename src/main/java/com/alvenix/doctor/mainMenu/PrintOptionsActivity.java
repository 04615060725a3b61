/*
 * Edits the print settings for prescriptions and case sheets, which are held in two records. A
 * PrintOptions record holds paper size and the header and footer texts; it is fetched from the
 * server and uploaded on save. A PrintLocalOptions record holds doctor-name position, border,
 * watermark, margins, colours, section toggles and appointment-list columns, and this screen
 * stores it only in LocalStorage. onCreate binds the widgets, fills them through loadPrintOptions,
 * then attaches radio listeners that copy each choice into a field. When no PrintOptions are
 * stored yet, the server is asked and the screen refills when the reply arrives; the save action
 * writes both records locally, starts the upload and closes the screen.
 */
package com.alvenix.doctor.mainMenu;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.DrugManager;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.data.Doctor;
import com.alvenix.doctor.engine.data.Hospital;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.print.PrintLocalOptions;
import com.alvenix.doctor.engine.print.PrintOptions;
import com.alvenix.doctor.engine.util.Utils;

public class PrintOptionsActivity extends AppCompatActivity {
    private RadioGroup paperSize, borderType, doctorNamePosition, presc_cs;
    private EditText headerxL, headerxR, headerxC, waterMark, layoutMargin, footer, borderWidth, lhc, chc, rhc, fc, ppc, appoListColCountText;
    private boolean mIsTwoPane;
    private Menu mMenu;
    Hospital mHosp;
    Doctor mDoctor;
    private CheckBox headerCheckBox, footerCheckBox, TitleCheckBox, LogoCheckBox, purQtyCheckBox;
    /**
     * Defaults that apply until loadPrintOptions overwrites them from storage, and that stay in
     * place while a server request is pending. mPaper is always one of A4, A5 or B5, and
     * borderTypeText one of None, Plain or Fancy.
     */
    private String mPaper = "A4";
    private String waterMarkText = "AlveNix Solutions";
    private String layoutMarginText = "10mm 5mm 5mm 10mm";
    private String docNamePosition = "left";
    private String pres_cs_both = "prescription";
    private String borderWidthText = "100%";
    private String borderTypeText = "Plain";
    private boolean isFooterNeeded = true, isHeaderNeeded = true, isTitleNeeded = false, isLogoNeeded = true, isPurchQtyNeeded = true;
    /**
     * plo holds what was last read from storage. plo_new is created once, then refilled and stored
     * again on each save.
     */
    private PrintLocalOptions plo, plo_new = new PrintLocalOptions();
    /**
     * docNamePos uses the 1 to 4 codes and presc_caseSheet the 0 to 2 codes listed at the
     * listeners below; they start at 2 (center) and 0 (prescription only).
     */
    private int docNamePos = 2, presc_caseSheet = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_options);

        mDoctor = LocalStorage.getInstance().getDoctor();

        headerxC = findViewById(R.id.header_center);
        headerxL = findViewById(R.id.header_left);
        headerxR = findViewById(R.id.header_right);
        paperSize = findViewById(R.id.paperSize);
        presc_cs = findViewById(R.id.presc_cs);
        borderType = findViewById(R.id.borderType);
        doctorNamePosition = findViewById(R.id.doctorNamePosition);
        waterMark = findViewById(R.id.waterMark);
        layoutMargin = findViewById(R.id.layoutMargin);
        footer = findViewById(R.id.footer);
        borderWidth = findViewById(R.id.borderWidth);
        headerCheckBox = findViewById(R.id.headerCheckBox);
        footerCheckBox = findViewById(R.id.footerCheckBox);
        TitleCheckBox = findViewById(R.id.TitleCheckBox);
        LogoCheckBox = findViewById(R.id.LogoCheckBox);
        purQtyCheckBox = findViewById(R.id.purQty);
        lhc = findViewById(R.id.leftHeaderColor);
        chc = findViewById(R.id.centerHeaderColor);
        rhc = findViewById(R.id.rightHeaderColor);
        ppc = findViewById(R.id.patientprofileColor);
        fc = findViewById(R.id.FooterColor);
        appoListColCountText = findViewById(R.id.appoListColCount);

        // Runs before any listener is attached, so its check() calls reach no listener and it sets
        // the matching fields itself. A later reload from a server reply can fire the listeners,
        // and they write the same values again.
        loadPrintOptions();

        // 0 = prescription only, 1 = case sheet only, 2 = both
        presc_cs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id outside these three buttons leaves the previous code in place.
                switch (checkedId) {
                    case R.id.prescription:
                        presc_caseSheet = 0;
                        break;

                    case R.id.case_sheet:
                        presc_caseSheet = 1;
                        break;

                    case R.id.presc_cs_both:
                        presc_caseSheet = 2;
                }
            }
        });

        paperSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id falls back to A4, the same fallback loadPrintOptions applies to an
                // unknown stored size.
                switch (checkedId) {
                    case R.id.paperA4:
                        mPaper = "A4";
                        break;
                    case R.id.paperA5:
                        mPaper = "A5";
                        break;
                    case R.id.paperB5:
                        mPaper = "B5";
                        break;
                    default:
                        mPaper = "A4";
                        break;
                }
            }
        });

        // 1 = left, 2 = center, 3 = right, 4 = none
        doctorNamePosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.left:
                        docNamePos = 1;
                        break;
                    case R.id.middle:
                        docNamePos = 2;
                        break;
                    case R.id.right:
                        docNamePos = 3;
                        break;
                    case R.id.none:
                        docNamePos = 4;
                        break;
                }
            }
        });

        borderType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.borderNone:
                        borderTypeText = "None";
                        break;
                    case R.id.borderPlain:
                        borderTypeText = "Plain";
                        break;
                    case R.id.borderfancy:
                        borderTypeText = "Fancy";
                        break;
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_print_options, menu);
        // Tints the save action's icon white; mMenu keeps a reference to the inflated menu.
        Drawable drawable = menu.findItem(R.id.save).getIcon();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.save: {
                // The upload started by savePrintOptions is asynchronous, so finish() closes the
                // screen without waiting for it. Local storage has already been written by then.
                savePrintOptions();
                finish();
                return true;
            }

            case R.id.refresh: {
                // Fetches without saving first, so any unsaved edits are overwritten when the
                // reply refills every widget from storage.
                getPrintOptionServer();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills every widget and its matching field from LocalStorage. A stored value outside the
     * known set falls back to a default, and the field is corrected too: a stored paper size of
     * Letter checks A4 and sets mPaper to A4, and a doctor position of 0 checks left and sets
     * docNamePos to 1. PrintLocalOptions values are read only when PrintOptions exist; otherwise
     * the widgets are left as they are and the server is asked.
     */
    void loadPrintOptions() {
        PrintOptions pOptions = LocalStorage.getInstance().getPrintOptions();
        plo = LocalStorage.getInstance().getPrintLocalOptions();
        // 4 is the column count used whenever no usable count is stored.
        int appoColCount = 4;

        if (pOptions != null) {

            mPaper = pOptions.getPaperSize();
            switch (mPaper) {
                case "A4":
                    paperSize.check(R.id.paperA4);
                    break;
                case "A5":
                    paperSize.check(R.id.paperA5);
                    break;
                case "B5":
                    paperSize.check(R.id.paperB5);
                    break;
                default:
                    paperSize.check(R.id.paperA4);
                    mPaper = "A4";
                    break;
            }

            docNamePos = plo.getDoctorPrintPos();
            switch (docNamePos) {
                case 1:
                    doctorNamePosition.check(R.id.left);
                    break;
                case 2:
                    doctorNamePosition.check(R.id.middle);
                    break;
                case 3:
                    doctorNamePosition.check(R.id.right);
                    break;
                case 4:
                    doctorNamePosition.check(R.id.none);
                    break;
                default:
                    doctorNamePosition.check(R.id.left);
                    docNamePos = 1;
                    break;
            }

            // isCaseSheetNeeded yields the int code 0, 1 or 2 handled below, not a boolean.
            presc_caseSheet = plo.isCaseSheetNeeded();
            switch (presc_caseSheet) {
                case 0:
                    presc_cs.check(R.id.prescription);
                    break;
                case 1:
                    presc_cs.check(R.id.case_sheet);
                    break;
                case 2:
                    presc_cs.check(R.id.presc_cs_both);
                    break;
                default:
                    presc_cs.check(R.id.prescription);
                    presc_caseSheet = 0;
                    break;
            }

            borderTypeText = plo.getBorderType();
            switch (borderTypeText) {
                case "None":
                    borderType.check(R.id.borderNone);
                    break;
                case "Plain":
                    borderType.check(R.id.borderPlain);
                    break;
                case "Fancy":
                    borderType.check(R.id.borderfancy);
                    break;
                default:
                    borderType.check(R.id.borderPlain);
                    borderTypeText = "Plain";
                    break;
            }

            waterMarkText = plo.getWaterMark();
            waterMark.setText(waterMarkText);

            borderWidthText = plo.getWrapperWidth();
            borderWidth.setText(borderWidthText);

            layoutMarginText = plo.getLayoutMargin();
            layoutMargin.setText(layoutMarginText);

            isFooterNeeded = plo.isFooterStatus();
            isHeaderNeeded = plo.isHeaderStatus();
            isTitleNeeded = plo.isTitleStatus();
            isLogoNeeded = plo.isLogoStatus();
            isPurchQtyNeeded = plo.isPurchaseQtyNeeded();

            headerCheckBox.setChecked(isHeaderNeeded);
            footerCheckBox.setChecked(isFooterNeeded);
            TitleCheckBox.setChecked(isTitleNeeded);
            LogoCheckBox.setChecked(isLogoNeeded);
            purQtyCheckBox.setChecked(isPurchQtyNeeded);

            footer.setText(pOptions.getFooter());
            headerxC.setText(pOptions.getHeaderCenter());
            headerxL.setText(pOptions.getHeaderLeft());
            headerxR.setText(pOptions.getHeaderRight());

            lhc.setText(plo.getLeftHeaderColor());
            rhc.setText(plo.getRightHeaderColor());
            chc.setText(plo.getCenterHeaderColor());
            ppc.setText(plo.getPatientProfileColor());
            fc.setText(plo.getFooterColor());

            // A stored count of 0 counts as unset and is shown as 4; every other value, negatives
            // included, is shown as stored.
            appoColCount = plo.getAppointmentListColCount();
            if (appoColCount == 0)
                appoColCount = 4;

            appoListColCountText.setText("" + appoColCount);
        } else
            getPrintOptionServer();
    }

    private void getPrintOptionServer() {
        // The request starts before the progress dialog is shown, and each callback dismisses that
        // dialog.
        DrugManager.getInstance().getPrintOption(mDoctor.getDocId(), PrintOptions.PRESC_OPTION, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                Utils.dismissProgressDialog();
                PrintOptions pOptions = (PrintOptions) obj;
                // A reply without options (none saved on the server) keeps the local ones.
                if (pOptions == null) return;
                // The reply is stored first so that the reload reads it back and takes the
                // non-null branch instead of asking the server again.
                LocalStorage.getInstance().setPrintOptions(pOptions);
                loadPrintOptions();
            }

            @Override
            public void onError(int code, String msg) {
                Utils.dismissProgressDialog();
                // Only a message is shown; the widgets keep their current values.
                Toast.makeText(PrintOptionsActivity.this, "Error getting print option", Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();

        Utils.showProgressDialog(this, "Loading...", "Loading print options...");
    }

    private void savePrintOptionServer(PrintOptions pOptions) {
        // A success reply needs no action, because both records were written to local storage
        // before this call.
        DrugManager.getInstance().setPrintOption(pOptions, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {

            }

            @Override
            public void onError(int code, String msg) {
                // This can run after finish(), so the toast is built on the application context
                // rather than on the finished activity.
                Toast.makeText(getApplicationContext(), "Error saving print option", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a new PrintOptions from the current widgets and fields, stores it, refills and stores
     * plo_new, then uploads only the PrintOptions. Text fields are taken as typed, with no format
     * check on margins, widths or colours.
     */
    private void savePrintOptions() {
        PrintOptions pOptions = new PrintOptions();
        pOptions.setDocId(mDoctor.getDocId());
        pOptions.setPaperSize(mPaper);

        pOptions.setOptionFor(PrintOptions.PRESC_OPTION);
        pOptions.setFooter(footer.getText().toString());
        pOptions.setHeaderCenter(headerxC.getText().toString());
        pOptions.setHeaderLeft(headerxL.getText().toString());
        pOptions.setHeaderRight(headerxR.getText().toString());

        // The local copy is written before the upload, and a failed upload only shows a message.
        // So a failed upload leaves the local settings in place.
        LocalStorage.getInstance().setPrintOptions(pOptions);

        //Save Local Print Options
        plo_new.setDoctorPrintPos(docNamePos);
        plo_new.setCaseSheetNeeded(presc_caseSheet);
        plo_new.setWaterMark(waterMark.getText().toString());
        plo_new.setLayoutMargin(layoutMargin.getText().toString());
        plo_new.setWrapperWidth(borderWidth.getText().toString());

        plo_new.setFooterStatus(footerCheckBox.isChecked());
        plo_new.setHeaderStatus(headerCheckBox.isChecked());
        plo_new.setTitleStatus(TitleCheckBox.isChecked());
        plo_new.setLogoStatus(LogoCheckBox.isChecked());
        plo_new.setPurchaseQtyNeeded(purQtyCheckBox.isChecked());

        plo_new.setLeftHeaderColor(lhc.getText().toString());
        plo_new.setRightHeaderColor(rhc.getText().toString());
        plo_new.setCenterHeaderColor(chc.getText().toString());
        plo_new.setPatientProfileColor(ppc.getText().toString());
        plo_new.setFooterColor(fc.getText().toString());
        plo_new.setBorderType(borderTypeText);

        // Parse failures such as empty text or letters are swallowed and leave 0, which the next
        // check turns into 4. For example, "" gives 4, "6" gives 6, "0" gives 4 and "-2" stays -2.
        int appolistColCount = 0;
        try {
            appolistColCount = Integer.parseInt(appoListColCountText.getText().toString());
        } catch (Exception e) {

        }

        if (appolistColCount == 0)
            appolistColCount = 4;

        plo_new.setAppointmentListColCount(appolistColCount);

        LocalStorage.getInstance().setPrintLocalOptions(plo_new);

        savePrintOptionServer(pOptions);
    }
}
