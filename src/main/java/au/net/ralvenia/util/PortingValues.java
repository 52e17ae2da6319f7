package au.net.ralvenia.util;

/**
 * The per-club ("porting") values of this build: resource ids handed in at start-up, and the
 * values read from them once App can resolve resources.
 */
public class PortingValues {

	public final int APP_ID_RES_ID;
	public final int FLURRY_AGENT_KEY_RES_ID;
	public final int CLUB_LOCATION_MAP_INFO_TITLE_RES_ID;
	public final int FACEBOOK_POST_DEFAULT_MSG_RES_ID;

	/**
	 * The club's app id, sent with every server request. Set by App from APP_ID_RES_ID.
	 */
	public String APP_ID;
	public String FLURRY_KEY;
	public String APPLICATION_VERSION_NAME;

	/**
	 * The splash background and the prepopulated database are also handed in, but nothing reads
	 * them from here: SplashFragment and OnPackageReplacedReceiver use those resources directly.
	 */
	public PortingValues(int appIdResId, int flurryKeyResId, int mapInfoTitleResId, int facebookPostDefaultMessageResId,
			int splashDefaultBackgroundResId, int prePopulatedDbResId) {
		this.APP_ID_RES_ID = appIdResId;
		this.FLURRY_AGENT_KEY_RES_ID = flurryKeyResId;
		this.CLUB_LOCATION_MAP_INFO_TITLE_RES_ID = mapInfoTitleResId;
		this.FACEBOOK_POST_DEFAULT_MSG_RES_ID = facebookPostDefaultMessageResId;
	}
}
