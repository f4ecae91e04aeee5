/*
 * Appends timestamped debug messages to two files per tag under ./logs: a short file where each
 * entry is cut to fileShortLenght characters and kept on one line, and a long file with the full
 * text. info, trace and logFileInfo all go through executeLog, which checks the on flag and then
 * calls writeAppend. After each append, writeAppend calls truncateLogIfTooLarge to keep the file
 * near fileMaxSize. All state is static and shared by every caller, and I/O failures are caught
 * and reported to a log4j logger instead of being thrown.
 */
package es.seltedor.cofag.api.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 *
 * ApiLogger. This is a very simplified logger to create debug files in
 * ./logs/debug_short.%logTag%.log and ./logs/debug_long.%logTag%.log
 *
 */
public class ApiLogger {
    /**
     * When false, executeLog returns at once, so nothing reaches the files or log4j.
     */
    static boolean on = true;
    /**
     * Character limit for a short-file entry, counted with the timestamp prefix included.
     */
    static int fileShortLenght = 200;
    /**
     * Size checked after every append; above it the file is rewritten keeping only its last
     * quarter.
     */
    static int fileMaxSize = 1000000;
    
    /**
     * Receives the echo of each short entry and every I/O failure message.
     */
    static Logger loggerExceptions = Logger.getLogger(ApiLogger.class);
    
    // ApiLogger logTags ----------------
    public static String T_1850 = "T_1850_867857";
    public static String T_1860 = "T_1860_875869";
    public static String T_IN_OUT = "T_IN_OUT";
    public static String T_EXCEPTION = "T_EXCEPTION";
    public static String T_MULTISERVERTHREAD = "T_MULTISERVERTHREAD";
    
    /**
     * SimpleDateFormat is not thread-safe, so getDatetime locks on this instance.
     */
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    public static void setOn(boolean booleanOn) {
        on = booleanOn;
    }
    
    /**
     * Only read at the next append; the value is not checked.
     */
    public static void setMaxSixe(int maxSize) {
        fileMaxSize = maxSize;
    }
    
    /**
     * 
     * @param logTag without suffix and prefix
     */
    public static String readShortLog(String logTag) {
        return readFile(getFilenameShort(logTag));
    }
    
    public static void info (Object message, String logTag) {
        executeLog(message, logTag);
    }
    
    public static void trace (Object message, String logTag) {
        // customStackTrace(5) lists trace itself and up to four callers above it.
        executeLog(message + " :: " + "Backtrace:\n"+customStackTrace(5), logTag);
    }
    
    public static void logFileInfo (String filepath, String logTag) {
        String msg = "Anayze filepath:" + filepath + ": ";
        File myFile = new File(filepath);
 
        msg += " AbsPath:"+myFile.getAbsolutePath();
        msg += " Length:" + myFile.length();
        msg += " R:" + myFile.canRead();
        msg += " W:" + myFile.canWrite();
 
        executeLog(msg + "\n", logTag);
    }
    
    public static void deleteLog(String logTag) {
        deleteFileIfExists(getFilenameShort(logTag));
        deleteFileIfExists(getFilenameLong(logTag));
    }
    
    /* ---------------------------- AUX ----------------------------- */
    
    public static String getFilenameShort (String logTag) {
        return "./logs/debug_short." + logTag + ".log";
    }
    
    private static String getFilenameLong (String logTag) {
        return "./logs/debug_long." + logTag + ".log";
    }
    
    
    private static void executeLog(Object message, String logTag) {
        if(! on) {
            return;
        }
        
        String dt = getDatetime();
        String msgFull = dt + " " + message.toString();
        // Example: a 250-character full message keeps its first 200 characters and gets "
        // [50+...]" appended.
        String msgCut = msgFull.length() > fileShortLenght 
                ? cutStrToLen(msgFull.toString(), fileShortLenght) + " [" + (msgFull.length()-fileShortLenght) + "+...]" 
                : msgFull;
        
        // Strips line breaks so each short entry stays on one line; the long file keeps them.
        msgCut = msgCut.replaceAll("(\n|\r)", "");
        
        try {
            writeAppend(msgCut + "\n", getFilenameShort(logTag));
            writeAppend(msgFull + "\n", getFilenameLong(logTag));
        } catch (Exception e) {
            logException("1: " + e.getMessage());
            System.err.println(e.getMessage());
        }
        
        // Writes log file message also to logger activity "ApiLogger.class"
        loggerExceptions.debug("API-LOGGER-OK " + msgCut);
    }
    
    private static void deleteFileIfExists(String filepath) {
        try {
            Files.deleteIfExists(Paths.get(filepath));
        } catch (Exception e) {
            logException("2: " + e.getMessage());
        }
    }
    
    private static void writeAppend(String data, String filepath) {
        try {
            // CREATE with APPEND makes the file if it is absent. A missing ./logs directory makes
            // this throw, which is caught below.
            Files.write(Paths.get(filepath), data.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // After write, truncate file if need
            truncateLogIfTooLarge(filepath);
        } catch (Exception e) {
            logException("3: " + e.getMessage());
        }
    }
    
    private static void truncateLogIfTooLarge(String filename) {
        try {
            File file = new File(filename);
            if (file.length() > fileMaxSize) {
                // Example: with the default 1000000, the last 250000 characters of the decoded
                // text are kept, counted as chars rather than bytes.
                int bytesNotRemoved = fileMaxSize/4;
                // The new content is a "Truncated" line with the time, then "... " before the kept
                // tail.
                String txt = "Truncated " + getDatetime() + "\n... " + cutStrToTail(readFile(filename), bytesNotRemoved);

                writeTruncate(txt, filename);
            }
        } catch (Exception e) {
            logException("4: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private static void writeTruncate(String data, String filepath) {
        try {
            Files.write(Paths.get(filepath), data.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            logException("5: " + e.getMessage());
        }
    }
    
    private static String readFile(String filename) {
        try {
            // Returns an empty string on any read failure, so truncation would then leave only the
            // header.
            return new String(Files.readAllBytes(Paths.get(filename)));
        } catch (Exception e) {
            logException("6: " + e.getMessage());
            return "";
        }
    }
    
    private static String customStackTrace(int depth)
    {
        String txt = "";
        try {
            // The exception is thrown and caught only to capture the current call stack.
            throw new Exception("");
        } catch (Exception e)
        {
            StackTraceElement[] elements = e.getStackTrace();
            int iRow = -1;
            for (StackTraceElement item : elements)
            {
                // Row 0 is customStackTrace itself, so it is skipped.
                if (++iRow == 0)
                {
                    continue;
                }
                if (iRow > depth)
                {
                    return txt;
                }
                
                // A frame with no file name ends the listing early.
                if (item.getFileName() == null)
                {
                    return txt;
                }
                
                txt +=
                        "\t" + iRow +
                        ": Called " + item.getMethodName() + "() in " +
                        item.getFileName()+ " ["+item.getLineNumber() +"]"
                        + "\n";
            }
        }
        return txt;
    }
    
    private static String getDatetime() {
        synchronized (df) {
            return df.format(new Date());
        }
    }
    
    private static String cutStrToLen(String text, int length) {
        if (text.length() <= length) {
            return text;
        }
        
        return text.substring(0, length);
    }
    
    private static String cutStrToTail(String text, int length) {
        if (text.length() <= length) {
            return text;
        }
        
        // Example: text "abcdef" with length 2 returns "ef".
        return text.substring(text.length()-length);
    }
    
    private static void logException(String msg) {
        // Writes log file message also to logger activity "ApiLogger.class"
        loggerExceptions.debug("API-LOGGER-ISSUE " + msg);
    }
    
}
