package com.renritix.sdns.ui

import android.widget.Button
import com.renritix.waitUntil
import com.renritix.R
import com.renritix.preferenceStore
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.service.DnsVpnHost
import https.RequestType
import https.ResponseType
import i3.AddressCreator
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.doh.DohServer
import stubs.vpn.ShadowTunBuilder
import stubs.vpn.ShadowTunOs
import stubs.vpn.ShadowTunVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class, ShadowTunBuilder::class, ShadowTunOs::class, ShadowTunVpnService::class])
class CustomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = DnsVpnHost(app)
    private val doh = DohServer("127.0.0.1", mapOf("example.com" to "1.2.3.4"))

    @After
    fun tearDown() {
        host.close()
        doh.close()
    }

    @Test
    fun detectsTheRequestTypesOfItsUrlThenConnectsAndDisconnectsAfterAReturn() {
        // Every host lookup returns loopback, so probes of the server's URL reach the DoH server
        // on 127.0.0.1.
        AddressCreator.resolver = { arrayOf(InetAddress.getByName("127.0.0.1")) }
        val screen = Robolectric.buildActivity(CustomeActivity::class.java).setup()
        val activity = screen.get()
        activity.findViewById<Button>(R.id.btnS).performClick()
        // The click does not store the result before returning; poll until the detected server is
        // saved.
        waitUntil { preferenceStore(app).getServerInformation() != null }
        val server = preferenceStore(app).getServerInformation()!!.servers.single()
        assertEquals("https://doh.resolver.example/dns-query", server.address.buildUrl(false))
        // Both wire-format request types expect wire-format replies; the parameter request expects
        // JSON.
        assertEquals(
            mapOf(RequestType.WIREFORMAT_POST to ResponseType.WIREFORMAT, RequestType.WIREFORMAT to ResponseType.WIREFORMAT, RequestType.PARAMETER_REQUEST to ResponseType.JSON),
            server.requestTypes
        )

        // The user leaves the screen and comes back before connecting.
        screen.pause().stop().start().resume()
        val connect = activity.findViewById<Button>(R.id.btnC)
        connect.performClick()
        // The click only asks for the start; the host has to run it before the button text can
        // change.
        host.runNextStart()
        waitUntil { connect.text == "Disconnect" }
        assertEquals("1.2.3.4", host.query("example.com").answerSection.single().payload.toString())
        connect.performClick()
        host.runNextStart()
        waitUntil { connect.text == "Connect" }
        // One start and one stop give exactly these two broadcasts, in this order.
        assertEquals(listOf("VPN_ACTIVE", "VPN_INACTIVE"), host.broadcasts.toList())
    }
}
