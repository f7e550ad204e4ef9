/*
 * Room entity for the server_info table describing one DNS server, and also Parcelable so it can
 * travel in intents and bundles. Every column has a default, which gives the no-argument
 * constructor that the parcel constructor chains to before it fills each field.
 */
package com.renritix.sdns.data.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "server_info")
class DnsServer(
    @PrimaryKey
    var key: String = "",
    @ColumnInfo(name = "sName")
    var name: String = "",
    @ColumnInfo(name = "sV6Address")
    var addressV6: String = "",
    @ColumnInfo(name = "sHostName")
    var hostName: String = "",
    @ColumnInfo(name = "sV4Address")
    var addressV4: String = "",
    @ColumnInfo(name = "sPort")
    var port: Int = 53,
    @ColumnInfo(name = "sStatus")
    var status: String = "Not Active",
    @ColumnInfo(name = "sProtocol")
    var protocol: String = "UDP",
    var speed: Double = 999999.9,
    @ColumnInfo(name = "sType")
    var type: String = ""
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value. readString can return null, and toString turns that into
     * the text "null" rather than an empty string.
     */
    constructor(parcel: Parcel) : this() {
        key = parcel.readString().toString()
        name = parcel.readString().toString()
        addressV6 = parcel.readString().toString()
        hostName = parcel.readString().toString()
        addressV4 = parcel.readString().toString()
        port = parcel.readInt()
        status = parcel.readString().toString()
        protocol = parcel.readString().toString()
        speed = parcel.readDouble()
        type = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(name)
        parcel.writeString(addressV6)
        parcel.writeString(hostName)
        parcel.writeString(addressV4)
        parcel.writeInt(port)
        parcel.writeString(status)
        parcel.writeString(protocol)
        parcel.writeDouble(speed)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR, as the Parcelable contract requires; newArray returns an array of nulls for
     * the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<DnsServer> {
        override fun createFromParcel(parcel: Parcel): DnsServer {
            return DnsServer(parcel)
        }

        override fun newArray(size: Int): Array<DnsServer?> {
            return arrayOfNulls(size)
        }
    }

}
