// Part of the stand-in for the tun device and the poll/pipe calls that Robolectric leaves out: takes
// the real descriptor out of a JDK channel, which has no public accessor for it. Unsafe reads the
// field without the JVM's module checks, so no --add-opens and no native code is needed.
package stubs.vpn

import java.io.FileDescriptor
import java.nio.channels.Channel

internal object Descriptors {
    private val unsafe: sun.misc.Unsafe =
        sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").let {
            it.isAccessible = true
            it.get(null) as sun.misc.Unsafe
        }

    /** The descriptor of [channel] (its `fd` field, declared on its class or a superclass). */
    fun of(channel: Channel): FileDescriptor {
        var type: Class<*>? = channel.javaClass
        while (type != null) {
            val field = type.declaredFields.firstOrNull { it.name == "fd" && it.type == FileDescriptor::class.java }
            if (field != null) return unsafe.getObject(channel, unsafe.objectFieldOffset(field)) as FileDescriptor
            type = type.superclass
        }
        throw IllegalArgumentException("No descriptor in ${channel.javaClass.name}")
    }
}
