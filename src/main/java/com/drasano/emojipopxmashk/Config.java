package com.drasano.emojipopxmashk;

/**
 * The app's settings. Every server address points at the publisher's game server, which on this
 * machine is the stand-in under stubs/gameserver, listening on localhost.
 */
public class Config {

	public static final String PROTOCOL = "http";
	public static final String ENDPOINT = "localhost:18080";

	// Paths on ENDPOINT; callers build PROTOCOL://ENDPOINT/path?query.
	public static final String QUIZ_UPDATE_EP = "quiz/update";
	public static final String QUIZ_UPDATE_TEST_EP = "quiz/update_test";
	public static final String XSELL_EP = "xsell/prompt";
	public static final String XSELL_BUTTON_EP = "xsell/buttons";
	public static final String XSELL_SIDE_MENU_EP = "xsell/sidemenu";
	public static final String XSELL_FINISH_EP = "xsell/finish";
	public static final String FB_FEED_EP = "fb/feed";
	public static final String SHORTEN_URL_EP = "shorten";
	public static final String PUSH_REGISTER_EP = "push/register";

	public static final String SWAVES_REST_API_URL = PROTOCOL + "://" + ENDPOINT + "/api/event";
	public static final int SWAVES_REST_API_VERSION = 1;
	public static final String SWAVES_APPID = "emojipopxmashk";

	public static final String FB_APPID = "YOUR_FACEBOOK_APP_ID";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String CLIENT = "android";
	/** The Hong Kong edition: QuizQA's hkPrepare builds the letter tiles. */
	public static final String LANG = "hk";

	public static final long INITIAL_REVEAL_COUNT = 3;
	public static final long INITIAL_REMOVE_COUNT = 3;
	public static final long INITIAL_SKIP_COUNT = 2;

	public static final String LINK_HELP_CENTER = PROTOCOL + "://" + ENDPOINT + "/help";
	public static final String LINK_FACEBOOK = "https://www.facebook.com/EmojiXmasPuzzleHK";
	public static final String LINK_TWITTER = "https://twitter.com/EmojiXmasPuzzle";
	public static final String FINISHED_ENDPOINT = PROTOCOL + "://" + ENDPOINT + "/finished";
}
