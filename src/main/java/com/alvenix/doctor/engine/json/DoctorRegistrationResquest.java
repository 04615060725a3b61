package com.alvenix.doctor.engine.json;

/**
 * Body of the doctor registration request.
 */
public class DoctorRegistrationResquest {

    private String user;
    private String password;
    private String name;
    private String phone;
    private String regnNo;
    private String speciality;
    private String academic;
    private String location;
    private int fees;

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRegnNo(String regnNo) {
        this.regnNo = regnNo;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public void setAcademic(String academic) {
        this.academic = academic;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setFees(int fees) {
        this.fees = fees;
    }
}
