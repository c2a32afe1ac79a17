/*
 * Builds immutable cache keys for a document's pages and for its page count, each identified by a
 * path, a non-negative id and, for pages, a non-negative page index. The factory methods validate
 * the inputs and compose a slash-joined key string. The constructor turns that string into a
 * SHA-256 digest, Base64-encoded in URL-safe form without line breaks. That encoded value alone
 * drives equals, hashCode and toString, so two keys built from the same path, id and page compare
 * equal and act as the same map key.
 */
package com.vellevio.workplace.core.preview.cache;

import android.util.Base64;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.browsing.path.Path;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Key {
    private final Path path;
    private final long id;
    private final String keyString;
    private final String hash;

    public Path getPath() {
        return path;
    }

    public long getId() {
        return id;
    }

    public String getKeyString() {
        return keyString;
    }

    public static class Page extends Key {

        private final int pageIndex;

        public int getPageIndex() {
            return pageIndex;
        }

        /**
         * Private, so page keys come only from createPageKey, which checks the arguments first.
         */
        private Page(Path path, long id, int pageIndex, String keyString) {
            super(path, id, keyString);
            this.pageIndex = pageIndex;
        }
    }

    public static class Count extends Key {

        private Count(Path path, long id, String keyString) {
            super(path, id, keyString);
        }
    }

    /**
     * For a path whose string form is "/docs/a.pdf", id 7 and page 3, the key string becomes
     * "/docs/a.pdf/7/3".
     */
    public static Page createPageKey(Path path, long id, int page) {
        GenericUtils.checkNotNull(path);
        GenericUtils.checkCondition(id >= 0L);
        GenericUtils.checkCondition(page >= 0);
        // Here the key is NOT unique worldwide, but unique with all the document/pages in memory!
        return new Page(path, id, page, path + "/" + id + "/" + Integer.toString(page) );
    }

    public static Count createCountKey(Path path, long id) {
        GenericUtils.checkNotNull(path);
        GenericUtils.checkCondition(id >= 0L);
        // Here the key is NOT unique worldwide, but unique with all the documents in memory!
        return new Count(path, id, path + "/" + id + "/" + "count");
    }

    /**
     * Gives every page of one document the same count key, whatever its page index, because only
     * path and id are used.
     */
    public static Count createCountKeyForPage(Page page) {
        return createCountKey(page.getPath(), page.getId());
    }

    /**
     * Private constructor, since object construction is handled by the static factory methods
     */
    private Key(Path path, long id, String keyString) {
        if (keyString == null) {
            throw new NullPointerException("String key must be non-null");
        }

        this.path = path;
        this.id = id;
        this.keyString = keyString;
        String hash = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(keyString.getBytes());
            hash = new String(md.digest());
            hash = Base64.encodeToString(hash.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException ignore) {
        }

        // Fall back to the encoded key string if no digest is available
        this.hash = hash != null ? hash : Base64.encodeToString(keyString.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Key)) {
            return false;
        }
        // Equality rests only on the hash string. A Page and a Count with the same path and id
        // have different key strings, one ending in the page number and one in "count", so they do
        // not compare equal.
        return hash.equals(((Key) o).hash);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    @Override
    public String toString() {
        return hash;
    }
}
