/*
 * Holds the option lists offered for prescription entry: day counts, dose schedules, units and a
 * guide list. init loads the day, schedule and unit lists from Android string-array resources. It
 * then builds a HashSet beside the day and schedule lists, so that the add methods can reject
 * duplicates and keep each list sorted with a "{Custom}" entry. init must run before either add
 * method, because both rely on those sets.
 */
package com.alvenix.doctor.engine.data;

import android.content.Context;

import com.alvenix.doctor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class PrescriptionConfig {
    List<String> listDrugDays = new ArrayList<>();
    List<String> listDrugDaySchedule = new ArrayList<>();
    List<String> listDrugUnit = new ArrayList<>();
    List<String> listDrugGuide = new ArrayList<>();
    
    private HashSet<String> drugDaysSet;
    private HashSet<String> drugScheduleSet;

    public void init(Context context) {
        // The day and schedule lists are only loaded when empty, so a second init keeps entries
        // added since; the unit list is reloaded every time.
        if(listDrugDays==null || listDrugDays.size()==0) {
            String[] drugDayList = context.getResources().getStringArray(R.array.drugDayList);
            listDrugDays = new ArrayList<String>(Arrays.asList(drugDayList));

        }
        if(listDrugDaySchedule==null || listDrugDaySchedule.size()==0) {
            String[] drugScheduleList = context.getResources().getStringArray(R.array.drugScheduleList);
            listDrugDaySchedule = new ArrayList<String>(Arrays.asList(drugScheduleList));
        }
        String[] drugUnitList = context.getResources().getStringArray(R.array.drugUnitList);
        listDrugUnit = new ArrayList<String>(Arrays.asList(drugUnitList));
        if(listDrugDaySchedule!=null && listDrugDaySchedule.size()>0) {
            drugScheduleSet = new HashSet<String>(listDrugDaySchedule);
            addDrugSchedule("{Custom}");
            Collections.sort(listDrugDaySchedule);
        }
        if(listDrugDays!=null && listDrugDays.size()>0) {
            drugDaysSet = new HashSet<String>(listDrugDays);
            addDrugDays("{Custom}");
            Collections.sort(listDrugDays);
        }
    }
    public List<String> getDrugDays(){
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
     * Returns true and re-sorts only when val was new to the set; a duplicate, such as a second
     * "{Custom}", returns false and leaves the list unchanged.
     */
    public boolean addDrugSchedule(String val) {
        if(drugScheduleSet.add(val)) { 
        	listDrugDaySchedule.add(val); 
        	Collections.sort(listDrugDaySchedule); 
        	return true; 
        }
        return false;
    }

    public boolean addDrugDays(String val) {
    	if(drugDaysSet.add(val)) { 
    		listDrugDays.add(val); 
    		Collections.sort(listDrugDays); 
    		return true; 
    	}
    	return false;
    }
}
