/*
 * Standalone program that writes ORMLite table configuration for every class in tableClasses to
 * ormlite_config.txt.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
/**
 * A persisted class left out of this array gets no entry in the written config. Rerun main after
 * changing any listed class's fields so the file keeps matching the annotations.
 */
public static Class<?>[] tableClasses = new Class[] 
{ 
	AccountItemImage.class,
	Amenity.class,
	Club.class,
	ClubLocation_Amenity.class,
	ClubLocation.class,
	ClubLocationHours.class,
	ClubMember.class,
	DemographicTargetedPromotion.class,
	Event_EventCategory.class,
	Event.class, 
	EventCategory.class,
	Location.class,
	LocationTargetedPromotion.class,
	OperatingHours.class,
	Product.class,
	ProductCategory.class, 
	Promotion_ClubMember.class,
	Promotion.class, 
	Restaurant.class, 
	RestaurantHours.class,
	RestaurantMenu.class, 
	SelectedProduct.class, 
	TimedPromotion.class,
	User.class };

  public static void main(String[] args) throws IOException, SQLException, ClassNotFoundException {
    writeConfigFile("ormlite_config.txt", tableClasses);
  }
}
