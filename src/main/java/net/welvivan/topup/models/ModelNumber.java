/*
 * Holds a phone number saved under a name, with its id and operator. Every field is a string that
 * starts null until its setter is called.
 */
package net.welvivan.topup.models;

import java.io.Serializable;

/**
 * A phone number the user saved under a name.
 */
public class ModelNumber implements Serializable {
    private String ID;
    private String name;
    /**
     * Kept as text, e.g. "5321112233", so the digits stay exactly as set and none are lost to
     * numeric conversion.
     */
    private String number;
    private String operatorId;
    private String operatorName;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}
