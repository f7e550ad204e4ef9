package app.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IpChecksTest {

    @Test
    fun tellsIpv4FromIpv6AndNames() {
        assertTrue("10.0.0.7".hasIpv4())
        assertFalse("10.0.0.7".hasIpv6())
        assertTrue("2001:db8::1".hasIpv6())
        assertFalse("2001:db8::1".hasIpv4())
        assertFalse("300.0.0.7".hasIpv4())
        assertFalse("example.com".hasIpv4() || "example.com".hasIpv6())
    }
}
