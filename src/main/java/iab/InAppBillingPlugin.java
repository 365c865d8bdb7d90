/*
 * Stand-in for the in-app billing plugin: billing services are not here, and nothing in this
 * project buys anything. It is made and registered by Game with the key and flag it keeps.
 */
package iab;

public class InAppBillingPlugin {
    private final String mPublicKey;
    private final boolean mDebug;

    public InAppBillingPlugin(String publicKey, boolean debug) {
        mPublicKey = publicKey;
        mDebug = debug;
    }
}
