/*
 * Moves replication data between the local filesystem and a peer: it builds filtered maps of
 * ReplicationFile entries, either from a directory listing or from change events, then streams
 * each file over a DataOutputStream and rebuilds it from a DataInputStream on the other side.
 * sendFiles and recvFiles frame a session as one boolean per file. Each file is handled by the
 * matching pair sendFile and recvFile, which must write and read the same header fields and chunk
 * layout in the same order. Received data lands in a TEMP_FILE_CODE-prefixed file that is renamed
 * over the target only after the END_INT marker, and compressed files are then decompressed by a
 * lazily created shared thread pool. Further helpers cover deletion, readability and writability
 * checks, path validation, zipping and Unix link handling through the native POSIX wrapper.
 */
package net.almevan.frp.engine.replication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.channels.FileLock;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.NativeLibLoader;
import net.almevan.frp.engine.acl.AclException;
import net.almevan.frp.engine.acl.AclManager;
import net.almevan.frp.engine.acl.AclManagerFactory;
import net.almevan.frp.engine.exception.EmptySourceException;
import net.almevan.frp.engine.exception.JobValidationException;
import net.almevan.frp.engine.lock.LockManager;
import net.almevan.frp.engine.lock.LockManagerImpl;
import net.almevan.frp.engine.replication.io.IOStreamEngine;
import net.almevan.frp.engine.replication.io.OutputEngineInputStream;
import net.almevan.frp.engine.rt.replication.RTReplicationFile;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.frp.filter.FrpBaseFilter;
import net.almevan.log.Log;
import net.almevan.posix.FileStatus;
import net.almevan.posix.OSXJNIWrapper;
import net.almevan.util.Platform;
import net.almevan.util.io.DirChangeEvent;
import net.almevan.util.io.OSXResourceInputStream;
import net.almevan.util.io.OSXResourceOutputStream;

import org.apache.commons.threadpool.DefaultThreadPool;

/*
 * Handles  I/O with the filesystem.
 */
public class FileUtils {

    /**
     * Class-wide logger; methods that take a Log parameter use that one instead, and isWritable
     * falls back to this one when it is given null.
     */
    static Log log = Log.getLogFor(FileUtils.class);

    /**
     * Prefix of the temporary file recvFile writes before renaming. Listings compare it against an
     * uppercased path, so any name containing it, in any case, is left out of fileList and
     * makeFileList.
     */
    public static String TEMP_FILE_CODE = "$FRP";

    public static String BACKUP_FILE_CODE = "$FRPbckp_";

    /**
     * Files whose name starts with this prefix are sent uncompressed by sendFile and deleted
     * locally once the send attempt ends, whatever its outcome.
     */
    public static String DSYNC_PREFIX = "$FRPdsync_";

    /**
     * Prefix of the side name recvFile moves an existing target to before deleting it, so that the
     * new file can take the original name.
     */
    public static String RENAMED_FILE_CODE = "$FRPrename_";

    public static final long TX_LIMIT = 20 * 1000 * 1000;

    public static final long FILE_LIMIT = 1000;

    /**
     * Chunk-length value that closes a file's data stream; recvFile treats it as the only
     * successful terminator.
     */
    public static int END_INT = -10;

    /**
     * Written in place of a chunk length when sending fails, and returned by sendFile and recvFile
     * on failure; a receiver that reads it deletes its temporary file.
     */
    public static int ERR_INT = -99;

    /**
     * Returned when the sender had no file to send (existence flag 1), so the file is counted as
     * skipped.
     */
    public static int ABORT_INT = -1;

    /**
     * Returned on a socket failure or on a stop request during a send; sendFiles and recvFiles
     * turn it into a ReplicationIOException that ends the whole session.
     */
    public static int SOCKET_ERROR_INT = -50;

    /**
     * Returned for links and directories, which carry only a header and no data chunks.
     */
    public static int OK = 0;

    /**
     * Read buffer size used by zipFiles; sendFile and recvFile take their buffers from the
     * SessionBuffer instead.
     */
    public static final int BUFFER_SIZE = 4096;

    /**
     * One-character type codes written with writeChar in each file header; checkFileType yields
     * one of these three.
     */
    public static final char FILE_TYPE_UNIX_HARD_LINK = 'H';

    public static final char FILE_TYPE_UNIX_SOFT_LINK = 'S';

    public static final char FILE_TYPE_REGULAR = 'R';

    // Size of the pool that decompresses received files
    private static final int UNCOMPRESS_THREAD_POOL = 10;

    /**
     * Decompression pool shared by all recvFile calls. It is created on first need, under the
     * class lock, with UNCOMPRESS_THREAD_POOL threads.
     */
    private static DefaultThreadPool threadPool = null;

    /**
     * Returns the files directly under the start_dir, as a map
     * 
     * @param root_dir The base directory
     * @param start_dir The relative path to the start directory
     * @return Map<Str,ReplicationFile> where String key is the replication
     *         file name
     */
    @SuppressWarnings("unchecked")
    public static Map fileList(String root_dir, String start_dir, List inclusions, List exclusions, List custom_filters, boolean enable_case_sensitivity,
            boolean enable_link_transfer) throws Exception {
        //to prevent hacked path
        if (start_dir.indexOf("..") >= 0) {
            // Any start_dir containing ".." yields an empty map instead of a listing, so nothing
            // above root_dir is listed; even a name such as "v1..2" gives an empty map.
            return new HashMap();
        }

        // Lists only the immediate children of root_dir/start_dir, keyed by ReplicationFile.name.
        // A start path that cannot be listed, or that is a link, gives an empty map, while a
        // missing root_dir throws.
        File f_start = new File(root_dir, start_dir);
        File rootDir = new File(root_dir);

        // check file system attached status
        if (!rootDir.exists()) {
            // A missing root is reported by exception, unlike a missing or unlistable start
            // directory, which only gives an empty map.
            String error = new StringBuffer().append("'").append(root_dir).append("' path does not exist. Either path ").append("is disconnected network drive or deleted file system folder").toString();
            log.error(error);
            throw new Exception(error);
        }

        log.debug(new StringBuffer().append("fileList() - path=").append(f_start.getAbsolutePath()).toString());

        if (enable_link_transfer) {
            //check link type
            try {
                // When link transfer is on, a start path that is itself a link is not descended
                // into; if the type lookup throws, the path is listed as a directory.
                char file_type = checkFileType(f_start.getAbsolutePath());
                if (file_type == FILE_TYPE_UNIX_HARD_LINK || file_type == FILE_TYPE_UNIX_SOFT_LINK) {
                    log.debug("fileList() - not realy a directory; just a link");
                    return new HashMap();
                }
            } catch (Exception e) {
            }
        }

        // listFiles returns null when the path is not a directory or cannot be read, and either
        // case ends with an empty map.
        File[] file_list = f_start.listFiles();
        if (file_list == null) {
            log.debug("fileList() - 0 files");
            return new HashMap();
        }

        log.debug(new StringBuffer().append("fileList() - found ").append(file_list.length).append(" files").toString());

        Map file_map = new HashMap(file_list.length);

        for (int i = 0; i < file_list.length; i++) {
            String pathUC = file_list[i].getAbsolutePath().toUpperCase();
            // TEMP_FILE_CODE is already uppercase, so this match covers every name containing it
            // regardless of case, including names with the rename and dsync prefixes.
            if (pathUC.indexOf(TEMP_FILE_CODE) > -1 || pathUC.indexOf(BACKUP_FILE_CODE) > -1)
                continue;

            //Custom filter
            if (custom_filters != null && file_list[i].isFile()) {
                // Custom filters apply only to regular files, and every one of them must accept.
                // fileFilterAll returns true for an empty list, so an empty list keeps everything.
                if (!fileFilterAll(file_list[i], root_dir, enable_case_sensitivity, custom_filters)) {
                    continue; //don't upload if one of custom filters didn't pass
                }
            }

            // Include Filter
            // Skip if file is not in include sub-folder but include filter exists
            if (inclusions != null && matchFiletypeFilter(file_list[i]) && !fileFilter(file_list[i], root_dir, enable_case_sensitivity, inclusions)) {
                // Inclusion needs just one accepting filter, so an empty inclusion list accepts
                // nothing and every entry the filetype option covers is skipped. Entries the
                // option leaves out, such as files under option 2, bypass both inclusion and
                // exclusion.
                continue;
            }

            // Exclude Filter
            // Skip if file matches the exclude filter
            if (exclusions != null && matchFiletypeFilter(file_list[i]) && fileFilter(file_list[i], root_dir, enable_case_sensitivity, exclusions)) {
                // Exclusion drops an entry as soon as any one exclusion filter accepts it.
                continue;
            }

            // Drops existing entries that are neither plain files nor directories, such as devices
            // or pipes; entries that checkFileType reports as symbolic links are kept.
            if (cp1252filter(file_list[i])) {
                continue;
            }

            ReplicationFile repl_file = new ReplicationFile(start_dir, file_list[i], enable_case_sensitivity, enable_link_transfer);
            file_map.put(repl_file.name, repl_file);
        }

        // The logged difference counts the entries dropped by any of the filters above.
        if (file_list.length != file_map.size()) {
            log.debug(new StringBuffer().append("fileList() - filtered ").append(file_list.length - file_map.size()).append(" files").toString());
        }

        return file_map;
    }

    /**
     * Takes a list of DirChangeEvents from FileSystemWatcher and
     * makes a Map<String,ReplicationFile> where String is the relative file path of the
     * file from the root dir
     * 
     * @param similar to fileList()
     * @return Map<Str,ReplicationFile> where String key is the relative file
     *         path from the root dir
     */
    @SuppressWarnings("unchecked")
    public static Map makeFileList(char syncType, List fileSystemEvents, boolean checkExist, String root_dir, String start_dir, List inclusions, List exclusions,
            List custom_filters, boolean enable_case_sensitivity, boolean enable_link_transfer) {
        // Converts change events into a map keyed by the event filename, with forward slashes and
        // relative to root_dir. A later event for the same path replaces an earlier one, so the
        // logged filtered count also includes such collapsed events. With checkExist set, events
        // are first reconciled against the current disk state, and then the same filters as in
        // fileList are applied.
        int count = fileSystemEvents.size();
        log.debug(new StringBuffer().append("makeFileList() - Converting ").append(count).append(" events to replication file list.").toString());
        Map file_map = new HashMap(0);
        for (int i = 0; i < count; i++) {
            DirChangeEvent event = (DirChangeEvent) fileSystemEvents.get(i);
            // Backslashes are normalised so that the key, the relative parent and the file under
            // root_dir all use one separator on every platform.
            String eventFilename = event.getFilename().replace('\\', '/');
            File relativeFile = new File(eventFilename);
            File file = new File(root_dir, eventFilename);
            if (checkExist) {
                // Filter if file does not exist for modify and create events
                if (event.getAction() == 4) { // rename
                    String eventOldFilename = event.getOldFilename().replace('\\', '/');
                    File oldFile = new File(root_dir, eventOldFilename);
                    // A rename whose new name is gone becomes a delete. The names below are
                    // recomputed from the converted event, so the later checks and the map key
                    // follow it.
                    if (!file.exists()) { // if new file does not exist
                        event.changeRenameToDelete();
                        eventFilename = event.getFilename().replace('\\', '/');
                        relativeFile = new File(eventFilename);
                        file = new File(root_dir, eventFilename);
                        log.debug(new StringBuffer().append("changed rename event to delete: ").append(event).toString());
                    } else if (oldFile.exists()) { // if original still exists then it's a copy or add
                        // Both old and new names exist, so the rename is recorded as an add of the
                        // new name.
                        event.changeRenameToAdd();
                        log.debug(new StringBuffer().append("changed rename event to add: ").append(event).toString());
                    }
                }
                // Action 2 is dropped when the file still exists, actions 1 and 3 when it is
                // missing, and action 4 (a rename that survived the conversion above) when its new
                // name is missing. Example: a delete event for a.txt followed by re-creation of
                // a.txt leaves the file on disk, so the delete is not replicated.
                if (event.getAction() == 2 && file.exists()) {
                    log.debug(new StringBuffer().append("filtered event: ").append(event).toString());
                    continue; // skip delete event if file exists
                } else if ((event.getAction() == 1 || event.getAction() == 3) && !file.exists()) {
                    log.debug(new StringBuffer().append("filtered event: ").append(event).toString());
                    continue; // skip event if file does not exist
                } else if (event.getAction() == 4 && !file.exists()) {
                    log.debug(new StringBuffer().append("filtered event: ").append(event).toString());
                    continue; // skip event if file does not exist
                }
            }
            // Unlike in fileList, the prefix test here runs on the relative event name, not on the
            // absolute path.
            String pathUC = eventFilename.toUpperCase();
            if (pathUC.indexOf(TEMP_FILE_CODE) > -1 || pathUC.indexOf(BACKUP_FILE_CODE) > -1)
                continue;

            //Custom filter
            if (custom_filters != null && file.isFile()) {
                // file.isFile() is false for a deleted path, so custom filters never drop delete
                // events.
                if (!fileFilterAll(file, root_dir, enable_case_sensitivity, custom_filters)) {
                    continue; //don't upload if one of custom filters didn't pass
                }
            }

            // Include Filter
            // Skip if file is not in include sub-folder but include filter exists
            if (inclusions != null && matchFiletypeFilter(file) && !fileFilter(file, root_dir, enable_case_sensitivity, inclusions)) {
                continue;
            }

            // Exclude Filter
            // Skip if file matches the exclude filter
            if (exclusions != null && matchFiletypeFilter(file) && fileFilter(file, root_dir, enable_case_sensitivity, exclusions)) {
                continue;
            }
            if (cp1252filter(file)) {
                continue;
            }
            // parent stays null for a top-level name such as "a.txt" and becomes "dir/sub" for
            // "dir/sub/a.txt".
            String parent = null;
            if (relativeFile.getParent() != null) {
                parent = relativeFile.getParent().replace('\\', '/');
            }
            // Each entry is an RTReplicationFile carrying its event, unlike the plain
            // ReplicationFile built by fileList.
            ReplicationFile repl_file = new RTReplicationFile(event, parent, file, enable_case_sensitivity, enable_link_transfer);
            file_map.put(eventFilename, repl_file);

        }

        if (fileSystemEvents.size() != file_map.size()) {
            log.debug(new StringBuffer().append("makeFileList() - Filtered ").append(fileSystemEvents.size() - file_map.size()).append(" events").toString());
        }

        return file_map;
    }

    /**
     * This method actually creates the zip file from the keys of the map,
     * which are fully qualified path names (file name + path to file).
     */
    public static void zipFiles(File zipFileName, HashMap fileList) throws Exception {
        // Create a buffer for reading the files
        byte[] dataBuffer = new byte[BUFFER_SIZE];
        // Each key of fileList is opened as a path and stored as an entry of the same name, so
        // entries carry full paths; the map values are not read. On any failure the zip stream is
        // closed and the exception rethrown, which leaves a partial archive behind.
        FileOutputStream newZipFile = null;
        // create the ZIP file
        try {
            newZipFile = new FileOutputStream(zipFileName);
        } catch (Exception ex) {
            log.error(new StringBuffer().append("Unable to create zip file ").append(zipFileName).append(" because: ").append(ex.getMessage()).toString());
            throw ex;
        }

        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(newZipFile));
        // compress the files
        Iterator fileIterator = fileList.keySet().iterator();
        while (fileIterator.hasNext()) {
            FileInputStream inputFile = null;
            String currentInputFileName = (String) fileIterator.next();
            // Now open the current logfile
            try {
                inputFile = new FileInputStream(currentInputFileName);
            } catch (Exception ex) {
                log.error(new StringBuffer().append("Unable to open log file ").append(currentInputFileName).append(" because: ").append(ex.getMessage()).toString());
                Utils.closeOutStream(out);
                throw ex;
            }
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputFile);
            // Set the name for the curent file which goes into the
            // Zip file
            ZipEntry entry = new ZipEntry(currentInputFileName);

            // Now add the current file to the ZIP archive
            try {
                // putNextEntry closes the previous entry, and close() below finishes the last one
                // and writes the central directory, so no explicit closeEntry is needed.
                out.putNextEntry(entry);
            } catch (Exception ex) {
                log.error(new StringBuffer().append("Zip file cannot add the entry ").append(currentInputFileName).append(" because: ").append(ex.getMessage()).toString());
                Utils.closeInStream(bufferedInputStream);
                Utils.closeOutStream(out);
                throw ex;
            }

            // now copy the file into the ZIP archive
            try {
                int read;
                // Copies in BUFFER_SIZE reads; a 10000-byte file takes reads of 4096, 4096 and
                // 1808 bytes before -1.
                while ((read = bufferedInputStream.read(dataBuffer, 0, BUFFER_SIZE)) != -1) {
                    out.write(dataBuffer, 0, read);
                }

                bufferedInputStream.close();
            } catch (Exception ex) {
                log.error(new StringBuffer().append("Error writing ").append(currentInputFileName).append(" to zip file because: ").append(ex.getMessage()).toString());
                Utils.closeInStream(bufferedInputStream);
                Utils.closeOutStream(out);
                throw ex;

            }
        } // while fileIterator.hasNext()

        // close the ZIP output stream.
        try {
            out.close();
        } catch (Exception ex) {
            log.error(new StringBuffer().append("Unable to close zip file ").append(zipFileName).append(" because: ").append(ex.getMessage()).toString());
            throw ex;
        }

    }

    //Filters out existing entries that are neither regular files nor directories; symbolic links pass.
    private static boolean cp1252filter(File file) {
        // A path that no longer exists is kept, so delete events and vanished entries are not
        // dropped by this test.
        if (!file.exists())
            return false;
        try {
            String path = file.getAbsolutePath();
            // A type lookup that throws, or a platform without the POSIX library, falls through to
            // the plain isFile/isDirectory test.
            char fileType = checkFileType(path);
            if (fileType == FILE_TYPE_UNIX_SOFT_LINK) {
                return false;
            }
        } catch (Exception e) {
        }
        return !file.isFile() && !file.isDirectory();
    }

    /**
     * Decides whether include and exclude filters apply to an entry under the global filetype
     * option. Values other than 1 and 2 apply them to everything. For a path that no longer
     * exists, isDirectory and isFile are both false, so options 1 and 2 exempt it.
     */
    private static boolean matchFiletypeFilter(File file) {
        int option = FRPGlobals.getInstance().getFilterFiletype();
        // 2: filters apply to directories only
        if (option == 2) {
            if (!file.isDirectory()) {
                return false;
            }
        }
        // 1: filters apply to files only
        if (option == 1) {
            if (!file.isFile()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one filter accepts, and false for an empty list. FrpBaseFilter
     * instances are reconfigured with the root and case setting on every call, so the shared
     * filter objects reflect the most recent caller.
     */
    private static boolean fileFilter(File file, String root, boolean case_sensitive, List filters) {
        Iterator i = filters.iterator();
        while (i.hasNext()) {
            FileFilter filter = (FileFilter) i.next();
            if (filter instanceof FrpBaseFilter) {
                ((FrpBaseFilter) filter).setRootFoler(root);
                ((FrpBaseFilter) filter).setCaseSensitive(case_sensitive);
            }
            if (filter.accept(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only if every filter accepts, stopping at the first rejection; an empty list
     * gives true. Besides root and case, FrpBaseFilter instances here also receive this class's
     * logger.
     */
    private static boolean fileFilterAll(File file, String root, boolean case_sensitive, List filters) {
        Iterator i = filters.iterator();
        while (true) {
            if (i.hasNext()) {
                FileFilter filter = (FileFilter) i.next();
                if (filter instanceof FrpBaseFilter) {
                    ((FrpBaseFilter) filter).setRootFoler(root);
                    ((FrpBaseFilter) filter).setCaseSensitive(case_sensitive);
                    ((FrpBaseFilter) filter).setLog(log);
                }

                if (!filter.accept(file)) {
                    break;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the file or folder
     */

    public static boolean delete(ReplicationFile file) {

        // A null entry or a path that is already gone counts as deleted, so repeating a delete
        // reports success.
        if (file == null)
            return true;

        File f = new File(file.full_path);
        if (!f.exists())
            return true;

        boolean result = false;

        if (f.isDirectory()) {
            // Directories are removed together with all their contents, since keep_non_empty is
            // false here.
            result = delete_dir(f, false);
            if (result)
                log.info(new StringBuffer().append("Folder deleted: ").append(file.rel_path).toString());
        } else {
            result = delete_file(f);
            if (result)
                log.info(new StringBuffer().append("File deleted: ").append(file.rel_path).toString());
        }

        return result;
    }

    private static boolean delete_file(File file) {
        return file.delete();
    }

    /**
     * @param dir
     * @param keep_non_empty if true, then only empty directories will be removed; removal of non-empty directories will fail 
     * @return true if the directory was deleted
     */
    public static boolean delete_dir(File dir, boolean keep_non_empty) {

        // The first delete succeeds when the directory is already empty. Otherwise the children
        // are processed and the directory is deleted again, and only that last attempt decides the
        // result. With keep_non_empty true, subdirectories are still recursed into but files stay.
        // Example: a dir holding an empty folder a and a file b.txt loses a, keeps b.txt, and the
        // call returns false.
        try {
            if (dir.delete()) {
                return true;
            }

            File[] flist = dir.listFiles();
            if (flist == null)
                return false;

            for (int i = 0; i < flist.length; i++) {
                File ff = flist[i];
                if (ff.isDirectory()) {
                    delete_dir(ff, keep_non_empty);
                }

                if (!keep_non_empty) {
                    // For a subdirectory this repeats the delete the recursion may already have
                    // done; neither this result nor the recursive call's is checked.
                    ff.delete();
                }
            }

            if (!dir.delete()) {
                return false;
            }

        } catch (Exception e) {
            // Exceptions such as a SecurityException are reported as a failed delete instead of
            // being propagated.
            return false;
        }

        return true;
    }

    /**
     * Success is judged by the existence check after a 30 ms pause, not by the return value of
     * mkdirs, so a directory that already existed reports true.
     */
    public static boolean createDir(String path) {
        log.debug(new StringBuffer().append("Creating directory ").append(path).toString());
        File f = new File(path);
        f.mkdirs();
        Utils.pause(30);
        boolean created = f.exists() && f.isDirectory();
        if (!created) {
            log.debug(new StringBuffer().append("Dir creation failed ").append(path).toString());
        } else {
            log.debug(new StringBuffer().append("Created dir ").append(path).toString());
        }
        return created;
    }

    /**
     *  
     *  Send a file down the output stream
     * 
     * @param log Logger
     * @param local_file_path
     * @param remote_file_path remote_file_path 
     * 						Remote file path can be different to the local file path, 
     * 						for example in RT.
     * @param dos
     * @param throttle
     * @param compress
     * @param secret
     * @return number of bytes sent, or a negative status code
     * @throws Exception
     */
    public static long sendFile(SessionBuffer sessionBuffer, Log log, String local_file_path, String remote_file_path, DataOutputStream dos, int throttle,
            boolean compress, Key secret, boolean sendAcl, boolean sendLink, boolean remoteForkSupported, boolean tryLock, FileSendHelper helper) throws Exception {
        // Writes one file record: a 0/1 existence int, then the remote path, ACL text,
        // modification time, type char, link target for links, and the directory, encryption and
        // compression flags, in the order recvFile reads them. Only regular non-directory files
        // follow with data chunks (int length, then bytes), closed by END_INT or ERR_INT, plus the
        // fork sections when they are enabled. Returns the count of bytes sent after compression
        // and encryption, OK for header-only records, or a negative status code.
        log.debug("Preparing to send file");

        byte[] buf = null;

        File f = new File(local_file_path);

        String name = f.getAbsolutePath();
        helper.setPath(name);

        // Without sendLink every entry is described as regular, so a symbolic link is sent through
        // File, which follows it, as its target's contents or as a directory; a type lookup that
        // throws also leaves 'R'.
        char fileType = FILE_TYPE_REGULAR; //File type
        if (sendLink) {
            try {
                fileType = checkFileType(name);
            } catch (Exception e) {
            }
        }

        // Symbolic links are exempt because File.exists follows the link and is false for a
        // dangling one, whose header must still be sent.
        if ((fileType != FILE_TYPE_UNIX_SOFT_LINK) && !f.exists()) {
            dos.writeInt(1);
            dos.flush();
            return ABORT_INT;
        }

        //Collect file attributes here
        boolean isDsyncFile = false;
        // Compression is switched off for DSYNC_PREFIX files before the header flag is decided
        // below.
        if (f.getName().startsWith(DSYNC_PREFIX)) {
            isDsyncFile = true;
            compress = false;
        }
        long mod = f.lastModified();
        long len = f.length();
        boolean isDir = f.isDirectory();
        boolean encrypt = (secret != null);

        // Write the existence flag.
        dos.writeInt(0);

        // Send the remote file path
        dos.writeUTF(remote_file_path);

        // Send the ACL data
        String acldata = null;

        // only send ACL if requested
        if (sendAcl) {
            AclManager aclManager = AclManagerFactory.getAclManager();
            // get the ACL data; exception ensures that we are prepared to continue!
            try {
                acldata = aclManager.getAclData(name);
            } catch (AclException ae) {
                log.error(new StringBuffer().append("Failed to retrive ACL data for ").append(name).toString());
            }
        }

        // Send "none" if we have empty data.
        if (acldata == null || (acldata != null && acldata.trim().length() == 0))
            acldata = "none";

        // An absent, empty or blank ACL is sent as "none", which setAcl on the receiving side
        // treats as nothing to apply.
        dos.writeUTF(acldata);

        // Send timestamp
        dos.writeLong(mod);
        helper.setTransmitedFileModificationDate(mod);

        // write the file type information
        dos.writeChar(fileType);

        //Process link
        if (fileType == FILE_TYPE_UNIX_HARD_LINK || fileType == FILE_TYPE_UNIX_SOFT_LINK) {
            // The link target travels in the header and the record ends after the flags; isDir is
            // written as false for links.
            String linkTarget = readLink(name);
            dos.writeUTF(linkTarget);
            String linkTypeStr = (fileType == FILE_TYPE_UNIX_SOFT_LINK) ? "SYMBOLIC" : "HARD";
            log.info(new StringBuffer().append("Sending link ").append(local_file_path).append(" -> ").append(linkTarget).append(" [").append(linkTypeStr).append("]").toString());
            isDir = false;
        }

        // Is directory flag; byte; 0 and 1
        dos.writeBoolean(isDir);

        // Content should be encrypted; byte; 0 and 1
        dos.writeBoolean(encrypt);

        FRPGlobals globals = FRPGlobals.getInstance();

        // Any path ending in ZIP, in any case, such as report.Zip, is sent uncompressed even when
        // compress is true.
        boolean is_zipped = compress;
        // If we have a *.zip extension, no need to compress it
        if (name.toUpperCase().endsWith("ZIP")) {
            is_zipped = false;
        }

        // Zipped file flag; 0 and 1
        final int ZIP_LEVEL;
        // ZIP_LEVEL serves only as an on/off switch for engineCompress below; no level is passed
        // to the compressor.
        if (is_zipped) {
            ZIP_LEVEL = Deflater.BEST_SPEED;
            dos.writeBoolean(true);
        } else {
            ZIP_LEVEL = Deflater.NO_COMPRESSION;
            dos.writeBoolean(false);
        }

        //Send file('R') only. Everything else can be reconstructed on the recipient side.
        if (fileType != FILE_TYPE_REGULAR)
            return OK;

        //Return if it is a directory
        if (isDir) {
            // Links return before this point and directories return here, both with OK and no
            // chunk stream; recvFile also returns right after the header for them, so neither side
            // writes or reads END_INT for such records.
            helper.setDir(true);
            return OK;
        }

        //Its a file at this point

        long total = 0;

        // The buffer size comes from the global setting, and each chunk on the wire is at most
        // this long.
        buf = sessionBuffer.getBuffer(globals.getFbuf());

        FileLock lock = null;
        // stage is 0 while the source is being read and 1 once a chunk is being written; it
        // selects which message is logged on failure.
        int stage = 0; // 0 == while reading
        long success = 0;
        log.debug("Sending file...");
        helper.started();

        InputStream fis = null;
        boolean failureLogged = false;
        try {
            //Readability check, retried once after a pause
            if (!FileUtils.isReadable(log, local_file_path)) {
                // A file that fails the readability test is tested once more after one second
                // before the send is given up with ERR_INT.
                Utils.pause(1000);
                if (!FileUtils.isReadable(log, local_file_path)) {
                    throw new IOException(new StringBuffer().append("File readability check failed: ").append(local_file_path).toString());
                }
            }
            if (tryLock) {
                try {
                    // Locking is optional, and a failed or null lock only produces a warning; any
                    // lock obtained is released in the finally block.
                    lock = LockManagerImpl.getInstance().lockFile(f);
                    if (lock == null) {
                        log.warn(new StringBuffer().append("Failed to lock file ").append(local_file_path).toString());
                    }
                } catch (Exception ioe) {
                    log.warn(new StringBuffer().append("Failed to lock file ").append(local_file_path).append(", reason: ").append(ioe.getMessage()).toString());
                    //Nothing to do. Not fatal, just warning
                }
            }

            long zip_time = 0;
            long tx_time = 0;

            fis = new BufferedInputStream(new FileInputStream(f));

            // Data is compressed before it is encrypted, so decryption on the receiver yields
            // compressed bytes, which are stored and decompressed later.
            if (ZIP_LEVEL != Deflater.NO_COMPRESSION) {
                fis = engineCompress(fis);
            }

            //Encryption
            if (encrypt) {
                Cipher cipher_in = Cipher.getInstance(globals.getCryptAlgo());
                cipher_in.init(Cipher.ENCRYPT_MODE, secret);
                fis = new CipherInputStream(fis, cipher_in);
            }

            log.debug(new StringBuffer().append("Sending file ").append(local_file_path).append(encrypt ? " Encrypted" : " ").append(
                    is_zipped ? " Compressed" : " ").toString());

            int n = 0;
            long start_time = System.currentTimeMillis();
            while (true) {
                stage = 0; // reading
                // read may return fewer bytes than the buffer holds; the count from each call is
                // sent as its own chunk length.
                n = fis.read(buf);
                if (n == -1)
                    break;
                stage = 1; // sending
                dos.writeInt(n);
                dos.write(buf, 0, n);
                dos.flush();
                if (throttle > 0) {
                    Utils.pause(throttle);
                }
                total += n;
                helper.bytesTransfered(n);

                // A stop request from the helper after any chunk aborts with
                // ReplicationIOException. The catch maps it to SOCKET_ERROR_INT, so sendFiles ends
                // the whole session, not only this file.
                if (helper.shouldStop()) {
                    log.warn(new StringBuffer().append("Aborting replication of file: ").append(local_file_path).append(", file had changed during send operation").toString());
                    failureLogged = true;
                    throw new ReplicationIOException();
                }
            } // End while reading file
            tx_time = System.currentTimeMillis() - start_time;

            // Send -10 to tell recipient we are done sending the file
            dos.writeInt(END_INT);

            // The fork sections follow END_INT only under these three conditions, and recvFile
            // reads them only under the same ones, so both peers must agree on them or the stream
            // falls out of step. Each section starts with its total size, or -1 when absent,
            // followed by chunks of int length and bytes until that size is used up.
            if ((Platform.isOSX()) && FRPRuntime.isXAttrEnabled() && remoteForkSupported) {
                OSXResourceInputStream resourceInputStream = null;
                int available;
                //Resource fork
                try {
                    resourceInputStream = new OSXResourceInputStream(local_file_path, OSXJNIWrapper.XATTR_RESOURCEFORK_NAME);
                    available = resourceInputStream.available();
                } catch (Error error) {
                    //If not existed, return -1
                    log.info(new StringBuffer().append(error.getMessage()).append(" : ").append(local_file_path).toString());
                    // Opening a missing attribute throws an Error rather than an Exception, so it
                    // is caught here and sent as -1.
                    available = -1;
                }
                dos.writeInt(available);
                if (available != (-1)) {
                    int read = 0;
                    buf = sessionBuffer.getBuffer(globals.getFbuf());
                    // Reads until the advertised size is used up; with 10000 bytes and a 4096-byte
                    // session buffer the chunks are 4096, 4096 and 1808. An early end of stream
                    // throws, and the catch reports it as ERR_INT.
                    do {
                        try {
                            read = resourceInputStream.read(buf);
                        } catch (Exception exception) {
                            log.error(exception.getMessage());
                            throw exception;
                        }
                        if (read < 0) {
                            throw new IOException(new StringBuffer().append("Unexpected end of resource fork: ").append(local_file_path).toString());
                        }
                        dos.writeInt(read);
                        dos.write(buf, 0, read);
                        dos.flush();
                    } while ((available -= read) != 0);
                }
                //Finder info 
                OSXResourceInputStream finderInfoInputStream = null;
                try {
                    finderInfoInputStream = new OSXResourceInputStream(local_file_path, OSXJNIWrapper.XATTR_FINDERINFO_NAME);
                    available = finderInfoInputStream.available();
                } catch (Error error) {
                    //If not existed, return -1
                    log.info(new StringBuffer().append(error.getMessage()).append(" : ").append(local_file_path).toString());
                    available = -1;
                }
                dos.writeInt(available);
                if (available != (-1)) {
                    int read = 0;
                    buf = sessionBuffer.getBuffer(globals.getFbuf());
                    do {
                        try {
                            read = finderInfoInputStream.read(buf);
                        } catch (Exception exception) {
                            log.error(exception.getMessage());
                            throw exception;
                        }
                        if (read < 0) {
                            throw new IOException(new StringBuffer().append("Unexpected end of finder info: ").append(local_file_path).toString());
                        }
                        dos.writeInt(read);
                        dos.write(buf, 0, read);
                        dos.flush();
                    } while ((available -= read) != 0);
                }
            }

            dos.flush();

            // success becomes the byte count only after END_INT and the fork sections are written;
            // any earlier exception leaves a negative status.
            success = total;

            log.info(new StringBuffer().append("Sent file ").append(local_file_path).append(" ").append(total).append(" bytes").toString());
            log.debug(new StringBuffer().append("Zip time: ").append(zip_time).append(" TX time: ").append(tx_time).toString());

        } //End try
        catch (Exception e) {
            log.debug("", e);
            // Socket errors and stop requests give SOCKET_ERROR_INT; all other failures give
            // ERR_INT.
            if (e instanceof SocketException || e instanceof ReplicationIOException) {
                success = SOCKET_ERROR_INT;
            } else {
                success = ERR_INT;
            }

            // While the chunk stream is open, recvFile reads the ERR_INT written here as a chunk
            // length, leaves its loop and deletes its temporary file. If the stream itself is
            // broken, this write throws out of sendFile.
            if (stage == 0) {
                if (!failureLogged) {
                    log.error(new StringBuffer().append("Error reading file: ").append(local_file_path).append(": ").append(e.getMessage()).toString());
                }
                dos.writeInt(ERR_INT);
            } else {
                if (!failureLogged) {
                    log.error(new StringBuffer().append("Error sending file: ").append(local_file_path).append(": ").append(e.getMessage()).toString());
                }
                //If it is a problem while sending, then we  are already in the middle of sending file data
                // and the header has been sent.
                //Systematically report the error
                dos.writeInt(ERR_INT);
            }
        } //End catch
        finally {
            // helper.completed runs on every path that reaches the data section, and the source
            // stream and any lock are released whatever happened.
            helper.completed();
            try {
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            } catch (Exception ee) {
                //Closing quietly
            }

            if (lock != null) {
                try {
                    LockManagerImpl.getInstance().releaseFileLock(lock);
                } catch (IOException ioe) {
                    log.error(new StringBuffer().append("Failed to unlock file ").append(local_file_path).append(", reason: ").append(ioe.getMessage()).toString());
                    //Nothing to do
                }
            }
        }
        // A dsync file is removed after the attempt, whether the send succeeded or not.
        if (isDsyncFile) {
            f.delete();
        }
        return success;
    } // End of sendFile

    /**
     * Reads one record written by sendFile, in the same field order. Links and directories are
     * handled from the header alone. Regular files are written to TEMP_FILE_CODE plus the name
     * beside the target, and only after END_INT is the old target moved aside, deleted and
     * replaced by rename. Returns the byte count received, OK, ABORT_INT, ERR_INT or
     * SOCKET_ERROR_INT; the last of these ends the session in recvFiles.
     */
    public static long recvFile(SessionBuffer sessionBuffer, Log log, DataInputStream dis, Key secret, boolean remoteForkSupported, boolean tryLock, FileRecvHelper helper)
            throws Exception {

        log.debug("Starting to receive");

        //Variable to keep track of time taken
        long start_ms = System.currentTimeMillis();

        //Check if there is a file to receive or not
        int ok = dis.readInt();
        // A nonzero flag means the sender found no source file, and nothing else of this record is
        // on the stream.
        if (ok != 0) {
            log.debug("No file to be received. Continuing to next...");
            return ABORT_INT;
        }

        // UTF, first byte is length
        String dest_file_name = dis.readUTF();
        // dest_file_name is used as a local path exactly as the sender wrote it.
        helper.setPath(dest_file_name);

        // Read the ACL date
        String aclData = dis.readUTF();

        // Read the timestamp
        long mod = dis.readLong();
        helper.setTransmitedFileModificationDate(mod);

        // Read the file type
        char fileType = dis.readChar();
        boolean isLink = false;
        String linkTarget = null;
        if (fileType == FILE_TYPE_UNIX_HARD_LINK || fileType == FILE_TYPE_UNIX_SOFT_LINK) {
            isLink = true;
            linkTarget = dis.readUTF();
        }

        // Read remaining variables
        boolean isDir = dis.readBoolean();
        boolean is_enc = dis.readBoolean();
        boolean is_zipped = dis.readBoolean();
        final int ZIP_LEVEL = is_zipped ? Deflater.BEST_SPEED : Deflater.NO_COMPRESSION;

        File f = new File(dest_file_name);

        //Process link
        if (isLink) {
            boolean symbolic = (fileType == FILE_TYPE_UNIX_SOFT_LINK);
            String linkTypeStr = symbolic ? "SYMBOLIC" : "HARD";
            // hard link file does not exist yet; defer it
            if ((!symbolic) && (!f.exists())) {
                // A hard link whose path is not present yet is recorded in the helper, and
                // recvFiles creates it after all records of the session have been read. Symbolic
                // links, and hard links whose path exists, are created at once.
                helper.setDifferedLink(linkTarget);
                return OK;
            } else {
                try {
                    // createLink leaves an existing link untouched and does nothing off Unix or
                    // without the POSIX library; in those cases this branch still logs and returns
                    // OK.
                    createLink(dest_file_name, linkTarget, symbolic, aclData, mod);
                    log.info(new StringBuffer().append("Received link ").append(dest_file_name).append(" -> ").append(linkTarget).append(" [").append(linkTypeStr).append("]").toString());
                    return OK;
                } catch (Exception e) {
                    log.debug("", e);
                    log.error(new StringBuffer().append("Failed to receive link ").append(dest_file_name).append(" -> ").append(linkTarget).append(" [").append(linkTypeStr).append("]").toString());
                    return ERR_INT;
                }
            }
        }

        //Process directory
        if (isDir) {
            // An existing directory is reused, and in both cases its timestamp and ACL are set
            // from the header; failing to create it returns ERR_INT.
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    log.error(new StringBuffer().append("Failed to created directory ").append(dest_file_name).toString());
                    return ERR_INT;
                } else {
                    log.info(new StringBuffer().append("Created directory ").append(dest_file_name).toString());
                }
            }
            //Set timestamp and ACL
            try {
                f.setLastModified(mod);
            } catch (Exception e) {
                log.error(new StringBuffer().append("Failed to set Last-Modified timestamp for: ").append(dest_file_name).append(" , reason: ").append(e.getMessage()).toString());
            }
            setAcl(dest_file_name, aclData);
            helper.setDir(true);
            return OK;
        }

        //Else process normal file receipt
        File p = f.getParentFile();
        // Parents are created so that the temporary file can be opened next to the target; the
        // result of mkdirs is not checked.
        if (p != null && (!p.exists())) {
            p.mkdirs();
        }

        // The temporary and side names sit in the target's directory, so the final renames stay
        // within one directory, and leftovers from an earlier attempt are removed first. Example:
        // for docs/a.txt they are docs/$FRPa.txt and docs/$FRPrename_a.txt.
        File ft = new File(p, new StringBuffer().append(TEMP_FILE_CODE).append(f.getName()).toString());
        if (ft.exists()) {
            ft.delete();
        }
        File ft2 = new File(p, new StringBuffer().append(RENAMED_FILE_CODE).append(f.getName()).toString());

        if (ft2.exists()) {
            ft2.delete();
        }

        String tmpFile = ft.getName();

        long total = 0;
        int n = 0;

        //Get Globals object as all tunable parameters are attached
        //to this object
        FRPGlobals globals = FRPGlobals.getInstance();

        int stage = 0; //0 == reading the chunk size
        //1 == reading chunk data and writing it to the new file

        OutputStream bos = null; //Output for new file transaction code

        byte[] buf;
        int k = 0;
        int xn = 0;

        long unzip_time = 0;
        long rx_time = 0;

        long success = 0;

        //Report any error messages
        String errorMessage = "unknown";

        log.debug("In receive loop");
        try {

            // The 32 KB buffer sits below any cipher stream, so decrypted bytes are buffered
            // before they reach the temporary file.
            OutputStream ftos = new BufferedOutputStream(new FileOutputStream(ft), 32768);
            bos = ftos;

            //check decryption
            DataInputStream is = dis;
            // Decryption happens while writing, so the temporary file holds plaintext, which is
            // still compressed when the compression flag is set.
            if (is_enc) {
                Cipher cipher_out = Cipher.getInstance(globals.getCryptAlgo());
                cipher_out.init(Cipher.DECRYPT_MODE, secret);
                ftos = new CipherOutputStream(ftos, cipher_out);
            }

            bos = ftos;

            long start_time;
            start_time = System.currentTimeMillis();
            while (true) {
                stage = 0; // reading while receiving
                // Any length of zero or below ends the loop: END_INT marks success, while ERR_INT
                // from the sender leads to the failure branch in finally.
                n = is.readInt();

                //Check condition to break out of loop
                if (n <= 0)
                    break;

                //Reuse the session buffer instead of allocating on every iteration
                buf = sessionBuffer.getBuffer(n);
                k = 0;
                xn = 0;

                stage = 1; // writing to the new file
                // A socket read may return fewer bytes than asked for, so the loop keeps reading
                // until the whole chunk of n bytes has been copied.
                while (k < n) {
                    xn = is.read(buf, 0, n - k);
                    k += xn;
                    bos.write(buf, 0, xn);
                }

                total += n;
                helper.bytesTransfered(n);
            }
            long start2_time = System.currentTimeMillis();
            rx_time += (start2_time - start_time);

            success = total;

        } //End try
        catch (Exception e) {
            log.debug("", e);
            //If we get an exception here, then a transaction is ongoing
            //set n to any number but not END_INT, because we
            //have not got to that phase yet.
            errorMessage = e.getMessage();
            // A SocketException maps to SOCKET_ERROR_INT, which recvFiles turns into a
            // ReplicationIOException. Everything else gives ERR_INT, and the session goes on with
            // the next file.
            if (e instanceof SocketException) {
                n = SOCKET_ERROR_INT;
            } else {
                n = ERR_INT;
            }
        } //end catch
        finally {
            // Closing flushes the cipher stream's final block into the temporary file, so it must
            // happen before the rename below.
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                    bos = null;
                }
            } catch (Exception ce) {
                //Nothing to do
                log.warn(ce.getMessage());
            }

            // The success path runs only when the sender ended the chunk stream with END_INT, and
            // it returns from inside the finally block.
            if (n == END_INT) {
                log.debug("Updating...");
                //Read Mac file attributes from stream 
                if ((Platform.isOSX() && FRPRuntime.isXAttrEnabled() && remoteForkSupported)) {
                    // The fork and Finder info sections are read back in the sender's layout and
                    // written onto the temporary file before it is renamed into place; -1 means
                    // the sender had none.
                    int resourceSize = dis.readInt();
                    int size = 0;

                    if (resourceSize != (-1)) {
                        //Write flux in file resource
                        OSXResourceOutputStream resourceOutputStream = new OSXResourceOutputStream(ft.getAbsolutePath(), OSXJNIWrapper.XATTR_RESOURCEFORK_NAME);
                        int read = 0, c = 0;
                        // cumul counts bytes across chunks until it equals the advertised size.
                        // Each chunk is itself read in a loop, because a socket read can return
                        // less than size.
                        for (int cumul = 0; cumul != resourceSize;) {
                            read = 0;
                            size = dis.readInt();
                            buf = sessionBuffer.getBuffer(size);
                            while (read != size) {
                                c = dis.read(buf, 0, size - read);
                                read += c;
                                resourceOutputStream.write(buf, c);
                            }
                            cumul += read;
                        }
                    }

                    resourceSize = dis.readInt();
                    if (resourceSize != -1) {
                        //Write the finder info flux in file resource
                        OSXResourceOutputStream finderInfoOutputStream = new OSXResourceOutputStream(ft.getAbsolutePath(), OSXJNIWrapper.XATTR_FINDERINFO_NAME);
                        int read = 0, c = 0;
                        for (int cumul = 0; cumul != resourceSize;) {
                            read = 0;
                            size = dis.readInt();
                            buf = sessionBuffer.getBuffer(size);
                            while (read != size) {
                                c = dis.read(buf, 0, size - read);
                                read += c;
                                finderInfoOutputStream.write(buf, c);
                            }
                            cumul += read;
                        }
                    }
                }

                log.debug("Deleting and renaming");
                // The old target is first renamed to the side name and then deleted. If either
                // step fails, only a warning is logged, and the rename of the new file below then
                // decides the outcome.
                if (f.exists()) {
                    if ((!f.renameTo(ft2)) || (!ft2.delete())) {
                        log.warn(new StringBuffer().append("Cannot delete original file: ").append(f.getName()).toString());
                    }
                }

                // Rename the temporary file to the destination name
                boolean renamed = ft.renameTo(f);
                // A failed rename leaves the temporary file on disk and returns ERR_INT.
                if (!renamed) {
                    log.debug(new StringBuffer().append("Error renaming new file ").append(ft.getAbsolutePath()).append(" to ").append(f.getAbsolutePath()).toString());
                    return ERR_INT;
                } else {
                    log.debug("Renamed");
                }

                //Decompressing

                if (ZIP_LEVEL != Deflater.NO_COMPRESSION) {
                    // The class lock only guards creation of the shared pool; the pool itself then
                    // runs tasks concurrently.
                    synchronized (FileUtils.class) {
                        if (threadPool == null) {
                            threadPool = new DefaultThreadPool(UNCOMPRESS_THREAD_POOL);
                        }
                    }
                    int runnableCount = threadPool.getRunnableCount();
                    log.debug(new StringBuffer().append("Added Decompressing Thread to pool ").append(runnableCount).toString());

                    // Decompress the file in a pooled thread
                    boolean receiveFMAC = false;
                    if (Platform.isOSX() && FRPRuntime.isXAttrEnabled() && remoteForkSupported) {
                        receiveFMAC = true;
                    }
                    // The task gets the destination, timestamp, ACL data and fork flag, and it
                    // runs after recvFile has returned. At that point the target still holds
                    // compressed bytes, and the returned count is the compressed size.
                    UnCompressThread unCompressThread = new UnCompressThread(dest_file_name, mod, aclData, receiveFMAC);
                    threadPool.invokeLater(unCompressThread);

                } else { //No decompression
                    //Set timestamp and ACL
                    try {
                        // Without compression, the timestamp and ACL are applied here directly; a
                        // failure of setLastModified is only logged.
                        f.setLastModified(mod);
                    } catch (Exception e) {
                        log.error(new StringBuffer().append("Failed to set Last-Modified timestamp for: ").append(dest_file_name).append(" , reason: ").append(e.getMessage()).toString());
                    }
                    setAcl(dest_file_name, aclData);

                }

                //Success for the file
                long end_ms = System.currentTimeMillis();
                // time_s holds milliseconds, measured from the start of the call, so it includes
                // reading the header.
                long time_s = end_ms - start_ms;
                log.info(new StringBuffer().append("Received file ").append(dest_file_name).append(": ").append(total).append(" bytes in ").append(time_s).append(
                        " milliseconds ").toString());
                log.debug(new StringBuffer().append("RX time: ").append(rx_time).append(" UnZip time: ").append(unzip_time).toString());
                return success;

            } else {

                //If you get here, you don't have n = END_INT.
                //There is a failing transaction somewhere. The Exception
                //block above took care of setting n

                log.error(new StringBuffer().append("Error receiving file ").append(dest_file_name).append(", reason: ").append(errorMessage).toString());
                // The temporary file is deleted on every failure, and n is returned so that
                // recvFiles can tell socket errors from other failures.
                log.debug(new StringBuffer().append("Err #").append(n).toString());

                //We do not know at what stage the failure occured,
                //so always delete the new file

                boolean deleted = ft.delete();
                if (!deleted) {
                    log.warn(new StringBuffer().append("Cannot delete temporary file: ").append(tmpFile).toString());
                }

                //Let next file go through
                return n;
            }

        } //end finally

    } //End function

    //Applies ACL data received from the remote side
    public static void setAcl(String fileName, String aclData) {
        // "none" is the sender's marker for absent or blank ACL data. Anything else is handed to
        // the platform AclManager, and a failure there only logs a warning, so the file still
        // counts as received.
        if (aclData.equals("none")) {
            return;
        }

        String absolutePath = new File(fileName).getAbsolutePath();

        try {
            AclManager aclManager = AclManagerFactory.getAclManager();
            aclManager.setAclData(fileName, aclData);
        } catch (AclException ae) {
            log.warn(new StringBuffer().append("Failure while setting ACL data for: ").append(absolutePath).append(" , reason: ").append(ae.getMessage()).toString());
        }

    } //end function

    // Loop while sending a list of files
    public static long sendFiles(ReplicationCallback replCallback, SessionBuffer sessionBuffer, Log log, List fileList, DataOutputStream ostream, int throttle, boolean compress,
            Key secret, boolean sendAcl, boolean sendLink, boolean remoteForkSupported, boolean lock) throws ReplicationIOException, Exception {
        // Each element of fileList is a two-string array holding the local path and the remote
        // path. Iteration runs over a copy because entries are removed from the caller's list as
        // they are handled. A SOCKET_ERROR_INT result throws before removal, so the caller's list
        // keeps that file and every file not yet sent.
        long total = 0;
        List tmpFileList = new ArrayList(fileList);
        Iterator i = tmpFileList.iterator();
        // The stop callback is checked before each file; stopping still writes the false end
        // marker below, so the receiver ends its loop.
        while (i.hasNext() && (replCallback == null || !replCallback.shouldStop())) {
            String[] paths = (String[]) i.next();

            // true announces one more record; recvFiles reads this boolean before each call to
            // recvFile.
            ostream.writeBoolean(true);

            FileSendHelper helper = new FileSendHelper(replCallback);

            long result = 0;

            result = FileUtils.sendFile(sessionBuffer, log, paths[0], paths[1], ostream, throttle, compress, secret, sendAcl, sendLink, remoteForkSupported, lock, helper);

            //status monitoring.
            if (result == SOCKET_ERROR_INT) {
                throw new ReplicationIOException();
            }

            fileList.remove(paths);

            // Missing files and non-socket failures are counted as skipped and add nothing to the
            // total.
            if (result < 0) {
                if (replCallback != null) {
                    replCallback.fileSkiped();
                }
                continue;
            }
            total += result;
            if (replCallback != null) {
                replCallback.fileUploaded(paths[0], result, helper.isDir(), helper.getTransmitedFileModificationDate());
            }
        }
        //End of session.
        ostream.writeBoolean(false);
        ostream.flush();

        return total;
    }

    // Loop while receiving a list of files
    public static int recvFiles(ReplicationCallback replCallback, SessionBuffer sessionBuffer, Log log, DataInputStream dis, Key secret, boolean remoteForkSupported, boolean tryLock)
            throws Exception {

        // Loop through files and receive one by one
        int total = 0;
        // Reads records until the sender's false marker or a stop request, adding each
        // non-negative byte count to an int total. Directories and links add 0 but are still
        // reported as downloaded. Deferred hard links are collected and created only after the
        // loop, in the order they were received.
        List differedLinks = new ArrayList();

        boolean hasMoreFiles = true;
        // If a stop request arrives during a session, the remaining records stay unread on the
        // stream.
        while (replCallback == null || !replCallback.shouldStop()) {
            hasMoreFiles = dis.readBoolean();

            //End of session
            if (!hasMoreFiles) {
                break;
            }

            FileRecvHelper helper = new FileRecvHelper(replCallback);

            long totalBytes = FileUtils.recvFile(sessionBuffer, log, dis, secret, remoteForkSupported, tryLock, helper);
            // The helper is kept only when recvFile deferred a hard link for this record.
            if (helper.getDifferedLink() != null)
                differedLinks.add(helper);

            //status monitoring.
            if (totalBytes == SOCKET_ERROR_INT) {
                throw new ReplicationIOException();
            }

            if (totalBytes >= 0) {
                total += totalBytes;
                String localPath = helper.getPath();

                if (replCallback != null) {
                    replCallback.fileDownloaded(localPath, totalBytes, helper.isDir(), helper.getTransmitedFileModificationDate());
                }
            } else {
                if (replCallback != null) {
                    replCallback.fileSkiped();
                }
            }
        }

        for (Iterator i = differedLinks.iterator(); i.hasNext();)
            createDifferedLink(log, (FileRecvHelper) i.next());
        return total;
    }

    //Creates the hard link that recvFile deferred, once the file it names has arrived
    public static void createDifferedLink(Log log, FileRecvHelper helper) {
        // Link errors are logged, not thrown, so one failed link does not stop the others; the ACL
        // and timestamp arguments are passed as null and 0.
        if (helper.getDifferedLink() == null)
            return;
        String link = new StringBuffer().append(helper.getPath()).append(" -> ").append(helper.getDifferedLink()).append(" [HARD]").toString();
        try {
            createLink(helper.getPath(), helper.getDifferedLink(), false, null, 0);
            log.info("Received link " + link);
        } catch (Exception e) {
            log.debug("", e);
            log.error("Failed to receive link " + link);
        }
    }

    // Checks if a file exists and can be read
    public static boolean isReadable(Log log, String file_path) {
        // A missing path produces a warning and fails, and an existing directory always passes;
        // for files the answer is File.canRead.
        File file = new File(file_path);

        if (!file.exists()) {
            log.warn(new StringBuffer().append("readability test failed for: ").append(file_path).toString());
            return false;
        }
        if (file.isDirectory())
            return true; //Directories always readable

        if (!file.canRead()) {
            return false;
        }

        return true;
    }

    // Checks if a file can be written; for writable existing files optionally does a lock test
    public static boolean isWritable(Log log, String filePath) {
        // Three cases: an existing directory is writable without further checks; an existing file
        // must be writable and, when the global lock test is on, also lockable; a missing path is
        // judged by its nearest existing ancestor. Example: for /data/new/x.txt with only /data
        // present, the write permission of /data decides.
        log = (log == null) ? FileUtils.log : log;
        boolean result = false;
        File file = new File(filePath);
        // if the Directory
        if (file.isDirectory()) {
            result = true;
        } else if (file.exists()) {
            // if there is no permission
            if (!file.canWrite()) {
                result = false;
            } else {
                result = true;
                boolean tryLock = FRPGlobals.getInstance().isTestLockOnTarget();
                if (file.exists() && tryLock) {
                    result = testLocked(file);
                }
            }
        } else // if file does not exist
        {
            File parentDir = file.getParentFile();
            // find the nearest existing parent
            while (!parentDir.exists()) {
                parentDir = parentDir.getParentFile();
            }
            if (parentDir.canWrite()) {
                result = true;
            } else {
                result = false;
            }
        }
        return (result);
    }

    /**
     * Locks the file and releases it at once, and any exception in either step yields false. The
     * finally block releases a lock that is still held when the release inside the try did not
     * complete.
     */
    private static boolean testLocked(File file) {
        boolean retVal = true;
        FileLock fileLock = null;
        try {
            LockManager lockManager = LockManagerImpl.getInstance();
            fileLock = lockManager.lockFile(file);
            lockManager.releaseFileLock(fileLock);
            fileLock = null;
        } catch (Exception exception) {
            log.error(exception.getMessage());
            retVal = false;
        } finally {
            if (fileLock != null) {
                LockManager lockManager = LockManagerImpl.getInstance();
                try {
                    lockManager.releaseFileLock(fileLock);
                } catch (IOException e) {
                    log.error(e.getMessage());
                    retVal = false;
                }
            }
        }
        return (retVal);
    }

    // Delete files in the given dir; returns the number of deleted files or -1 on error
    public static int delete_files(File s_f) {
        // Deletes only the non-directory entries directly inside s_f, without recursing. An
        // unlistable or non-directory s_f gives 0, and an exception gives -1. The count goes up
        // for each attempted delete.
        int deleteCount = 0;
        try {
            File[] files = s_f.listFiles();
            if (files == null)
                return deleteCount;
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    files[i].delete();
                    deleteCount++;
                }
            }

        } catch (Exception e) {

            log.error(new StringBuffer().append("Delete failed for files in ").append(s_f.getAbsolutePath()).toString());
            return -1;
        }

        return deleteCount;
    }

    /**
     * Throws JobValidationException when path is null, missing or not a directory. With
     * checkFileList, an empty or unreadable listing raises EmptySourceException, and with
     * checkWritability a directory without write permission is rejected.
     */
    public static void validateReplicationPath(String path, boolean checkFileList, boolean checkWritability) throws JobValidationException {
        String sharex = null;

        if (path == null)
            throw new JobValidationException();

        if (sharex != null) {
            path = new StringBuffer().append(sharex).append('/').append(path).toString();
        }

        File f = new File(path);
        if (!f.exists())
            throw new JobValidationException("Path does not exist");
        if (!f.isDirectory())
            throw new JobValidationException("Path must be a directory");

        //Check list of files
        if (checkFileList) {
            // list() returns null when the directory cannot be read, so lack of access and true
            // emptiness give the same error, which its message reflects.
            String[] list = new File(path).list();
            if ((list == null) || (list != null && list.length == 0)) {
                throw new EmptySourceException("Source folder is empty  - check access permissions");
            }

        }

        if (checkWritability) {
            // check if the path is writable
            if (!f.canWrite()) {
                throw new JobValidationException(new StringBuffer().append("Directory '").append(path).append("' is not writable").toString());
            }
        }
    }

    //Filesys extension
    public static char checkFileType(String path) throws Exception {
        // Symbolic links are tested first, so a path reported as both kinds is typed as a soft
        // link. Off Unix, or without the native POSIX library, every path reports as regular.
        // Exceptions from FileStatus propagate, and the callers in this class catch them and keep
        // their default.
        char fileType = FILE_TYPE_REGULAR;
        //Only Unix files support file types
        if (Platform.isUnix() && NativeLibLoader.isPosixLibLoaded()) {
            FileStatus fileStatus = new FileStatus(path);
            if (fileStatus.isSymlink()) {
                fileType = FILE_TYPE_UNIX_SOFT_LINK;
            } else if (fileStatus.isHardlink()) {
                fileType = FILE_TYPE_UNIX_HARD_LINK;
            }
        }
        return fileType;
    }

    //File sys extension
    public static String readLink(String path) throws Exception {
        // Returns null unless running on Unix with the POSIX library loaded.
        String linkTarget = null;
        //Only Unix files support file types
        if (Platform.isUnix() && NativeLibLoader.isPosixLibLoaded()) {
            net.almevan.posix.File posixFile = new net.almevan.posix.File(path);
            linkTarget = posixFile.readlink();
        }
        return linkTarget;
    }

    /**
     * An existing link at linkName is never replaced, and an error while probing for it is taken
     * to mean that no link exists. The link is created by calling link on the target's POSIX file
     * object, with linkName as the new name.
     */
    public static void createLink(String linkName, String linkTraget, boolean symbolic, String aclData, long modificationDate) throws Exception {
        //Only Unix files support file types
        if (Platform.isUnix() && NativeLibLoader.isPosixLibLoaded()) {
            //  First check whether the link already exists
            try {
                net.almevan.posix.File posixLinkFile = new net.almevan.posix.File(linkName);
                String existLink = posixLinkFile.readlink();
                // never changes existing link.
                if (existLink != null) {
                    return;
                }
            } catch (Exception e) {
            }

            net.almevan.posix.File posixFile = new net.almevan.posix.File(linkTraget);
            posixFile.link(linkName, symbolic);
        }
    }

    /**
     * The returned stream replaces the file stream in sendFile, so each read yields bytes produced
     * by the deflater stream that the factory builds, instead of raw file bytes.
     */
    private static InputStream engineCompress(InputStream in) throws IOException {
        IOStreamEngine engine = new IOStreamEngine(in, new DeflaterOutputStreamFactory());
        return new OutputEngineInputStream(engine);
    }
}
