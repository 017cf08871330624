/*
 * Persists, through Sugar ORM, one payment drawn from a named bank for a specific property, topic
 * and position, along with the bank's limit for that property, the amount used and a note.
 * BankDatabase.getUsedAmount sums usedAmount over rows matching a bank name.
 * PositionDatabase.getTotalPaid sums it over rows matching property, position and topic names. A
 * row is therefore counted only when these fields hold exactly the same names as the parent
 * records.
 */
package com.jallemex.constructioncostmanager.Database;

import com.orm.SugarRecord;

public class BankForparticularPropertyDatabase extends SugarRecord {
    String userId;
    String billIdPermanent;
    String propertyName;
    String topicName;
    String positionName;
    String paidDate;
    String bankName;
    Double bankLimitForThisProperty;
    /**
     * The summing loops in BankDatabase and PositionDatabase unbox this value, so a row saved with
     * a null amount makes those sums throw NullPointerException.
     */
    Double usedAmount;
    /**
     * Starts empty for rows built by the no-argument constructor, but the full constructor
     * overwrites it with whatever is passed, null included.
     */
    String note = "";

    /**
     * Sugar ORM needs this no-argument constructor to build the rows it reads back from the table.
     */
    public BankForparticularPropertyDatabase() {

    }

    public BankForparticularPropertyDatabase(String bankName, Double bankLimitForThisProperty, Double usedAmount, String userId, String paidDate,
                                             String propertyName, String topicName, String positionName, String note,
                                             String billIdPermanent) {
        this.bankName = bankName;
        this.bankLimitForThisProperty = bankLimitForThisProperty;
        this.usedAmount = usedAmount;
        this.userId = userId;

        this.paidDate = paidDate;

        this.propertyName = propertyName;
        this.topicName = topicName;
        this.positionName = positionName;
        this.note = note;
        this.billIdPermanent = billIdPermanent;
    }

    public String getBillIdPermanent() {
        return billIdPermanent;
    }

    public void setBillIdPermanent(String billIdPermanent) {
        this.billIdPermanent = billIdPermanent;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getUserID() {
        return userId;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public String getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(String paidDate) {
        this.paidDate = paidDate;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public Double getBankLimitForThisProperty() {
        return bankLimitForThisProperty;
    }

    public void setBankLimitForThisProperty(Double bankLimitForThisProperty) {
        this.bankLimitForThisProperty = bankLimitForThisProperty;
    }

    public Double getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(Double usedAmount) {
        this.usedAmount = usedAmount;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

}
