// Stand-in for the platform side of VpnService.protect(), which Robolectric covers only for a
// Socket (ShadowVpnService, whose prepare() this keeps): a DatagramSocket or a descriptor counts as
// protected too. The sockets stay on this machine either way.
package stubs.vpn

import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import java.net.DatagramSocket

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {

    /**
     * Always true; Android can return false.
     */
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true

    @Implementation
    protected fun protect(socket: Int): Boolean = true
}
