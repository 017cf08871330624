/*
 * Persists one position under a property and topic, with two estimate values, a paid date, a note
 * and the list slot inherited from RecyclerPositionDatabaseBase. The total paid is recomputed on
 * each read from matching BankForparticularPropertyDatabase rows. A static helper loads all
 * positions of one property and topic. Methods marked @Exclude are left out when Firebase Realtime
 * Database maps the object.
 */
package com.jallemex.constructioncostmanager.Database;

import com.google.firebase.database.Exclude;

import java.util.List;

public class PositionDatabase extends RecyclerPositionDatabaseBase {
    private String propertyName;
    private String topicName;
    private String positionName;
    private String userId;
    private String paidDate;
    /**
     * estimateCost and estimateCostRaw both start at 0.0, and isSwitchTaxEnabled returns false
     * whenever the raw value is 0.
     */
    private Double estimateCost = 0.0;
    private Double totalPaid;
    private String note = "";

    private Double estimateCostRaw = 0.0;


    public PositionDatabase() {
        super(RecyclerPositionDatabaseBase.DEFAULT_RECYCLER_POSITION);
    }

    public PositionDatabase(String propertyName, String topicName, String positionName, String userId, Double estimateCost, String paidDate, Double totalPaid, String note, int recyclerPosition) {
        super(recyclerPosition);
        this.propertyName = propertyName;
        this.topicName = topicName;
        this.positionName = positionName;
        this.userId = userId;
        this.estimateCost = estimateCost;
        this.paidDate = paidDate;
        this.totalPaid = totalPaid;
        this.note = note;
    }

    public Double getTotalPaid() {
        // Matches on all three names together, so a position with the same name under another
        // topic or property is not counted.
        List<BankForparticularPropertyDatabase> used = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "property_Name = ? and position_Name = ? and topic_Name = ?", this.propertyName, this.positionName, this.topicName);
        Double useResultCounter = 0.0;
        // With no matching rows, the stored totalPaid is returned unchanged, which is the
        // constructor's value or null. With rows of 300.0 and 120.0, it becomes 420.0 and is kept
        // in the field.
        if (used.size() > 0) {
            for (int i = 0; i < used.size(); i++) {
                useResultCounter += used.get(i).getUsedAmount();
            }
            this.totalPaid = useResultCounter;
        }
        return totalPaid;
    }

    @Deprecated
    public void setTotalPaid(Double totalPaid) {
        this.totalPaid = totalPaid;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Double getEstimateCost() {
        return estimateCost;
    }

    public void setEstimateCost(Double estimateCost) {
        this.estimateCost = estimateCost;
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

    public Double getEstimateCostRaw() {
        return estimateCostRaw;
    }

    public void setEstimateCostRaw(Double estimateCostRaw) {
        this.estimateCostRaw = estimateCostRaw;
    }


    @Exclude
    public boolean isSwitchTaxEnabled() {
        // Both getters unbox, and the raw value must be non-zero. Estimate 118.0 with raw 100.0
        // gives true, raw 0.0 gives false, and an estimate equal to raw gives false.
        return getEstimateCost() > getEstimateCostRaw() && getEstimateCostRaw() != 0;
    }

    @Exclude
    public static List<PositionDatabase> getPositionList(String propertyName, String topicName) {
        // Filters on property and topic names only, not on user id.
        return PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ?", propertyName, topicName);
    }


}
