package com.jallemex.constructioncostmanager.Database;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;

/**
 * A photo of a property, stored Base64-encoded. The image itself goes to the cloud storage, so it
 * is left out of the realtime database as PositionImageDatabase's bill image is.
 */
@IgnoreExtraProperties
public class ImageDatabase extends SugarRecord {
    String imageName;
    String image;
    String propertyName;
    String userId;
    String url;

    public ImageDatabase(String imageName, String image, String propertyName, String userId, String url) {
        this.imageName = imageName;
        this.image = image;
        this.propertyName = propertyName;
        this.userId = userId;
        this.url = url;
    }

    public ImageDatabase() {
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Exclude
    public String getImage() {
        return image;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The byte length of the image, but only once it is in the cloud (a non-empty URL is set);
     * otherwise 0.
     */
    @Exclude
    public long getSizeByteInCloud() {
        if (getUrl() != null && !getUrl().isEmpty()) {
            return getImage().getBytes().length;
        } else {
            return 0;
        }
    }
}
