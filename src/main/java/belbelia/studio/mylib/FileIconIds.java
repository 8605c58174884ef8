/*
 * Holds the int ids passed to setImageResource for file and folder rows.
 */
package belbelia.studio.mylib;

public final class FileIconIds {
    public static final int folderIcon=2131099777;
    public static final int fileIcon=2131099779;
}
