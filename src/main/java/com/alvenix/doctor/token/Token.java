/*
 * Holds one doctor's entry for the display: name, specialty, room, and two parallel lists where
 * each setTokenNum and setTokenName pair adds one token at the same index. The list setters append
 * rather than replace, and the getters return the lists themselves.
 */
package com.alvenix.doctor.token;

import java.util.ArrayList;

public class Token {
    private String Dr_name;
    private ArrayList<String> Token_num = new ArrayList<>();
    private ArrayList<String> Token_name = new ArrayList<>();
    private String Dr_details;
    private String RoomNo;

    Token(){
    }

    public ArrayList<String> getTokenNum() {
        return Token_num;
    }

    public void setTokenNum(String token) {
        Token_num.add(token);

    }

    public ArrayList<String> getTokenName() {
    return Token_name;
    }

    public void setTokenName(String name) {
        Token_name.add(name);
    }

    public String getDrName() {
        return Dr_name;
    }

    public void setDrName(String dr_name) {
        Dr_name = dr_name;
    }

    public void setDr_details(String dr_details) {
        Dr_details= dr_details;
    }

    public String getDr_details() {
        return Dr_details;
    }

    public String getRoomNo() {
        return RoomNo;
    }

    public void setRoomNo(String roomNo) {
        RoomNo = roomNo;
    }


}
