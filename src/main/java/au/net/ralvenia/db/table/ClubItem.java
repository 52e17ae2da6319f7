/*
 * Abstract base for account records that belong to a club, adding an auto-refreshed Club link;
 * loadFromJSON only delegates, never setting that link.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClubItem extends AccountItem {

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    protected Club club = null;

    public Club getClub() {
        return club;
    }

    public void setClub(final Club club) {
        this.club = club;
    }

    @Override
    public void loadFromJSON(final JSONObject jsonObj) throws JSONException {
        super.loadFromJSON(jsonObj);
    }

}
