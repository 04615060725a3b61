/*
 * Keeps the pick lists for a prescription form: days, daily schedules and units, loaded from
 * string-array resources. init must run before addDrugSchedule or addDrugDays, because it creates
 * the HashSet each of them uses to reject duplicates. Each day and schedule list is kept sorted
 * and gains a "{Custom}" entry. The getters hand out the live lists, so later additions show up in
 * a list a caller already holds.
 */
package com.alvenix.doctor.InPatient.engine.phr;

import android.content.Context;

import com.alvenix.doctor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class PrescriptionConfig {

    /**
     * Mirrors listDrugDays for duplicate checks; stays null until init finds at least one day
     * entry.
     */
    private HashSet<String> drugDaysSet;
    private HashSet<String> drugScheduleSet;

    List<String> listDrugDays = new ArrayList<>();
    List<String> listDrugDaySchedule = new ArrayList<>();
    List<String> listDrugUnit = new ArrayList<>();
    List<String> listDrugGuide = new ArrayList<>();

    public void init(Context context){
        // Loaded only while still empty, so a second init keeps entries added through addDrugDays;
        // the unit list below is reloaded on every call.
        if (listDrugDays == null || listDrugDays.size() == 0){
            String[] arrayDrugDays = context.getResources().getStringArray(R.array.drugDayList);
            listDrugDays = new ArrayList<>(Arrays.asList(arrayDrugDays));
        }
        if (listDrugDaySchedule == null || listDrugDaySchedule.size() == 0) {
            String[] arrayDrugSchedule = context.getResources().getStringArray(R.array.drugScheduleList);
            listDrugDaySchedule = new ArrayList<>(Arrays.asList(arrayDrugSchedule));
        }
        String []arrayDrugUnit = context.getResources().getStringArray(R.array.drugUnitList);
        listDrugUnit = new ArrayList<>(Arrays.asList(arrayDrugUnit));

        if (listDrugDaySchedule!=null && listDrugDaySchedule.size() > 0) {
            drugScheduleSet = new HashSet<>(listDrugDaySchedule);
            // Goes through addDrugSchedule so the set and the list both gain the entry; on a
            // repeat init the set is rebuilt from a list that already holds "{Custom}", so add
            // returns false and nothing is duplicated.
            addDrugSchedule("{Custom}");
            Collections.sort(listDrugDaySchedule);
        }

        if (listDrugDays!=null && listDrugDays.size() > 0) {
            drugDaysSet = new HashSet<>(listDrugDays);
            addDrugDays("{Custom}");
            Collections.sort(listDrugDays);
        }
    }

    public List<String> getDrugDays() {
        return listDrugDays;
    }

    public List<String> getListDrugDaySchedule() {
        return listDrugDaySchedule;
    }

    public List<String> getListDrugUnit() {
        return listDrugUnit;
    }

    public List<String> getListDrugGuide() {
        return listDrugGuide;
    }

    /**
     * Returns false without touching the list when the set already holds the value. Sorting uses
     * natural String order, so "{Custom}" ('{' is code 123) sorts after entries that start with
     * ASCII letters or digits.
     */
    public boolean addDrugSchedule(String schedule) {
        if (drugScheduleSet.add(schedule)){
            listDrugDaySchedule.add(schedule);
            Collections.sort(listDrugDaySchedule);
            return  true;
        }
        return false;
    }

    public boolean addDrugDays(String str) {
        if (drugDaysSet.add(str)){
            listDrugDays.add(str);
            Collections.sort(listDrugDays);
            return  true;
        }
        return false;
    }
}
