/*
 * Opens the app's SQLite database through ORMLite and hands out one DAO object per table.
 * getInstance returns a single shared helper, and when the database is first created onCreate
 * builds each table listed in DatabaseConfigUtil.tableClasses. Each getter builds its DAO on first
 * use from the helper's connection source and returns that same object afterwards, so all users of
 * the helper share DAOs. getDAOByTableName reaches those getters by name through reflection, for
 * code that only holds a table name.
 */
package au.net.ralvenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import au.net.ralvenia.R;
import au.net.ralvenia.db.dao.AccountItemImageDAO;
import au.net.ralvenia.db.dao.AmenityDAO;
import au.net.ralvenia.db.dao.ClubDAO;
import au.net.ralvenia.db.dao.ClubLocationDAO;
import au.net.ralvenia.db.dao.ClubLocationHoursDAO;
import au.net.ralvenia.db.dao.ClubLocation_AmenityDAO;
import au.net.ralvenia.db.dao.ClubMemberDAO;
import au.net.ralvenia.db.dao.DemographicTargetedPromotionDAO;
import au.net.ralvenia.db.dao.EventCategoryDAO;
import au.net.ralvenia.db.dao.EventDAO;
import au.net.ralvenia.db.dao.Event_EventCategoryDAO;
import au.net.ralvenia.db.dao.LocationDAO;
import au.net.ralvenia.db.dao.LocationTargetedPromotionDAO;
import au.net.ralvenia.db.dao.ProductCategoryDAO;
import au.net.ralvenia.db.dao.ProductDAO;
import au.net.ralvenia.db.dao.PromotionDAO;
import au.net.ralvenia.db.dao.Promotion_ClubMemberDAO;
import au.net.ralvenia.db.dao.RestaurantDAO;
import au.net.ralvenia.db.dao.RestaurantHoursDAO;
import au.net.ralvenia.db.dao.RestaurantMenuDAO;
import au.net.ralvenia.db.dao.SelectedProductDAO;
import au.net.ralvenia.db.dao.TimedPromotionDAO;
import au.net.ralvenia.db.table.DatabaseConfigUtil;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * A different name would open a different database file, which onCreate would then fill with
     * empty tables.
     */
    public static final String DB_NAME = "RalveNia.sqlite";
    /**
     * Schema version given to the open helper; raising it makes the helper call onUpgrade on an
     * existing database instead of onCreate.
     */
    private static final int DB_VERSION = 1;
    
    private ProductCategoryDAO productCategoryDAO;
    private ProductDAO productDAO;
    private SelectedProductDAO selectedProductDAO;
    private AccountItemImageDAO accountItemImageDAO;
    private ClubDAO clubDAO;
    private AmenityDAO amenityDAO;
    private LocationDAO locationDAO;
    private ClubLocationDAO clubLocationDAO;
    private ClubLocationHoursDAO clubLocationHoursDAO;
    private PromotionDAO promotionDAO;
    
    private EventCategoryDAO  eventCategoryDAO;
    private ClubMemberDAO clubMemberDAO;
    //EVENT DAOs
    private Event_EventCategoryDAO event_EventCategoryDAO;
    private EventDAO eventDAO;
    
    //Lookup DAOs
    private ClubLocation_AmenityDAO clubLocation_AmenityDAO;
    
    //Promotion of different types DAOs
    private TimedPromotionDAO timedPromotionDAO;
    private LocationTargetedPromotionDAO locationTargetedPromotionDAO;
    private DemographicTargetedPromotionDAO demographicTargetedPromotionDAO;
    private Promotion_ClubMemberDAO promotion_ClubMemberDAO;
    
    private RestaurantHoursDAO restaurantHoursDAO;
    private RestaurantMenuDAO restaurantMenuDAO;
    private RestaurantDAO restaurantDAO;
    
    /**
     * The shared instance, set by the first getInstance call and never cleared.
     */
    private static DatabaseHelper me = null;

    /**
     * Private so instances come only from getInstance; the last argument is the raw resource from
     * which ORMLite reads its table configuration.
     */
    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION, R.raw.ormlite_config);
    }

    /**
     * Only the first call's context builds the helper; later calls return that same object and do
     * not use their argument.
     */
    public static DatabaseHelper getInstance(Context context){
        if(me == null){
            me = new DatabaseHelper(context);
        }
        return me;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Tables are created in tableClasses order inside one try block, so the first SQLException
        // is printed and ends the loop, leaving later classes without tables, and it does not
        // reach the caller.
        try {

            for (Class<?> c : DatabaseConfigUtil.tableClasses) {
                TableUtils.createTable(getConnectionSource(), c);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    /**
     * Every getter follows this pattern: the field starts null, the first call builds the DAO
     * against getConnectionSource() and caches it, and later calls return the cached object. If
     * the constructor throws, the field stays null and the next call tries again.
     */
    public AmenityDAO getAmenityDAO() throws SQLException {
        if (amenityDAO == null) {
            amenityDAO = new AmenityDAO(getConnectionSource());
        }

        return amenityDAO;
    }
    
    public EventCategoryDAO getEventCategoryDAO() throws SQLException {
        if (eventCategoryDAO == null) {
            eventCategoryDAO = new EventCategoryDAO(getConnectionSource());
        }

        return eventCategoryDAO;
    }
    
    public ProductCategoryDAO getProductCategoryDAO() throws SQLException {
        if (productCategoryDAO == null) {
            productCategoryDAO = new ProductCategoryDAO(getConnectionSource());
        }

        return productCategoryDAO;
    }
    
    
    public AccountItemImageDAO getAccountItemImageDAO() throws SQLException {
        if (accountItemImageDAO == null) {
            accountItemImageDAO = new AccountItemImageDAO(getConnectionSource());
        }

        return accountItemImageDAO;
    }
    
    public ClubDAO getClubDAO() throws SQLException {
        if (clubDAO == null) {
            clubDAO = new ClubDAO(getConnectionSource());
        }

        return clubDAO;
    }
    
    public ClubLocationDAO getClubLocationDAO() throws SQLException {
        if (clubLocationDAO == null) {
            clubLocationDAO = new ClubLocationDAO(getConnectionSource());
        }

        return clubLocationDAO;
    }
    
    public PromotionDAO getPromotionDAO() throws SQLException {
        if (promotionDAO == null) {
            promotionDAO = new PromotionDAO(getConnectionSource());
        }

        return promotionDAO;
    }
    public LocationDAO getLocationDAO() throws SQLException {
        if (locationDAO == null) {
            locationDAO = new LocationDAO(getConnectionSource());
        }

        return locationDAO;
    }

    public ClubLocationHoursDAO getClubLocationHoursDAO() throws SQLException {
        if (clubLocationHoursDAO == null) {
            clubLocationHoursDAO = new ClubLocationHoursDAO(getConnectionSource());
        }

        return clubLocationHoursDAO;
    }
    
    public ProductDAO getProductDAO() throws SQLException {
        if (productDAO == null) {
            productDAO = new ProductDAO(getConnectionSource());
        }

        return productDAO;
    }
    
    public SelectedProductDAO getSelectedProductDAO() throws SQLException {
        if (selectedProductDAO == null) {
            selectedProductDAO = new SelectedProductDAO(getConnectionSource());
        }

        return selectedProductDAO;
    }
    
    // Event Mapping DAOs
    public Event_EventCategoryDAO getEvent_EventCategoryDAO() throws SQLException{
        if (event_EventCategoryDAO == null) {
            event_EventCategoryDAO = new Event_EventCategoryDAO(getConnectionSource());
        }
        return event_EventCategoryDAO;
    }
    
    
    // EVENT DAOs
    public EventDAO getEventDAO() throws SQLException{
        if (eventDAO == null) {
            eventDAO = new EventDAO(getConnectionSource());
        }
        return eventDAO;
    }
    // --End event DAOs ----
    
    // Lookup DAOs 
    public ClubLocation_AmenityDAO getClubLocation_AmenityDAO() throws SQLException{
        if (clubLocation_AmenityDAO == null) {
            clubLocation_AmenityDAO = new ClubLocation_AmenityDAO(getConnectionSource());
        }
        return clubLocation_AmenityDAO;
    }
    // ---- End Lookup DAOs
    
    // Promotion DAOs
    public TimedPromotionDAO getTimedPromotionDAO() throws SQLException{
        if (timedPromotionDAO == null) {
            timedPromotionDAO = new TimedPromotionDAO(getConnectionSource());
        }
        return timedPromotionDAO;
    }
    
    public LocationTargetedPromotionDAO getLocationTargetedPromotionDAO() throws SQLException{
        if (locationTargetedPromotionDAO == null) {
            locationTargetedPromotionDAO = new LocationTargetedPromotionDAO(getConnectionSource());
        }
        return locationTargetedPromotionDAO;
    }

    public DemographicTargetedPromotionDAO getDemographicTargetedPromotionDAO() throws SQLException{
        if (demographicTargetedPromotionDAO == null) {
            demographicTargetedPromotionDAO = new DemographicTargetedPromotionDAO(getConnectionSource());
        }
        return demographicTargetedPromotionDAO;
    }
    public Promotion_ClubMemberDAO getPromotion_ClubMemberDAO() throws SQLException{
        if (promotion_ClubMemberDAO == null) {
            promotion_ClubMemberDAO = new Promotion_ClubMemberDAO(getConnectionSource());
        }
        return promotion_ClubMemberDAO;
    }
    // ---- End Promotion Dao
    
    public ClubMemberDAO getClubMemberDAO() throws SQLException{
        if(clubMemberDAO == null){
            clubMemberDAO = new ClubMemberDAO(getConnectionSource());
        }
        return clubMemberDAO;
    }

    public RestaurantHoursDAO getRestaurantHoursDAO() throws SQLException{
        if(restaurantHoursDAO == null){
            restaurantHoursDAO = new RestaurantHoursDAO(getConnectionSource());
        }
        return restaurantHoursDAO;
    }
    public RestaurantMenuDAO getRestaurantMenuDAO() throws SQLException{
        if(restaurantMenuDAO == null){
            restaurantMenuDAO = new RestaurantMenuDAO(getConnectionSource());
        }
        return restaurantMenuDAO;
    }

    public RestaurantDAO getRestaurantDAO() throws SQLException{
        if(restaurantDAO == null){
            restaurantDAO = new RestaurantDAO(getConnectionSource());
        }
        return restaurantDAO;
    }
    
    //looks up the getter "get<tableName>DAO" by reflection
    public Object getDAOByTableName(String tableName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // getDeclaredMethod searches only methods declared in this class and the name is built
        // exactly, so the table name must match a getter's middle part in case and underscores:
        // "Club" finds getClubDAO and "ClubLocation_Amenity" finds getClubLocation_AmenityDAO,
        // while "club" throws NoSuchMethodException.
        Method daoMethod = this.getClass().getDeclaredMethod("get"+tableName+"DAO",new Class[]{});
        // The getter runs on this helper, so the cached DAO comes back; an SQLException from it
        // arrives wrapped in InvocationTargetException, and the caller must cast the Object
        // result.
        return daoMethod.invoke(this,new Object[]{});
    }

}
