/*
 * Rebuilds a Path from JSON by reading it as a tree and choosing the concrete kind: a
 * sharedProject field yields a shared-project path, otherwise the location string decides. An
 * archive source is deserialized recursively, and the context is applied last.
 */
package com.vellevio.workplace.core.browsing.path;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class PathDeserializer extends StdDeserializer<Path> {
    public PathDeserializer() {
        this(null);
    }

    public PathDeserializer(Class<?> valueType) {
        super(valueType);
    }

    @Override
    public Path deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode pathNode = jp.getCodec().readTree(jp);
        // location, pathContext and pathname are read without checks, unlike the two optional
        // fields below.
        String location = pathNode.get("location").asText();
        int pathContext = (Integer) pathNode.get("pathContext").numberValue();
        String pathName = pathNode.get("pathname").asText();
        Project project = null;
        Path archiveSourcePath = null;

        if (pathNode.has("sharedProject")) {
            project = new ObjectMapper().treeToValue(pathNode.get("sharedProject"), Project.class);
        }

        if (pathNode.has("archiveSourcePath")) {
            // Goes back through this deserializer, since Path names it in its annotation.
            archiveSourcePath = new ObjectMapper().treeToValue(pathNode.get("archiveSourcePath"), Path.class);
        }

        Path path = null;
        // With a project present the location field is not consulted; without one, an unknown
        // location makes valueOf throw.
        if (project != null) {
            path = new Path.ProjectRemote(pathName, project);
        } else {
            path = Path.valueOf(location, pathName);
        }

        if (archiveSourcePath != null) {
            path.setArchiveSourcePath(archiveSourcePath);
        }

        path.setPathContext(pathContext);
        return path;
    }
}
