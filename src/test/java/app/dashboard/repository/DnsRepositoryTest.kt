package app.dashboard.repository

import com.renritix.resetAppState
import com.renritix.useApi
import com.renritix.storedServers
import com.renritix.store
import com.renritix.waitFor
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import app.prefs2.AppPreferences
import com.renritix.sdns.data.entity.DnsServer
import constants.ErrorType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resource.Resource
import stubs.api.ServerListApi
import v8.DnsViewModel

@RunWith(RobolectricTestRunner::class)
class DnsRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = ServerListApi(
        mapOf(
            "get_dns_servers" to "Alpha=127.0.0.2 Alpha=::1 dnsflex-x=127.0.0.5 stray",
            "get_doh_dns_servers" to "Multi=127.0.0.10/dns-query,127.0.0.11/dns-query",
            "get_secure_dns_servers" to "Fam=127.0.0.7",
            "get_secure_doh_dns_servers" to "Kids=127.0.0.12/dns-query"
        )
    ).start()

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() {
        api.stop()
        resetAppState()
    }

    @Test
    fun fetchedListsGetTheirKeysTypesAndPortsAndArePinged() {
        useApi(app, api.url)
        AppPreferences(app).setActiveServer(DnsServer(key = "chosen", type = "Doh"))
        val repo = DnsRepository(app)
        runBlocking {
            repo.getDnsServerApi {}
            repo.getDnsDohServerApi {}
            repo.getRenriTixServerApi {}
            repo.getSecureDohDnsServerApi {}
        }
        // Done once every server is pinged: the DoH rows then also hold their resolved address.
        val rows = waitFor {
            storedServers(app).takeIf { rows -> rows.size == 6 && rows.all { it.speed < 999999.9 } && rows.none { it.type == "Doh" && it.addressV4.isEmpty() } }
        }.associateBy { it.key }
        val alpha = rows.getValue("Alpha_Public")
        assertEquals(listOf("127.0.0.2", "::1", "UDP", "53"), listOf(alpha.addressV4, alpha.addressV6, alpha.protocol, alpha.port.toString()))
        assertEquals("DnsFlex", rows.getValue("dnsflex-x_DnsFlex").type)
        assertEquals("127.0.0.11", rows.getValue("Doh_127.0.0.11/dns-query").addressV4)
        assertEquals(listOf("DOH", "443"), rows.getValue("Doh_127.0.0.10/dns-query").let { listOf(it.protocol, it.port.toString()) })
        assertEquals("Fam", rows.getValue("Secure_Fam").hostName)
        assertEquals("SecureDoh", rows.getValue("SecureDoh_127.0.0.12/dns-query").type)
        assertEquals("chosen", AppPreferences(app).getActiveServer().key)
    }

    @Test
    fun fetchReportsNoNetworkWithoutCallingAndPassesOnTheApiMessage() {
        app.getSharedPreferences("SECURE_DNS", Context.MODE_PRIVATE).edit().putString("apiUrl", api.url).commit()
        val repo = DnsRepository(app)
        val offline = mutableListOf<Resource<Array<String>>>()
        runBlocking { repo.getDnsServerApi { offline.add(it) } }
        assertEquals(ErrorType.NETWORK_ERROR, (offline.single() as Resource.Error).type)
        assertTrue(api.commands.isEmpty())

        val empty = ServerListApi(emptyMap()).start()
        try {
            useApi(app, empty.url)
            val refused = mutableListOf<Resource<Array<String>>>()
            runBlocking { repo.getDnsDohServerApi { refused.add(it) } }
            val error = waitFor { refused.filterIsInstance<Resource.Error>().firstOrNull() }
            assertEquals(listOf<Any>(ErrorType.NO_RESPONSE, "Unknown command"), listOf(error.type, error.message))
        } finally {
            empty.stop()
        }
        assertTrue(storedServers(app).isEmpty())
    }

    @Test
    fun aBodyThatIsNotJsonIsReportedAsAnError() {
        val html = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<html>Bad gateway</html>".toByteArray()) } }
            start()
        }
        try {
            useApi(app, "http://127.0.0.1:${html.address.port}/")
            val repo = DnsRepository(app)
            val results = mutableListOf<Resource<Array<String>>>()
            runBlocking {
                repo.getDnsServerApi { results.add(it) }
                repo.getDnsDohServerApi { results.add(it) }
                repo.getRenriTixServerApi { results.add(it) }
                repo.getSecureDohDnsServerApi { results.add(it) }
            }
            val errors = waitFor { results.filterIsInstance<Resource.Error>().takeIf { it.size == 4 } }
            assertEquals(setOf(ErrorType.NO_RESPONSE), errors.map { it.type }.toSet())
        } finally {
            html.stop(0)
        }
    }

    @Test
    fun viewModelPassesTheSpeedTestFlagOnAndAnswersNoListenerOnceCleared() {
        store(app, DnsServer(key = "Alpha_Public", type = "Public"), DnsServer(key = "Fam_Secure", type = "Secure"))
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app)
        val closed = ViewModelStore()
        val late = mutableListOf<Any>()
        ViewModelProvider(closed, factory)[DnsViewModel::class.java].getServerList { late.add(it) }
        closed.clear()

        val keys = mutableListOf<List<String>>()
        ViewModelProvider(ViewModelStore(), factory)[DnsViewModel::class.java]
            .getServerList(true) { if (it is Resource.Success) keys.add(it.data.map { server -> server.key }) }
        assertEquals(listOf("Alpha_Public"), waitFor { keys.firstOrNull() })
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), late)
    }
}
