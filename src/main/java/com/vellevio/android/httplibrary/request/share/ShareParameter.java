/*
 * Carries the settings of one share request and turns the constructor arguments into the form the
 * server receives: a normalized file path, Base64 text fields and a UTC timestamp string. Null
 * fields are left out of the JSON, and keys come in alphabetical order.
 */
package com.vellevio.android.httplibrary.request.share;

import android.util.Base64;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.request.ServerParams;
import com.vellevio.android.httplibrary.util.FilePathHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Listing password and validuntil here keeps them out of the serialized JSON even though the
 * fields carry JsonProperty names.
 */
@JsonIgnoreProperties({"password", "validuntil", "team"})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JacksonDataModel
public class ShareParameter implements ServerParams
{
    private final String TAG = ShareParameter.class.getSimpleName();

    @JsonProperty("file")
    private String filePath;

    @JsonProperty("sendto")
    private String recipients;

    // Booleans are primitives, so NON_NULL never drops them; they are always written.
    @JsonProperty("fprev")
    private boolean preview;

    @JsonProperty("html")
    private boolean html;

    @JsonProperty("everyone")
    private boolean isPublic;

    @JsonProperty("password")
    private String password;

    @JsonProperty("usertext")
    private String userText;

    @JsonProperty("subject")
    private String subject;

    @JsonProperty("validuntil")
    private String validUntil;

    public ShareParameter(String filePath, String recipients,
                          boolean preview, boolean html, boolean isPublic, String password, String userText,
                          String subject, long validUntil)
    {
        super();

        this.filePath = FilePathHelper.normalizeWindowsPath(filePath, false, false);
        this.recipients = recipients;
        this.preview = preview;
        this.html = html;
        this.isPublic = isPublic;
        this.password = password;
        // userText and subject must be non-null, since getBytes is called on them. Both are
        // encoded with the default charset and NO_WRAP, so the result has no line breaks.
        this.userText = Base64.encodeToString(userText.getBytes(), Base64.NO_WRAP);
        this.subject = Base64.encodeToString(subject.getBytes(), Base64.NO_WRAP);
        this.validUntil = getFormattedValidUntilString(validUntil);
    }

    private
    @JsonIgnore
    String getFormattedValidUntilString(long validUntil)
    {
        // validUntil is milliseconds since the epoch rendered in UTC, e.g. 0 becomes 1970-01-01
        // 00:00:00.000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(validUntil));
    }
}
