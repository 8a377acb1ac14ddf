package edu.cmu.oli.content.tools.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Helpers shared by the package and organization builders: the rules for identifiers and
 * versions, and adding files to the distributable ZIP files.
 */
public final class ContentBuildUtils {

    /**
     * An identifier starts with a letter or an underscore, followed by letters, digits,
     * underscores, hyphens or dots.
     */
    private static final Pattern _IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

    /**
     * A version is letters, digits, underscores, hyphens or dots, for example "1.0" or
     * "1.0-dev".
     */
    private static final Pattern _VERSION = Pattern.compile("[A-Za-z0-9_.\\-]+");

    /**
     * The name of the console appender that the builders add to the root logger.
     */
    private static final String _CONSOLE = "BuilderConsole";

    /**
     * Private constructor prevents object instantiation.
     */
    private ContentBuildUtils() {
    }

    /**
     * @param id the identifier to check.
     * @return {@code true} if {@code id} is a valid identifier; {@code false} if it is not or
     *         is {@code null}.
     */
    public static boolean isValidIdentifier(String id) {
        // matches() needs the whole string to fit: "intro_1.2" and "_a-b" are valid, while
        // "1intro", "a b" and "" are not.
        return (id != null) && _IDENTIFIER.matcher(id).matches();
    }

    /**
     * @param version the version to check.
     * @return {@code true} if {@code version} is a valid version; {@code false} if it is not
     *         or is {@code null}.
     */
    public static boolean isValidVersion(String version) {
        // At least one character is required, so "" is invalid. "1.0 beta" is invalid because of
        // the space.
        return (version != null) && _VERSION.matcher(version).matches();
    }

    /**
     * Adds the specified file to the ZIP stream as an entry named by its href.
     *
     * @param file the local file.
     * @param href the name of the entry, relative to the ZIP root.
     * @param zos the ZIP stream.
     * @throws NullPointerException if any argument is {@code null}.
     * @throws IOException if the file cannot be read or the entry cannot be written.
     */
    public static void addFileToZIP(File file, String href, ZipOutputStream zos)
            throws IOException {
        if (file == null) {
            throw new NullPointerException("'file' cannot be null");
        }
        if (href == null) {
            throw new NullPointerException("'href' cannot be null");
        }
        if (zos == null) {
            throw new NullPointerException("'zos' cannot be null");
        }

        // The href is used as given as the entry name. ZipOutputStream rejects a second entry with
        // the same name with a ZipException.
        ZipEntry entry = new ZipEntry(href);
        // The entry keeps the file's modification time rather than the time of the build.
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);
        InputStream is = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            // read may return fewer bytes than the buffer holds. Only -1 marks the end, so each
            // write uses n.
            while ((n = is.read(buf)) != -1) {
                zos.write(buf, 0, n);
            }
        } finally {
            // The input is closed even when a write fails. The entry is closed only after the
            // whole file is copied.
            is.close();
        }
        zos.closeEntry();
    }

    /**
     * Adds the builders' console appender to the root logger, unless a build earlier in this
     * process has added it, so repeated builds do not repeat each log line.
     *
     * @param root the root logger.
     */
    public static void addConsoleAppender(Logger root) {
        // Found by name, so repeated calls in one process add the appender only once.
        if (root.getAppender(_CONSOLE) == null) {
            // %-5p pads the level to five characters, giving lines such as "INFO  [logger name]
            // message".
            ConsoleAppender appender = new ConsoleAppender(new PatternLayout("%-5p [%c] %m%n"));
            appender.setName(_CONSOLE);
            root.addAppender(appender);
        }
    }
}
