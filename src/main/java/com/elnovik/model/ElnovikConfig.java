/*
 * Holds configuration values as plain public fields on the outer object, plus a nested AppConfig
 * whose fields are read only through getters. AppConfig declares no setters and its fields are
 * package-private, so only code in this package or reflection can assign them. Any AppConfig field
 * left unassigned keeps the Java default of null, 0 or false.
 */
package com.elnovik.model;

public class ElnovikConfig {
	public String contentHost;

	public String subsystem;

	public String staticContentHost;
	public String configDir;

	public String flurryKey;

	public String previewLocale;
	
	public String socialHost;
	
	/**
	 * Starts non-null so getAppConfig works on a fresh instance. setAppConfig can replace it, even
	 * with null, and later callers then receive that value.
	 */
	public AppConfig appConfig = new AppConfig();
	
	public AppConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	/**
	 * Inner (non-static) class, so each instance is tied to an enclosing ElnovikConfig and
	 * cannot be built without one.
	 */
	public class AppConfig {
		/**
		 * The only AppConfig field with a non-default starting value; it keeps this value unless
		 * something overwrites it.
		 */
		String imageBasePath = "wimg/";

		public String getImageBasePath() {
			return imageBasePath;
		}
		
		String emailShareMessageFormatV2;
		String twitterShareMessageFormat;
		String twitterShareMessageFormatV2;
		String facebookShareMessageFormat;
		
		String emailAppShareMessageFormat;
		String twitterAppShareMessageFormat;
		String facebookAppShareMessageFormat;
		public String getEmailShareMessageFormatV2() {
			return emailShareMessageFormatV2;
		}
		public String getTwitterShareMessageFormat() {
			return twitterShareMessageFormat;
		}
		public String getTwitterShareMessageFormatV2() {
			return twitterShareMessageFormatV2;
		}
		public String getFacebookShareMessageFormat() {
			return facebookShareMessageFormat;
		}
		public String getEmailAppShareMessageFormat() {
			return emailAppShareMessageFormat;
		}
		public String getTwitterAppShareMessageFormat() {
			return twitterAppShareMessageFormat;
		}
		public String getFacebookAppShareMessageFormat() {
			return facebookAppShareMessageFormat;
		}
		/**
		 * Zero until assigned. Nothing here enforces a positive timeout or attempt count, so
		 * readers must decide how to treat 0.
		 */
		int serverTimeoutSeconds;
		int serverReconnectAttempts;
		boolean clientMayShowAds;
		boolean clientVersionIsObsolete;
		String appURL;
		public int getServerTimeoutSeconds() {
			return serverTimeoutSeconds;
		}
		public int getServerReconnectAttempts() {
			return serverReconnectAttempts;
		}
		public boolean isClientMayShowAds() {
			return clientMayShowAds;
		}
		public boolean isClientVersionIsObsolete() {
			return clientVersionIsObsolete;
		}
		public String getAppURL() {
			return appURL;
		}
		int minimalIndexCountForHiding;

		public int getMinimalIndexCountForHiding() {
			return minimalIndexCountForHiding;
		}
		
		
		boolean alwaysShowThumbnails;

		public boolean isAlwaysShowThumbnails() {
			return alwaysShowThumbnails;
		}
		
		String facebookShareActionMessage;
		String facebookShareActionTitle;
		String facebookShareActionURL;
		
		public String getFacebookShareActionMessage() {
			return facebookShareActionMessage;
		}
		public String getFacebookShareActionTitle() {
			return facebookShareActionTitle;
		}
		
		public String getFacebookShareActionURL() {
			return facebookShareActionURL;
		}
		
		String facebookLikeURL;
		
		public String getFacebookLikeURL() {
			return facebookLikeURL;
		}
		
		String editorTitle;
		
		public String getEditorTitle() {
			return editorTitle;
		}
		
		String editorURL;
		
		public String getEditorURL() {
			return editorURL;
		}
		
		/**
		 * The getter for this field drops the field name's prefix, so callers use
		 * getDfpBannerUnitID. The interstitial unit ID below follows the same pattern.
		 */
		String android_dfpBannerUnitID;
		
		public String getDfpBannerUnitID() {
			return android_dfpBannerUnitID;
		}
		
		String android_dfpInterstitialUnitID;
		
		public String getDfpInterstitialUnitID() {
			return android_dfpInterstitialUnitID;
		}
		
		/**
		 * Exposed as isUsingDFPServer rather than through a getter that matches the field name.
		 */
		boolean useDFPServer;
		
		public boolean isUsingDFPServer() {
			return useDFPServer;
		}
		
		String scoreboardURL;
		
		public String getScoreboardURL() {
			return scoreboardURL;
		}
		
		boolean amplitudeDisabled;
		
		public boolean isAmplitudeDisabled() {
			return amplitudeDisabled;
		}
		
		String defaultShareFormat;
		
		public String getDefaultShareFormat() {
			return defaultShareFormat;
		}
		
	}
}
