/*
 * Groups a Hospital with a list of available time Dates.
 */
package com.alvenix.doctor.engine.data;

import java.util.Date;
import java.util.List;

public class DoctorSlot {

    Hospital mHospital;
    List<Date> mAvailableTime;

}
