/*
 * Persists a property's name, address, estimated cost, used amount and owner through Sugar ORM as
 * plain stored values. Unlike BankDatabase and PositionDatabase, its used amount is whatever was
 * last set, not a sum over payment rows.
 */
package com.jallemex.constructioncostmanager.Database;

import com.orm.SugarRecord;

public class PropertyDatabase extends SugarRecord {
    /**
     * PropertyAddress is capitalized, so the constructor and setter assign it without "this."
     * because no parameter shadows it.
     */
    String userId, propertyName, PropertyAddress;
    /**
     * Both amounts are boxed and stay null when the object is built by the no-argument
     * constructor.
     */
    Double estimateCost, used;

    public PropertyDatabase(){

    }

    public PropertyDatabase(String propertyName, String propertyAddress, Double estimateCost, Double used , String userId) {
        this.propertyName = propertyName;
        PropertyAddress = propertyAddress;
        this.estimateCost = estimateCost;
        this.used = used;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyAddress() {
        return PropertyAddress;
    }

    public void setPropertyAddress(String propertyAddress) {
        PropertyAddress = propertyAddress;
    }

    public Double getEstimateCost() {
        return estimateCost;
    }

    public void setEstimateCost(Double estimateCost) {
        this.estimateCost = estimateCost;
    }

    public Double getUsed() {
        return used;
    }

    public void setUsed(Double used) {
        this.used = used;
    }
}
