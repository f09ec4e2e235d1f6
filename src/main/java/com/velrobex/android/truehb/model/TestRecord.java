package com.velrobex.android.truehb.model;

/**
 * Holds one test's patient details as plain strings; nothing here parses or checks them.
 */
public class TestRecord {
    String testId, name, age, place, aadhar, gender, height, weight;

    /**
     * This form leaves gender, height and weight null, so their getters return null for records
     * built this way.
     */
    public TestRecord(String testId, String name, String age, String place, String aadhar) {
        this.testId = testId;
        this.name = name;
        this.age = age;
        this.place = place;
        this.aadhar = aadhar;

    }

    public TestRecord(String testId, String name, String age,
                      String place, String aadhar, String gender, String height, String weight){
        this.testId = testId;
        this.name = name;
        this.age = age;
        this.place = place;
        this.aadhar = aadhar;
        this.gender = gender;
        this.height = height;
        this.weight = weight;
    }

    public String getGender() {
        return gender;
    }

    public String getPlace() {
        return place;
    }

    public String getAge() {
        return age;
    }

    public String getAadhar() {
        return aadhar;
    }

    public String getName() {
        return name;
    }

    public String getWeight() {
        return weight;
    }

    public String getHeight() {
        return height;
    }

    public String getTestId() {
        return testId;
    }
}
