/*
 * Holds a compile-time SELF_UPDATE switch, set to true here.
 */
package com.daltanor.app;

final class Flavor {

    /** האם האפליקציה מעדכנת את עצמה. */
    static final boolean SELF_UPDATE = true;

    private Flavor() {}
}
