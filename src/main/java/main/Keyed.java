/*
 * Wraps one integer, copied from the constructor's index argument, in a package-visible field
 * named index.
 */
package main;

public final class Keyed {

    int index;

    public Keyed(EffectLayer panel, int index) {
        this.index = index;
    }
}
