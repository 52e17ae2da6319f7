/*
 * Holds one row of a club info list, with a title, a favorite flag, the backing object, an
 * optional tag and child rows in subList, so rows can nest into a tree.
 */
package au.net.ralvenia.datasource;

import java.util.ArrayList;

public class ClubInfoDataSource {
    
    public String title;
    public boolean isFavorite;
    public Object rowObject;
    public ArrayList<ClubInfoDataSource> subList;
    public Object tag;
    
    public ClubInfoDataSource(String title, boolean isFavorite, Object rowObject, ArrayList<ClubInfoDataSource> subList, Object tag){
        this.title = title;
        this.isFavorite = isFavorite;
        this.rowObject = rowObject;
        this.subList = subList;
        this.tag = tag;
    }

}
