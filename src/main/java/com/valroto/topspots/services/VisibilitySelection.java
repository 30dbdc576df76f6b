/*
 * Callback that hands a single selected string value to its implementer.
 */
package com.valroto.topspots.services;

public interface VisibilitySelection {
    void onSelectedData(String data);
}
