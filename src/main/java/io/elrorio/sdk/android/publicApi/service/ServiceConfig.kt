/*
 * Parcelable holder for an optional stop-button string, a title and a message. The fields are
 * written and read back in the same fixed order, and the title and message must be non-null when
 * read.
 */
package io.elrorio.sdk.android.publicApi.service

import android.os.Parcel
import android.os.Parcelable

data class ServiceConfig(
	val stopButtonConfig: String?,
	val title: String,
	val message: String
) : Parcelable {

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(stopButtonConfig)
		writeString(title)
		writeString(message)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<ServiceConfig> = object : Parcelable.Creator<ServiceConfig> {

			override fun newArray(size: Int): Array<ServiceConfig?> {
				return arrayOfNulls(size)
			}

			// The read order must match writeToParcel. The !! makes a null title or message throw
			// a NullPointerException.
			override fun createFromParcel(parcel: Parcel): ServiceConfig {
				return ServiceConfig(
					stopButtonConfig = parcel.readString(),
					title = parcel.readString()!!,
					message = parcel.readString()!!
				)
			}
		}
	}
}
