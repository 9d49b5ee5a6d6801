/*
 * Caches compiled regular expressions by their source text, so repeated requests for the same text
 * reuse one Pattern. The nested LruCache wraps a MapCache and makes every get and put synchronized
 * on itself; it also carries static copies of string resource ids. getPattern looks a pattern up
 * first, and compiles and stores it only on a miss.
 */
package app.chat;

import com.vallerio.pqchat.R;

import java.util.regex.Pattern;

public final class PatternCache {

	public static final class LruCache<K,V> {

		 /**
		  * Each constant holds the same id as the matching R.string field, so the ids can also be
		  * reached through this class.
		  */
		 public final static int accept = R.string.accept;
		 public final static int decline = R.string.decline;
		 public final static int common_open_on_phone = R.string.common_open_on_phone;
		 public final static int store_picture_title = R.string.store_picture_title;
		 public final static int store_picture_message = R.string.store_picture_message;
		 public final static int create_calendar_title = R.string.create_calendar_title;
		 public final static int create_calendar_message = R.string.create_calendar_message;
				
		 public static final int common_android_wear_notification_needs_update_text = R.string.common_android_wear_notification_needs_update_text;
		 public static final int common_android_wear_update_text = R.string.common_android_wear_update_text;
		 public static final int common_android_wear_update_title = R.string.common_android_wear_update_title;
		 public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
		 public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
		 public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
		 public static final int common_google_play_services_error_notification_requested_by_msg = R.string.common_google_play_services_error_notification_requested_by_msg;
		 public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
		 public static final int common_google_play_services_install_text_phone = R.string.common_google_play_services_install_text_phone;
		 public static final int common_google_play_services_install_text_tablet = R.string.common_google_play_services_install_text_tablet;
		 public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
		 public static final int common_google_play_services_invalid_account_text = R.string.common_google_play_services_invalid_account_text;
		 public static final int common_google_play_services_invalid_account_title = R.string.common_google_play_services_invalid_account_title;
		 public static final int common_google_play_services_needs_enabling_title = R.string.common_google_play_services_needs_enabling_title;
		 public static final int common_google_play_services_network_error_text = R.string.common_google_play_services_network_error_text;
		 public static final int common_google_play_services_network_error_title = R.string.common_google_play_services_network_error_title;
		 public static final int common_google_play_services_notification_needs_installation_title = R.string.common_google_play_services_notification_needs_installation_title;
		 public static final int common_google_play_services_notification_needs_update_title = R.string.common_google_play_services_notification_needs_update_title;
		 public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
		 public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
		 public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
		 public static final int common_google_play_services_unsupported_title = R.string.common_google_play_services_unsupported_title;
		 public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
		 public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
		 public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
		 public static final int common_signin_button_text = R.string.common_signin_button_text;
		 public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
		 public static final int wallet_buy_button_place_holder = R.string.wallet_buy_button_place_holder;

		/**
		 * Backing store built with a reference to this cache; all access goes through the
		 * synchronized get and put below.
		 */
		private MapCache map;
		/**
		 * Size limit: 100 after the byte constructor, left at the default 0 by the no-argument
		 * one.
		 */
		private int maxSize;

		/**
		 * Static accessor for a cache's limit, usable by code that holds only the cache reference.
		 */
		public static int getMaxSize(LruCache lrucache) {
			return lrucache.maxSize;
		}

		/**
		 * The byte argument is not read; maxSize is assigned before the map is created, so the
		 * limit is already set when this cache is handed to it.
		 */
		public LruCache(byte tag) {
			maxSize = 100;
			map = new MapCache(this);
		}

		/**
		 * Synchronizing on the cache serializes lookups and stores, so callers on different
		 * threads never touch the map at the same time.
		 */
		public final synchronized V get(K k) {
			return map.get(k);
		}

		public final synchronized void put(K k, V v) {
			map.put(k, v);
		}

		public LruCache() {}
	}

	/**
	 * Maps regex source text to its compiled Pattern; set only by the byte constructor, and
	 * getPattern relies on it.
	 */
	private LruCache<String, Pattern> cache;

	public PatternCache() {}

	/**
	 * The tag value is ignored; the inner cache is built through its own byte constructor so that
	 * it gets its map and limit.
	 */
	public PatternCache(byte tag) {
		cache = new LruCache<String, Pattern>((byte) 0);
	}

	/**
	 * Each of get and put is atomic but the pair is not, so two threads that miss on the same text
	 * may both compile it, and the later put wins. An invalid expression makes Pattern.compile
	 * throw PatternSyntaxException, and nothing is stored.
	 */
	public final Pattern getPattern(String s) {
		Pattern pattern;
		if ((pattern = (Pattern) cache.get(s)) == null) {
			pattern = Pattern.compile(s);
			cache.put(s, pattern);
		}
		
		return pattern;
	}
	
}
