/*
 * Used by ViewSlideIn and ViewSlideOut to pick the axis and the sign.
 */
package tv.tok.view.anim;

/** The edge a view slides in from, or out to. */
public enum SlideDirection {
    TOP, BOTTOM, LEFT, RIGHT
}
