package net.almevan.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.almevan.log.Log;

/** The admin password is stored as ChangePasswordActionHandler stores it and checked as User checks it. */
public class PasswordServiceTest {

    @Test
    public void storedPasswordValidatesOnlyTheSamePassword() {
        String stored = PasswordService.getInstance(Log.getLogFor(getClass())).encrypt("s3cret!");

        PasswordService passwordService = PasswordService.getInstance();
        assertTrue(passwordService.passwordValid(stored, "s3cret!"));
        assertFalse(passwordService.passwordValid(stored, "s3cret"));
        assertFalse(passwordService.passwordValid(stored, "S3CRET!"));
    }

    @Test
    public void noStoredPasswordValidatesNothing() {
        assertFalse(PasswordService.getInstance().passwordValid(null, ""));
    }
}
