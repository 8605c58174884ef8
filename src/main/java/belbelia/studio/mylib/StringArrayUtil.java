/*
 * Tests array membership with case-sensitive equals; a null search string matches no element.
 */
package belbelia.studio.mylib;

public class StringArrayUtil {
    public static boolean containsString(String searchString,String[] stringArray) {
        for(String stringElement:stringArray) {
            if(stringElement.equals(searchString)) return true;
        }

        return false;
    }
}
