/*
 * Describes one entry of a detail list with a title, an image URL and a sublist of the same type,
 * so entries can nest into a tree.
 */
package au.net.ralvenia.datasource;

import java.util.ArrayList;

public class DetailListItem {
    
    
    public String title;
    public String imageUrl;
    public ArrayList<DetailListItem> sublist;
    public String tag;
    public Object dataBaseObject;
    
    /**
     * Shorter constructors leave tag and dataBaseObject null, so readers of those fields must
     * handle null.
     */
    public DetailListItem(String title, String imageUrl, ArrayList<DetailListItem> sublist){
        this.title = title;
        this.imageUrl = imageUrl;
        this.sublist = sublist;
    }
    
    public DetailListItem(String title, String imageUrl, ArrayList<DetailListItem> sublist, String tag){
        this.title = title;
        this.imageUrl = imageUrl;
        this.sublist = sublist;
        this.tag = tag;
    }
    
    public DetailListItem(String title, String imageUrl, ArrayList<DetailListItem> sublist, String tag, Object dataBaseObject){
        this.title = title;
        this.imageUrl = imageUrl;
        this.sublist = sublist;
        this.tag = tag;
        this.dataBaseObject = dataBaseObject;
    }
}
