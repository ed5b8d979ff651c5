/* Small working replacement for the UpdateAppUtils library (no registry serves it here). */
package model;

/** The dialog's look; this replacement has one, the plain system dialog. */
public class UiConfig {

    public void setUiType(String uiType) {
    }
}
