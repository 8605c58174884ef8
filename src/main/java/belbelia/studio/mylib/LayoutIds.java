/*
 * Holds the int layout ids inflated by the activity and the custom views.
 */
package belbelia.studio.mylib;

public final class LayoutIds {
    public static final int activityLayout=2131361822;
    public static final int separatorLayout=2131361837;
    public static final int itemLayout=2131361838;
}
