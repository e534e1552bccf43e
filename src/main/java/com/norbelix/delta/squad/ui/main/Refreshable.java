/*
 * Callback the main screen invokes on a tab fragment whenever it is shown.
 */
package com.norbelix.delta.squad.ui.main;

public interface Refreshable { void onShown(); }
