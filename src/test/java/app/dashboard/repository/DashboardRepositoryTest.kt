package app.dashboard.repository

import com.renritix.resetAppState
import com.renritix.store
import android.content.Context
import app.prefs2.AppPreferences
import com.renritix.sdns.data.entity.DnsServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import model.DnsType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import resource.Resource

@RunWith(RobolectricTestRunner::class)
class DashboardRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)

    /** Servers of every type, fastest first: the fastest ones are DoH servers, which have no IPv4 address. */
    private val servers = listOf(
        "RenriDoH" to DnsType.Doh, "MultiDoH" to DnsType.Doh, "SecureDoH" to DnsType.SecureDoh,
        "PublicOne" to DnsType.Public, "dnsflex-doh" to DnsType.Doh, "dnsflex-malware" to DnsType.DnsFlex,
        "SecureFamily" to DnsType.Secure, "SecureKids" to DnsType.Secure
    ).mapIndexed { i, (name, type) ->
        val doh = type == DnsType.Doh || type == DnsType.SecureDoh
        DnsServer(key = "${type}_$name", name = name, type = type.name, speed = i + 1.0,
            addressV4 = if (doh) "" else "127.0.0.${i + 2}", hostName = if (doh) "127.0.0.${i + 2}/dns-query" else name)
    }.associateBy { it.name }

    @Before
    fun setUp() = resetAppState()

    /** Runs getActiveServer with the mode [flags] (P parental, M malware, E encrypt) and the saved servers. */
    private fun pick(flags: String, saved: String?, udp: String? = null): String? {
        app.getSharedPreferences("SECURE_DNS", Context.MODE_PRIVATE).edit().clear().commit()
        prefs.setParentalControl('P' in flags)
        prefs.setMalwareProtect('M' in flags)
        prefs.setEncrypt('E' in flags)
        saved?.let { prefs.setActiveServer(servers.getValue(it)) }
        udp?.let { prefs.setActiveUDPServer(servers.getValue(it)) }
        val results = LinkedBlockingQueue<Resource<DnsServer>>()
        DashboardRepository(app).getActiveServer { results.put(it) }
        return when (val result = results.poll(5, TimeUnit.SECONDS)) {
            is Resource.Success -> result.data.name.also { assertEquals(it, prefs.getActiveServer().name) }
            is Resource.Error -> "error"
            else -> null
        }
    }

    @Test
    fun eachModePicksTheServerItsTableNames() {
        store(app, *servers.values.toTypedArray())
        assertEquals("SecureDoH", pick("PE", "RenriDoH"))
        assertEquals("SecureFamily", pick("P", "RenriDoH"))
        assertEquals("SecureKids", pick("P", "SecureKids"))
        assertEquals("dnsflex-malware", pick("M", "RenriDoH"))
        assertEquals("dnsflex-doh", pick("ME", "RenriDoH"))
        assertEquals("dnsflex-doh", pick("E", "SecureDoH"))
        assertEquals("PublicOne", pick("", "RenriDoH"))
        assertEquals("dnsflex-malware", pick("", "SecureFamily", udp = "dnsflex-malware"))
        assertEquals("error", pick("E", null))
    }
}
