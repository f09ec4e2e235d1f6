package com.velrobex.android.truehb.model;

/**
 * A patient row from the server: id and name, then either Hb and mobile (patient lists) or date
 * and medicine status (medicine entries), as each caller passes them.
 */
public class Patient {
    String patientId, name, third, fourth;

    public Patient(String patientId, String name, String third, String fourth) {
        this.patientId = patientId;
        this.name = name;
        this.third = third;
        this.fourth = fourth;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getName() {
        return name;
    }

    public String getHb() {
        return third;
    }

    public String getDate() {
        return third;
    }

    public String getMobile() {
        return fourth;
    }

    public String getMedicineStatus() {
        return fourth;
    }
}
