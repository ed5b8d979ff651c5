/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.common.DHInterface;

/** The system events an activity hands to the engine. */
public interface ISysEventListener {

    enum SysEventType { onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult }
}
