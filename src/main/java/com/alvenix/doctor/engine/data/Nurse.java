package com.alvenix.doctor.engine.data;

/**
 * A nurse signed in on this device; kept by LocalStorage as Gson JSON.
 */
public class Nurse {
}
