package com.renritix.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renritix.resetAppState
import com.renritix.sdns.vpn.vpnservice.AdVpnHost
import com.renritix.validatedNetwork
import com.renritix.waitUntil
import i3.AddressCreator
import java.io.Closeable
import java.util.Collections
import org.junit.Assert.assertEquals
import org.minidns.dnsmessage.DnsMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import stubs.vpn.ShadowTunBuilder

/**
 * The host's part for DnsVpnService tests: under Robolectric startService only records the intent,
 * so this builds the service from the recorded intent and hands it the later ones (sendCommand's).
 * It gives the device a validated network and VPN consent, records the service's broadcasts, and
 * on close resets what the tests change (the service, the tun, AddressCreator.resolver, the
 * database, the view models' factory).
 */
class DnsVpnHost(private val app: Application) : Closeable {
    /** The broadcast actions received, without the "com.renritix." prefix. */
    val broadcasts: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Null until the first runNextStart builds the service; every later start goes to that same
     * controller.
     */
    var service: ServiceController<DnsVpnService>? = null

    init {
        // Run here as well as in close, so each test begins from the reset state.
        resetAppState()
        // A null prepare result means VPN consent is already given, so VpnService.prepare returns
        // null and no consent screen is needed.
        ShadowVpnService.setPrepareResult(null)
        validatedNetwork(app)
        val filter = IntentFilter()
        listOf(DnsVpnService.ACTION_VPN_ACTIVE, DnsVpnService.ACTION_VPN_INACTIVE, DnsVpnService.ACTION_VPN_PAUSED, DnsVpnService.ACTION_VPN_RESUME)
            .forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter matches only the four actions, so the action is never null here.
                // Tests compare short names such as VPN_ACTIVE, and an action without the prefix
                // is kept whole.
                broadcasts.add(intent.action!!.removePrefix("com.renritix."))
            }
        }, filter)
    }

    /** Waits for the app to start DnsVpnService (or send it a command) and runs that start. */
    fun runNextStart() {
        var intent: Intent? = null
        waitUntil {
            // This drains the queue of started services up to the first one for DnsVpnService.
            // Intents for other services that are passed on the way are dropped, and the sequence
            // ends when the queue is empty.
            intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == DnsVpnService::class.java.name }
            intent != null
        }
        val running = service
        // The first intent creates the service with start id 1. Later ones reach the running
        // instance, as Android delivers them, and always use start id 2.
        if (running == null) service = Robolectric.buildService(DnsVpnService::class.java, intent).create().startCommand(0, 1)
        else running.withIntent(intent).startCommand(0, 2)
    }

    /**
     * Writes an A query for [name] into the tun, as the device's resolver would, and reads the
     * answer. The packet comes from the plain VPN's test address; the tunnel answers whoever asked.
     */
    fun query(name: String): DnsMessage {
        val device = ShadowTunBuilder.lastDevice!!
        val dnsAddress = device.dnsServers.first().hostAddress!!
        // Id 7 marks the query, so the check below rejects an answer that belongs to another
        // query.
        device.write(AdVpnHost.packet(dnsAddress, AdVpnHost.query(name, 7)))
        val answer = AdVpnHost.answerOf(device.read()!!, dnsAddress)
        assertEquals(7, answer.id)
        return answer
    }

    override fun close() {
        // Only a service that some runNextStart built is destroyed.
        service?.destroy()
        ShadowTunBuilder.reset()
        // Tests overwrite the resolver, so it is put back here for the tests that follow.
        AddressCreator.resolver = AddressCreator.systemResolver
        resetAppState()
    }
}
