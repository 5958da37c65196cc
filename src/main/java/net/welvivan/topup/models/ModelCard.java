/*
 * Holds a saved card's label, bank, holder, date and last four digits, and builds the masked text
 * that the card list shows for it.
 */
package net.welvivan.topup.models;

import java.io.Serializable;

/**
 * A saved card. Only its last four digits are known.
 */
public class ModelCard implements Serializable {
    private String ID;
    private String name;
    private String bankName;
    private String cnLast4;
    private String holderName;
    private String date;

    /**
     * Shown in the payment dialog's card list, e.g. "Maaş Kartı (**** 1234)".
     */
    public String getDisplayName() {
        // Plain concatenation, so a null name or cnLast4 prints as "null", e.g. "null (****
        // 1234)". cnLast4 is used as given, with no trimming or padding.
        return name + " (**** " + cnLast4 + ")";
    }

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

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCnLast4() {
        return cnLast4;
    }

    public void setCnLast4(String cnLast4) {
        this.cnLast4 = cnLast4;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
