/*
 * Carries a position's values as strings, with the position name and user id kept in the base
 * converter and exposed through getPositionName and setPositionName. Estimate and total paid are
 * parsed to Double on every read. They throw NumberFormatException or NullPointerException while
 * unset or non-numeric.
 */
package com.jallemex.constructioncostmanager.Database;

public class PositionDatabaseConverter extends BaseDatabaseConverter {

    String propertyName;
    String topicName;
    String estimateCost;
    String paidDate;
    String totalPaid;
    String note;

    /**
     * This constructor has no explicit super() call, but Java inserts the same no-argument base
     * call.
     */
    public PositionDatabaseConverter(){
    }


    public PositionDatabaseConverter(String propertyName, String topicName, String positionName, String userId, String estimateCost, String paidDate, String totalPaid
    , String note) {
        // The base constructor takes userId first and the name second, the reverse of this
        // constructor's own order.
        super(userId, positionName);

        setPropertyName(propertyName);
        setTopicName(topicName);
        setEstimateCost(estimateCost);
        setPaidDate(paidDate);
        setTotalPaid(totalPaid);
        setNote(note);

    }

    public void setTotalPaid(String totalPaid) {
        this.totalPaid = totalPaid;
    }

    public Double getTotalPaid() {
        return Double.parseDouble(totalPaid);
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
        return super.getName();
    }

    public void setPositionName(String positionName) {
        super.setName(positionName);
    }

    public void setEstimateCost(String estimateCost) {
        this.estimateCost = estimateCost;
    }

    public Double getEstimateCost() {
        return Double.parseDouble(estimateCost);
    }

    public String getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(String paidDate) {
        this.paidDate = paidDate;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
