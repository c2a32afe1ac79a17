package com.vellevio.android.httplibrary.file;

import com.vellevio.android.httplibrary.json.JsonUtils;

import java.io.IOException;

/**
 * Class that parses network response via {@link FileInfoRequestEntity}
 *
 */
public class FileInfoResponse {
    /**
     * Holds whatever the mapper returned, which is null when the JSON is the literal null.
     */
    private FileInfoRequestEntity entity;

    public FileInfoResponse(FileInfoRequestEntity fileInfoEntity) {
        entity = fileInfoEntity;
    }

    public FileInfoRequestEntity getEntity() {
        return entity;
    }

    /**
     * Creates {@link FileInfoResponse} from json string
     *
     * @param json - json string from response
     * @return {@link FileInfoResponse}
     */
    public static FileInfoResponse createFileInfoResponseFromJSON(String json) throws IOException {
        // The whole body is parsed into FileInfoRequestEntity, and this class only wraps the
        // result.
        FileInfoRequestEntity fileInfoRequestEntity = JsonUtils.getMapper().readValue(json, FileInfoRequestEntity.class);
        return new FileInfoResponse(fileInfoRequestEntity);
    }
}
