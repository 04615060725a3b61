/*
 * Holds one patient chat: copies of the patient's details, a read flag, the last update time and
 * the messages. readByDoctor is the only value that can be changed here; every other field, and
 * every Message field, is read-only.
 */
package com.alvenix.doctor.engine.data;

import java.util.Date;
import java.util.List;

/**
 * A chat session between the doctor and a patient, with its messages.
 */
public class DoctorPatientChat {

    private String chatId;
    private String patId;
    private String patName;
    private String patPhone;
    private String patAddress;
    private String patGender;
    private Date patDOB;
    /**
     * The only value in the chat with a setter, so the read state can be updated locally.
     */
    private boolean readByDoctor;
    private Date lastUpdated;
    /**
     * Returned as the stored list itself; null until the chat is filled in.
     */
    private List<Message> messages;

    public String getChatId() {
        return chatId;
    }

    public String getPatId() {
        return patId;
    }

    public String getPatName() {
        return patName;
    }

    public String getPatPhone() {
        return patPhone;
    }

    public String getPatAddress() {
        return patAddress;
    }

    public String getPatGender() {
        return patGender;
    }

    public Date getPatDOB() {
        return patDOB;
    }

    public boolean isReadByDoctor() {
        return readByDoctor;
    }

    public void setReadByDoctor(boolean readByDoctor) {
        this.readByDoctor = readByDoctor;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * One message of the chat; userType tells who wrote it.
     */
    public static class Message {

        private String _id;
        /**
         * Holds who wrote the message as a plain string; this class does not limit its values.
         */
        private String userType;
        private Date date;
        private String message;

        public String get_id() {
            return _id;
        }

        public String getUserType() {
            return userType;
        }

        public Date getDate() {
            return date;
        }

        public String getMessage() {
            return message;
        }
    }
}
