/*
 * Carries one set of print header and footer texts, a paper size and a docId, with optionFor
 * telling which kind of output the set applies to. Each field is mapped by Gson to a JSON key of
 * the same name and marked @Expose, so it is also kept when a Gson built with
 * excludeFieldsWithoutExposeAnnotation serializes or parses it.
 */
package com.alvenix.doctor.engine.print;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrintOptions {
	/**
	 * Static and not final, so it is one value shared across the process that any code can
	 * reassign.
	 */
	public static String PRESC_OPTION = "PRESCRIPTION";
	@SerializedName("docId")
	@Expose
	private String docId;
	@SerializedName("footer")
	@Expose
	private String footer;
	@SerializedName("headerCenter")
	@Expose
	private String headerCenter;
	@SerializedName("headerLeft")
	@Expose
	private String headerLeft;
	@SerializedName("headerRight")
	@Expose
	private String headerRight;
	@SerializedName("paperSize")
	@Expose
	private String paperSize;
	@SerializedName("optionFor")
	@Expose
	private String optionFor;
	
	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getHeaderCenter() {
		return headerCenter;
	}

	public void setHeaderCenter(String headerCenter) {
		this.headerCenter = headerCenter;
	}

	public String getHeaderLeft() {
		return headerLeft;
	}

	public void setHeaderLeft(String headerLeft) {
		this.headerLeft = headerLeft;
	}

	public String getHeaderRight() {
		return headerRight;
	}

	public void setHeaderRight(String headerRight) {
		this.headerRight = headerRight;
	}

	public String getPaperSize() {
		return paperSize;
	}

	public void setPaperSize(String paperSize) {
		this.paperSize = paperSize;
	}

	public String getOptionFor() {
		return optionFor;
	}

	public void setOptionFor(String optionFor) {
		this.optionFor = optionFor;
	}
}
