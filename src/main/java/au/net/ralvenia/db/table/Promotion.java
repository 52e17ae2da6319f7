/*
 * Persisted promotion owned by a club location, with audience flags, an image, an optional club
 * link and lazily loaded target members. loadFromJSON runs the parent first, then requires the
 * three audience flags and copies the text and image URL only when present. The local image path
 * and the pushed, redeemed and viewed flags are never set from JSON here, so they change only
 * through setters or the stored row.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "promotion")
public class Promotion extends ClubLocationItem
{
	@DatabaseField
	protected String text = null;

	@DatabaseField(canBeNull = true)
	protected boolean membersOnly = false;

	@DatabaseField(canBeNull = true)
	protected boolean vipOnly = false;

	@DatabaseField(canBeNull = true)
	protected boolean consumable = false;
	
	@DatabaseField
	protected String promoImageURL;
	
	@DatabaseField
	protected String promoImageLocalPath;
	
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	protected Club club = null;

	/**
	 * Lazy collection of Promotion_ClubMember rows whose promotion column refers to this
	 * promotion.
	 */
	@ForeignCollectionField(eager = false)
	ForeignCollection<Promotion_ClubMember> targetMembers;
	
	@DatabaseField
	protected boolean pushedToGuest;
	
	@DatabaseField
	protected boolean redeemed;
	
	@DatabaseField
	protected boolean viewed;
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The primitive field is boxed on return. The Boolean setters unbox their argument, so passing
	 * null throws NullPointerException.
	 */
	public Boolean getMembersOnly() {
		return membersOnly;
	}

	public void setMembersOnly(Boolean membersOnly) {
		this.membersOnly = membersOnly;
	}

	public Boolean getVipOnly() {
		return vipOnly;
	}

	public void setVipOnly(Boolean vipOnly) {
		this.vipOnly = vipOnly;
	}

	public Boolean getConsumable() {
		return consumable;
	}

	public void setConsumable(Boolean consumable) {
		this.consumable = consumable;
	}

	public Club getClub() {
		return club;
	}

	public void setClub(Club club) {
		this.club = club;
	}

	public Collection<Promotion_ClubMember> getTargetMembers() {
		return targetMembers;
	}

	public void setTargetMembers(Collection<Promotion_ClubMember> targetMembers) {
		this.targetMembers = (ForeignCollection<Promotion_ClubMember>) targetMembers;
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException
	{
		super.loadFromJSON(jsonObj);
		// getBoolean throws JSONException when a flag is missing, so a partial object stops the
		// load midway. The JSON key promoImage fills promoImageURL.
		this.membersOnly = jsonObj.getBoolean("membersOnly");
		this.vipOnly = jsonObj.getBoolean("vipOnly");
		this.consumable = jsonObj.getBoolean("consumable");
		if (jsonObj.has("promoImage"))
			this.promoImageURL = jsonObj.getString("promoImage");
		
		if (jsonObj.has("text"))
			this.text = jsonObj.getString("text");
	}

	public String getPromoImageURL() {
		return promoImageURL;
	}

	public void setPromoImageURL(String promoImageURL) {
		this.promoImageURL = promoImageURL;
	}

	public String getPromoImageLocalPath() {
		return promoImageLocalPath;
	}

	public void setPromoImageLocalPath(String promoImageLocalPath) {
		this.promoImageLocalPath = promoImageLocalPath;
	}

	public boolean isPushedToGuest() {
		return pushedToGuest;
	}

	public void setPushedToGuest(boolean pushedToGuest) {
		this.pushedToGuest = pushedToGuest;
	}

	public boolean isRedeemed() {
		return redeemed;
	}

	public void setRedeemed(boolean redeemed) {
		this.redeemed = redeemed;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
}
