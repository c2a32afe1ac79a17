/*
 * Holds per-user values from the configuration's User object: an attachment size limit, the number
 * of logged-in users, a password expiration value and a UID string. The attachment limit is stored
 * in megabytes, and a getter converts it to bytes.
 */
package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    /**
     * Max attachment size in MB
     */
    @JsonProperty("ATTACHMENTSIZEMAX")
    private long maxAttachmentSize = 5;

    @JsonProperty("$LoggedUserCount")
    private int mLoggedUserCount;

    /**
     * Stored as a raw long; this class applies no unit or time conversion.
     */
    @JsonProperty("PWEXPIRATIONDATE")
    private long mPasswordExpirationDate;

    @JsonProperty("TPUID")
    private String mUID;

    /**
     * Returns the maximal attachment size.
     * @return The maximal attachment size in *BYTES*
     */
    public long getMaxAttachmentSizeInByte() {
        // The arithmetic is done in long because the field is long. The default of 5 gives 5 *
        // 1024 * 1024 = 5242880 bytes.
        return maxAttachmentSize * 1024 * 1024;
    }

    /**
     * Returns the maximal attachment size.
     * @return The maximal attachment size in *MegaByte*
     */
    public long getMaxAttachmentSizeInMByte() {
        return maxAttachmentSize;
    }

    public int getLoggedUserCount() {
        return mLoggedUserCount;
    }

    public long getPasswordExpirationDate() {
        return mPasswordExpirationDate;
    }

    public String getUID() {
        return mUID;
    }

    public void setLoggedUserCount(int loggedUserCount) {
        this.mLoggedUserCount = loggedUserCount;
    }

    public void setPasswordExpirationDate(long passwordExpirationDate) {
        this.mPasswordExpirationDate = passwordExpirationDate;
    }

    public void setUID(String uid) {
        this.mUID = uid;
    }
}
