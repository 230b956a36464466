/*
 * Checks that Session stores token, code and expires, that an empty token reads back as null and
 * logs out, and that clear resets code to null and expires to 0.
 */
package com.renlalia.xiaoke

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Before fun init() = Session.init(RuntimeEnvironment.getApplication())

    @Test fun storesReadsBackAndClears() {
        Session.token = "t"; Session.code = "c"; Session.expires = 99
        assertEquals("t", Session.token)
        assertEquals("c", Session.code)
        assertEquals(99, Session.expires)
        assertTrue(Session.isLoggedIn)
        Session.token = ""
        assertNull(Session.token)
        assertFalse(Session.isLoggedIn)
        Session.clear()
        assertNull(Session.code)
        assertEquals(0, Session.expires)
    }

    @Test fun expiryCountsTheExactSecond() {
        // With no expiry stored, isExpired is false.
        assertFalse(Session.isExpired)
        val now = System.currentTimeMillis() / 1000
        Session.expires = now + 100
        assertFalse(Session.isExpired)
        Session.expires = now
        // Expiry is inclusive: now + 100 is not expired, but an expiry equal to the current second
        // is.
        assertTrue(Session.isExpired)
    }
}
