/*
 * A plain mutable holder for local print-layout settings: colour strings for the footer, patient
 * profile and the three header slots, border type, wrapper width and layout margin as strings,
 * on/off flags for logo, title, header, footer and purchase quantity, integer settings for doctor
 * print position, case sheet and appointment list column count, and a watermark string. There is
 * no validation or logic; each setter stores its argument as given and each getter returns it.
 * Fields start at Java defaults, so an unset string reads null, an unset flag reads false and an
 * unset int reads 0.
 */
package com.alvenix.doctor.engine.print;

public class PrintLocalOptions {
	/**
	 * Colours, sizes and margins are kept as free-form strings; nothing here checks their format,
	 * so whatever a caller passes is exactly what a later reader receives.
	 */
	private String footerColor,patientProfileColor,rightHeaderColor,centerHeaderColor,leftHeaderColor, borderType,wrapperWidth, layoutMargin;
	private boolean logoStatus,titleStatus,headerStatus,footerStatus,purchaseQtyNeeded;
	private int doctorPrintPos;
	private String waterMark;
	/**
	 * Stored as an int, not a boolean; its accessor pair further down is isCaseSheetNeeded and
	 * setCaseSheetNeeded.
	 */
	private int IsCaseSheetNeeded;
	public int getAppointmentListColCount() {
        return appointmentListColCount;
    }

    public void setAppointmentListColCount(int appointmentListColCount) {
        this.appointmentListColCount = appointmentListColCount;
    }

    private int appointmentListColCount;

	
	
	public boolean isPurchaseQtyNeeded() {
		return purchaseQtyNeeded;
	}

	public void setPurchaseQtyNeeded(boolean purchaseQtyNeeded) {
		this.purchaseQtyNeeded = purchaseQtyNeeded;
	}

	public String getFooterColor() {
		return footerColor;
	}
	
	public void setFooterColor(String footerColor) {
		this.footerColor = footerColor;
	}
	
	public String getPatientProfileColor() {
		return patientProfileColor;
	}
	
	public void setPatientProfileColor(String patientProfileColor) {
		this.patientProfileColor = patientProfileColor;
	}
	
	public String getRightHeaderColor() {
		return rightHeaderColor;
	}
	
	public void setRightHeaderColor(String rightHeaderColor) {
		this.rightHeaderColor = rightHeaderColor;
	}
	
	public String getCenterHeaderColor() {
		return centerHeaderColor;
	}
	
	public void setCenterHeaderColor(String centerHeaderColor) {
		this.centerHeaderColor = centerHeaderColor;
	}
	
	public String getLeftHeaderColor() {
		return leftHeaderColor;
	}
	
	public void setLeftHeaderColor(String leftHeaderColor) {
		this.leftHeaderColor = leftHeaderColor;
	}
	
	public String getBorderType() {
		return borderType;
	}
	
	public void setBorderType(String borderType) {
		this.borderType = borderType;
	}
	
	public boolean isLogoStatus() {
		return logoStatus;
	}
	
	public void setLogoStatus(boolean logoStatus) {
		this.logoStatus = logoStatus;
	}
	
	public boolean isTitleStatus() {
		return titleStatus;
	}
	
	public void setTitleStatus(boolean titleStatus) {
		this.titleStatus = titleStatus;
	}
	
	public boolean isHeaderStatus() {
		return headerStatus;
	}
	
	public void setHeaderStatus(boolean headerStatus) {
		this.headerStatus = headerStatus;
	}
	
	public boolean isFooterStatus() {
		return footerStatus;
	}
	
	public void setFooterStatus(boolean footerStatus) {
		this.footerStatus = footerStatus;
	}
	
	public String getWrapperWidth() {
		return wrapperWidth;
	}
	
	public void setWrapperWidth(String wrapperWidth) {
		this.wrapperWidth = wrapperWidth;
	}
	
	public String getLayoutMargin() {
		return layoutMargin;
	}
	
	public void setLayoutMargin(String layoutMargin) {
		this.layoutMargin = layoutMargin;
	}
	
	public int getDoctorPrintPos() {
		return doctorPrintPos;
	}
	
	public void setDoctorPrintPos(int doctorPrintPos) {
		this.doctorPrintPos = doctorPrintPos;
	}
	
	public String getWaterMark() {
		return waterMark;
	}
	
	public void setWaterMark(String waterMark) {
		this.waterMark = waterMark;
	}

	/**
	 * Despite the is prefix this returns the raw int, so callers must compare it with a number; it
	 * reads 0 until setCaseSheetNeeded has been called.
	 */
	public int isCaseSheetNeeded() {
		return IsCaseSheetNeeded;
	}

	public void setCaseSheetNeeded(int caseSheetNeeded) {
		IsCaseSheetNeeded = caseSheetNeeded;
	}
}
