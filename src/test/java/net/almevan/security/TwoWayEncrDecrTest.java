package net.almevan.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The SMTP password as ConsolePropertiesActionHandler stores it and EmailNotifierThread reads it. */
public class TwoWayEncrDecrTest {

    @Test
    public void smtpPasswordComesBackOnlyWithTheSameLanId() {
        String stored = new TwoWayEncrDecr("LAN-1234").encrypt("smtp pässword");
        assertNotEquals("smtp pässword", stored);

        assertEquals("smtp pässword", new TwoWayEncrDecr("LAN-1234").decrypt(stored));
        assertNotEquals("smtp pässword", new TwoWayEncrDecr("LAN-9999").decrypt(stored));
    }

    @Test
    public void noStoredPasswordStaysEmpty() {
        assertEquals("", new TwoWayEncrDecr("LAN-1234").decrypt(""));
    }
}
