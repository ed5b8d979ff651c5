/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud;

/** The app's resources the engine uses, looked up by name when the engine starts. */
public class RInformation {
    /** The app's drawable "splash". */
    public static int DRAWABLE_SPLASH;
}
