package com.renritix.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renritix.resetAppState
import com.renritix.validatedNetwork
import i3.AddressCreator
import java.io.Closeable
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Collections
import org.junit.Assert.assertEquals
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.record.Record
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
    var service: ServiceController<DnsVpnService>? = null

    init {
        resetAppState()
        ShadowVpnService.setPrepareResult(null)
        validatedNetwork(app)
        val filter = IntentFilter()
        listOf(DnsVpnService.ACTION_VPN_ACTIVE, DnsVpnService.ACTION_VPN_INACTIVE, DnsVpnService.ACTION_VPN_PAUSED, DnsVpnService.ACTION_VPN_RESUME)
            .forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(intent.action!!.removePrefix("com.renritix."))
            }
        }, filter)
    }

    /** Waits for the app to start DnsVpnService (or send it a command) and runs that start. */
    fun runNextStart() {
        var intent: Intent? = null
        await {
            intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == DnsVpnService::class.java.name }
            intent != null
        }
        val running = service
        if (running == null) service = Robolectric.buildService(DnsVpnService::class.java, intent).create().startCommand(0, 1)
        else running.withIntent(intent).startCommand(0, 2)
    }

    /** Polls [done], running the main looper's work in between. */
    fun await(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; broadcasts $broadcasts" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Writes an A query for [name] into the tun, as the device's resolver would, and reads the answer. */
    fun query(name: String): DnsMessage {
        val device = ShadowTunBuilder.lastDevice!!
        val payload = DnsMessage.builder().setId(7).setRecursionDesired(true).setQuestion(Question(name, Record.TYPE.A)).build().toArray()
        // IPv4 and UDP headers from 10.222.111.1:40000 to the advertised DNS address, port 53; checksums left 0
        val packet = ByteBuffer.allocate(28 + payload.size).put(0x45).put(0).putShort((28 + payload.size).toShort()).putInt(0)
            .put(64).put(17).putShort(0).put(InetAddress.getByName("10.222.111.1").address).put(device.dnsServers.first().address)
            .putShort(40000.toShort()).putShort(53).putShort((8 + payload.size).toShort()).putShort(0).put(payload)
        device.write(packet.array())
        val reply = device.read()!!
        val answer = DnsMessage(reply.copyOfRange(28, reply.size))
        assertEquals(7, answer.id)
        return answer
    }

    override fun close() {
        service?.destroy()
        ShadowTunBuilder.reset()
        AddressCreator.resolver = AddressCreator.systemResolver
        resetAppState()
    }
}
