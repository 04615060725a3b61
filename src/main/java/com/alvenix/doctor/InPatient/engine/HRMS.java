/*
 * Read-only holder of a staff member's employee id and name, with no setters.
 */
package com.alvenix.doctor.InPatient.engine;

/**
 * A hospital staff member.
 */
public class HRMS {

    private String empId;
    private String name;

    public String getEmpId() {
        return empId;
    }

    public String getName() {
        return name;
    }
}
