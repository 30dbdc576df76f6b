/*
 * Single-method callback, taking no arguments, for handling a back press.
 */
package com.valroto.topspots.services;

public interface OnBackPressed {
    void onBackPressed();
}
