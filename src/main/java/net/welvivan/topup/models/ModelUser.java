package net.welvivan.topup.models;

/**
 * A user, read from r.user. It is also the API result of the user calls, so it carries "s" and
 * "m" too.
 */
public class ModelUser extends ModelApiResult {
    private String name = "";
    private String surname = "";
    private String gsm = "";
    private String email = "";
    private String appHash = "";
    private String TCKN = "";
    private String billingAddress = "";
    private String billingCity = "";

    /**
     * Shown on the user card, e.g. "Ali Yılmaz".
     */
    public String getDisplayName() {
        return name + " " + surname;
    }

    /**
     * The user's details on the payment form, one per line. The city is its plate code.
     */
    public String getDisplayInfo() {
        return getDisplayName() + "\n" + TCKN + "\n" + email + "\n" + gsm + "\n" + billingAddress + " / " + billingCity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getGsm() {
        return gsm;
    }

    public void setGsm(String gsm) {
        this.gsm = gsm;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAppHash() {
        return appHash;
    }

    public void setAppHash(String appHash) {
        this.appHash = appHash;
    }

    public String getTCKN() {
        return TCKN;
    }

    public void setTCKN(String TCKN) {
        this.TCKN = TCKN;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public String getBillingCity() {
        return billingCity;
    }

    public void setBillingCity(String billingCity) {
        this.billingCity = billingCity;
    }
}
