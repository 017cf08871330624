/*
 * Holds one bank payment against a property, topic and position as plain strings, and its
 * constructor takes arguments in the same order as BankForparticularPropertyDatabase. The
 * constructor routes every argument through its setter. The limit and used amount stay as text
 * until their getters parse them to Double.
 */
package com.jallemex.constructioncostmanager.Database;

public class BankForParticularPropertyDatabaseConverter {
    String userId;
    String billIdPermanent;
    String propertyName;
    String topicName;
    String positionName;

    String paidDate;

    String bankName;
    String bankLimitForThisProperty;
    String usedAmount;
    String note;

    /**
     * Arguments are positional and nearly all Strings, so swapping two of them still compiles.
     * Keep the order bankName, limit, used amount, userId, paidDate, property, topic, position,
     * note, billIdPermanent.
     */
    public BankForParticularPropertyDatabaseConverter(String bankName, String bankLimitForThisProperty, String usedAmount, String userId, String paidDate,
                                                      String propertyName, String topicName, String positionName, String note,
                                                      String billIdPermanent) {
        setUserID(userId);

        setBankName(bankName);
        setBankLimitForThisProperty(bankLimitForThisProperty);
        setUsedAmount(usedAmount);

        setPaidDate(paidDate);

        setPropertyName(propertyName);
        setTopicName(topicName);
        setPositionName(positionName);
        setNote(note);
        setBillIdPermanent(billIdPermanent);
    }

    /**
     * Leaves every field null, so the two numeric getters throw until their setters have been
     * called.
     */
    public BankForParticularPropertyDatabaseConverter() {
    }

    public String getUserID() {
        return userId;
    }

    public void setUserID(String userId) {
        this.userId = userId;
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

    public void setBankLimitForThisProperty(String bankLimitForThisProperty) {
        this.bankLimitForThisProperty = bankLimitForThisProperty;
    }

    /**
     * Parses on each call: "2500.75" gives 2500.75, while an empty or non-numeric string throws
     * NumberFormatException.
     */
    public Double getBankLimitForThisProperty() {
        return Double.parseDouble(bankLimitForThisProperty);
    }

    public void setUsedAmount(String usedAmount) {
        this.usedAmount = usedAmount;
    }

    /**
     * Parsed the same way as the limit, so a value written with a thousands separator such as
     * "1,000" throws rather than reading as 1000.
     */
    public Double getUsedAmount() {
        return Double.parseDouble(usedAmount);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
