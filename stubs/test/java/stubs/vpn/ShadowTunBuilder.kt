// Stand-in for the tun device behind VpnService.Builder.establish(), which returns null under
// Robolectric: establish() opens a TunDevice and hands the app its end. A test reaches the other
// end through ShadowTunBuilder.lastDevice. Register it with
// @Config(shadows = [ShadowTunBuilder::class, ShadowTunOs::class, ShadowTunVpnService::class]).
package stubs.vpn

import android.net.LinkAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val config: VpnConfig = ReflectionHelpers.getField(realBuilder, "mConfig")
        val addresses: List<LinkAddress> = ReflectionHelpers.getField(realBuilder, "mAddresses")
        val device = TunDevice(config.dnsServers.map { InetAddress.getByName(it) }, addresses.toList())
        lastDevice?.close()
        lastDevice = device
        return TunParcelFileDescriptor(device)
    }

    /**
     * The tun descriptor as establish() hands it out. Its close() closes the app's end itself:
     * the platform close path reaches into java.io.FileDescriptor, which the JVM does not open
     * to Robolectric.
     */
    private class TunParcelFileDescriptor(private val device: TunDevice) : ParcelFileDescriptor(device.appDescriptor) {
        override fun close() {
            device.closeAppEnd()
        }
    }

    companion object {
        /** The device that the last establish() opened. */
        @JvmStatic
        @Volatile
        var lastDevice: TunDevice? = null

        @JvmStatic
        fun reset() {
            lastDevice?.close()
            lastDevice = null
        }
    }
}
