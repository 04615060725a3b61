/*
 * Has setters for its five text parts and no getters. Code here can only fill it in, for example
 * when building a Hospital.
 */
package com.alvenix.doctor.engine.data;

/**
 * Postal address of a hospital.
 */
public class Address {

    private String line1;
    private String line2;
    private String place;
    private String city;
    /**
     * Held as a String, which keeps any leading zeros a number would lose.
     */
    private String pin;

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
