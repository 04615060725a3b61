/*
 * Checks the PatientDb singleton and the NetworkConstants URL table once the test base has set up
 * the app. The URL test expects each endpoint to carry the test server's loopback address and
 * port. The drug-template test stores templates with updateDrugRef and reads them back with
 * getDrugDetails by an upper-case fragment of the name. The appointment test stores one day with
 * addDocAppo and reads it back through createmDateApppointmentMap for a doctor, a hospital and a
 * date range. Every test talks to the same singleton, so each one uses names and ids of its own.
 */
package com.alvenix.doctor.engine;

import com.alvenix.doctor.AppTestBase;
import com.alvenix.doctor.engine.data.DoctorAppointment;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.data.DrugRef;
import com.alvenix.doctor.engine.drug.PatientDb;
import com.alvenix.doctor.engine.net.NetworkConstants;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The merged PatientDb as MyApplication sets it up (LocalStorage.init before PatientDb.init). */
public class PatientDbTest extends AppTestBase {

    @Test
    public void urlTableIsBuiltFromTheStoredServerAddress() {
        // The expected login URL is the loopback host, the port the test server actually got, and
        // the login path, so it only matches if the table was built from the address stored for
        // this run.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/api/v2.0/login/",
                NetworkConstants.urlMap.get(NetworkConstants.LOGIN_DOCTOR_URL).url);
    }

    @Test
    public void drugTemplateComesBackByNameOrNotAtAllWithoutDrugs() {
        DrugRef ref = new DrugRef();
        ref.setRefName("Fever pack");
        DrugDetails drug = new DrugDetails();
        drug.setName("Paracetamol");
        ref.setDrugs(new ArrayList<>(Collections.singletonList(drug)));
        // Two templates are stored, one with a drug and one with an empty drug list, so the
        // lookups below can tell them apart.
        PatientDb.getInstance().updateDrugRef(ref);
        DrugRef empty = new DrugRef();
        empty.setRefName("Empty pack");
        empty.setDrugs(new ArrayList<>());
        PatientDb.getInstance().updateDrugRef(empty);

        // "FEVER" is an upper-case fragment of "Fever pack", and the test expects exactly that one
        // template back with its drug list intact.
        List<DrugRef> found = PatientDb.getInstance().getDrugDetails("FEVER");
        assertEquals(1, found.size());
        assertEquals("Paracetamol", found.get(0).getDrugs().get(0).getName());
        // The empty template was stored, but a lookup that matches it still returns nothing,
        // because only templates with drugs come back.
        assertTrue(PatientDb.getInstance().getDrugDetails("EMPTY").isEmpty());

        // A name with an apostrophe is replaced on update like any other.
        DrugRef quoted = new DrugRef();
        quoted.setRefName("Crohn's pack");
        quoted.setDrugs(new ArrayList<>(Collections.singletonList(drug)));
        // The same template object is stored twice, first with one drug and then with another; the
        // lookup must then find a single entry holding only the second drug, not two entries.
        PatientDb.getInstance().updateDrugRef(quoted);
        DrugDetails other = new DrugDetails();
        other.setName("Mesalamine");
        quoted.setDrugs(new ArrayList<>(Collections.singletonList(other)));
        PatientDb.getInstance().updateDrugRef(quoted);
        // The fragment matches a name that holds an apostrophe, so that character must survive
        // both the update and the search.
        found = PatientDb.getInstance().getDrugDetails("CROHN");
        assertEquals(1, found.size());
        assertEquals("Mesalamine", found.get(0).getDrugs().get(0).getName());
    }

    @Test
    public void appointmentDayComesBackInTheDateMap() {
        // today keeps the current time of day, not midnight, so the window below must reach past
        // it on both sides.
        Calendar c = Calendar.getInstance();
        Date today = c.getTime();
        DoctorAppointment day = new DoctorAppointment();
        day.setAppoId("A1");
        day.setDocId("D1");
        day.setHospId("H1");
        day.setAppoDate(today);
        day.setTimeRangeId("09:00-10:00");
        DoctorAppointment.Slot slot = new DoctorAppointment.Slot();
        slot.setId("S1");
        slot.setSlotNum(1);
        slot.setPatId("P1");
        slot.setPatName("Asha");
        day.setSlots(new ArrayList<>(Collections.singletonList(slot)));
        PatientDb.getInstance().addDocAppo(day, true);

        // c moves back one day and then forward two, so from is yesterday and the end of the range
        // is tomorrow, both at the current time of day, which brackets today's appointment.
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date from = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 2);
        Map<String, ArrayList<DoctorAppointment>> map =
                PatientDb.getInstance().createmDateApppointmentMap("D1", "H1", from, c.getTime());
        // One entry is expected, for today, and its list holds the stored day with its slot and
        // patient name.
        assertEquals(1, map.size());
        DoctorAppointment back = map.values().iterator().next().get(0);
        assertEquals("Asha", back.getSlots().get(0).getPatName());
        // The same doctor and dates with another hospital id must give an empty map, so the lookup
        // filters on the hospital as well as the doctor.
        assertTrue(PatientDb.getInstance().createmDateApppointmentMap("D1", "H2", from, c.getTime()).isEmpty());
    }
}
