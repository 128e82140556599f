// Stand-in for the licence service, which cannot be had here; it refuses every key.
package spry.license;

import java.util.logging.Logger;

/** Refuses every licence key. */
public class LicenseService {

    private static final Logger logger = Logger.getLogger("spry.license");

    /** Always false: no key is accepted. */
    public static boolean verify(String key) {
        logger.info("Licence key refused: the licence service is not available");
        return false;
    }
}
