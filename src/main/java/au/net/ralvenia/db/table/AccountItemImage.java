/*
 * Stores one downloadable image as a row in the accountItemImage table. It holds the remote url, a
 * localPath for a copy on the device, and optional foreign links to the record the image belongs
 * to. loadFromJSON lets the parent fill the shared server fields, then takes the url and clears
 * the local path when the url has changed. The links are set only through their setters; nothing
 * here reads them from JSON.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "accountItemImage")
public class AccountItemImage extends BasicItem {

    /**
     * Replaced on every loadFromJSON; whether it changed decides if localPath survives the load.
     */
    @DatabaseField
    private String url;

    /**
     * Null means no stored copy is known, either because it was never set or because loadFromJSON
     * cleared it when the url changed.
     */
    @DatabaseField
    private String localPath;

    // Image Links
    @DatabaseField(foreign = true)
    private Product product;

    /**
     * Each link is a plain foreign field without auto refresh, so after a query ORMLite fills only
     * the id of the linked object until it is refreshed.
     */
    @DatabaseField(foreign = true)
    private Club club;

    /**
     * Unlike the links around it, this is stored as a text value rather than a foreign id, and
     * only setClubImageName changes it.
     */
    @DatabaseField
    private String clubImageName;

    @DatabaseField(foreign = true)
    private ClubLocation clubLocation;

    @DatabaseField(foreign = true)
    private ClubMember clubMember;

    @DatabaseField(foreign = true)
    private SelectedProduct selectedProduct;

    @DatabaseField(foreign = true)
    private ProductCategory productCategory;

    @DatabaseField(foreign = true)
    private Event event;

    @DatabaseField(foreign = true)
    private Promotion promotion;

    @DatabaseField(foreign = true)
    private TimedPromotion timedPromotion;

    @DatabaseField(foreign = true)
    private DemographicTargetedPromotion demographicTargetedPromotion;

    @DatabaseField(foreign = true)
    private LocationTargetedPromotion locationTargetedPromotion;

    @DatabaseField(foreign = true)
    private Restaurant restaurant;

    @DatabaseField(foreign = true)
    private RestaurantMenu restaurantMenu;

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(final String localPath) {
        this.localPath = localPath;
    }

    @Override
    public void loadFromJSON(final JSONObject jsonObj) throws JSONException {
        // Runs first, so a missing required key in the parent throws JSONException before url or
        // localPath is touched.
        super.loadFromJSON(jsonObj);
        if ((this.url != null) && !this.url.equalsIgnoreCase(jsonObj.getString("url"))) {
            // URL changed, so reset the local path for the new image
            this.localPath = null;
        }
        // getString throws JSONException when url is absent, so even a first load, where the
        // comparison above was skipped, needs the key.
        this.url = jsonObj.getString("url");
    }

    public String getClubImageName() {
        return clubImageName;
    }

    public void setClubImageName(final String clubImageName) {
        this.clubImageName = clubImageName;
    }

    public Club getClub() {
        return club;
    }

    public void setClub(final Club club) {
        this.club = club;
    }

    public ProductCategory getProductCategory() {
        return productCategory;
    }

    public void setProductCategory(final ProductCategory productCategory) {
        this.productCategory = productCategory;
    }

    public ClubLocation getClubLocation() {
        return clubLocation;
    }

    public void setClubLocation(final ClubLocation clubLocation) {
        this.clubLocation = clubLocation;
    }

    public ClubMember getClubMember() {
        return clubMember;
    }

    public void setClubMember(final ClubMember clubMember) {
        this.clubMember = clubMember;
    }

    public SelectedProduct getSelectedProduct() {
        return selectedProduct;
    }

    public void setSelectedProduct(final SelectedProduct selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(final Event event) {
        this.event = event;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(final Promotion promotion) {
        this.promotion = promotion;
    }

    public TimedPromotion getTimedPromotion() {
        return timedPromotion;
    }

    public void setTimedPromotion(final TimedPromotion timedPromotion) {
        this.timedPromotion = timedPromotion;
    }

    public LocationTargetedPromotion getLocationTargetedPromotion() {
        return locationTargetedPromotion;
    }

    public void setLocationTargetedPromotion(final LocationTargetedPromotion locationTargetedPromotion) {
        this.locationTargetedPromotion = locationTargetedPromotion;
    }

    public DemographicTargetedPromotion getDemographicTargetedPromotion() {
        return demographicTargetedPromotion;
    }

    public void setDemographicTargetedPromotion(final DemographicTargetedPromotion demographicTargetedPromotion) {
        this.demographicTargetedPromotion = demographicTargetedPromotion;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(final Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(final Product product) {
        this.product = product;
    }

    public RestaurantMenu getRestaurantMenu() {
        return restaurantMenu;
    }

    public void setRestaurantMenu(final RestaurantMenu restaurantMenu) {
        this.restaurantMenu = restaurantMenu;
    }

}
