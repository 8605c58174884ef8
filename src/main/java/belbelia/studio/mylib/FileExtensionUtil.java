/*
 * Returns the lowercased text after a name's last dot, so "a.JPG" gives "jpg"; null when there is
 * no dot or the dot is last.
 */
package belbelia.studio.mylib;

public class FileExtensionUtil {
    public static String getFileExtension(String fileName) {
        int dotPosition=fileName.lastIndexOf(".");
        if(dotPosition==-1 || (dotPosition+1)==fileName.length()) return null;
        return fileName.substring(dotPosition+1).toLowerCase();
    }
}
