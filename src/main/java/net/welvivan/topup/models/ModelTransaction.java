/*
 * Holds one top-up with every field as a string: ids, number, package name, status code, price,
 * two dates and userExp. Unlike the other models it does not implement Serializable, so it cannot
 * travel as a Serializable extra.
 */
package net.welvivan.topup.models;

/**
 * A top-up of the user. Status "2" is loaded, "3" cancelled, anything else in process.
 */
public class ModelTransaction {
    private String ID;
    private String paymentID;
    private String number;
    private String bundleName;
    /**
     * A text code: "2" means loaded and "3" cancelled. It is compared as a string, so "02" or " 2"
     * would fall under in process.
     */
    private String status;
    /**
     * Kept as a string, so this class does no rounding or currency formatting.
     */
    private String price;
    /**
     * startDate and processDate are not parsed here; they hold whatever text the setter receives.
     */
    private String startDate;
    private String processDate;
    private String userExp;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getPaymentID() {
        return paymentID;
    }

    public void setPaymentID(String paymentID) {
        this.paymentID = paymentID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getProcessDate() {
        return processDate;
    }

    public void setProcessDate(String processDate) {
        this.processDate = processDate;
    }

    public String getUserExp() {
        return userExp;
    }

    public void setUserExp(String userExp) {
        this.userExp = userExp;
    }
}
