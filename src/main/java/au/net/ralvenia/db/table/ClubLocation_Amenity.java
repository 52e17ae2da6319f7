/*
 * Join row linking one amenity to one club location. Both sides are foreign ids loaded with the
 * row, and ClubLocation's amenities collection is built from these rows through the clubLocation
 * column.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "clubLocation_amenity")
public class ClubLocation_Amenity {
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Amenity amenity;

	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private ClubLocation clubLocation;

	public Amenity getAmenty() {
		return amenity;
	}

	public void setAmenty(Amenity amenity) {
		this.amenity = amenity;
	}

	public ClubLocation getClubLocation() {
		return clubLocation;
	}

	public void setClubLocation(ClubLocation clubLocation) {
		this.clubLocation = clubLocation;
	}

}
