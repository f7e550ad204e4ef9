/*
 * Checks whether the device has a usable network and parses space-separated "name=value" strings
 * into DnsServer lists. All three parsers start with the same pass: split on spaces, then split
 * each token on "=", keeping the first two parts. parseDnsSettings and parseRenriTixServers merge
 * entries that share a name, putting values that contain ":" into addressV6 and all others into
 * addressV4. parseDohServers instead turns a comma-separated list of URLs into one server per URL.
 * Every server they create starts with status "Not Active" and speed 999999.9.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Build
import model.DnsType
import com.renritix.sdns.data.entity.DnsServer

object NetworkHelper {

    /**
     * On API 23 and above the active network must be validated; below that,
     * connected-or-connecting is enough.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var connected = false
        try {
            connected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val nc = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                // Null capabilities, for example when there is no active network, count as not
                // connected.
                nc != null && nc.hasCapability(NET_CAPABILITY_VALIDATED)
            } else {
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo != null && networkInfo.isConnectedOrConnecting
            }

        } catch (e: Exception) {
            // Any exception leaves the result false.
            e.printStackTrace()
        }

        return connected

    }


    fun parseDnsSettings(str : String): ArrayList<DnsServer>{
        val spaceSplitter = str.split(" ")
        val mutList = mutableListOf<Pair<String, String>>()
        var dnsServerList = ArrayList<DnsServer>()
        if(spaceSplitter.isNotEmpty())
        {
            spaceSplitter.forEach { item ->
                val secSplitter = item.split("=")
                if(secSplitter.size>1)
                {
                    // "a=b=c" gives ("a", "b") and drops "c"; tokens without "=" are skipped.
                    mutList.add(Pair(secSplitter.get(0), secSplitter.get(1)))
                }

            }

        }

        mutList.indices.forEach { pos ->
            if(dnsServerList.any{it.name == mutList.get(pos).first})
            {
                dnsServerList.forEach { server ->
                    if(server.name == mutList.get(pos).first)
                    {
                        if(mutList.get(pos).second.toString().contains(":"))
                            server.addressV6 = mutList.get(pos).second.toString()
                        else
                            server.addressV4 = mutList.get(pos).second.toString()
                    }
                }

            }
            else
            {
                var ipv4 = ""
                var ipv6 = ""
                if(mutList.get(pos).second.toString().contains(":"))
                {
                    ipv6 = mutList.get(pos).second.toString()
                }
                else
                {
                    ipv4 = mutList.get(pos).second.toString()
                }

                // Names that contain "dnsflex" get the DnsFlex type; all other names get Public.
                if(mutList.get(pos).first.toString().contains("dnsflex")) {
                    // speed 999999.9 puts untested servers at the end when sorted by speed.
                    dnsServerList.add(DnsServer(name = "${mutList.get(pos).first}", addressV4 = ipv4, addressV6 = "${ipv6}", status = "Not Active", speed = 999999.9,  type = DnsType.DnsFlex.toString()))
                } else {
                    dnsServerList.add(DnsServer(name = "${mutList.get(pos).first}", addressV4 = ipv4, addressV6 = "${ipv6}", status = "Not Active", speed = 999999.9,  type = DnsType.Public.toString()))
                }
            }
        }

        // Servers come back in the order their names first appear.
        return dnsServerList

    }

    fun parseDohServers(str : String, type : String) : ArrayList<DnsServer>{
        val spaceSplitter = str.split(" ")
        val mutList = mutableListOf<Pair<String, String>>()
        var dnsServerList = ArrayList<DnsServer>()
        if(spaceSplitter.isNotEmpty())
        {
            spaceSplitter.forEach { item ->
                val secSplitter = item.split("=")
                if(secSplitter.size>1)
                {
                    mutList.add(Pair(secSplitter.get(0), secSplitter.get(1)))
                }

            }

        }

        mutList.indices.forEach { pos ->
            val splitResult = mutList.get(pos).second.toString().split(",")
            if(splitResult.isNotEmpty())
            {
                splitResult.forEach { url ->
                    dnsServerList.add(DnsServer(  name = "${mutList.get(pos).first}", addressV4 = "", addressV6 = "", hostName = "${url.replace("\n","").replace("\r","")}", status = "Not Active", speed = 999999.9,  type = type))
                }
            }
        }
        return dnsServerList
    }

    fun parseRenriTixServers(str : String): ArrayList<DnsServer>{
        val spaceSplitter = str.split(" ")
        val mutList = mutableListOf<Pair<String, String>>()
        var dnsServerList = ArrayList<DnsServer>()
        if(spaceSplitter.isNotEmpty())
        {
            spaceSplitter.forEach { item ->
                val secSplitter = item.split("=")
                if(secSplitter.size>1)
                {
                    mutList.add(Pair(secSplitter.get(0), secSplitter.get(1)))
                }

            }

        }

        // Entries are merged by name and sorted into address families just as in parseDnsSettings.
        mutList.indices.forEach { pos ->
            if(dnsServerList.any{it.name == mutList.get(pos).first})
            {
                dnsServerList.forEach { server ->
                    if(server.name == mutList.get(pos).first)
                    {
                        if(mutList.get(pos).second.toString().contains(":"))
                            server.addressV6 = mutList.get(pos).second.toString()
                        else
                            server.addressV4 = mutList.get(pos).second.toString()
                    }
                }

            }
            else
            {
                var ipv4 = ""
                var ipv6 = ""
                if(mutList.get(pos).second.toString().contains(":"))
                {
                    ipv6 = mutList.get(pos).second.toString()
                }
                else
                {
                    ipv4 = mutList.get(pos).second.toString()
                }

                // Every server gets its type from DnsType.Secure.name, and there is no "dnsflex"
                // check.
                dnsServerList.add(DnsServer(name = "${mutList.get(pos).first}", addressV4 = ipv4, addressV6 = "${ipv6}", status = "Not Active", speed = 999999.9,  type = DnsType.Secure.name))
            }
        }

        return dnsServerList
    }
}
