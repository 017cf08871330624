package com.jallemex.constructioncostmanager.Database;

/**
 * URL of one image in the cloud storage, listed so that a later sync can delete it.
 */
public class ImageUrlStorage {

    String url;

    public ImageUrlStorage() {
    }

    public ImageUrlStorage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
