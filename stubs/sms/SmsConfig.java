/*
 * Stand-in for the SMS billing SDK, which can't be had here. It answers unpaid: every purchase
 * needs a message, and no message is ever sent.
 */
package sms;

import javax.microedition.midlet.MIDlet;

public final class SmsConfig {

    private final MIDlet midlet;
    private final String configName;

    public SmsConfig(MIDlet midlet, String configName) {
        this.midlet = midlet;
        this.configName = configName;
    }

    /** The number of messages the fee point needs; never 0. */
    public int readCount(int feePoint) {
        return 1;
    }

    /** Sends nothing: the load always fails. */
    public boolean load(int feePoint, int step, boolean confirm) {
        return false;
    }
}
