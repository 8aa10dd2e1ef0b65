/*
 * Names the app's screens with fixed string keys for ad configuration and counters; toString
 * yields the key.
 */
package com.beldavio.sound.data.advertisement;

import java.util.Locale;

public enum PageKey {
	GEAR_LISTING("gear-listing"),
	GENERAL_SEARCH("general-search"),
	PRODUCT_SEARCH("product-search"),
	PRODUCT_DETAIL("product-detail"),
	ORGANIZATION_SEARCH("organization-search"),
	ORGANIZATION_DETAIL("organization-detail"),
	GLOSSARY_SEARCH("glossary-search"),
	GLOSSARY_DETAIL("glossary-detail"),
	LATEST_NEWS("latest-news"),
	NEWS_CATEGORY("news-category"),
	NEWS_LISTING("news-listing"),
	CONTACTS("contacts"),
	ABOUT("about");

	private static final String COUNTER_KEY_PATTERN = "%s[%s]";
	private final String key;

	PageKey(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}

	public boolean isEqualTo(String key) {
		return this.key.equals(key);
	}

	/**
	 * Matching is exact and case-sensitive; an unknown or null key returns null.
	 */
	public static PageKey identifyPageKey(String key) {
		for (PageKey pageKey : PageKey.values()) {
			if (pageKey.isEqualTo(key)) {
				return pageKey;
			}
		}
		return null;
	}

	/**
	 * Appends each keyword in brackets, formatted with Locale.US. NEWS_LISTING with "a" and "b"
	 * gives "news-listing[a][b]", and with no keywords it gives "news-listing".
	 */
	public static String buildCounterKey(PageKey pk, String... keywords) {
		String counterKey = pk.toString();
		for (String keyword : keywords) {
			counterKey = String.format(Locale.US, COUNTER_KEY_PATTERN, counterKey, keyword);
		}
		return counterKey;
	}
}
