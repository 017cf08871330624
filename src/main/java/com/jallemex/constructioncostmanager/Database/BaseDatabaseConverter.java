package com.jallemex.constructioncostmanager.Database;

/**
 * Common part of the String-typed converters: the record's name and the user it belongs to.
 */
public class BaseDatabaseConverter {

    String userId;
    String name;

    public BaseDatabaseConverter() {
    }

    public BaseDatabaseConverter(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
