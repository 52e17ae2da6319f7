/*
 * Holds one menu entry: title, image URL, two lists of nested items, a row type, an item count and
 * an icon source. The three constructors set the same six fields and differ only in the icon
 * source, a JSONObject for a downloadable image, a String local path, or neither; the icon field
 * not passed stays null.
 */
package au.net.ralvenia.datasource;

import java.util.ArrayList;

import org.json.JSONObject;

public class MenuItem {
    
    public String title;
    public String imageUrl;
    public ArrayList<MenuItem> menuItemsList;
    public Object rowType;
    public Integer itemCount;
    public ArrayList<MenuItem> subItems;
    public JSONObject downloadableImageDetails;
    public String iconLocalPath;

    public MenuItem(String title, String imageUrl, ArrayList<MenuItem> menuItemsList, Object rowType, Integer itemCount, ArrayList<MenuItem> subItems, JSONObject downloadableImageDetails){
        this.title = title;
        this.imageUrl = imageUrl;
        this.menuItemsList = menuItemsList;
        this.itemCount = itemCount;
        this.subItems = subItems;
        this.rowType = rowType;
        this.downloadableImageDetails = downloadableImageDetails;
    }

    /**
     * A literal null as the seventh argument matches both this and the JSONObject overload, so
     * such calls need a cast to compile.
     */
    public MenuItem(String title, String imageUrl, ArrayList<MenuItem> menuItemsList, Object rowType, Integer itemCount, ArrayList<MenuItem> subItems, String iconLocalPath) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.menuItemsList = menuItemsList;
        this.itemCount = itemCount;
        this.subItems = subItems;
        this.rowType = rowType;
        this.iconLocalPath = iconLocalPath;
    }

    public MenuItem(String title, String imageUrl, ArrayList<MenuItem> menuItemsList, Object rowType, Integer itemCount, ArrayList<MenuItem> subItems){
        this.title = title;
        this.imageUrl = imageUrl;
        this.menuItemsList = menuItemsList;
        this.itemCount = itemCount;
        this.subItems = subItems;
        this.rowType = rowType;
    }

}
