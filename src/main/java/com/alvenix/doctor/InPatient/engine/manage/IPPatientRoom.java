/*
 * Getter and setter bean for a room's id, name, type and rent; no value is checked, and roomRent
 * is a float that stays 0 when never set.
 */
package com.alvenix.doctor.InPatient.engine.manage;

/**
 * A room of the hospital with its type and rent.
 */
public class IPPatientRoom {

    private String _id;
    private String roomName;
    private String roomType;
    private float roomRent;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getRoomType() {
        return roomType;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public float getRoomRent() {
        return roomRent;
    }

    public void setRoomRent(float roomRent) {
        this.roomRent = roomRent;
    }
}
