/*
 * Returns the registered patient, a sync marker and a dirty count. It has no Gson annotations, so
 * its keys follow the field names, and a Gson instance that requires @Expose skips all three.
 */
package com.alvenix.doctor.engine.json;

import com.alvenix.doctor.engine.data.Patient;

public class PatientRegisterResponse {
    private Patient current;
    private String syncTime;

    public Patient getCurrent() {
        return current;
    }

    public void setCurrent(Patient current) {
        this.current = current;
    }

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }

    public void setDirtyCount(long dirtyCount) {
        this.dirtyCount = dirtyCount;
    }

    public long getDirtyCount() {
        return dirtyCount;
    }

    /**
     * A long that stays 0 until set.
     */
    private long dirtyCount;
}
