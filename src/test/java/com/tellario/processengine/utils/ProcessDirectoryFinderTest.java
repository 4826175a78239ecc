/*
 * Checks, without starting Spring, which folders count as processes and how their files are read.
 * A folder is listed only if it holds a process model. Data is keyed by "processId:version". The
 * parser requires process_model.json but treats the scripts file as optional.
 */
package com.tellario.processengine.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessDirectoryFinderTest {

    private final ProcessDirectoryFinder processDirectoryFinder = new ProcessDirectoryFinder();

    @Test
    void readsEveryProcessFolderWithItsModelAndScripts() {
        // The listing order is not fixed, hence the order-free match.
        assertThat(processDirectoryFinder.findProcessDirectories("src/test/resources/processes"))
                .containsExactlyInAnyOrder(Path.of("src/test/resources/processes/expense"),
                        Path.of("src/test/resources/processes/assignment"));

        Map<String, ProcessJsonParser.ProcessData> processes = processDirectoryFinder.findAllProcessDataFromDirectory("src/test/resources/processes");
        // This "processId:version" key is the same form ProcessModelLocalCache builds in its
        // lookups.
        ProcessJsonParser.ProcessData expense = processes.get("2f0c6d1e-8a43-4b7e-9c15-3d2a9e7b6f01:1");
        assertThat(processes).hasSize(2);
        assertThat(expense.getProcessId()).isEqualTo(UUID.fromString("2f0c6d1e-8a43-4b7e-9c15-3d2a9e7b6f01"));
        assertThat(expense.getProcessName()).isEqualTo("Expense claim");
        assertThat(expense.isDeployed()).isTrue();
        // The model is kept as raw JSON text; parsing it is left to its consumers.
        assertThat(expense.getProcessModel()).contains("\"nodeType\": \"Fork\"");
        assertThat(expense.getProcessScriptsMetadataNode()).contains("reviewerGroups");
    }

    @Test
    void modelIsRequiredAndScriptsAreOptional(@TempDir Path root) throws Exception {
        // This folder holds metadata only and no process model.
        Path incomplete = Files.createDirectories(root.resolve("incomplete"));
        Files.writeString(incomplete.resolve("metadata.json"), "{\"processId\": \"" + UUID.randomUUID()
                + "\", \"processVersion\": 1, \"processName\": \"Incomplete\", \"isSharedProcess\": false,"
                + " \"isInstanceLockNeeded\": false, \"isDeployed\": false}");

        // The finder skips a folder that lacks a model without error, while the parser called on
        // that folder directly throws.
        assertThat(processDirectoryFinder.findProcessDirectories(root.toString())).isEmpty();
        assertThat(processDirectoryFinder.findAllProcessDataFromDirectory(root.toString())).isEmpty();
        assertThatThrownBy(() -> new ProcessJsonParser().parseProcessFromFileStorage(incomplete))
                .isInstanceOf(FileNotFoundException.class);

        // A bare "{}" model is enough to parse. With no scripts file, the scripts node is null,
        // which the cache treats as having no scripts.
        Files.writeString(incomplete.resolve("process_model.json"), "{}");
        assertThat(new ProcessJsonParser().parseProcessFromFileStorage(incomplete).getProcessScriptsMetadataNode()).isNull();
    }
}
