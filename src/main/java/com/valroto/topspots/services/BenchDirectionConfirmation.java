/*
 * Callback that hands a single selected string to its implementer.
 */
package com.valroto.topspots.services;

public interface BenchDirectionConfirmation {
    void onSelectedData(String data);
}
