/*
 * Holds the same eight string fields as PositionImageDatabase in a plain object with no Sugar ORM
 * base and no Firebase annotations. Creating it never touches the local table, and getBillImage
 * and setBillImage are ordinary accessors. It has only the full constructor, so every instance
 * gets all eight values up front, in the same argument order as PositionImageDatabase.
 */
package com.jallemex.constructioncostmanager.Database;

public class PositionImageDatabaseTemp {
    String propertyName;
    String topicName;
    String positionName;
    String userId;
    String positionBankId;
    String bankName;
    String billImage;
    String urlBillImage;

    /**
     * Argument order is propertyName, topicName, positionName, userId, positionBankId, bankName,
     * billImage, urlBillImage. All are Strings, so a swap still compiles.
     */
    public PositionImageDatabaseTemp(String propertyName, String topicName, String positionName, String userId, String positionBankId, String bankName, String billImage, String urlBillImage) {
        this.propertyName = propertyName;
        this.topicName = topicName;
        this.positionName = positionName;
        this.userId = userId;
        this.positionBankId = positionBankId;
        this.bankName = bankName;
        this.billImage = billImage;
        this.urlBillImage = urlBillImage;
    }

    public String getUrlBillImage() {
        return urlBillImage;
    }

    public void setUrlBillImage(String urlBillImage) {
        this.urlBillImage = urlBillImage;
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

    public String getPositionBankId() {
        return positionBankId;
    }

    public void setPositionBankId(String positionBankId) {
        this.positionBankId = positionBankId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBillImage() {
        return billImage;
    }

    public void setBillImage(String billImage) {
        this.billImage = billImage;
    }
}
