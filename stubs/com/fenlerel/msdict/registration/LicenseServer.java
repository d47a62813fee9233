/*
 * Stand-in for the vendor's licence/registration server that RegistrationSubmitter sends keys to.
 * The server can't be had here, so every registration is refused.
 */
package com.fenlerel.msdict.registration;

class LicenseServer {

    /**
     * @return whether the server accepted the key for the product; always false
     */
    static boolean register(String registrationName, String key, int productId, int subProductId,
                            int platform) {
        return false;
    }
}
