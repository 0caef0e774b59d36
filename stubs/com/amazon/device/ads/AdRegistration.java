// Stands in for Amazon APS's AdRegistration.
package com.amazon.device.ads;

public class AdRegistration {
    /**
     * Gives a fixed string in this stub, where Amazon's AdRegistration.getVersion reports the
     * SDK's version.
     */
    public static String getVersion() { return "stand-in"; }
}
