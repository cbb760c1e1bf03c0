package net.almevan.frp.filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import net.almevan.log.Log;

/**
 * Filter accepts a path name based on files listed in supplied inputFile
 * parameter. The filter also uses action parameter to specify what type of
 * filter to create - either include or exclude. <br>
 * 
 * <br>
 * 
 * If using exclude action, all paths will pass unless found in inputFile.
 * Inputfile can contain file or folder paths. The exclude action is not case
 * sensitive by default, but it can be configured to perform case sensitive
 * comparisons. <br>
 * 
 * <br>
 * 
 * If using include action, only those paths found in inputFile that will pass.
 * If only folders are present in the inputFile, all files that reside in those
 * folders will pass. The include action will be case insensitive by default,
 * but case sensitivity can be configured.
 * 
 */
public class InputFileFilter extends FrpBaseFilter implements Serializable {

    public static final String ACTION_INCLUDE = "Include";
    public static final String ACTION_EXCLUDE = "Exclude";

    private String inputFile;
    private String action;
    /**
     * Holds the input file's lastModified value from the last complete read. It is compared for
     * equality, so any change in the time, not only a newer one, causes a reload.
     */
    private long inputFileTimestamp = 0;

    /**
     * Only the keys are used and the values are always null. Both maps are replaced together on
     * every load.
     */
    private HashMap filesHash = null;
    private HashMap foldersHash = null;

    public InputFileFilter() {
        super();
    }

    /**
     * Method determines if File pathname should be accepted by the filter,
     * based on whether the file structure path is found in the inputFile.
     */
    public boolean accept(java.io.File pathname) {
        if (log == null) {
            log = Log.getLogFor(InputFileFilter.class);
        }

        /* In case the input file has not been loaded yet or has been changed: */
        if (filesHash == null || shouldLoadInputFile()) {
            loadInputFile();
        }

        // Both maps are non-null here because loadInputFile creates them before reading. A read
        // that fails leaves them empty, and then every path passes.
        if (filesHash.size() == 0 && foldersHash.size() == 0) {
            /* input file empty, so allow everything... */
            return true;
        }

        /* Test folderhash for path name: */
        if (foldersHash.size() > 0) {

            /* Get the structure relative to the root folder: */
            String fileStruct = pathname.getPath();
            // The pathname must lie below rootFoler, and the +1 drops the separator after it.
            // Example: root "/data" and path "/data/a/b.txt" give "a/b.txt".
            String normRootfolder = new File(this.rootFoler).getPath();
            /* Make filestructure relative to rootfolder... */
            fileStruct = fileStruct.substring(normRootfolder.length() + 1);

            /* Convert to upper case for case insensitive comparison: */
            if (!caseSensitive) {
                fileStruct = fileStruct.toUpperCase();
            }

            /* Get parent folder path structure, the separator if none: */
            String folderStruct = (new File(fileStruct).getParent());
            // A file directly in the root has no parent, so it is looked up under the platform
            // separator.
            folderStruct = folderStruct == null ? java.io.File.separator : folderStruct;

            /* Test the folderHash: */
            boolean containsKey = foldersHash.containsKey(folderStruct);
            // Only the immediate parent folder is checked, so a listed folder does not cover its
            // subfolders. A folder match decides the result at once for either action.
            if (containsKey) {
                return action.equalsIgnoreCase(ACTION_INCLUDE);
            }
        }

        /* Test filesHash: */
        if (filesHash.size() > 0) {

            /* Get the structure relative to the root folder: */
            String fileStruct = pathname.getPath();
            String normRootfolder = new File(this.rootFoler).getPath();
            /* Make filestructure relative to rootfolder... */
            fileStruct = fileStruct.substring(normRootfolder.length() + 1);

            /* Convert to upper case for case insensitive comparison: */
            if (!caseSensitive) {
                fileStruct = fileStruct.toUpperCase();
            }

            /* Test the filesHash: */
            boolean containsKey = filesHash.containsKey(fileStruct);

            // Any action other than Exclude, compared ignoring case, is treated as include here.
            if (action.equalsIgnoreCase(ACTION_EXCLUDE)) {
                return !containsKey;
            }
            else {
                /* Is include action: */
                return containsKey;
            }
        }

        // This is reached only when folders are listed, none of them matched and no files are
        // listed, so the path passes only for the exclude action.
        return !action.equalsIgnoreCase(ACTION_INCLUDE);
    }

    private boolean shouldLoadInputFile() {
        if (new File(this.inputFile).lastModified() == this.inputFileTimestamp) {
            /* File hasn't been changed, so no need to load it! */
            return false;
        }
        else {
            /* It is a new file, so load it! */
            return true;
        }
    }

    /**
     * Reads the input file; lines ending with the file separator are folders,
     * all other non-empty lines are files.
     */
    private void loadInputFile() {
        // The maps are replaced before reading, so entries from an earlier load never survive,
        // even when this read fails.
        filesHash = new HashMap();
        foldersHash = new HashMap();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(inputFile));
            String fileOrFolder = null;
            while ((fileOrFolder = in.readLine()) != null) {
                fileOrFolder = fileOrFolder.trim();
                if (fileOrFolder.length() == 0) {
                    continue;
                }

                /* Convert to upper case for case insensitive comparison: */
                if (!caseSensitive) {
                    // This must match the upper-casing in accept(). Changing caseSensitive after a
                    // load has no effect on stored keys until the input file changes.
                    fileOrFolder = fileOrFolder.toUpperCase();
                }
                // A trailing platform separator marks a folder. It is stripped so the key matches
                // File.getParent() output, for example "docs/" is stored as "docs".
                if (fileOrFolder.endsWith(java.io.File.separator)) {
                    fileOrFolder = fileOrFolder.substring(0, fileOrFolder.length() - 1);
                    foldersHash.put(fileOrFolder, null);
                }
                else {
                    filesHash.put(fileOrFolder, null);
                }
            }

            // The timestamp is set only after a full read, so a failed load is tried again on the
            // next accept call.
            inputFileTimestamp = new File(this.inputFile).lastModified();
        }
        catch (IOException e) {
            log.error("InputFileFilter failed to load input file: " + inputFile);
        }
        finally {
            try {
                in.close();
            }
            catch (Exception e) {
                /* ignore */
            }
        }
    }

    /**
     * Get the action value:
     * 
     * @return The action to perform; either Include, or Exclude.
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the action property:
     * 
     * @param action
     *            One of the available actions; Include or Exclude.
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Gets the inputFile value:
     * 
     * @return The inputfile.
     */
    public String getInputFile() {
        return inputFile;
    }

    /**
     * Sets the inputFile value:
     * 
     * @param inputFile
     *            The inputfile.
     */
    public void setInputFile(String inputFile) {

        // The stored path is always prefixed with ./etc/, relative to the working directory, and
        // getInputFile returns it with that prefix.
        this.inputFile = "./etc/" + inputFile;
    }

}
