/*
 * True unless some list element is false; an empty list gives true.
 */
package belbelia.studio.mylib;

import java.util.ArrayList;

public class BooleanListUtil {
    public static boolean allTrue(ArrayList<Boolean> list) {
        for(boolean value:list) if(!value) return false;
        return true;
    }
}
