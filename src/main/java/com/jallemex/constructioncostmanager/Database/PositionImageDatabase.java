/*
 * Persists, through Sugar ORM, a bill image tied to a property, topic, position and bank entry.
 * The image content is held in billImage and its address in urlBillImage. @IgnoreExtraProperties
 * lets Firebase Realtime Database read this object even when the stored data has keys with no
 * matching field. The @Exclude members are left out of that mapping, so the image content itself
 * is not written there.
 */
package com.jallemex.constructioncostmanager.Database;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;

@IgnoreExtraProperties
public class PositionImageDatabase extends SugarRecord {
    String propertyName;
    String topicName;
    String positionName;
    String userId;
    String positionBankId;
    String bankName;
    String billImage;
    String urlBillImage;


    public PositionImageDatabase(String propertyName, String topicName, String positionName, String userId, String positionBankId, String bankName, String billImage, String urlBillImage) {
        this.propertyName = propertyName;
        this.topicName = topicName;
        this.positionName = positionName;
        this.userId = userId;
        this.positionBankId = positionBankId;
        this.bankName = bankName;
        this.billImage = billImage;
        this.urlBillImage = urlBillImage;
    }

    /**
     * No-argument constructor used by Sugar ORM and Firebase, both of which create instances this
     * way before filling the fields.
     */
    public PositionImageDatabase() {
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

    @Exclude
    public String getBillImage() {
        return billImage;
    }

    @Exclude
    public void setBillImage(String billImage) {
        this.billImage = billImage;
    }

    @Exclude
    public long getSizeByteInCloud() {
        if (getUrlBillImage() != null && !getUrlBillImage().isEmpty()) {
            byte[] data = getBillImage().getBytes();
            return data.length;
        } else {
            return 0;
        }
    }
}
