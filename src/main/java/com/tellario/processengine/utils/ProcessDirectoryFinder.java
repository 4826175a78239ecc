/*
 * Walks a directory tree recursively to find every folder that holds a process_model.json file.
 * One entry point returns just those folders' paths; the other passes each folder to
 * ProcessJsonParser and collects the results in a map keyed by process id and version. A root that
 * is missing or is not a directory gives an empty result rather than an error.
 */
package com.tellario.processengine.utils;

import com.tellario.core.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessDirectoryFinder {
    private final String PROCESS_FILE_NAME="process_model.json";
    private final ProcessJsonParser processJsonParser;

    public ProcessDirectoryFinder() {
        this.processJsonParser= new ProcessJsonParser();
    }

    public List<Path> findProcessDirectories(String rootDirPath) {
        List<Path> processDirs = new ArrayList<>();
        File rootDir = new File(rootDirPath);
        if (rootDir.exists() && rootDir.isDirectory()) {
            searchDirectoryForProcessJson(rootDir, processDirs);
        }
        return processDirs;
    }

    public Map<String, ProcessJsonParser.ProcessData> findAllProcessDataFromDirectory(String rootDirectory){
        Map<String, ProcessJsonParser.ProcessData> allProcessDataMap= new HashMap<>();
        File rootDir = new File(rootDirectory);
        if (rootDir.exists() && rootDir.isDirectory()) {
            searchDirectoryForProcess(rootDir, allProcessDataMap);
        }
        return allProcessDataMap;
    }

    /**
     * Searches depth-first, so a subfolder's matches come before those of siblings listed after
     * it. listFiles returns null for an unreadable folder or on an I/O error, and that folder is
     * skipped silently.
     */
    private void searchDirectoryForProcessJson(File directory, List<Path> processDirs) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    searchDirectoryForProcessJson(file, processDirs);
                } else if (PROCESS_FILE_NAME.equals(file.getName())) {
                    processDirs.add(file.toPath().getParent());
                }
            }
        }
    }
    private void searchDirectoryForProcess(File directory, Map<String, ProcessJsonParser.ProcessData> allProcessDataMap) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    searchDirectoryForProcess(file, allProcessDataMap);
                } else if (PROCESS_FILE_NAME.equals(file.getName())) {
                    try {
                        ProcessJsonParser.ProcessData processData= processJsonParser.parseProcessFromFileStorage(file.toPath().getParent());
                        // The key is processId:version, so a process at version 3 gets "<uuid>:3".
                        // Two folders with the same id and version share a key, and the folder
                        // visited later replaces the earlier one.
                        allProcessDataMap.put(CommonUtils.strcat(processData.getProcessId(),":",processData.getVersion()),processData);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
