/*
 * Holds the int view ids that the file browser activity looks up with findViewById.
 */
package belbelia.studio.mylib;

public final class ViewIds {
    public static final int listContainer=2131165237;
    public static final int pathView=2131165240;
}
