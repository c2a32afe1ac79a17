/*
 * Builds a multipart form body: a field named hello and a field named by the caller, both with
 * value 1, then a metadata part and the inherited footer, all encoded as UTF-8.
 */
package com.vellevio.android.httplibrary.request.hello;

import com.vellevio.android.httplibrary.multipart.Multipart;

public class HelloMultipartFile extends Multipart {
    private String name;
    private String metadata;

	public HelloMultipartFile(String name, String metadata) {
        this.name = name;
        this.metadata = metadata;
    }

    private void appendMetadataPart(StringBuilder buffer) {
        buffer.append("----------------CEE79FBC5322EF9F\r\n");

        buffer.append("Content-Disposition: form-data; name=\"metadata\"\r\n");

        buffer.append("\r\n");
        // The metadata is appended with no trailing line break, so FOOTER follows it directly in
        // toBytes.
        buffer.append(metadata);
    }

    public byte[] toBytes() {
        StringBuilder buffer = new StringBuilder();
        appendField("hello", "1", buffer);
        appendField(name, "1", buffer);
        appendMetadataPart(buffer);
        buffer.append(FOOTER);
        return toBytes(buffer.toString(), "utf-8");
    }
}
