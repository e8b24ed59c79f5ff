/*
 * Wraps one integer, copied from the constructor's index argument, in a package-visible field.
 */
package main;

public final class Indexed {

    int value;

    public Indexed(final GameMenu game, final int index) {
        value = index;
    }
}
