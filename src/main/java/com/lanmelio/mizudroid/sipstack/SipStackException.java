/*
 * Checked throwable for the SIP stack, carrying an optional message.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SipStackException extends Throwable{

    public SipStackException() {
        super();
    }

    public SipStackException(String Message) {
        super(Message);
    }
}
