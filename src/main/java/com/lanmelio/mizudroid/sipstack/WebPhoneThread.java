/*
 * Thread named "webphonemain" that runs the PhoneCore main loop when started.
 */
package com.lanmelio.mizudroid.sipstack;

public final class WebPhoneThread extends Thread {
    PhoneCore core = null;
    public WebPhoneThread( PhoneCore _core ) {
        core = _core;
    }

    @Override
    public final void run()  // override for Thread Class
    {
        setName("webphonemain");
        core.runMainLoop();
    }
}
