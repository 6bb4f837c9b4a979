/*
 * Plain data for one sticker package, filled from its JSON descriptor; packagePath ends in a slash
 * so names such as the icon can be appended.
 */
package github.ankushsachdeva.emojicon.sticker;

import java.util.ArrayList;
import java.util.List;

public class StickerPackage {
    public String packageID = "";
    public String packageName = "";
    public String packageIcon = "";
    public String packageType = "";
    public String previewIcon = "";
    public String packagePath = "";
    public List<String> stickersList = new ArrayList<String>();

    public String getIconPath() {
        return packagePath + packageIcon;
    }
}
