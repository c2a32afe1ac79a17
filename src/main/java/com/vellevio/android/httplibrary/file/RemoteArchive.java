package com.vellevio.android.httplibrary.file;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The remote (serverside, virtual) representation of an archive [ZIP]file.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class RemoteArchive extends RemoteFolder {
}
