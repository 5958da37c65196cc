/*
 * Holds one row of the inquiry_all list, which mixes operator rows and package rows in one type.
 * isOperator tells the two apart from operatorId alone. Each field starts null or 0 and is filled
 * through its own setter. ID, amount and the other identifiers stay strings, while order, type and
 * logo are ints.
 */
package net.welvivan.topup.models;

import java.io.Serializable;

/**
 * A package of an operator, or an operator row, as inquiry_all lists them. Operator rows have the
 * operator id "0".
 */
public class ModelBundle implements Serializable {
    private String ID;
    private String name;
    private String exp;
    private String quantity;
    /**
     * The literal "0" marks an operator row. Any other value, null included, makes the row count
     * as a package in isOperator.
     */
    private String operatorId;
    private String operatorName;
    private String amount;
    private int order;
    private int type;
    private String typeName;
    private int logo;

    /**
     * The literal comes first in the comparison, so a null operatorId gives false instead of
     * throwing. The match is exact text, so "00" or " 0" also count as packages.
     */
    public boolean isOperator() {
        return "0".equals(operatorId);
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

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getLogo() {
        return logo;
    }

    public void setLogo(int logo) {
        this.logo = logo;
    }
}
