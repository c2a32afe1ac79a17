/*
 * Holds six optional configuration strings and moves them between components as a Parcelable.
 * Other code puts it into an Intent extra under CONFIGURATION_EXTRA. A configuration counts as
 * usable when at least one field has non-blank text.
 */
package com.vellevio.workplace.core.configuration

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class WorkplaceConfiguration(
        val server: String?,
        val userName: String?,
        val clientId: String?,
        val certificate: String?,
        val clientCertificate: String?,
        val signerCertificate: String?
): Parcelable {

    /**
     * The fields must be read in the same order writeToParcel writes them: server, userName,
     * clientId, certificate, clientCertificate, signerCertificate. Reordering either side silently
     * swaps values.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    ) {
    }

    /**
     * True if any field is non-null and non-blank. For example, server " " with userName "u" gives
     * true, while all fields null or whitespace gives false.
     */
    fun hasAnyValue(): Boolean {
        return server.isNullOrBlank().not()
                || userName.isNullOrBlank().not()
                || clientId.isNullOrBlank().not()
                || certificate.isNullOrBlank().not()
                || clientCertificate.isNullOrBlank().not()
                || signerCertificate.isNullOrBlank().not()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(server)
        parcel.writeString(userName)
        parcel.writeString(clientId)
        parcel.writeString(certificate)
        parcel.writeString(clientCertificate)
        parcel.writeString(signerCertificate)
    }

    /**
     * 0 because the parcel contains only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val ACTION_NEW_CONFIGURATION = "cortado.android.action.NEW_CONFIGURATION"
        const val CONFIGURATION_EXTRA = "configuration"

        @JvmField
        val CREATOR = object : Parcelable.Creator<WorkplaceConfiguration> {
            override fun createFromParcel(source: Parcel): WorkplaceConfiguration {
                return WorkplaceConfiguration(source)
            }

            override fun newArray(size: Int): Array<WorkplaceConfiguration?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A null configuration is unusable, and so is one whose fields are all null or blank.
         */
        fun isUsable(configuration: WorkplaceConfiguration?): Boolean {
            return configuration != null && configuration.hasAnyValue()
        }
    }
}
