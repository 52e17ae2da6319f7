/*
 * Holds a club's settings as a row in the club table. These are a name and unique bundle id,
 * approval and activation flags, feature switches, theme color strings, image references kept as
 * strings, two promotion links, and lazy collections of members, locations and images.
 * loadFromJSON overwrites the settings from a server payload; some keys are required, and optional
 * ones keep their previous value when absent. getPendingImageUrl reports one image string that
 * still starts with http:, and the two promotion lookups decide, per member, whether the new-user
 * or birthday promotion is still due.
 */
package au.net.ralvenia.db.table;

import au.net.ralvenia.util.Util;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "club")
public class Club extends AccountItem {

    @DatabaseField
    private String name = null;

    /**
     * Declared unique, so storing a second club with the same non-null bundle id fails at the
     * database.
     */
    @DatabaseField(unique = true)
    private String appBundleId = null;

    /**
     * Tied to activated in one direction only: setApproved(true) also activates, but nothing here
     * clears activated.
     */
    @DatabaseField
    private boolean approved = false;

    @DatabaseField
    private boolean activated = false;

    @DatabaseField
    private String description = null;

    @DatabaseField
    private String website = null;

    /**
     * Both switches are required keys in loadFromJSON and default to false before any load.
     */
    @DatabaseField
    private boolean supportsLogin;

    @DatabaseField
    private boolean supportsMemberPoints;

    /**
     * Not read by loadFromJSON, so only setFacebookAppId changes it.
     */
    @DatabaseField
    private String facebookAppId;

    @DatabaseField
    private String flurryAppKey;

    /**
     * Color values are kept exactly as the strings the server sends, and loadFromJSON requires all
     * ten of them.
     */
    @DatabaseField
    private String primaryTextColor;

    @DatabaseField
    private String tintColor;

    @DatabaseField
    private String contrastTextColor;

    @DatabaseField
    private String badgeBackgroundColor;

    @DatabaseField
    private String badgeTextColor;

    @DatabaseField
    private String activeButtonTextColor;

    @DatabaseField
    private String inactiveButtonTextColor;

    @DatabaseField
    private String progressBarBackgroundColor;

    @DatabaseField
    private String progressBarPrimaryColor;

    @DatabaseField
    private String progressBarContrastColor;

    /**
     * Optional in loadFromJSON, like flurryAppKey, so a payload without it keeps the stored value.
     */
    @DatabaseField
    private String responsiplayUrl;

    /**
     * With eager set to false, ORMLite gives these lazy collections that query the related rows
     * when iterated, instead of loading them with the club.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<AccountItemImage> images;

    // Image Links
    @DatabaseField
    private String appIcon;

    /**
     * Image fields hold whatever string the server sent. getPendingImageUrl treats a value
     * starting with http: as still pending, so a value with any other prefix drops out of that
     * check.
     */
    @DatabaseField
    private String backgroundImage;

    @DatabaseField
    private String clubLogo;

    @DatabaseField
    private String defaultPromotionBackground;

    @DatabaseField
    private String largeButtonActive;

    @DatabaseField
    private String largeButtonInactive;

    @DatabaseField
    private String mediumButtonActive;

    @DatabaseField
    private String mediumButtonInactive;

    @DatabaseField
    private String pricePopupBackground;

    @DatabaseField
    private String smallButtonActive;

    @DatabaseField
    private String smallButtonInactive;

    @DatabaseField
    private String splashScreen;

    @ForeignCollectionField(eager = false)
    private ForeignCollection<ClubMember> clubMembers;

    @ForeignCollectionField(eager = false)
    private ForeignCollection<ClubLocation> clubLocations;

    /**
     * Both promotion links refresh automatically, so reading a club also loads these Promotion
     * rows for the two lookups below.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Promotion birthdayPromotion = null;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Promotion newUserPromotion = null;

    /**
     * The column default of 0 applies when no value has been stored, and only setLastSyncTime
     * changes it.
     */
    @DatabaseField(defaultValue = "0")
    private long lastSyncTime;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getAppBundleId() {
        return appBundleId;
    }

    public void setAppBundleId(final String appBundleId) {
        this.appBundleId = appBundleId;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(final boolean approved) {
        this.approved = approved;
        // Approving also activates, but passing false leaves activated unchanged, so a club can be
        // unapproved yet activated.
        if (this.approved) {
            setActivated(true); // Also activate when approved
        }
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(final boolean activated) {
        this.activated = activated;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(final String website) {
        this.website = website;
    }

    public Promotion getBirthdayPromotion() {
        return birthdayPromotion;
    }

    public void setBirthdayPromotion(final Promotion birthdayPromotion) {
        this.birthdayPromotion = birthdayPromotion;
    }

    public Promotion getNewUserPromotion() {
        return newUserPromotion;
    }

    public void setNewUserPromotion(final Promotion newUserPromotion) {
        this.newUserPromotion = newUserPromotion;
    }

    @Override
    public void loadFromJSON(final JSONObject jsonObj) throws JSONException {
        // Runs first so the parent class reads its own keys before the club-specific ones; a
        // failure there stops the load before any club field changes.
        super.loadFromJSON(jsonObj);
        // Required keys: getString and getBoolean throw JSONException when a key is missing, and
        // fields assigned before the failing key keep their new values.
        this.name = jsonObj.getString("name");
        this.appBundleId = jsonObj.getString("appBundleId");
        // Assigned directly rather than through setApproved, so activated follows the payload;
        // approved true with activated false stays that way.
        this.approved = jsonObj.getBoolean("approved");
        this.activated = jsonObj.getBoolean("activated");
        this.supportsLogin = jsonObj.getBoolean("supportsLogin");
        this.supportsMemberPoints = jsonObj.getBoolean("supportsMemberPoints");
        this.description = jsonObj.getString("description");

        // Optional keys: when absent, the stored value is kept rather than cleared.
        if (jsonObj.has("flurryAppKey")) {
            this.flurryAppKey = jsonObj.getString("flurryAppKey");
        }

        if (jsonObj.has("responsiplayUrl")) {
            this.responsiplayUrl = jsonObj.getString("responsiplayUrl");
        }

        // Load colors from server
        this.tintColor = jsonObj.getString("tintColor");
        this.primaryTextColor = jsonObj.getString("primaryTextColor");
        this.contrastTextColor = jsonObj.getString("contrastTextColor");
        this.badgeBackgroundColor = jsonObj.getString("badgeBackgroundColor");
        this.badgeTextColor = jsonObj.getString("badgeTextColor");
        this.activeButtonTextColor = jsonObj.getString("activeButtonTextColor");
        this.inactiveButtonTextColor = jsonObj.getString("inactiveButtonTextColor");
        this.progressBarBackgroundColor = jsonObj.getString("progressBarBackgroundColor");
        this.progressBarPrimaryColor = jsonObj.getString("progressBarPrimaryColor");
        this.progressBarContrastColor = jsonObj.getString("progressBarContrastColor");

        // Load images from server
        if (jsonObj.has("website")) {
            // website sits among the image keys but is an ordinary text field; like the images
            // below, it is optional.
            this.website = jsonObj.getString("website");
        }
        // Each image key is optional, so an image the server omits keeps its old string, including
        // one that still starts with http:.
        if (jsonObj.has("backgroundImage")) {
            this.backgroundImage = jsonObj.getString("backgroundImage");
        }
        if (jsonObj.has("largeButtonActive")) {
            this.largeButtonActive = jsonObj.getString("largeButtonActive");
        }
        if (jsonObj.has("largeButtonInactive")) {
            this.largeButtonInactive = jsonObj.getString("largeButtonInactive");
        }
        if (jsonObj.has("mediumButtonActive")) {
            this.mediumButtonActive = jsonObj.getString("mediumButtonActive");
        }
        if (jsonObj.has("mediumButtonInactive")) {
            this.mediumButtonInactive = jsonObj.getString("mediumButtonInactive");
        }
        if (jsonObj.has("smallButtonActive")) {
            this.smallButtonActive = jsonObj.getString("smallButtonActive");
        }
        if (jsonObj.has("smallButtonInactive")) {
            this.smallButtonInactive = jsonObj.getString("smallButtonInactive");
        }
        if (jsonObj.has("pricePopupBackground")) {
            this.pricePopupBackground = jsonObj.getString("pricePopupBackground");
        }
        if (jsonObj.has("defaultPromotionBackground")) {
            this.defaultPromotionBackground = jsonObj.getString("defaultPromotionBackground");
        }
        if (jsonObj.has("clubLogo")) {
            this.clubLogo = jsonObj.getString("clubLogo");
        }
        if (jsonObj.has("splashScreen")) {
            this.splashScreen = jsonObj.getString("splashScreen");
        }
        if (jsonObj.has("appIcon")) {
            this.appIcon = jsonObj.getString("appIcon");
        }
    }

    public boolean getSupportsLogin() {
        return supportsLogin;
    }

    public void setSupportsLogin(final boolean supportsLogin) {
        this.supportsLogin = supportsLogin;
    }

    public boolean getSupportsMemberPoints() {
        return supportsMemberPoints;
    }

    public void setSupportsMemberPoints(final boolean supportsMemberPoints) {
        this.supportsMemberPoints = supportsMemberPoints;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(final String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getFlurryAppKey() {
        return flurryAppKey;
    }

    public void setFlurryAppKey(final String flurryAppKey) {
        this.flurryAppKey = flurryAppKey;
    }

    public String getActiveButtonTextColor() {
        return activeButtonTextColor;
    }

    public void setActiveButtonTextColor(final String activeButtonTextColor) {
        this.activeButtonTextColor = activeButtonTextColor;
    }

    public String getBadgeBackgroundColor() {
        return badgeBackgroundColor;
    }

    public void setBadgeBackgroundColor(final String badgeBackgroundColor) {
        this.badgeBackgroundColor = badgeBackgroundColor;
    }

    public String getBadgeTextColor() {
        return badgeTextColor;
    }

    public void setBadgeTextColor(final String badgeTextColor) {
        this.badgeTextColor = badgeTextColor;
    }

    public String getContrastTextColor() {
        return contrastTextColor;
    }

    public void setContrastTextColor(final String contrastTextColor) {
        this.contrastTextColor = contrastTextColor;
    }

    public String getInactiveButtonTextColor() {
        return inactiveButtonTextColor;
    }

    public void setInactiveButtonTextColor(final String inactiveButtonTextColor) {
        this.inactiveButtonTextColor = inactiveButtonTextColor;
    }

    public String getPrimaryTextColor() {
        return primaryTextColor;
    }

    public void setPrimaryTextColor(final String primaryTextColor) {
        this.primaryTextColor = primaryTextColor;
    }

    public String getProgressBarBackgroundColor() {
        return progressBarBackgroundColor;
    }

    public void setProgressBarBackgroundColor(final String progressBarBackgroundColor) {
        this.progressBarBackgroundColor = progressBarBackgroundColor;
    }

    public String getProgressBarPrimaryColor() {
        return progressBarPrimaryColor;
    }

    public void setProgressBarPrimaryColor(final String progressBarPrimaryColor) {
        this.progressBarPrimaryColor = progressBarPrimaryColor;
    }

    public String getProgressBarContrastColor() {
        return progressBarContrastColor;
    }

    public void setProgressBarContrastColor(final String progressBarContrastColor) {
        this.progressBarContrastColor = progressBarContrastColor;
    }

    public String getTintColor() {
        return tintColor;
    }

    public void setTintColor(final String tintColor) {
        this.tintColor = tintColor;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(final String appIcon) {
        this.appIcon = appIcon;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(final String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getClubLogo() {
        return clubLogo;
    }

    public void setClubLogo(final String clubLogo) {
        this.clubLogo = clubLogo;
    }

    public String getDefaultPromotionBackground() {
        return defaultPromotionBackground;
    }

    public void setDefaultPromotionBackground(final String defaultPromotionBackground) {
        this.defaultPromotionBackground = defaultPromotionBackground;
    }

    public String getLargeButtonActive() {
        return largeButtonActive;
    }

    public void setLargeButtonActive(final String largeButtonActive) {
        this.largeButtonActive = largeButtonActive;
    }

    public String getLargeButtonInactive() {
        return largeButtonInactive;
    }

    public void setLargeButtonInactive(final String largeButtonInactive) {
        this.largeButtonInactive = largeButtonInactive;
    }

    public String getMediumButtonActive() {
        return mediumButtonActive;
    }

    public void setMediumButtonActive(final String mediumButtonActive) {
        this.mediumButtonActive = mediumButtonActive;
    }

    public String getMediumButtonInactive() {
        return mediumButtonInactive;
    }

    public void setMediumButtonInactive(final String mediumButtonInactive) {
        this.mediumButtonInactive = mediumButtonInactive;
    }

    public String getPricePopupBackground() {
        return pricePopupBackground;
    }

    public void setPricePopupBackground(final String pricePopupBackground) {
        this.pricePopupBackground = pricePopupBackground;
    }

    public String getSmallButtonActive() {
        return smallButtonActive;
    }

    public void setSmallButtonActive(final String smallButtonActive) {
        this.smallButtonActive = smallButtonActive;
    }

    public String getSmallButtonInactive() {
        return smallButtonInactive;
    }

    public void setSmallButtonInactive(final String smallButtonInactive) {
        this.smallButtonInactive = smallButtonInactive;
    }

    public String getSplashScreen() {
        return splashScreen;
    }

    public void setSplashScreen(final String splashScreen) {
        this.splashScreen = splashScreen;
    }

    public ForeignCollection<ClubMember> getClubMembers() {
        return clubMembers;
    }

    public void setClubMembers(final ForeignCollection<ClubMember> clubMembers) {
        this.clubMembers = clubMembers;
    }

    public ForeignCollection<ClubLocation> getClubLocations() {
        return clubLocations;
    }

    public void setClubLocations(final ForeignCollection<ClubLocation> clubLocations) {
        this.clubLocations = clubLocations;
    }

    /**
     * Returns one JSON object with url and variable keys for the first pending image, or null when
     * no image field starts with http:.
     */
    public JSONObject getPendingImageUrl() throws JSONException {
        JSONObject jsonUrlAndVariable = null;

        final String[] urls = new String[] { appIcon, "AppIcon",
                backgroundImage, "BackgroundImage",
                clubLogo, "ClubLogo",
                defaultPromotionBackground, "DefaultPromotionBackground",
                largeButtonActive, "LargeButtonActive",
                largeButtonInactive, "LargeButtonInactive",
                mediumButtonActive, "MediumButtonActive",
                mediumButtonInactive, "MediumButtonInactive",
                pricePopupBackground, "PricePopupBackground",
                smallButtonActive, "SmallButtonActive",
                smallButtonInactive, "SmallButtonInactive",
                splashScreen, "SplashScreen" };

        // Steps by 2 over the 24 entries to visit the 12 pairs. Adding an image needs both a value
        // and a label, or every later pair shifts.
        for (int i = 0; i < urls.length; i += 2) {
            // Only the exact lowercase prefix http: counts; null values and values with any other
            // prefix are skipped.
            if ((urls[i] != null) && urls[i].startsWith("http:")) {
                jsonUrlAndVariable = new JSONObject();
                jsonUrlAndVariable.put("url", urls[i]);
                jsonUrlAndVariable.put("variable", urls[i + 1]);
                // Only the first pending image is returned
                break;
            }
        }

        return jsonUrlAndVariable;
    }

    public ForeignCollection<AccountItemImage> getImages() {
        return images;
    }

    public void setImages(final ForeignCollection<AccountItemImage> images) {
        this.images = images;
    }

    public String getResponsiplayUrl() {
        return responsiplayUrl;
    }

    public void setResponsiplayUrl(final String responsiplayUrl) {
        this.responsiplayUrl = responsiplayUrl;
    }

    /**
     * Returns the promotion only when one is set and the member has not been shown it. The member
     * is read only in that case, so a null member throws NullPointerException only when a
     * promotion exists.
     */
    public Promotion getNewUserPromotion(final ClubMember clubMember) {
        if ((newUserPromotion != null) && !clubMember.isNewUserPromotionShown()) {
            return newUserPromotion;
        }
        return null;
    }

    public Promotion getBirthdayPromotion(final ClubMember clubMember) {
        if (birthdayPromotion != null) {
            // Matches day and month by comparing the strings Util.getDateForCalender builds with
            // pattern dd MM for now and for the member's birthdate. The year plays no part, so the
            // check passes on every anniversary. The member's birthdate must be non-null here.
            if (Util.getDateForCalender(System.currentTimeMillis(), "dd MM")
                    .equalsIgnoreCase(Util.getDateForCalender(clubMember.getBirthdate().getTime(), "dd MM"))) {
                // The current year comes from a GMT calendar, separately from the day-and-month
                // check above.
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(System.currentTimeMillis());

                // Limits the promotion to once per calendar year: if the recorded years already
                // contain the current year as a string, null is returned even on the birthday. A
                // null record counts as never shown.
                if ((clubMember.getBirthdayPromotionShownYears() == null)
                        || !clubMember.getBirthdayPromotionShownYears().contains("" + calendar.get(Calendar.YEAR))) {
                    return birthdayPromotion;
                }
            }
        }

        return null;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(final long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

}
