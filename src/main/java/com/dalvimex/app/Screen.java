/*
 * Names the three tabs whose selection Main restores after a pause.
 */
package com.dalvimex.app;

public enum Screen {
    FAVORITES,
    GAMES,
    EMULATORS
}
