/*
 * Plain holder for four string fields, named message id, status, read time and submit time, each
 * with a getter and setter and no checks. The fields have package access, so classes in this
 * package can also read them directly.
 */
package ru.torronor.torronor.utils;

public class PagerStatusStructure{

    /**
     * All four fields start null until their setters are called.
     */
    String FIELD_SMID;
    String FIELD_STATUS;
    String FIELD_READ_TIME;
    String FIELD_SUBMIT_TIME;

    public String getFIELD_SMID() {
        return FIELD_SMID;
    }

    public void setFIELD_SMID(String FIELD_SMID) {
        this.FIELD_SMID = FIELD_SMID;
    }

    public String getFIELD_STATUS() {
        return FIELD_STATUS;
    }

    public void setFIELD_STATUS(String FIELD_STATUS) {
        this.FIELD_STATUS = FIELD_STATUS;
    }

    public String getFIELD_READ_TIME() {
        return FIELD_READ_TIME;
    }

    public void setFIELD_READ_TIME(String FIELD_READ_TIME) {
        this.FIELD_READ_TIME = FIELD_READ_TIME;
    }

    public String getFIELD_SUBMIT_TIME() {
        return FIELD_SUBMIT_TIME;
    }

    public void setFIELD_SUBMIT_TIME(String FIELD_SUBMIT_TIME) {
        this.FIELD_SUBMIT_TIME = FIELD_SUBMIT_TIME;
    }
}
