package au.net.ralvenia.preloadedimages;

/**
 * Enum to store the possible preloaded images names and retrieve the complete file name with
 * suffix
 * 
 */
public enum ImageNames {
	// add rows to match files list
	SPLASH_SCREEN("SplashScreen"), 
	APP_ICON("AppIcon"), 
	  
	BACKGROUND_IMAGE("BackgroundImage"),
	CLUB_LOGO("ClubLogo"), 
	DEFAULT_PROMOTION_BACKGROUND("DefaultPromotionBackground"), 
	LARGE_BUTTON_ACTIVE("LargeButtonActive"), 
	LARGE_BUTTON_INACTIVE("LargeButtonInactive"),
	MEDIUM_BUTTON_ACTIVE("MediumButtonActive"), 
	MEDIUM_BUTTON_INACTIVE("MediumButtonInactive"), 
	PRICE_POPUP_BACKGROUND("PricePopupBackground"), 
	SMALL_BUTTON_ACTIVE("SmallButtonActive"), 
	SMALL_BUTTON_INACTIVE("SmallButtonInactive");
	
	

	private String imageName;

	ImageNames(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * Appends ".png" to the stored base name, e.g. CLUB_LOGO gives "ClubLogo.png". The field
	 * itself never holds the suffix.
	 */
	public String getImageName() {
		return this.imageName + ".png";
	}
}
