/*
 * Reads one process folder into a ProcessData value: identity and flags from metadata.json, the
 * raw text of process_model.json, and the raw text of scripts/metadata.json when that file exists.
 * Only the first file is parsed as JSON with Jackson; the other two are kept as text without
 * validation. ProcessDirectoryFinder calls parseProcessFromFileStorage once for each folder it
 * finds.
 */
package com.tellario.processengine.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
public class ProcessJsonParser {

    private final ObjectMapper objectMapper;

    public ProcessJsonParser() {
        this.objectMapper = new ObjectMapper();
    }

    public ProcessData parseProcessFromFileStorage(Path processDirectory) throws IOException {
        File processMetadataFile = Path.of(processDirectory.toString(), "metadata.json").toFile();
        JsonNode processMetadata = objectMapper.readTree(processMetadataFile);

        // All six metadata fields must exist. JsonNode.get returns null for a missing key, so the
        // following as-call throws NullPointerException. A processId that is not a UUID string
        // makes UUID.fromString throw IllegalArgumentException.
        UUID processId = UUID.fromString(processMetadata.get("processId").asText());
        int version = processMetadata.get("processVersion").asInt();
        String processName = processMetadata.get("processName").asText();

        boolean sharedProcess = processMetadata.get("isSharedProcess").asBoolean();
        boolean instanceLockNeeded = processMetadata.get("isInstanceLockNeeded").asBoolean();
        boolean deployed = processMetadata.get("isDeployed").asBoolean();

        ProcessData processData= ProcessData.builder()
                .processId(processId)
                .version(version)
                .processName(processName)
                .sharedProcess(sharedProcess)
                .instanceLockNeeded(instanceLockNeeded)
                .deployed(deployed)
                .build();

        Path processModelFilePath= processDirectory.resolve("process_model.json");
        File processModelFile= processModelFilePath.toFile();
        // An absent model file ends parsing with FileNotFoundException, an IOException that the
        // finder catches and logs.
        if (!processModelFile.exists() && !processModelFile.isFile()) {
            throw new FileNotFoundException();
        }
        processData.setProcessModel(readFileContent(processModelFile));


        Path processScriptsMetadataFilePath= processDirectory.resolve("scripts/metadata.json");
        File processScriptsMetadataFile= processScriptsMetadataFilePath.toFile();
        // The scripts metadata is optional; when it is absent, processScriptsMetadataNode stays
        // null.
        if (processScriptsMetadataFile.exists() && processScriptsMetadataFile.isFile()) {
            processData.setProcessScriptsMetadataNode(readFileContent(processScriptsMetadataFile));
        }

        return processData;
    }

    private String readFileContent(File file){
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A "\n" is appended after every line, the last one included, so a file holding
                // "a\r\nb" comes back as "a\nb\n".
                content.append(line).append("\n");
            }
            return content.toString();
        } catch (IOException e) {
            // I/O errors here are rethrown unchecked, so they bypass a caller's IOException
            // handler, unlike a failure while reading metadata.json.
            throw new RuntimeException(e);
        }
    }

    /**
     * Lombok generates accessors, equals/hashCode, a builder and both constructors. The builder
     * call above leaves processModel and processScriptsMetadataNode unset, and they are filled
     * later through setters.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ProcessData{
        private UUID processId;
        private int version;
        private String processName;
        private boolean sharedProcess;
        private boolean instanceLockNeeded;
        private boolean deployed;
        private String processModel;
        private String processScriptsMetadataNode;
    }

}
