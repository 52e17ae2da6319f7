/*
 * Keeps one in-memory cache of every promotion kind read from the database, plus the club's
 * birthday and new-user promotions, and decides which of them the current user should see.
 * loadValidPromotions fills the cache while it is empty. It then filters the cache into a caller's
 * list through promotionPredicate and sorts that list by server id. The predicate tests targeting
 * by age and gender, by distance from the device's last known position, or by date window, then
 * visibility, consumable kind and membership level. startLocationMonitor registers proximity
 * alerts so LocationMonitorReceiver gets a broadcast when the device crosses the targeted regions.
 * The hide methods mark cached items hidden and record in the member's row that the promotion was
 * shown.
 */
package au.net.ralvenia.fragments.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.BasicItem;
import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.db.table.DemographicTargetedPromotion;
import au.net.ralvenia.db.table.LocationTargetedPromotion;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.db.table.TimedPromotion;
import au.net.ralvenia.receiver.LocationMonitorReceiver;
import au.net.ralvenia.util.IPredicate;
import au.net.ralvenia.util.Predicate;
import au.net.ralvenia.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class PromotionUtil {
    /**
     * Read once when the class loads, so RalveNiaActivity must already have a context before any
     * member of this class is touched.
     */
    private static final LocationManager mLocationManager = (LocationManager) RalveNiaActivity
            .getContext().getSystemService(Context.LOCATION_SERVICE);

    private static final int LOCATION_MONITOR_REQUST_CODE = 255;

    /**
     * The request code of the next alert. startLocationMonitor starts again from
     * LOCATION_MONITOR_REQUST_CODE, so a new start replaces the alerts of the one before.
     */
    private static int locationMonitorRequestCode = LOCATION_MONITOR_REQUST_CODE;

    /**
     * Cache shared by every method here. Emptying it from outside makes the next
     * loadValidPromotions reload it. getByServerId and the hide methods see only what has already
     * been loaded.
     */
    public static ArrayList<BasicItem> mPromotions = new ArrayList<BasicItem>();

    /**
     * The result builds in stages: a targeting test chosen by the item's type sets retValue, then
     * the hidden, consumable and valid-consumable checks apply, then the members-only and VIP-only
     * gates, which can only turn it false.
     */
    private static IPredicate<BasicItem> promotionPredicate = new IPredicate<BasicItem>() {

        @Override
        public boolean apply(BasicItem item, boolean isConsumable) {

            boolean isMember = Util.loggedInClubMember != null;
            boolean isVip = Util.loggedInClubMember != null
                    && Util.loggedInClubMember.getVip();

            boolean retValue = true;
            // Demographic targeting is tested only while a member is logged in; without one this
            // branch is skipped and the item is judged by the checks after it.
            if (Util.loggedInClubMember != null
                    && item instanceof DemographicTargetedPromotion) {
                DemographicTargetedPromotion dgtPromotion = (DemographicTargetedPromotion) item;
                // Both calendars use GMT, so the age changes at a GMT day boundary rather than at
                // local midnight.
                Calendar todayDate = Calendar.getInstance(TimeZone
                        .getTimeZone("GMT"));
                todayDate.setTimeInMillis(System.currentTimeMillis());

                Calendar birthDate = Calendar.getInstance(TimeZone
                        .getTimeZone("GMT"));
                birthDate.setTimeInMillis(Util.loggedInClubMember.getBirthdate()
                        .getTime());

                // Age in whole years in GMT: one less until this year's birthday. Both age bounds
                // are inclusive.
                int age = Math.abs(todayDate.get(Calendar.YEAR)
                        - birthDate.get(Calendar.YEAR));
                // Example: born 30 years ago with the birthday next month, the year gap is 30 but
                // today's month is smaller, so age is 29. On the birthday itself neither test
                // holds and age stays 30.
                if (todayDate.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)
                        || (todayDate.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)
                        && todayDate.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH)))
                    age--;
                System.out.println("Member Age : " + age);

                // Gender must be in the target set and the age within both bounds; otherwise the
                // promotion is rejected whatever the later checks say.
                if (dgtPromotion.getTargetGenders().contains(
                        Util.loggedInClubMember.getGender())
                        && dgtPromotion.getMinimumAge() <= age
                        && dgtPromotion.getMaximumAge() >= age)
                    retValue = true;
                else
                    retValue = false;
            } else if (item instanceof LocationTargetedPromotion) {
                // Targeting is tested only when the location and radius are usable; otherwise
                // retValue stays true and the promotion is not limited by place.
                if (((LocationTargetedPromotion) item).getTargetLocation() != null
                        && !Double.isNaN(((LocationTargetedPromotion) item)
                                .getTargetLocation().getLatitude())
                        && !Double.isNaN(((LocationTargetedPromotion) item)
                                .getTargetLocation().getLatitude())
                        && !Double.isNaN(((LocationTargetedPromotion) item)
                                .getRadius())) {
                    // A positive value comes only when the radius exceeds the distance or no
                    // position is known. A distance exactly equal to the radius gives 0 and
                    // rejects.
                    if (isPromotionInValidRegion(
                            ((LocationTargetedPromotion) item)
                                    .getTargetLocation().getLatitude(),
                            ((LocationTargetedPromotion) item)
                                    .getTargetLocation().getLongitude(),
                            ((LocationTargetedPromotion) item).getRadius()) > 0)
                        retValue = true;
                    else
                        retValue = false;
                    // Clears any hidden flag, so the hidden test below never drops a
                    // location-targeted promotion whose coordinates are usable.
                    item.setHidden(false);
                    System.out
                            .println("Location Targeted Promotion Ret Value : "
                                    + retValue);
                }
            } else if (item instanceof TimedPromotion) {
                System.out.println("Timed Promotion");
                TimedPromotion timedPromotion = (TimedPromotion) item;
                long todayDateMs = new Date(System.currentTimeMillis())
                        .getTime();

                // A missing bound leaves that side open, and with both dates null retValue stays
                // true. Bounds are inclusive, so a current time equal to the end time still
                // passes.
                if (timedPromotion.getStartDate() == null
                        && timedPromotion.getEndDate() != null) {
                    if (todayDateMs <= timedPromotion.getEndDate().getTime())
                        retValue = true;
                    else
                        retValue = false;
                }

                if (timedPromotion.getEndDate() == null
                        && timedPromotion.getStartDate() != null) {
                    if (todayDateMs >= timedPromotion.getStartDate().getTime())
                        retValue = true;
                    else
                        retValue = false;
                } else if (timedPromotion.getStartDate() != null
                        && timedPromotion.getEndDate() != null) {
                    if (todayDateMs >= timedPromotion.getStartDate().getTime()
                            && todayDateMs <= timedPromotion.getEndDate()
                                    .getTime())
                        retValue = true;
                    else
                        retValue = false;
                }
            }

            // Every item the predicate is given must be a Promotion for this cast. It passes only
            // if targeting passed, it is not hidden, its consumable flag equals the requested one
            // and Util.isValidConsumable accepts its server id.
            Promotion promotion = (Promotion) item;
            if (retValue
                    && promotion.isHidden() == false
                    && promotion.getConsumable() == isConsumable
                    && Util.isValidConsumable(promotion.getServerId()))
                retValue = true;
            else
                retValue = false;

            System.out.println("Promotion Ret Value : " + retValue);

            // A members-only promotion needs a logged-in member; a VIP-only one needs a member
            // whose getVip is true.
            if (promotion.getMembersOnly()) {
                if (retValue && isMember)
                    retValue = true;
                else
                    retValue = false;
            }

            if (promotion.getVipOnly()) {
                if (retValue && isVip)
                    retValue = true;
                else
                    retValue = false;
            }

            return retValue;
        }
    };

    /**
     * Returns Double.compare(radius, distance): positive inside, zero on the edge, negative
     * outside. distanceTo gives metres, so the radius is taken as metres. With no known position
     * it returns 1 and targeting passes. Example: radius 500 and distance 320 give a positive
     * value; distance 800 gives a negative one.
     */
    private static int isPromotionInValidRegion(double latitude,
            double longitude, double radius) {
        Location curLocation = getLastKnownLocation();
        int result;
        if (curLocation == null)
            result = 1;
        else {
            Location newLocation = new Location("D");
            newLocation.setLatitude(latitude);
            newLocation.setLongitude(longitude);
            System.out.println("Radius : " + radius + " Distance : "
                    + curLocation.distanceTo(newLocation));
            result = Double.compare(radius, curLocation.distanceTo(newLocation));
        }
        return result;
    }

    /**
     * Prefers the network provider's fix and falls back to GPS. Returns null when neither has one,
     * which isPromotionInValidRegion treats as inside every region.
     */
    public static Location getLastKnownLocation() {
        Location curLocation = mLocationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (curLocation == null)
            curLocation = mLocationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return curLocation;
    }

    /**
     * Synchronized on the class, so concurrent callers cannot fill the cache twice. Passing null
     * for filteredPromotions only fills the cache, as startLocationMonitor does. Otherwise the
     * list is filled by Predicate.filterPromotions and then sorted.
     */
    public static synchronized void loadValidPromotions(boolean isConsumable,
            ArrayList<BasicItem> filteredPromotions) {
        try {
            // If a DAO call throws part way, the catch below keeps what was already added. The
            // cache is then not empty, so later calls do not reload it.
            if (mPromotions.size() == 0) {
                mPromotions.addAll(DatabaseHelper.getInstance(null)
                        .getPromotionDAO().getAll());
                mPromotions.addAll(DatabaseHelper.getInstance(null)
                        .getTimedPromotionDAO().getAll());
                mPromotions
                        .addAll(DatabaseHelper.getInstance(null)
                                .getDemographicTargetedPromotionDAO().getAll());
                mPromotions.addAll(DatabaseHelper.getInstance(null)
                        .getLocationTargetedPromotionDAO().getAll());

                // The club's own birthday and new-user promotions join the cache already hidden,
                // so promotionPredicate rejects these copies until the flag is cleared.
                if (Util.club.getBirthdayPromotion() != null) {
                    Util.club.getBirthdayPromotion().setHidden(true);
                    mPromotions.add(Util.club.getBirthdayPromotion());
                }

                if (Util.club.getNewUserPromotion() != null) {
                    Util.club.getNewUserPromotion().setHidden(true);
                    mPromotions.add(Util.club.getNewUserPromotion());
                }
            }

            System.out.println("Promotions Count : " + mPromotions.size());

            if (filteredPromotions != null) {
                Predicate.filterPromotions(mPromotions, filteredPromotions,
                        isConsumable, promotionPredicate);
                SortPromotions(filteredPromotions);
            }
        } catch (Exception e) {
            Log.e("Util.java", "Unable to load promotions");
            e.printStackTrace();
        }
    }

    /**
     * Sorts in place by descending server id: ids 3, 10, 7 become 10, 7, 3.
     */
    public static void SortPromotions(ArrayList<BasicItem> promotions) {
        Collections.sort(promotions, new Comparator<BasicItem>() {

            @Override
            public int compare(BasicItem object1, BasicItem object2) {
                return (int) (object2.getServerId() - object1.getServerId());
            }
        });
    }

    /**
     * Loads the cache when it is still empty, then walks it.
     */
    public static void startLocationMonitor() {
        loadValidPromotions(false, null);
        locationMonitorRequestCode = LOCATION_MONITOR_REQUST_CODE;
        // Read only for logging; the alerts below do not depend on a current fix.
        Location location = mLocationManager.getLastKnownLocation(
                LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            System.out.println("Last Known Lat : " + location.getLatitude()
                    + " Long : " + location.getLongitude());
        } else
            System.out.println("Unknown last location");

        // Each location- or demographic-targeted promotion gets alerts on its target location,
        // with its radius narrowed to float; other kinds get none.
        for (BasicItem item : mPromotions) {
            if (item instanceof LocationTargetedPromotion
                    || item instanceof DemographicTargetedPromotion) {
                addLocationToLocationMonitor(
                        ((LocationTargetedPromotion) item).getTargetLocation(),
                        (float) ((LocationTargetedPromotion) item).getRadius(),
                        item);
            }
        }
    }

    /**
     * Each alert gets its own request code, because extras do not make PendingIntents distinct and
     * FLAG_CANCEL_CURRENT would otherwise cancel the alert made before it.
     */
    private static void addLocationToLocationMonitor(au.net.ralvenia.db.table.Location location,
            float radius, BasicItem promotion) {
        // Nothing is registered when the promotion has no target location, even if its club has
        // locations.
        if (location != null) {
            if (((Promotion) promotion).getClub() != null
                    && ((Promotion) promotion).getClub().getClubLocations() != null
                    && ((Promotion) promotion).getClub().getClubLocations()
                            .size() > 0) {
                // One alert per club location, centred on that location but using the promotion's
                // radius. The extras tell the receiver which promotion and which club location
                // fired.
                for (ClubLocation clubLocation : ((Promotion) promotion)
                        .getClub().getClubLocations()) {
                    Intent locationMonitorReceiver = new Intent(
                            RalveNiaActivity.getActivity(),
                            LocationMonitorReceiver.class);
                    locationMonitorReceiver.putExtra("serverId",
                            promotion.getServerId());
                    locationMonitorReceiver.putExtra("type", clubLocation
                            .getClass().getSimpleName());
                    locationMonitorReceiver.putExtra("clubLocationServerId",
                            clubLocation.getServerId());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            RalveNiaActivity.getActivity(),
                            locationMonitorRequestCode++,
                            locationMonitorReceiver,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    // An expiration of -1 keeps the alert until it is removed.
                    mLocationManager.addProximityAlert(clubLocation.getLocation().getLatitude(),
                            clubLocation.getLocation().getLongitude(), radius, -1, pendingIntent);
                }
            }
            System.out.println("Lat : " + location.getLatitude() + "Long : "
                    + location.getLongitude());
            // The last alert is on the promotion's own target location, with the promotion's class
            // name as type and no club location id. Example: on the first run, a club with two
            // locations uses codes 255 and 256 for them and 257 here.
            Intent locationMonitorReceiver = new Intent(
                    RalveNiaActivity.getActivity(),
                    LocationMonitorReceiver.class);
            locationMonitorReceiver.putExtra("serverId",
                    promotion.getServerId());
            locationMonitorReceiver.putExtra("type", promotion.getClass()
                    .getSimpleName());
            mLocationManager.addProximityAlert(location.getLatitude(), location.getLongitude(),
                    radius, -1, PendingIntent.getBroadcast(
                    RalveNiaActivity.getActivity(),
                    locationMonitorRequestCode++, locationMonitorReceiver,
                    PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    /**
     * Linear search returning the first match, or null when none matches or the cache is not
     * loaded yet. Database rows are added before the club's own promotions, so a table copy
     * sharing their id is found first.
     */
    public static Promotion getByServerId(long serverId) {
        for (BasicItem item : mPromotions) {
            if (item.getServerId() == serverId)
                return (Promotion) item;
        }
        return null;
    }

    /**
     * Acts only while a cached copy of the birthday promotion is visible, matched by server id as
     * in hideNewUserPromotion: "View" shows the copy read from the promotion table. It appends
     * the current GMT year to a pipe-separated list, such as Y1|Y2. With no logged-in member the
     * update throws inside the try, and the promotion is still hidden.
     */
    public static void hideBirthdayPromotion() {
        if (Util.club.getBirthdayPromotion() != null) {
            for (BasicItem item : mPromotions) {
                // Only the first visible item with the birthday promotion's server id is handled;
                // the return below ends the walk.
                if (item.isHidden() == false
                        && item.getServerId() == Util.club.getBirthdayPromotion().getServerId()) {
                    try {
                        Calendar today = Calendar.getInstance(TimeZone
                                .getTimeZone("GMT"));
                        today.setTimeInMillis(System.currentTimeMillis());
                        String promotionShownYears = Util.loggedInClubMember
                                .getBirthdayPromotionShownYears();
                        // The year is appended without checking whether it is already listed.
                        if (promotionShownYears == null)
                            promotionShownYears = "" + today.get(Calendar.YEAR);
                        else
                            promotionShownYears += "|" + today.get(Calendar.YEAR);
                        Util.loggedInClubMember
                                .setBirthdayPromotionShownYears(promotionShownYears);
                        DatabaseHelper.getInstance(null)
                                .getClubMemberDAO()
                                .update(Util.loggedInClubMember);
                    } catch (Exception e) {
                        Log.e("PromotionUtil",
                                "Unable to update birthday shown years for the current user");
                        e.printStackTrace();
                    }
                    // Hidden after the try, so the item is hidden even when the member update
                    // fails.
                    item.setHidden(true);
                    return;
                }
            }
        }
    }

    /**
     * Acts only with a logged-in member whose new-user flag is still false, so once the flag is
     * set later calls do nothing. The first visible matching item is hidden before the update. It
     * therefore stays hidden if the database write throws, and the in-memory flag is set either
     * way.
     */
    public static void hideNewUserPromotion() {
        System.out.println("Hiding new user promotion");
        if (Util.club.getNewUserPromotion() != null
                && Util.loggedInClubMember != null
                && Util.loggedInClubMember.isNewUserPromotionShown() == false) {
            for (BasicItem item : mPromotions) {
                if (item.isHidden() == false
                        && item.getServerId() == Util.club
                                .getNewUserPromotion().getServerId()) {
                    item.setHidden(true);
                    try {
                        System.out.println("Hidden new user promotion");
                        Util.loggedInClubMember.setNewUserPromotionShown(true);
                        DatabaseHelper.getInstance(null).getClubMemberDAO()
                                .update(Util.loggedInClubMember);
                    } catch (Exception e) {
                        Log.e("PromotionUtil",
                                "Unable to update new user promotion shown status to member");
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
    }
}
