/*
 * Stand-in for Columba Ristretto's org.columba.ristretto.message.Address (not served by any
 * registry), with only the members this project calls.
 */
package org.columba.ristretto.message;

/**
 * An e-mail address, given either bare ("user@host") or with a display name
 * ("Name &lt;user@host&gt;").
 */
public class Address {

    private final String mailAddress;

    public Address(String address) {
        String a = address.trim();
        int lt = a.lastIndexOf('<');
        int gt = a.lastIndexOf('>');
        if (lt != -1 && gt > lt) {
            a = a.substring(lt + 1, gt).trim();
        }
        this.mailAddress = a;
    }

    /** The bare address, as it goes between the angle brackets of MAIL FROM and RCPT TO. */
    public String getMailAddress() {
        return mailAddress;
    }

    public String toString() {
        return mailAddress;
    }
}
