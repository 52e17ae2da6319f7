/*
 * Link row between a club member and a promotion. Each promotion subclass is mapped to its own
 * table name, so a reference typed to one of them is a separate foreign column. A row can point at
 * a plain Promotion, a TimedPromotion, a LocationTargetedPromotion or a
 * DemographicTargetedPromotion. All five references are foreign ids that are auto-loaded with the
 * row.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Promotion_ClubMember")
public class Promotion_ClubMember
{
    @DatabaseField(foreignAutoRefresh=true, foreign=true)
    private Promotion promotion;

    @DatabaseField(foreignAutoRefresh=true, foreign=true)
    private ClubMember clubMember;

    @DatabaseField(foreignAutoRefresh=true, foreign=true)
    private TimedPromotion timedPromotion;

    @DatabaseField(foreignAutoRefresh=true, foreign=true)
    private LocationTargetedPromotion locationTargetedPromotion;

    @DatabaseField(foreignAutoRefresh=true, foreign=true)
    private DemographicTargetedPromotion demographicTargetedPromotion;

	/**
	 * The setters are independent, so callers choose which promotion columns a row fills; nothing
	 * in this class requires exactly one of them.
	 */
	public Promotion getPromotion() {
		return promotion;
	}

	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}

	public ClubMember getClubMember() {
		return clubMember;
	}

	public void setClubMember(ClubMember clubMember) {
		this.clubMember = clubMember;
	}

	public TimedPromotion getTimedPromotion() {
		return timedPromotion;
	}

	public void setTimedPromotion(TimedPromotion timedPromotion) {
		this.timedPromotion = timedPromotion;
	}

	public LocationTargetedPromotion getLocationTargetedPromotion() {
		return locationTargetedPromotion;
	}

	public void setLocationTargetedPromotion(LocationTargetedPromotion locationTargetedPromotion) {
		this.locationTargetedPromotion = locationTargetedPromotion;
	}

	public DemographicTargetedPromotion getDemographicTargetedPromotion() {
		return demographicTargetedPromotion;
	}

	public void setDemographicTargetedPromotion(DemographicTargetedPromotion demographicTargetedPromotion) {
		this.demographicTargetedPromotion = demographicTargetedPromotion;
	}
    
    

}
