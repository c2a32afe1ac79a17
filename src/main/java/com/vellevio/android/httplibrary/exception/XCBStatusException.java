/*
 * A ShowErrorMessageException that carries a numeric status code, which it stores as given and
 * also appends to the title to form the message. The public constants give names to particular
 * codes. MultiSelectException and StatusRequestException each pass one of them as a fixed code.
 * The constructor accepts any long, not only the listed constants, and getStatusCode returns
 * exactly what was passed.
 */
package com.vellevio.android.httplibrary.exception;

public class XCBStatusException extends ShowErrorMessageException
{
	/**
	 * Each constant holds the number in its own name; the values do not form a continuous run, for
	 * example 882 through 888 have no constant.
	 */
	public final static long STATUS_861	= 861L;
	public final static long STATUS_862	= 862L;
	public final static long STATUS_863	= 863L;
	public final static long STATUS_864	= 864L;
	public final static long STATUS_865	= 865L;
	public final static long STATUS_866	= 866L;
	public final static long STATUS_867	= 867L;
	public final static long STATUS_868	= 868L;
	public final static long STATUS_869	= 869L;
	public final static long STATUS_870	= 870L;
	public final static long STATUS_871	= 871L;
	public final static long STATUS_872	= 872L;
	public final static long STATUS_873	= 873L;
	public final static long STATUS_874	= 874L;
	public final static long STATUS_875	= 875L;
	public final static long STATUS_876	= 876L;
	public final static long STATUS_877	= 877L;
	public final static long STATUS_878	= 878L;
	public final static long STATUS_879	= 879L;
	public final static long STATUS_880	= 880L;
	public final static long STATUS_881	= 881L;
	public final static long STATUS_889	= 889L;
	public final static long STATUS_890	= 890L;
	public final static long STATUS_891	= 891L;
	public final static long STATUS_892	= 892L;
	public final static long STATUS_893	= 893L;
	public final static long STATUS_894	= 894L;
	public final static long STATUS_1295	= 1295L;
	/**
	 * The smaller codes below are listed out of numeric order; declaration order has no effect on
	 * their values.
	 */
	public final static long STATUS_2		= 2L;

	public final static long STATUS_1395	= 1395L;
	public final static long STATUS_5		= 5L;
	public final static long STATUS_1627	= 1627L;
	public final static long STATUS_50		= 50L;
	public final static long STATUS_4312	= 4312L;
	public final static long STATUS_129	= 129L;
	public final static long STATUS_7056	= 7056L;
	public final static long STATUS_801	= 801L;
	public final static long STATUS_12007	= 12007L;
	public final static long STATUS_802	= 802L;
	private static final long serialVersionUID26 = -2055801545795456011L;
	public final static long STATUS_803	= 803L;
	public final static long STATUS_804	= 804L;
	public final static long STATUS_805	= 805L;
	public final static long STATUS_806	= 806L;
	public final static long STATUS_807	= 807L;
	public final static long STATUS_808	= 808L;
	public final static long STATUS_809	= 809L;
	public final static long STATUS_850	= 850L;
	public final static long STATUS_851	= 851L;
	public final static long STATUS_852	= 852L;
	public final static long STATUS_853	= 853L;
	public final static long STATUS_854	= 854L;
	public final static long STATUS_855	= 855L;
	public final static long STATUS_856	= 856L;
	public final static long STATUS_857	= 857L;
	public final static long STATUS_858	= 858L;
	public final static long STATUS_859	= 859L;
	public final static long STATUS_860	= 860L;
	
	/**
	 * Assigned once in the constructor and not changed by any shown method, even though the field
	 * is not final.
	 */
	private long statusCode;

	/**
	 * Returns the raw code, which callers can compare against the constants above.
	 */
	public long getStatusCode() {
		return statusCode;
	}

	/**
	 * The message is the title, a space, then the code, so ("MultiSelectException", 1627) gives
	 * "MultiSelectException 1627"; a null title produces "null 1627".
	 */
	public XCBStatusException(String title, long statusCode) {
		super(title + " " + statusCode);	
		this.statusCode=statusCode;
	}

}
