package com.velrobex.android.truehb.model;

/**
 * Holds one test or retest entry as plain strings; nothing here parses or checks them.
 */
public class TestRecord {
    String testId, name, hb, date, mobile, callDoneStatus, testDoneStatus, remark;

    /**
     * This form leaves the call-done status, test-done status and remark null, so their getters
     * return null for records built this way.
     */
    public TestRecord(String testId, String name, String hb, String date, String mobile) {
        this.testId = testId;
        this.name = name;
        this.hb = hb;
        this.date = date;
        this.mobile = mobile;

    }

    public TestRecord(String testId, String name, String hb,
                      String date, String mobile, String callDoneStatus, String testDoneStatus, String remark){
        this.testId = testId;
        this.name = name;
        this.hb = hb;
        this.date = date;
        this.mobile = mobile;
        this.callDoneStatus = callDoneStatus;
        this.testDoneStatus = testDoneStatus;
        this.remark = remark;
    }

    public String getCallDoneStatus() {
        return callDoneStatus;
    }

    public String getDate() {
        return date;
    }

    public String getHb() {
        return hb;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public String getTestDoneStatus() {
        return testDoneStatus;
    }

    public String getTestId() {
        return testId;
    }
}
