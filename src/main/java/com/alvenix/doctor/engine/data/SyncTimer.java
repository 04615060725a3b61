/*
 * Holds sync bookmarks for several data feeds: two long timestamps that start at 0 and a set of
 * String markers that start at null, each reached through its own getter and setter. No method
 * converts, compares or orders these values, so whatever format callers store comes back
 * unchanged. A value of 0 or null is the state before any setter runs for that entry.
 */
package com.alvenix.doctor.engine.data;

public class SyncTimer {
    /**
     * These two counters and the String markers below have package access, so code in this package
     * can change them directly and bypass the setters.
     */
    long appointmentDBCleanupSyncTime = 0;
    long downloadSchedulerSyncTime = 0;
	String lastSyncPatPurchase;
	String lastSyncSupplier;
	String lastSyncMedicine;
	String lastSyncStock;
	String syncIPDDataFrom;
	String syncBillingDataFrom;
	String syncPharmaPatBillFrom;
	String syncPharmaStockFrom;
    /**
     * The stock-availability pair holds a value and an intermediate value, each settable on its
     * own; nothing here moves the intermediate value into the other, so each changes only through
     * its own setter.
     */
    private String lastPharmaStockAvailableSyncTime = null;
    private String lastPharmaStockAvailableSyncTimeIntermediate = null;

    /**
     * Returns 0 until a value is set; no unit is enforced, so callers must use the same scale for
     * get and set.
     */
    public long getAppointmentDBCleanupSyncTime() {
        return appointmentDBCleanupSyncTime;
    }

    public void setAppointmentDBCleanupSyncTime(long appointmentDBCleanupSyncTime) {
        this.appointmentDBCleanupSyncTime = appointmentDBCleanupSyncTime;
    }

    public long getDownloadSchedulerSyncTime() {
        return downloadSchedulerSyncTime;
    }

    public void setDownloadSchedulerSyncTime(long downloadSchedulerSyncTime) {
        this.downloadSchedulerSyncTime = downloadSchedulerSyncTime;
    }

    public String getLastPharmaStockAvailableSyncTimeIntermediate() {
        return lastPharmaStockAvailableSyncTimeIntermediate;
    }

    public void setLastPharmaStockAvailableSyncTimeIntermediate(String lastPharmaStockAvailableSyncTimeIntermediate) {
        this.lastPharmaStockAvailableSyncTimeIntermediate = lastPharmaStockAvailableSyncTimeIntermediate;
    }

    public String getLastPharmaStockAvailableSyncTime() {
        return lastPharmaStockAvailableSyncTime;
    }

    public void setLastPharmaStockAvailableSyncTime(String lastPharmaStockAvailableSyncTime) {
        this.lastPharmaStockAvailableSyncTime = lastPharmaStockAvailableSyncTime;
    }

    public String getSyncPharmaStockFrom() {
		return syncPharmaStockFrom;
	}

	public void setSyncPharmaStockFrom(String syncPharmaStockFrom) {
		this.syncPharmaStockFrom = syncPharmaStockFrom;
	}

	public String getSyncPharmaPatBillFrom() {
		return syncPharmaPatBillFrom;
	}

	public void setSyncPharmaPatBillFrom(String syncPharmaPatBillFrom) {
		this.syncPharmaPatBillFrom = syncPharmaPatBillFrom;
	}

	public String getSyncBillingDataFrom() {
		return syncBillingDataFrom;
	}

	public void setSyncBillingDataFrom(String syncBillingDataFrom) {
		this.syncBillingDataFrom = syncBillingDataFrom;
	}

	public String getSyncIPDDataFrom() {
		return syncIPDDataFrom;
	}

	public void setSyncIPDDataFrom(String syncIPDDataFrom) {
		this.syncIPDDataFrom = syncIPDDataFrom;
	}
	
	public String getLastSyncPatPurchase() {
		return lastSyncPatPurchase;
	}

	public void setLastSyncPatPurchase(String lastSyncPatPurchase) {
		this.lastSyncPatPurchase = lastSyncPatPurchase;
	}

	public String getLastSyncSupplier() {
		return lastSyncSupplier;
	}

	public void setLastSyncSupplier(String lastSyncSupplier) {
		this.lastSyncSupplier = lastSyncSupplier;
	}

	public String getLastSyncMedicine() {
		return lastSyncMedicine;
	}

	public void setLastSyncMedicine(String lastSyncMedicine) {
		this.lastSyncMedicine = lastSyncMedicine;
	}

	public String getLastSyncStock() {
		return lastSyncStock;
	}

	public void setLastSyncStock(String lastSyncStock) {
		this.lastSyncStock = lastSyncStock;
	}

}
