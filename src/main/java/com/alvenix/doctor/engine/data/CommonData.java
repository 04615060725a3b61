package com.alvenix.doctor.engine.data;

/**
 * A shared record of some datatype (e.g. a vaccination template entry) with three generic values.
 */
public class CommonData {

    private String _id;
    private String datatype;
    private String generic1;
    private String generic2;
    private String generic3;

    public String get_id() {
        return _id;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getGeneric1() {
        return generic1;
    }

    public String getGeneric2() {
        return generic2;
    }

    public String getGeneric3() {
        return generic3;
    }
}
