/*
 * Holds four package-visible integer edges, left, top, right and bottom, each zero until assigned.
 */
package main;

public final class Rect {

    int left;
    int top;
    int right;
    int bottom;
}
