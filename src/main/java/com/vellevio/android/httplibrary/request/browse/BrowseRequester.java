/*
 * Issues folder-browse, archive-browse and bookmark requests against a server whose base URI is
 * the string returned by the inherited requestToken(). Browse calls build a gui_1/ URI with query
 * parameters, fetch the body as text through getText with JSON accept headers, and hand it to a
 * response factory. Bookmark calls use gui_11/bookmark, plus a /delete segment for removal, and
 * either read a JSON array of bookmarks or upload a one-element JSON array through uploadForText.
 * Every public method fetches the token itself, so the methods need no call order beyond
 * construction.
 */
package com.vellevio.android.httplibrary.request.browse;

import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.bookmark.Json;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.file.ArchiveBrowseResponse;
import com.vellevio.android.httplibrary.file.FolderBrowseResponse;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

public class BrowseRequester extends BasicRequester {

    /**
     * Tag passed to every Logz call in this class.
     */
    private static final String logTag = "BrowseRequester";

    public BrowseRequester(Context context, ConfigurationTokenCallback callback) {
        super(context, callback);
    }

    public FolderBrowseResponse browseFolder(String path, boolean zipsupport, boolean permissions)
            throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException {
        // Depth is fixed at 1, and null is passed as the project file, so buildBrowseUri leaves
        // the proj parameter out.
        return browseFolderAtDepth(path, 1, zipsupport, null, permissions);
    }

    public FolderBrowseResponse browseFolderAtDepth(String path, int depth, boolean zipsupport, String projectFile,
                                                    boolean permissions)
            throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException {
        Logz.logDebugTo(logTag, "Execute folder browse request", true, true);
        return FolderBrowseResponse.createBrowseResponseFromJSON(
                getText(buildBrowseUri(path, depth, zipsupport, projectFile, permissions), jsonAcceptHeaders(),
                        true, true));
    }

    public ArrayList<Json.EnumerateBookmarks.Bookmark> enumerateBookmarks()
            throws ConnectFailedException, LogonFailedException, XCBStatusException, IOException {
        Logz.logDebugTo(logTag, "Execute enumerate bookmarks request", true, true);
        // Despite its name, this holds the raw JSON text of the bookmark list, which is logged in
        // full on the next line.
        String fileIds = getText(buildBookmarkUri(requestToken()), jsonAcceptHeaders(), true, true);
        Logz.logDebug(logTag, "enumerateBookmarks json: " + fileIds);
        ObjectMapper mapper = JsonUtils.getMapper();
        // Jackson needs an explicit collection type because erasure hides the element type of
        // ArrayList; with a plain ArrayList.class each element would come back as a map. A body
        // that is not a JSON array makes readValue throw, and Jackson's exceptions are
        // IOExceptions.
        return mapper.readValue(fileIds, mapper.getTypeFactory()
                .constructCollectionType(ArrayList.class, Json.EnumerateBookmarks.Bookmark.class));
    }

    public ArchiveBrowseResponse browseArchive(String path, int depth, boolean zip, String needRight,
                                               boolean isFileFilterAjax)
            throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException {
        Logz.logDebugTo(logTag, "Execute archive browse request", true, true);
        // needRight fills the proj slot of buildBrowseUri, so proj is omitted when it is null, and
        // isFileFilterAjax fills the rights slot.
        Uri listUri = buildBrowseUri(path, depth, zip, needRight, isFileFilterAjax);
        String json = getText(listUri, jsonAcceptHeaders(), true, true);
        return ArchiveBrowseResponse.createArchiveBrowseResponseFromJSON(json);
    }

    public void deleteBookmark(String bookmarkName, String bookmarkPath)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException,
            ServerLicenseException, XCBStatusException, IOException {
        Logz.logDebugTo(logTag, "Execute delete bookmark request", true, true);
        // The delete endpoint is the bookmark URI with a further delete segment; which bookmark to
        // remove is named in the body, not in the URI.
        Uri deleteUri = buildDeleteBookmarkUri(requestToken());
        Json.DeleteBookmark.Bookmark bookmark = new Json.DeleteBookmark.Bookmark(bookmarkName, bookmarkPath);
        // The body is always a JSON array, even for a single bookmark, so the one entry is wrapped
        // in a list.
        ArrayList<Json.DeleteBookmark.Bookmark> bookmarks = new ArrayList<>();
        bookmarks.add(bookmark);
        byte[] payload = JsonUtils.getMapper().writeValueAsBytes(bookmarks);
        // The reply text is not used; failures surface only as the declared exceptions.
        uploadForText(deleteUri, payload, true, true);
    }

    public void addBookmark(String bookmarkName, String bookmarkPath)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException,
            ServerLicenseException, XCBStatusException, IOException {
        // Passes a null index, which leaves it to Json.AddBookmark.Bookmark's serialisation
        // whether an index appears in the JSON.
        addBookmarkWithIndex(bookmarkName, bookmarkPath, null);
    }

    public void addBookmarkWithIndex(String bookmarkName, String bookmarkPath, Integer index)
            throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException,
            ServerLicenseException, XCBStatusException, IOException {
        Logz.logDebugTo(logTag, "Execute add bookmark request", true, true);
        Uri addUri = buildBookmarkUri(requestToken());
        Json.AddBookmark.Bookmark bookmark = new Json.AddBookmark.Bookmark(bookmarkName, bookmarkPath, index);
        ArrayList<Json.AddBookmark.Bookmark> bookmarks = new ArrayList<>();
        bookmarks.add(bookmark);
        byte[] payload = JsonUtils.getMapper().writeValueAsBytes(bookmarks);
        // new String(payload) decodes with the platform default charset, which is UTF-8 on Android
        // and matches Jackson's UTF-8 output.
        Logz.logDebug(logTag, "bookmark request payload: " + new String(payload));
        uploadForText(addUri, payload, true, true);
    }

    private Uri buildBrowseUri(String path, int depth, boolean zip, String proj, boolean permissions)
            throws LogonFailedException {
        // A logon failure inside requestToken() propagates before any URI is built.
        String base = requestToken();
        Uri.Builder builder = Uri.parse(base).buildUpon();
        // appendEncodedPath adds the segment without escaping its slash, so the result is
        // base/gui_1/ followed by the query.
        builder.appendEncodedPath("gui_1/");
        builder.appendQueryParameter("txtschema", "2");
        // appendQueryParameter percent-encodes the value, so paths must not be pre-encoded.
        // Example: path "a b", depth 1, permissions false, proj null and zip true give
        // ?txtschema=2&fldr=a%20b&depth=1&rights=0&xzip=2.
        builder.appendQueryParameter("fldr", path);
        builder.appendQueryParameter("depth", String.valueOf(depth));
        builder.appendQueryParameter("rights", permissions ? "1" : "0");
        if (proj != null)
            builder.appendQueryParameter("proj", proj);
        // xzip is 2 when zip support is requested and 1 otherwise, and unlike proj it is always
        // sent.
        builder.appendQueryParameter("xzip", zip ? "2" : "1");
        return builder.build();
    }

    private Uri buildDeleteBookmarkUri(String base) {
        // Reuses buildBookmarkUri so both endpoints share the gui_11/bookmark prefix, giving
        // .../gui_11/bookmark/delete.
        Uri.Builder builder = buildBookmarkUri(base).buildUpon();
        builder.appendEncodedPath("delete");
        return builder.build();
    }

    private Uri buildBookmarkUri(String base) {
        Uri.Builder builder = Uri.parse(base).buildUpon();
        // Because the previous segment already ends in a slash, the next appendEncodedPath adds
        // none, and the path becomes .../gui_11/bookmark.
        builder.appendEncodedPath("gui_11/");
        builder.appendEncodedPath("bookmark");
        return builder.build();
    }

}
