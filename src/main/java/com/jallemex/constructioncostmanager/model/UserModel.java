/*
 * Holds one user's usage record, saved locally through Sugar and written to the Firebase Realtime
 * Database under users/<uid>/usageData. Dates are kept as strings made by DateHelper. The
 * Date-taking overloads and the userId accessors are @Exclude, so Firebase maps only the String
 * date fields, versionNumber, buildNumber and membership. A new record takes the current time as
 * its first usage and the epoch as its last usage, so the first interval check in the update
 * service always passes.
 */
package com.jallemex.constructioncostmanager.model;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;
import com.jallemex.constructioncostmanager.utils.DateHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * Project: Construction Cost Manager
 * Description: Class to handle the user data (for now the usage time only)
 */

@IgnoreExtraProperties
public class UserModel extends SugarRecord implements Serializable
{
    /**
     * Serves as the path key under "users" rather than as a stored field, since its getter is
     * excluded from Firebase mapping.
     */
    private String userId;                  //!< User id from firebase authentication.
    private String firstUsageDate;          //!< Date of the first sign in.
    private String lastUsageDate;           //!< Last-Update date to avoid to update the data too often.
    private String versionNumber;           //!< Current version number.
    private String buildNumber;             //!< Current build number.
    private String membership;              //!< Current membership of the user.

    public UserModel()
    {
    }

    public UserModel(String userId)
    {
        Date sysDate = DateHelper.getDateCurrent();
        // The epoch makes the time since last usage very large, so the first elapsed-time check
        // succeeds at once.
        Date zeroDate = new Date(0);
        setUserId(userId);
        setFirstUsageDate(sysDate);
        setLastUsageDate(zeroDate);
    }

    @Exclude
    public void writeToFirebase(DatabaseReference mDatabase)
    {
        // setValue(this) replaces the whole usageData node with the non-excluded properties of
        // this object.
        mDatabase.child("users").child(getUserId()).child("usageData").setValue(this);
    }

    @Exclude
    public static DatabaseReference getFirebaseReferenceForRead(DatabaseReference mDatabase)
    {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The path comes from the signed-in user, not from a model; a user must be signed in,
        // since getCurrentUser() returns null otherwise.
        return mDatabase.child("users").child(mAuth.getCurrentUser().getUid()).child("usageData");
    }

    @Exclude
    public void writeToCloudFirestore(DatabaseReference mDatabase)
    {

        // Writes the same payload to the same Realtime Database path as writeToFirebase.
        mDatabase.child("users").child(getUserId()).child("usageData").setValue(this);
    }


    @Exclude
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    @Exclude
    public String getUserId()
    {
        return userId;
    }

    /**
     * Excluded so Firebase deserialises through the String overload below; both overloads store
     * the same string form.
     */
    @Exclude
    public void setFirstUsageDate(Date firstUsageDate)
    {
        this.firstUsageDate = DateHelper.convertToString(firstUsageDate);
    }

    public void setFirstUsageDate(String firstUsageDate)
    {
        this.firstUsageDate = firstUsageDate;
    }

    public String getFirstUsageDate()
    {
        return firstUsageDate;
    }

    @Exclude
    public void setLastUsageDate()
    {
        // Stamps the current time; the update service calls it only once the write interval has
        // passed.
        Date sysDate = DateHelper.getDateCurrent();
        setLastUsageDate(sysDate);
    }

    @Exclude
    public void setLastUsageDate(Date lastUsageDate)
    {
        this.lastUsageDate = DateHelper.convertToString(lastUsageDate);
    }

    public void setLastUsageDate(String lastUsageDate)
    {
        this.lastUsageDate = lastUsageDate;
    }

    public String getLastUsageDate()
    {
        return lastUsageDate;
    }

    /**
     * Parses the stored string back into a Date, which works only if it was written in the format
     * DateHelper.convertToString produces.
     */
    @Exclude
    public Date getLastUsageDateFormat()
    {
        // Date has to be converted from the string
        return DateHelper.convertToDate(this.lastUsageDate);
    }

    public void setVersionNumber(String versionNumber)
    {
        this.versionNumber = versionNumber;
    }

    public String getVersionNumber()
    {
        return versionNumber;
    }

    public void setBuildNumber(String buildNumber)
    {
        this.buildNumber = buildNumber;
    }

    public String getBuildNumber()
    {
        return buildNumber;
    }

    public void setMembership(String membership)
    {
        this.membership = membership;
    }

    public String getMembership()
    {
        return membership;
    }


    /**
     * Excluded so Sugar's local row id is not serialised into the Firebase node.
     */
    @Exclude
    @Override
    public Long getId()
    {
        return super.getId();
    }
}
