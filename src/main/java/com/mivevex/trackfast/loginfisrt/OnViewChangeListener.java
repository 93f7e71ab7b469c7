/*
 * Callback interface that passes an int identifying a changed view to its implementer.
 */
package com.mivevex.trackfast.loginfisrt;

public interface OnViewChangeListener {
    void OnViewChange(int view);

}
