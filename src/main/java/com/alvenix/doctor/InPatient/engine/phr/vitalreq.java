package com.alvenix.doctor.InPatient.engine.phr;

import com.alvenix.doctor.InPatient.engine.IPPHRData;

/**
 * Holds a vitals record together with its record id and PHR
 */

class vitalreq {
    /**
     * Plain holder. Fields are package-private and set directly.
     */
    String recordId;
    IPPHRData.IPPHR phr;
    IPPHRData.IPVitals vital;
}
