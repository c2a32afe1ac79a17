/*
 * Models one entry in a file browser (a file, folder, drive, SharePoint site or archive) and sorts
 * it into one of the item-type constants. Callers pass a coarse CTYPE_* value, and
 * getItemTypeFromCtypeAndName turns it straight into a container item type. For CTYPE_OTHER it
 * instead looks up the lower-cased name extension in EXT_TYPE_MAP. Icons are then picked from
 * TYPE_RES_MAP by item type. Instances come from explicit fields, from a bookmark record, from
 * Jackson JSON binding or from a Parcel, and the Parcel write and read orders must stay in step.
 */
package com.vellevio.workplace.core.browsing;

import android.os.Parcel;
import android.os.Parcelable;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.bookmark.Json;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.utils.AccessRights;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonDataModel
public class FileInfo implements Parcelable {
	private static final String TAG = GenericUtils.getClassSimpleName(FileInfo.class);

	/** Denotes that the item is a folder */
	public static final int CTYPE_FOLDER = 0;
	/** Denotes that the item is a SharePoint site */
	public static final int CTYPE_SHARE_POINT = 1;
	/** Denotes that the item is an archive */
	public static final int CTYPE_ARCHIVE = 2;
	/** Denotes that the item is a drive */
	public static final int CTYPE_DRIVE = 4;
	/** Denotes that the item is something else */
	public static final int CTYPE_OTHER = -1;

	/** Denotes that the item has no size information attached (see {@link #getSize() getSize()}) */
	public static final int NO_SIZE = -1;

	/** Denotes that the item is of unknown type */
	public static final int UNKNOWN = -1;
	/** Denotes that the item is a folder */
	public static final int FOLDER = 10;
	/** Denotes that the item is a drive */
	public static final int DRIVE = 11;
	/** Denotes that the item is a SharePoint site */
	public static final int SHARE_POINT = 12;
	/** Denotes that the item is an image */
	public static final int IMAGE = 20;
	/** Denotes that the item is text document */
	public static final int TEXT = 21;
	/** Denotes that the item is a pdf document */
	public static final int PDF = 22;
	/** Denotes that the item is a word document */
	public static final int WORD = 23;
	/** Denotes that the item is a spreadsheet document */
	public static final int SPREADSHEET = 24;
	/** Denotes that the item is a presentation document */
	public static final int PRESENTATION = 25;
	/** Denotes that the item is an archive */
	public static final int ARCHIVE = 26;
	/** Denotes that the item is a webpage */
	public static final int WEB = 27;
	/** Denotes that the item is an audio file */
	public static final int AUDIO = 28;
	/** Denotes that the item is a video file */
	public static final int VIDEO = 29;
	/** Denotes that the item is an email */
	public static final int MAIL = 30;
	/** Denotes that the item is a database */
	public static final int DATABASE = 31;
	/** Denotes that the item is a tpm file */
	public static final int TPM = 32;

    /** Denotes that the item is a tpf file */
    public static final int TPF = 33;

    /** Denotes that the item is a ttf font */
    public static final int FONT = 34;

	/**
	 * Returned by getExtensionFromName for names without a dot, so getExtension gives "folder" for
	 * such names rather than null.
	 */
	private static final String EMPTY_TAG = "folder";
	/**
	 * getExtension turns this tag into null.
	 */
	private static final String UNKNOWN_TAG = "unknown";

	/**
	 * Rebuilds instances through the private Parcel constructor, which reads the fields in the
	 * order writeToParcel writes them.
	 */
	public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
		@Override
		public FileInfo createFromParcel(Parcel in) {
			return new FileInfo(in);
		}

		@Override
		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}
	};

	@JsonProperty("path")
	private Path path;
	@JsonProperty("lastModifiedDate")
	private long lastModifiedDate;
	@JsonProperty("size")
	private long size;
	@JsonProperty("favorite")
	private boolean isFavorite;

	/** One of the {@link #FOLDER FOLDER}, {@link #DRIVE DRIVE}, {@link #SHARE_POINT SHARE_POINT},
	 * {@link #IMAGE IMAGE}, {@link #TEXT TEXT}, {@link #PDF PDF}, {@link #WORD WORD},
	 * {@link #SPREADSHEET SPREADSHEET}, {@link #PRESENTATION PRESENTATION}, {@link #ARCHIVE ARCHIVE},
	 * {@link #WEB WEB}, {@link #AUDIO AUDIO}, {@link #VIDEO VIDEO},
	 * {@link #MAIL MAIL}, {@link #DATABASE DATABASE}, {@link #TPM TPM}, {@link #TPF TPF},
	 * {@link #FONT FONT}, or {@link #UNKNOWN UNKNOWN} constants
	 */
	@JsonProperty("itemType")
	private int itemType;
	/**
	 * A CTYPE_* value; the bookmark constructor always sets CTYPE_FOLDER here.
	 */
	@JsonProperty("parentFolderType")
	private int parentFolderType;
	/**
	 * In the bookmark constructor this holds the raw bookmark type, or UNKNOWN when that type is
	 * null.
	 */
	@JsonProperty("ownFolderType")
	private int ownFolderType;
	/**
	 * Kept out of JSON and out of the parcel, so copies made either way start with this false.
	 */
	@JsonIgnore
	private boolean isBusy;
	@JsonProperty("accessRights")
	private AccessRights accessRights;

	/**
	 * Maps lower-case extensions to item types, with several extensions sharing one type; for
	 * example "jpg" and "png" both give IMAGE.
	 */
	private static final Map<String, Integer> EXT_TYPE_MAP;

	/**
	 * Maps item types to drawable ids. Types without an entry, such as DATABASE and TPF, fall back
	 * to the unknown icon in getIconResIdFromItemType.
	 */
	private static final Map<Integer, Integer> TYPE_RES_MAP;

	static {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("bmp", IMAGE);
		map.put("gif", IMAGE);
		map.put("jpeg", IMAGE);
		map.put("jpg", IMAGE);
		map.put("jpe", IMAGE);
		map.put("jiff", IMAGE);
		map.put("png", IMAGE);
		map.put("tiff", IMAGE);
		map.put("tif", IMAGE);
		map.put("ico", IMAGE);

		map.put("log", TEXT);
		map.put("txt", TEXT);
		map.put("wtx", TEXT);
		map.put("xml", TEXT);

		map.put("pdf", PDF);

		map.put("doc", WORD);
		map.put("docx", WORD);
		map.put("docm", WORD);
		map.put("dot", WORD);
		map.put("dotx", WORD);
		map.put("dotm", WORD);
		map.put("rtf", WORD);
		map.put("odt", WORD);

		map.put("csv", SPREADSHEET);
		map.put("xls", SPREADSHEET);
		map.put("xlsx", SPREADSHEET);
		map.put("xlsb", SPREADSHEET);
		map.put("xlsm", SPREADSHEET);
		map.put("xlt", SPREADSHEET);
		map.put("xltm", SPREADSHEET);
		map.put("xlt", SPREADSHEET);
		map.put("xltx", SPREADSHEET);
		map.put("xlw", SPREADSHEET);
		map.put("ods", SPREADSHEET);

		map.put("ppt", PRESENTATION);
		map.put("pptx", PRESENTATION);
		map.put("pptm", PRESENTATION);
		map.put("pps", PRESENTATION);
		map.put("ppsx", PRESENTATION);
		map.put("ppsm", PRESENTATION);
		map.put("pot", PRESENTATION);
		map.put("potm", PRESENTATION);
		map.put("ppam", PRESENTATION);
		map.put("ppa", PRESENTATION);
		map.put("odp", PRESENTATION);

		map.put("zip", ARCHIVE);

		map.put("mht", WEB);
		map.put("mhtml", WEB);
		map.put("htm", WEB);
		map.put("html", WEB);
		map.put("php", WEB);
		map.put("xhtml", WEB);

		map.put("mp3", AUDIO);
		map.put("mpu", AUDIO);

		map.put("mp4", VIDEO);
		map.put("avi", VIDEO);
		map.put("mpeg", VIDEO);
		map.put("wmv", VIDEO);

		map.put("eml", MAIL);
		map.put("msg", MAIL);

		map.put("mdb", DATABASE);
		map.put("accdb", DATABASE);
		map.put("odb", DATABASE);

		map.put("tpm", TPM);

        map.put("tpf", TPF);

        map.put("ttf", FONT);

		// Wrapped read-only because the static maps are shared by every caller.
		EXT_TYPE_MAP = Collections.unmodifiableMap(map);

		Map<Integer, Integer> resMap = new HashMap<Integer, Integer>();
		resMap.put(UNKNOWN, R.drawable.brw_type_unknown);
		resMap.put(FOLDER, R.drawable.brw_type_folder);
		resMap.put(DRIVE, R.drawable.brw_type_drive);
		resMap.put(SHARE_POINT, R.drawable.brw_type_sharepoint);

		resMap.put(IMAGE, R.drawable.brw_type_image);
		resMap.put(TEXT, R.drawable.brw_type_text);
		resMap.put(PDF, R.drawable.brw_type_pdf);
		resMap.put(WORD, R.drawable.brw_type_word);

		resMap.put(SPREADSHEET, R.drawable.brw_type_spreadsheet);
		resMap.put(PRESENTATION, R.drawable.brw_type_presentation);
		resMap.put(ARCHIVE, R.drawable.brw_type_archive);
		resMap.put(WEB, R.drawable.brw_type_web);

		resMap.put(AUDIO, R.drawable.brw_type_audio);
		resMap.put(VIDEO, R.drawable.brw_type_video);
		resMap.put(MAIL, R.drawable.brw_type_mail);

		resMap.put(TPM, R.drawable.brw_type_tpm);
        resMap.put(FONT, R.drawable.brw_type_font);
		TYPE_RES_MAP = Collections.unmodifiableMap(resMap);
	}

	@JsonIgnore
	private Integer getCTypeFromBookmark(Json.EnumerateBookmarks.Bookmark bookmark) {
		int flags = bookmark.getFlags();
		Integer bookmarkType = bookmark.getType();

		// A null type wins over any flags and yields CTYPE_OTHER, so the item is then typed by its
		// name extension.
		if (bookmarkType == null) {
			return CTYPE_OTHER;
		}

		// The checks run in a fixed order and the first match wins. With flags 0x5 and type 1, the
		// 0x1 bit is tested first and CTYPE_ARCHIVE is returned rather than SharePoint or drive.
		if ((flags & 0x00000001) == 0x00000001) {
			return CTYPE_ARCHIVE;
		} else if (bookmarkType == 1) {
			return CTYPE_SHARE_POINT;
		} else if ((flags & 0x00000004) == 0x00000004) {
			return CTYPE_DRIVE;
		} else if (bookmarkType == 0) {
			return CTYPE_FOLDER;
		}
		// If the bookmark doesn't correspond to one of the due values the item is typed by its name
		return CTYPE_OTHER;
	}

	private static String getExtensionFromName(String name) {
		// Null names are rejected up front with a clear message instead of failing inside
		// lastIndexOf.
		if (name == null) {
			throw new IllegalArgumentException("name must be non-null");
		}

		// Only the last dot counts, so "report.final.PDF" yields "pdf". A name with no dot such as
		// "README" yields EMPTY_TAG, which is absent from EXT_TYPE_MAP and so maps to UNKNOWN.
		int position = name.lastIndexOf(".");
		if (position == -1) {
			return EMPTY_TAG;
		} else if (position < name.length()) {
			return name.substring(position + 1).toLowerCase(Locale.US);
		}
		return UNKNOWN_TAG;
	}

	@JsonIgnore
	public static int getIconResIdFromCtypeAndName(int cType, String name) {
		// Combines both lookups so a caller can pick an icon without building a FileInfo. For
		// example, CTYPE_OTHER with "notes.txt" gives TEXT and then the text drawable.
		int typeFromCTypeAndName = getItemTypeFromCtypeAndName(cType, name);
		return getIconResIdFromItemType(typeFromCTypeAndName);
	}

	private static int getIconResIdFromItemType(int itemType) {
		Integer resIdInt = TYPE_RES_MAP.get(itemType);
		return resIdInt == null ? R.drawable.brw_type_unknown : resIdInt;
	}

	private static int getItemTypeFromCtypeAndName(int cType, String name) {
		// Container CTYPE values map to their item types without reading the name; only
		// CTYPE_OTHER consults the extension. Any other int, such as 3, throws
		// IllegalArgumentException.
		switch (cType) {
			case CTYPE_FOLDER:
				return FOLDER;
			case CTYPE_ARCHIVE:
				return ARCHIVE;
			case CTYPE_DRIVE:
				return DRIVE;
			case CTYPE_SHARE_POINT:
				return SHARE_POINT;
			case CTYPE_OTHER:
				return getTypeFromExtension(getExtensionFromName(name));
			default:
				throw new IllegalArgumentException("ctype must be one of the CTYPE_* constants");
		}
	}

	public static int getTypeFromExtension(String extension) {
		// The extension must be non-null. Lower-casing with Locale.US makes "PDF" and "pdf" both
		// give PDF, whatever the device's default locale.
		Integer typeInt = EXT_TYPE_MAP.get(extension.toLowerCase(Locale.US));
		return typeInt == null ? UNKNOWN : typeInt;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof FileInfo)) {
			return false;
		}
		FileInfo other = (FileInfo) o;
		// Compares only path, date, size, favorite flag and item type, which are the same fields
		// hashCode mixes. Folder types, access rights and the busy flag do not affect equality.
		return other.path.equals(path)
				&& other.lastModifiedDate == lastModifiedDate
				&& other.size == size
				&& other.isFavorite == isFavorite
				&& other.itemType == itemType;
	}

	public AccessRights getAccessRights() {
		return accessRights;
	}

	@JsonIgnore
	public String getDisplayName() {
		String name = getName();
		// Drive and SharePoint names ending in "_" are shown with a colon instead, so "C_" becomes
		// "C:". Because lastIndexOf finds that final underscore, only it is replaced.
		if ((itemType == DRIVE || itemType == SHARE_POINT)
				&& name.endsWith("_")) {
			return name.substring(0, name.lastIndexOf("_")) + ":";
		} else {
			return getName();
		}
	}

	@JsonIgnore
	public String getExtension() {
		String extension = getExtensionFromName(getName());
		// Names without a dot keep EMPTY_TAG here; only UNKNOWN_TAG is turned into null.
		if (extension.equals(UNKNOWN_TAG)) {
			extension = null;
		}
		return extension;
	}

	@JsonIgnore
	public int getIconResId() {
		// A drive named exactly "Mail" gets its own icon; every other item uses the item-type
		// table.
		if (getName().equals("Mail") && itemType == DRIVE) {
			return R.drawable.brw_type_drive_mail;
		} else {
			return getIconResIdFromItemType(itemType);
		}
	}

	public int getItemType() {
		return itemType;
	}

	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	@JsonIgnore
	public String getName() {
		// Requires path to be set; the name comes from the Path object.
		return path.getName();
	}

	public int getOwnFolderType() {
		return ownFolderType;
	}

	public int getParentFolderType() {
		return parentFolderType;
	}

	public Path getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	@Override
	public int hashCode() {
		// The long fields are cast to int, which keeps their low 32 bits, and are XORed with the
		// other fields that equals compares, so equal objects hash alike.
		return path.hashCode() ^ (int) lastModifiedDate ^ (int) size ^ (isFavorite ? 1 : 0) ^ itemType;
	}

	@JsonIgnore
	public boolean isArchive() {
		return itemType == ARCHIVE;
	}

	@JsonIgnore
	public boolean isBrowsable() {
		// True for folders, drives, SharePoint sites and archives, all of which isFolder or
		// isArchive accept.
		return isFolder() || isArchive();
	}

	@JsonIgnore
	public boolean isBusy() {
		return isBusy;
	}

	@JsonIgnore
	public boolean isCheckable() {
		// Drives and SharePoint sites cannot be checked; everything else, including plain folders,
		// can.
		return itemType != DRIVE && itemType != SHARE_POINT;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	@JsonIgnore
	public boolean isFolder() {
		return itemType == FOLDER || itemType == DRIVE || itemType == SHARE_POINT;
	}

	public void setAccessRights(AccessRights accessRights) {
		this.accessRights = accessRights;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public void setOwnFolderType(int ownFolderType) {
		this.ownFolderType = ownFolderType;
	}

	public void setParentFolderType(int parentFolderType) {
		this.parentFolderType = parentFolderType;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String toString() {
		String tab = "FileInfo{";
		String pathStr = "path=" + path;
		String lastModifiedDateStr = ", lastModifiedDate=" + lastModifiedDate;
		String sizeStr = ", size=" + size;
		String isFavoriteStr = ", isFavorite=" + isFavorite;
		String typeStr = ", type=" + itemType;
		return tab + pathStr + lastModifiedDateStr + sizeStr + isFavoriteStr + typeStr + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor exactly; isBusy is not written.
		dest.writeParcelable(path, flags);
		dest.writeLong(lastModifiedDate);
		dest.writeLong(size);
		dest.writeInt(isFavorite ? 1 : 0);
		dest.writeInt(itemType);
		dest.writeInt(parentFolderType);
		dest.writeInt(ownFolderType);
		dest.writeParcelable(accessRights, flags);
	}

	/**
	 * Lets Jackson create an empty instance and then fill the annotated fields.
	 */
	public FileInfo() {
	}

	public FileInfo(Path path, long lastModifiedDate, long size, boolean isFavorite, int cType,
	                int parentFolderType, int ownFolderType) {
		// Defaults to not busy and, through the next overload, to full access rights.
		this(path, lastModifiedDate, size, isFavorite, cType, parentFolderType, ownFolderType, false);
	}

	public FileInfo(Path path, long lastModifiedDate, long size, boolean isFavorite, int cType,
	                int parentFolderType, int ownFolderType, boolean isBusy) {
		// Without explicit rights the item gets AccessRights.ALL_RIGHTS.
		this(path, lastModifiedDate, size, isFavorite, cType, parentFolderType, ownFolderType, isBusy, new AccessRights(AccessRights.ALL_RIGHTS));
	}

	public FileInfo(Path path, long lastModifiedDate, long size, boolean isFavorite, int cType,
	                int parentFolderType, int ownFolderType, AccessRights accessRights) {
		this(path, lastModifiedDate, size, isFavorite, cType, parentFolderType, ownFolderType, false, accessRights);
	}

	public FileInfo(Path path, long lastModifiedDate, long size, boolean isFavorite, int cType,
	                int parentFolderType, int ownFolderType, boolean isBusy, AccessRights accessRights) {
		this.path = path;
		this.lastModifiedDate = lastModifiedDate;
		this.size = size;
		this.isFavorite = isFavorite;
		// itemType is derived rather than passed in: cType goes through
		// getItemTypeFromCtypeAndName with the path's name. So path must be non-null, and cType
		// must be a CTYPE_* value or the constructor throws.
		this.itemType = getItemTypeFromCtypeAndName(cType, path.getName());
		this.parentFolderType = parentFolderType;
		this.ownFolderType = ownFolderType;
		this.isBusy = isBusy;
		this.accessRights = accessRights;
	}

	public FileInfo(Json.EnumerateBookmarks.Bookmark bookmark, Project project) {
		String name = bookmark.getName();
		// A null project gives a plain "remote" location path; otherwise the path is tied to the
		// shared project.
		if (project == null) {
			this.path = PathUtils.fromLocationPath("remote", name);
		} else {
			this.path = PathUtils.fromSharedLocationPath("remote", name, project);
		}
		this.lastModifiedDate = bookmark.getDate();
		this.size = bookmark.getSize();
		// Items built from a bookmark are always marked favorite.
		this.isFavorite = true;
		// The raw bookmark type is kept as ownFolderType below, while getCTypeFromBookmark
		// combines it with the flags into a CTYPE value.
		Integer ownFolderType = bookmark.getType();
		this.itemType = getItemTypeFromCtypeAndName(getCTypeFromBookmark(bookmark), path.getName());
		// Archives get the archive path context, while drives and SharePoint sites both get the
		// SharePoint context.
		if (itemType == ARCHIVE) {
			path.addPathContext(FileInfo.CTYPE_ARCHIVE);
		}
		if (itemType == DRIVE || itemType == SHARE_POINT) {
			path.addPathContext(FileInfo.CTYPE_SHARE_POINT);
		}
		// The parent is always recorded as a plain folder for bookmark items.
		this.parentFolderType = FileInfo.CTYPE_FOLDER;
		this.ownFolderType = ownFolderType == null ? FileInfo.UNKNOWN : ownFolderType;
		this.accessRights = new AccessRights(bookmark.getRights());
	}

	private FileInfo(Parcel in) {
		// Reads the fields in writeToParcel's order; isBusy is not read and stays false.
		this.path = in.readParcelable(Path.class.getClassLoader());
		this.lastModifiedDate = in.readLong();
		this.size = in.readLong();
		this.isFavorite = in.readInt() == 1;
		this.itemType = in.readInt();
		this.parentFolderType = in.readInt();
		this.ownFolderType = in.readInt();
		this.accessRights = in.readParcelable(AccessRights.class.getClassLoader());
	}
}
