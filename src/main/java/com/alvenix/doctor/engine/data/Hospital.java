/*
 * The server's record of a hospital. Its id, name, location and credit can be read; name,
 * location, phone numbers and address can be set. The hospital-specific fee data lives in
 * Doctor.Hospital instead.
 */
package com.alvenix.doctor.engine.data;

import java.util.ArrayList;

/**
 * A hospital as registered on the server; hospId is its id.
 */
public class Hospital {

    private String hospId;
    private String name;
    private String location;
    /**
     * Takes a list, so a hospital can have more than one phone number.
     */
    private ArrayList<String> phone;
    private Address address;
    /**
     * Getter only; nothing in this class changes credit.
     */
    private int credit;

    public String getHospId() {
        return hospId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPhone(ArrayList<String> phone) {
        this.phone = phone;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public int getCredit() {
        return credit;
    }
}
