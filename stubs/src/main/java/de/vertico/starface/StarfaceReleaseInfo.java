// Stand-in for the STARFACE host: the running release, from the system property starface.version.
package de.vertico.starface;

public class StarfaceReleaseInfo {

    public static String getVersion() {
        return System.getProperty("starface.version", "6.4.3");
    }
}
