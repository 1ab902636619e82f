/*
 * Collects the app-wide constants in one non-instantiated holder: string keys for events, bundles,
 * JSON fields, table names and labels, and int codes for view types, errors, ad types, topic
 * lists, perspectives, modes and activity request codes. It also holds time spans in milliseconds
 * and Unicode bidirectional control characters. The nested class ViewTypes, class Errors and
 * interface TableNames group related codes. Most members are compile-time constants. The
 * exceptions are the one-character bidi strings and the ad view type list, built when the class
 * initialises. Three static fields (adViewTypes, IS_APP_IN_FOREGROUND, RECYCLER_TYPE_UNKNOWN) are
 * not final, so any code can reassign them for every other reader.
 */
package com.elnovik.utilities;

import java.util.Arrays;
import java.util.List;

public class Constants {

    /**
     * Event name strings are compared case-sensitively, and their casing varies (some lower snake
     * case, some upper case). Several values also differ from their constant names, so code must
     * compare against the constant and never against a retyped literal. Every value in this block
     * is distinct, so no two events can match each other.
     */
    public static final String EVENT_SOURCES_CHANGED = "event_sources_changed";
    public static final String EVENT_INTERSTITIAL_LOADER_CHANGE = "EVENT_INTERSTITIAL_LOADER_CHANGE";
    public static final String EVENT_TOPICS_CHANGED = "event_topics_changed";
    public static final String EVENT_BLOCK = "event_block";
    public static final String EVENT_UNBLOCK_SOURCE = "unblock_source";
    public static final String EVENT_COMMENT_COUND_CHANGED = "event_cmt_cnt";
    public static final String EVENT_FONT_SIZE_CHANGED = "event_font";
    public static final String EVENT_BLOCK_SOURCE = "blocked_source";
    public static final String EVENT_BLOCK_TOPIC = "topic_block";
    public static final String EVENT_LANGUAGE_CHANGED = "event_language_changed";
    public static final String EVENT_PERSPECTIVE_CHANGED = "event_perspective_changed";
    public static final String EVENT_ADS_FREE_FETCHED = "EVENT_ADS_FREE_FETCHED";
    /**
     * The value drops the underscore between ADS and FREE, so it is not a prefix variant of
     * EVENT_ADS_FREE_FETCHED's value.
     */
    public static final String EVENT_ADS_FREE_CHANGED = "EVENT_ADSFREE_CHANGED";
    public static final String EVENT_LIST_MODE_CHANGED = "event_list_mode";
    public static final String EVENT_NEW_COMMUNITY_ENTRY = "event_new_community_entry";
    public static final String EVENT_INFEED_SEEN = "event_infeed_seen";
    public static final String EVENT_REMOVE_GROW_ITEM = "event_remove_gi";
    public static final String EVENT_IAB_TRIAL_STARTED = "EVENT_IAB_TRIAL_STARTED";
    public static final String EVENT_WON_BADGE = "EVENT_WON_BADGE";
    public static final String EVENT_USER_PROFILE_DATA = "EVENT_UP_DATA";
    public static final String EVENT_CLEAN_AGAIN_BADGE = "EVENT_CLEAN_AGAIN_BADGE";
    public static final String EVENT_DUSTY_BADGE = "EVENT_DUSTY_BADGE";
    public static final String EVENT_IAB_AD_REMOVAL_PURCHASED = "EVENT_AD_REMOVAL_PURCHASED";
    public static final String EVENT_MASSIVE_INVITE_ACTIVE = "massive_invite_active";
    public static final String EVENT_READ_ITEM_TAGGED = "EVENT_ITEM_TAGGED";
    public static final String EVENT_READ_ITEM_CHANGED = "EVENT_READ_ITEM_CHANGED";
    public static final String EVENT_FROM_DRAWER = "event_from_drawer";

    /**
     * mailto URI form of SUPPORT_EMAIL: the part after the scheme must stay identical to
     * SUPPORT_EMAIL's value if either changes.
     */
    public static final String MAIL_TO = "mailto:support@app-vendor.example";
    public static final String ABOUT_US_URL = "http://www.app-vendor.example";
    public static final String SUPPORT_EMAIL = "support@app-vendor.example";
    public static final String MAILBOX = "mailbox";

    // Ad banner flags
    public static final int NO_IMAGE = 1;
    /**
     * Codes 1 to 4 are sequential values, not bit masks: LARGE_IMAGE (3) equals NO_IMAGE |
     * SMALL_IMAGE, so these must be compared with == and never tested with &.
     */
    public static final int SMALL_IMAGE = 2;
    public static final int LARGE_IMAGE = 3;
    public static final int VIDEO = 4;

    /**
     * These codes reuse 201 to 203, which ViewTypes also assigns (RATE_US_COLLAPSED,
     * IN_FEED_GENERAL, IN_FEED_GENERAL_READING_STREAK). A value from one group therefore matches a
     * constant from the other if the two are mixed in one comparison.
     */
    public static final int GENERAL_KEY_EVENTS_ACTIVATED = 201;
    public static final int FAV_TOPICS_ACTIVATED = 202;
    public static final int BOTH_ACTIVATED = 203;

    /**
     * -1 is shared with Errors.ERROR_UNKNOWN, ViewTypes.UNKNOWN, PERSPECTIVE_DISABLED and
     * RECYCLER_TYPE_UNKNOWN. Equality with DEFAULT alone does not say which of these meanings a
     * value carries.
     */
    public static final int DEFAULT = -1;

    public static final String TABLE_NAME_FILED_UNDER = "filedUnder";

    /**
     * Interface fields are implicitly public static final, so this acts as a constant namespace
     * with no methods. Each value is its constant name in lower case. CLUSTERS has the same value
     * as JSON_KEY_CLUSTERS, while TABLE_NAME_CLUSTER below is the singular "cluster", a different
     * string.
     */
    public interface TableNames {
        String TOPIC = "topic";
        String CLUSTERS = "clusters";
        String RELATEDITEMS = "relateditems";
        String IMAGES = "images";
        String ENGAGEMENTMETADATA = "engagementmetadata";
        String ITEMMETADATA = "itemmetadata";
        String COMMENTMETADATA = "commentmetadata";
        String SOURCE = "source";
        String SOAPBOXMETADATA = "soapboxmetadata";


    }

    public static final String SHARED_IMAGE_NAME = "shared_image.png";

    /**
     * View type codes fall into bands: 20 for comments, 100 to 124 for ad networks, 200 to 207 for
     * in-feed and promotional rows, 9000 to 9002 for full content, and 9100 to 9118 for item view
     * and soapbox rows. Every value in this class is distinct. A new type must take an unused
     * number, or two row kinds become indistinguishable.
     */
    public static class ViewTypes {
        // In feeds
        public static final int COMMENT = 20;
        public static final int IN_FEED_GENERAL = 202;
        public static final int IN_FEED_GENERAL_READING_STREAK = 203;
        public static final int MASSIVE_INVITE_PROMOTER = 204;
        public static final int MASSIVE_INVITE_PROGRESS = 205;


        /**
         * Same value as RECYCLER_TYPE_UNKNOWN; the outer field is mutable, this one is not.
         */
        public static final int UNKNOWN = -1;
        // Ad network types
        public static final int NATIVE_AD = 100;
        /**
         * Collapsed variants take the number right after their expanded type: 100/101, 102/103,
         * 104/105, 106/107, 109/110, 113/114, 117/118, 120/121. ADMOB (108) and KIIP (124) have no
         * collapsed partner.
         */
        public static final int NATIVE_AD_COLLAPSED = 101;
        public static final int FACEBOOK = 102;
        public static final int FACEBOOK_COLLAPSED = 103;
        public static final int SHARETHROUGH = 104;
        public static final int SHARETHROUGH_COLLAPSED = 105;
        public static final int FLURRY = 106;
        public static final int FLURRY_COLLAPSED = 107;
        public static final int ADMOB = 108;
        public static final int MOPUB = 109;
        public static final int MOPUB_COLLAPSED = 110;
        public static final int DFP_UNIFIED_AD = 113;
        public static final int DFP_UNIFIED_AD_COLLAPSED = 114;
        public static final int HYPER = 117;
        public static final int HYPER_COLLAPSED = 118;
        public static final int MOBFOX = 120;
        public static final int MOBFOX_COLLAPSED = 121;
        public static final int KIIP = 124;

        // Gplus Collapsed
        public static final int GPLUS = 206;
        /**
         * Follows the same pairing as the ad types: 206 expanded, 207 collapsed.
         */
        public static final int GPLUS_COLLAPSED = 207;

        /**
         * Same pairing again: 200 expanded, 201 collapsed.
         */
        public static final int RATE_US = 200;
        public static final int RATE_US_COLLAPSED = 201;

        /**
         * 9000 to 9002 form a separate band from the 91xx item view codes.
         */
        public static final int SIMPLE_TEXT = 9000;
        public static final int FULL_CONTENT_IMAGE = 9001;
        public static final int FULL_CONTENT_VIDEO = 9002;

        // Item View
        public static final int ITEMVIEW_HEADER = 9100;
        /**
         * Item view rows use 9100 to 9106 and 9114 to 9115. The numbers 9107 to 9113 in between
         * belong to the soapbox group below.
         */
        public static final int ITEMVIEW_HEADER_BOTTOM = 9101;
        public static final int ITEMVIEW_SIMPLE_PREVIEW_TEXT = 9102;
        public static final int ITEMVIEW_METADATA = 9103;
        public static final int ITEMVIEW_TAGS = 9104;
        public static final int PHOTO = 9105;
        public static final int SIMPLE_IMAGE = 9106;
        public static final int SIMPLE_VIDEO = 9114;
        // Use this to display something else on item view
        public static final int EMPTY_VIEW = 9115;

        // Soapbox
        public static final int SOAPBOX_QUESTION = 9108;
        public static final int SOAPBOX_ANSWER = 9109;
        public static final int SOAPBOX_AUTO_ANSWER = 9110;
        public static final int SOAPBOX_POLL = 9111;
        public static final int SOAPBOX_POST = 9112;
        public static final int OPEN_GRAPH = 9113;
        /**
         * Numerically first in the soapbox group (9107) even though it is declared after 9113.
         */
        public static final int SOAPBOX_OPTIONS = 9107;
        public static final int SOAPBOX_HEADER = 9117;
        public static final int USER_FOLLOW = 9118;


        /**
         * Sits numerically between EMPTY_VIEW (9115) and SOAPBOX_HEADER (9117). It does not mark
         * the highest code.
         */
        public static final int ITEM_COUNT = 9116;
    }

    // Errors
    public static class Errors {
        /**
         * Zero means success and positive values name specific failures. -1 is the catch-all, so a
         * success check must compare with NO_ERROR rather than test for a non-positive value.
         */
        public static final int ERROR_UNKNOWN = -1;
        public static final int NO_ERROR = 0;
        public static final int CONNECTION_ERROR = 1;
        public static final int ERROR_NOT_LOGGED_IN = 2;
        public static final int ERROR_DUPLICATE_DISPLAY_NAME = 3;
        public static final int ERROR_TOS_NOT_ACCEPTED = 4;
        public static final int ERROR_USER_BANNED = 5;
        public static final int ERROR_BAD_WORDS = 6;
        public static final int ERROR_CANNOT_VOTE_SELF_POST = 7;
        public static final int ERROR_CANNOT_VOTE_TWICE = 8;
        public static final int ERROR_POLL_STILL_OPEN = 9;
        public static final int ERROR_MIGRATE = 10;
        public static final int ERROR_BAD_CREDENTIALS = 11;

    }

    public static final String ITEM_URL = "item_url";


    /**
     * Three distinct list kinds, numbered 1 to 3.
     */
    public static final int TOPICS_POPULAR = 1;
    public static final int TOPICS_FAVORITE = 2;
    public static final int TOPICS_BLOCKED = 3;
    /**
     * Any code that spells this key out by hand must reproduce the value exactly as written, not
     * the constant's name.
     */
    public static final String TOPIC_TYPE = "toipcs_type";

    public static final String WIDGET_DATA_ALL_NEWS = "widget_data_all_news";
    public static final String WIDGET_DATA_MY_TOPICS = "widget_data_my_topics";
    public static final String LAYOUT_MODE = "layout_mode";
    public static final String INSTALLS_LEFT = "installs_left";
    public static final String INSTALLS_OBTAINED = "installs_obtained";


    public static final String SESSION_ID = "session_id";

    public static final String FROM_WIDGET = "from_widget";
    public static final String FROM_NOTIFICATION = "from_notification";

    public static final String NOTIFICATION_TYPE = "notification_type";

    public static final String ELNOVIK_NETWORK_NAME = "Elnovik";

    /**
     * These equal the outputs of Boolean.toString, so Boolean.parseBoolean reads them back. It
     * ignores case, so "TRUE" would also parse as true.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String USER_ACTION = "user_action";



    public static final String TYPE = "type";

    /**
     * "itemIDs" and FIELD_ITEM_ID's "itemID" differ only by the trailing letter, so a mistyped
     * constant here still yields a valid-looking key.
     */
    public static final String FIELD_ITEM_IDs = "itemIDs";

    public static final String FIELD_ITEM_ID = "itemID";

    /**
     * The two keys differ only in their digit. Swapping the constants silently swaps name and
     * value with no compile error.
     */
    public static final String FIELD_FILED_UNDER_NAME = "_1";

    public static final String FIELD_FILED_UNDER_VALUE = "_2";

    /**
     * Singular "cluster" here versus plural "clusters" in TableNames.CLUSTERS; these are two
     * different strings.
     */
    public static final String TABLE_NAME_CLUSTER = "cluster";
    public static final String TABLE_NAME_ITEMS = "items";
    public static final String SELECTED_PERSPECTIVE = "selected_perspective";
    public static final String SELECTED_TAB = "selected_tab";
    public static final String SELECTED_TOPIC = "selected_topic";
    // Keys for searching Clusters and Items to populate
    public static final String FIELD_CLUSTER_PROMINENCE = "prominence";
    public static final String FIELD_CLUSTER_ID = "clusterID";
    public static final String FIELD_CLUSTER_MAX_ITEM = "maxItemsCount";
    public static final String FIELD_ITEM_HAS_READ = "hasRead";
    public static final String FIELD_ITEM_POSITION = "position";
    public static final String FIELD_ITEM_ASSOCIATED_SOURCE = "associatedSource";
    public static final String FIELD_ITEM_IMAGE_URL = "imageURL";
    public static final String FIELD_ITEM_TITLE = "title";
    public static final String FIELD_ITEM_PUBLICATION_DATE = "publicationDate";
    public static final String FIELD_ITEM_PREVIEW_TEXT = "previewText";
    public static final String FIELD_ITEM_URI = "uri";
    public static  final String  EXTRA_OPEN_MY_TOPICS ="open_my_topics";
    //Comment types
    public static final String BUNDLE_COMMENT_TYPE = "bundle_comment_type";

    /**
     * One key each for comments and answers, so both flags can be set independently.
     */
    public static final String BUNDLE_SCROLL_TO_COMMENTS = "bundle_scroll_comments";
    public static final String BUNDLE_SCROLL_TO_ANSWERS = "bundle_scroll_answers";


    /**
     * Combined states are separate codes, not OR-ed flags. FAVOURITE is 0, so FAVOURITE |
     * READ_LATER is 2 (just READ_LATER), while FAVOURITE_AND_READ_LATER is 3. These values must be
     * compared with ==.
     */
    public static final int BLOCK = 1;
    public static final int FAVOURITE = 0;
    public static final int READ_LATER = 2;
    public static final int FAVOURITE_AND_READ_LATER = 3;
    public static final int BLOCK_AND_READ_LATER = 4;

    /**
     * A Bundle or map keeps one value per key, so two constants with the same string would
     * overwrite each other. Every BUNDLE_ value in this class is distinct, and any new key must
     * keep it so. Some values lack the "bundle_" prefix (for example BUNDLE_COLLAPSE_KEY and
     * BUNDLE_LOGIN_ACTIVITY_ACTION_TYPE).
     */
    public static final String BUNDLE_USERNAME = "bundle_username";
    public static final String BUNDLE_DISPLAY_NAME = "bundle_display_name";
    public static final String BUNDLE_NETWORK_NAME = "bundle_network_name";
    public static final String BUNDLE_CLUSTER_ID = "bundle_cluster_id";
    public static final String BUNDLE_COMMENT_CLUSTER_ID = "bundle_comment_cluster_id";
    public static final String BUNDLE_COMMENT_ITEM_ID = "bundle_comment_item_id";
    public static final String BUNDLE_COMMENT_POSTDATA = "bundle_comment_postdata";
    public static final String BUNDLE_COMMENT_ID = "bundle_comment_id";
    public static final String BUNDLE_PREVIEW_TEXT = "bundle_pre_text";
    public static final String BUNDLE_TIME = "bundle_time";
    public static final String BUNDLE_IMG_TYPE = "bundle_img_type";
    public static final String BUNDLE_ITEMMETADATA = "bundle_item_metadata";
    public static final String BUNDLE_IMG_URL = "bundle_img_url";
    public static final String BUNDLE_ITEM_INDEX = "bundle_index";
    public static final String BUNDLE_RELATED_ITEM_ID = "bundle_rel_item_id";
    public static final String BUNDLE_SEARCH_RESULT = "bundle_key_search_result";
    public static final String BUNDLE_MAX_RESULTS = "bundle_max_results";
    public static final String BUNDLE_TOTAL_FETCHED = "bundle_total_fetched";
    public static final String BUNDLE_TOTAL_FETCHED_FILTERED = "bundle_total_fetched_filtered";
    public static final String BUNDLE_DONE_LOADING = "bundle_done_loading";
    public static final String BUNDLE_SERVER_KEY = "bundle_server_key";
    public static final String BUNDLE_USER_ENG_TYPE = "bundle_ug_type";
    public static final String BUNDLE_ENGAGEMENTS = "bundle_engagements";
    public static final String BUNDLE_INFEEDS = "bundle_infeeds";
    public static final String BUNDLE_IDS = "bundle_key_id";
    public static final String BUNDLE_IS_VIDEO = "bundle_key_is_video";
    public static final String BUNDLE_IS_VISIBLE = "bundle_is_visible";
    public static final String BUNDLE_IN_REPLY_TO = "bundle_in_reply_to_id";
    public static final String BUNDLE_USER_PROFILE = "bundle_up";
    public static final String BUNDLE_COLLAPSE_KEY = "collapse_key";
    public static final String BUNDLE_SOAPBOX_ENTRIES = "bundle_sp_entries";
    public static final String BUNDLE_SOAPBOX_TYPE = "bundle_sp_entry_type";
    public static final String OP_AUTHOR_NETWORK_ID = "Elnovik_AnswerBot";
    public static final String ERROR = "error";
    public static final String BUNDLE_SETTINGS_TAB = "bundle_settings_tab";

    public static final String BUNDLE_FIRST_LOAD = "bundle_first_load";
    public static final String BUNDLE_SHOWING_CLUSTER = "bundle_showing_cluster";
    public static final String BUNDLE_SHOWING_WEBVIEW = "bundle_showing_webview";
    public static final String BUNDLE_LOGIN_ACTIVITY_ACTION_TYPE = "login_activity_action_type";
    public static final String BUNDLE_LOGIN_IDENTITY = "bundle_id";
    public static final String BUNDLE_IS_FOLLOWING = "bundle_isfollowing";
    public static final String BUNDLE_COMMENT = "bundle_comment";
    public static final String BUNDLE_AD_TYPE = "bundle_ad_type";
    public static final String BUNDLE_LAST_SELECTED_TOPIC = "bundle_last_selected_topic";

    public static final int  NAV_ITEM_NOTIFICATIONS =2;
    public static final int  NAV_ITEM_MY_TOPICS =3;
    public static final String  SELECT_NAV_ITEM ="select_nav";


    //Ad Types
    public static final int AD_TYPE_NATIVE =0;
    /**
     * Ad type codes run contiguously from 0 (native) to 4 (full content).
     */
    public static final int AD_TYPE_INTERSTITIAL =1;
    public static final int AD_TYPE_COMMENTS =2;
    public static final int AD_TYPE_ITEMVIEW =3;
    public static final int AD_TYPE_FULL_CONTENT =4;

    public static final int NOTIFICATIONS = 5;


    // View types that hold ads
    public static List<Integer> adViewTypes = Arrays.asList(
            ViewTypes.ADMOB, ViewTypes.SHARETHROUGH, ViewTypes.SHARETHROUGH_COLLAPSED,
            ViewTypes.FLURRY, ViewTypes.FLURRY_COLLAPSED, ViewTypes.FACEBOOK_COLLAPSED, ViewTypes.FACEBOOK,
            ViewTypes.MOPUB, ViewTypes.MOPUB_COLLAPSED, ViewTypes.DFP_UNIFIED_AD, ViewTypes.DFP_UNIFIED_AD_COLLAPSED,
            ViewTypes.HYPER_COLLAPSED, ViewTypes.HYPER, ViewTypes.MOBFOX, ViewTypes.MOBFOX_COLLAPSED, ViewTypes.KIIP
    );

    public static final String GROW_ITEM_TYPE = "grow_item_type";

    public static final String VIDEO_URI = "video_uri";


    public static final String FIELD_PARENT_ID = "parent_id";

    /**
     * JSON keys are camelCase, unlike the snake_case bundle keys. JSON_KEY_CLUSTERS shares its
     * value with TableNames.CLUSTERS.
     */
    public static final String JSON_KEY_THUMBNAIL_URL = "thumbnailUrl";
    public static final String JSON_KEY_MORE_IMAGES = "moreImageNames";
    public static final String JSON_KEY_CLUSTERS = "clusters";
    public static final String JSON_KEY_RELATED_ITEMS = "relatedItems";


    /**
     * Plain mutable static shared by every reader. It starts false and holds whatever value was
     * written last.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;



    /**
     * Not final, so an assignment here changes the value for all code that reads it. Its initial
     * value equals ViewTypes.UNKNOWN.
     */
    public static int RECYCLER_TYPE_UNKNOWN = -1;

    // Session time =6hr/2
    public static final long SESSION_TIME = 10800000;

    // Freshness threshold for persistent cache
    public static final long READ_LATER_FRESHNESS_THRESHOLD_DAYS = 30;
    // Millis
    public static final long MINUTE_MILLIS = 60000;
    /**
     * The operands are long, so the products cannot overflow int. HOUR_MILLIS is 3,600,000, and
     * SESSION_TIME above (10,800,000) is exactly 3 × HOUR_MILLIS.
     */
    public static final long HOUR_MILLIS = MINUTE_MILLIS * 60;
    public static final long SECOND_MILLIS = 1000;
    /**
     * DAY_MILLIS is 86,400,000. Converting READ_LATER_FRESHNESS_THRESHOLD_DAYS gives 30 ×
     * 86,400,000 = 2,592,000,000 ms, which exceeds Integer.MAX_VALUE, so the result must stay a
     * long.
     */
    public static final long DAY_MILLIS = MINUTE_MILLIS * 60 * 24;

    public static final int GROUPID_CROSSPROMO = 11;
    // FLURRY
    // Events
    public static final String FLURRY_FILLED = "Filled";
    /**
     * These labels are human-readable phrases with spaces and capitals. They are matched exactly
     * as written, including case.
     */
    public static final String FLURRY_DFP_REQ = "Ad request";
    public static final String FLURRY_AD_IMP = "Ad impression";
    public static final String FLURRY_SOURCE_BLOCKED = "Source blocked";
    public static final String FLURRY_SOURCE_UNBLOCKED = "Source unblocked";
    //Widget related
    public static final String FLURRY_WIDGET_ENABLED = "Widget is enabled";
    public static final String FLURRY_WIDGET_APP_LAUNCH= "Launched from widget";
    public static final String FLURRY_POS = "Position";
    public static final String FLURRY_TYPE = "Type";
    public static final String FLURRY_PLACEMENT = "Placement";
    public static final String FLURRY_AD_SERVER = "Server";
    public static final String FLURRY_NETWORK_NAME = "Ad network name";
    public static final String FLURRY_PLACEMENT_ID = "placement id";
    public static final String FONT_INCREASE = "font_increase";



    // Unicode bidirectional control characters
    public static final char LRE = 0x202A;
    /**
     * Per the Unicode bidirectional algorithm, LRE (U+202A) opens a left-to-right embedding, RLE
     * (U+202B) opens a right-to-left one, and PDF (U+202C) closes the most recent one. Each LRE or
     * RLE inserted into text therefore needs its own PDF.
     */
    public static final char RLE = 0x202B;
    public static final char PDF = 0x202C;
    /**
     * RLM (U+200F) and LRM (U+200E) are zero-width marks with a strong direction. Unlike
     * embeddings they open nothing and need no terminator.
     */
    public static final char RLM = 0x200F;
    public static final char LRM = 0x200E;

    /**
     * One-character String forms for concatenation, built when the class initialises. Only LRM,
     * RLM and PDF have one; LRE and RLE do not.
     */
    public static final String LRM_STRING = Character.toString(LRM);
    public static final String RLM_STRING = Character.toString(RLM);
    public static final String PDF_STRING = Character.toString(PDF);


    public static final char VERTICAL_DIVIDER = '|';

    public static final String GIVEN_DAYS = "given_days";

    // Intent request codes
    public static final int SEND_FEEDBACK_INTENT = 100;
    /**
     * Request codes must be distinct so a result can be matched to the call that started it.
     * androidx FragmentActivity accepts only codes that fit in the lower 16 bits (0 to 65535), and
     * every value here does.
     */
    public static final int SUGGEST_SOURCE_INTENT = 101;
    public static final int ACTIVITY_REQ_CODE = 1;
    public static final int ITEMVIEW_REQ_CODE = 4;
    public static final int COMPOSE_SOAPBOX_REQ_CODE = 6;
    public static final int LOGIN_ACTIVITY_REQ_CODE = 7;
    /**
     * Declared out of numeric order, which is harmless since only distinctness matters.
     */
    public static final int MANAGE_TOPICS_REQ_CODE = 5;
    public static final int SOAPBOX_REQ_CODE = 8;
    public static final int CREDNTIAL_SAVE_REQ_CODE = 9;
    public static final int CREDNTIAL_READ_REQ_CODE = 10;

    // File provider
    public  static  final String FILE_PROVIDER_NAME_FORMAT = "%s.fileprovider";
    // Share image file provider
    public  static  final String FILE_PROVIDER_DIR = "images";
    // Perspectives
    public static final int PERSPECTIVE_DISABLED = -1;

    /**
     * The perspective codes -1, 0, 24, 101, 102, 103 and 168 are all distinct, so DAY and WEEK
     * never collide with the 10x group.
     */
    public static final int PERSPECTIVE_LATEST = 0;
    public static final int PERSPECTIVE_MAJOR = 101;
    public static final int PERSPECTIVE_NEWEST = 102;
    public static final int PERSPECTIVE_DISCUESSED = 103;

    public static final int PERSPECTIVE_DAY = 24;
    /**
     * 24*7 is folded to 168 at compile time, keeping WEEK exactly seven times DAY.
     */
    public static final int PERSPECTIVE_WEEK = 24*7;

    // Mode
    public static final int MODE_COLLAPSED = 1;
    /**
     * EXPANDED is 0 and COLLAPSED is 1, so the default int value 0 equals the expanded mode.
     */
    public static final int MODE_EXPANDED = 0;

    public static final String RELATED_TOPICS = "related_topics";

}
