/*
 * STAND-IN for the VoiceArtisan licence server, which cannot be had here.
 * It grants no licence to anyone: every request is refused.
 */
package com.callelor.licenseserver;

import java.io.IOException;

/**
 * Stand-in for the client of the VoiceArtisan licence server.
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    /**
     * Asks the licence server for this installation's licence of a product.
     * @param product the product name
     * @return the licence's expiry date (ISO yyyy-MM-dd), empty for one that
     *         never expires, or null where none is granted: always null here
     * @throws IOException if the server cannot be reached
     */
    public static String requestLicense(String product) throws IOException {
        return null;
    }
}
