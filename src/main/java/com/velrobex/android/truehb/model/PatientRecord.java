/*
 * Holds up to 27 strings whose constructors fill different subsets and leave the rest null. The
 * short constructors all chain to the two-argument one, which puts the same value in id and
 * testId. The long constructors share one 25-string constructor for the measured fields; the
 * testId variant then sets id and testId to the same value, while the int variant keeps a separate
 * row id and leaves serverStatus null.
 */
package com.velrobex.android.truehb.model;

/**
 * One patient test as stored in patient_details, or the short forms the lists use: (test id,
 * name), (test id, name, Hb), (test id, name, dob, mobile) and (count, date) for the test count.
 */
public class PatientRecord {
    /**
     * Every value is kept as a String, including numbers such as age, Hb and the row id; any field
     * a constructor does not set stays null.
     */
    String id, testId, name, age, place, aadhar, gender, height, weight, pallor, pregnant, dob,
            systolic, diastolic, mobile, user, trackingStatus, serverStatus, date, time, hb,
            rchPortal, healthWorkerCategory, district, healthBlock, parentInstitution, subcentre;

    /**
     * id and testId get the same value: ("T42", "Asha") gives "T42" from both getId() and
     * getTestId(), and null from every other getter except getName().
     */
    public PatientRecord(String id, String name) {
        this.id = id;
        this.testId = id;
        this.name = name;
    }

    /**
     * Chains to the two-argument form and adds Hb only.
     */
    public PatientRecord(String id, String name, String hb) {
        this(id, name);
        this.hb = hb;
    }

    /**
     * These forms take only Strings, so the argument count picks the constructor; with four, the
     * third value is dob, not Hb.
     */
    public PatientRecord(String testId, String name, String dob, String mobile) {
        this(testId, name);
        this.dob = dob;
        this.mobile = mobile;
    }

    /** A new test, before it has a test id. */
    public PatientRecord(String name, String age, String place, String aadhar, String gender, String height,
                         String weight, String pallor, String pregnant, String dob, String systolic,
                         String diastolic, String mobile, String user, String trackingStatus, String serverStatus,
                         String date, String time, String hb, String rchPortal, String healthWorkerCategory,
                         String district, String healthBlock, String parentInstitution, String subcentre) {
        // All 25 parameters are Strings, so callers must keep this exact order, since a swap still
        // compiles; id and testId stay null here.
        this.name = name;
        this.age = age;
        this.place = place;
        this.aadhar = aadhar;
        this.gender = gender;
        this.height = height;
        this.weight = weight;
        this.pallor = pallor;
        this.pregnant = pregnant;
        this.dob = dob;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.mobile = mobile;
        this.user = user;
        this.trackingStatus = trackingStatus;
        this.serverStatus = serverStatus;
        this.date = date;
        this.time = time;
        this.hb = hb;
        this.rchPortal = rchPortal;
        this.healthWorkerCategory = healthWorkerCategory;
        this.district = district;
        this.healthBlock = healthBlock;
        this.parentInstitution = parentInstitution;
        this.subcentre = subcentre;
    }

    public PatientRecord(String testId, String name, String age, String place, String aadhar, String gender,
                         String height, String weight, String pallor, String pregnant, String dob, String systolic,
                         String diastolic, String mobile, String user, String trackingStatus, String serverStatus,
                         String date, String time, String hb, String rchPortal, String healthWorkerCategory,
                         String district, String healthBlock, String parentInstitution, String subcentre) {
        // Reuses the 25-string constructor, then sets id and testId to the same value.
        this(name, age, place, aadhar, gender, height, weight, pallor, pregnant, dob, systolic, diastolic, mobile,
                user, trackingStatus, serverStatus, date, time, hb, rchPortal, healthWorkerCategory, district,
                healthBlock, parentInstitution, subcentre);
        this.id = testId;
        this.testId = testId;
    }

    /** A stored test read back for upload; the upload always sends server status "1". */
    public PatientRecord(int id, String testId, String name, String age, String place, String aadhar, String gender,
                         String height, String weight, String pallor, String pregnant, String dob, String systolic,
                         String diastolic, String mobile, String user, String trackingStatus, String date,
                         String time, String hb, String rchPortal, String healthWorkerCategory, String district,
                         String healthBlock, String parentInstitution, String subcentre) {
        // Passes null for serverStatus because this signature takes none; the int first parameter
        // is what sets it apart from the 25-string form.
        this(name, age, place, aadhar, gender, height, weight, pallor, pregnant, dob, systolic, diastolic, mobile,
                user, trackingStatus, null, date, time, hb, rchPortal, healthWorkerCategory, district, healthBlock,
                parentInstitution, subcentre);
        // The numeric row id becomes text, so 7 gives "7", while testId keeps the value passed, so
        // here getId() and getTestId() can differ.
        this.id = String.valueOf(id);
        this.testId = testId;
    }

    public String getId() {
        return id;
    }

    public String getTestId() {
        return testId;
    }

    public String getName() {
        return name;
    }

    public String getAge() {
        return age;
    }

    public String getPlace() {
        return place;
    }

    public String getAadhar() {
        return aadhar;
    }

    public String getGender() {
        return gender;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getPallor() {
        return pallor;
    }

    public String getPregnant() {
        return pregnant;
    }

    public String getDob() {
        return dob;
    }

    public String getSystolic() {
        return systolic;
    }

    public String getDiastolic() {
        return diastolic;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUser() {
        return user;
    }

    public String getTrackingStatus() {
        return trackingStatus;
    }

    /**
     * Null for records built by the short constructors and by the int-id constructor.
     */
    public String getServerStatus() {
        return serverStatus;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getHb() {
        return hb;
    }

    public String getRchPortal() {
        return rchPortal;
    }

    public String getHealthWorkerCategory() {
        return healthWorkerCategory;
    }

    public String getDistrict() {
        return district;
    }

    public String getHealthBlock() {
        return healthBlock;
    }

    public String getParentInstitution() {
        return parentInstitution;
    }

    public String getSubcentre() {
        return subcentre;
    }
}
