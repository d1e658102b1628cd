package oracle.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PreupgradeDriver {

    // UTF-8
    private static Charset charset = Charset.forName("UTF-8");

    /**
     * Malformed or unmappable bytes are replaced with U+FFFD instead of raising an exception, so
     * grep can still scan a log that holds stray non-UTF-8 bytes. decode(ByteBuffer) resets this
     * decoder on each call, so one shared instance serves every file in turn.
     */
    private static CharsetDecoder decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith("\uFFFD");

    /**
     * Multiline mode makes ^ and $ match at every line break, so each find() yields one line
     * without its terminator; grep walks a decoded log with it one line at a time.
     */
    private static Pattern linePattern = Pattern.compile("(?m)^.*$");
    /**
     * Null until compile runs; grep(File, CharBuffer, String) dereferences it, so fileGrep always
     * calls compile before scanning any file. Compiled case-insensitive.
     */
    private static Pattern pattern; // "cannot|> error|ora\\-"

    // CONSTANTS
    public final String defaultOutputType = "TEXT";
    /**
     * Null means getPreupgradeLogDirectory builds the path itself from the server's ORACLE_BASE,
     * or ORACLE_HOME when that is empty, plus cfgtoollogs/<db_unique_name>/preupgrade.
     */
    public final String defaultOutputDir = null; // Indicates default
    public final String defaultOutputDest = "FILE";
    
    // Driver-wide PDB processing related info

    // Container currently being processed
    String currentPdb = "";
    // Quote character placed around container lists on the command line
    String delim = OS.contains("win") ? "\"" : "'";
    // Current DB status and open mode, to check what preupdate can be executed on
    String dbStatus = null;
    /**
     * Trimmed STATUS from v$instance, for example OPEN or OPEN MIGRATE; it is compared with
     * equals, so the trimming of the sqlplus line break matters.
     */
    String dbOpenMigrate = null;
    String[] dbStatusQuery = new String[2];
    // List of containers in cdb$root which are obtained from v$container. For those
    // pdb which are not open a message is printed in the report
    List<String> pdbsToExec = new ArrayList<String>();
    // List that store pdbs which are in read only status or
    // pdb$seed in cdb in read only with read write 12.2 db
    List<String> pdbsInReadOnly = new ArrayList<String>();

    // Field indicates whether the current target is a CDB.
    // Possible values are YES and NO
    private String isCdb = "NO";

    // Indicate version of the current target
    private boolean is11Ver = false;
    /**
     * True for any major version of 12 or above; it gates the v$database CDB query, so older
     * targets keep isCdb at NO.
     */
    private boolean is12Ver = false;
    // Indicate number of PDBS reported by V$CONTAINERS
    private int numPdbs = 0;
    // Stores the final output directory in case user wants to check fixup files
    // or reports
    private String finalOutputDir = null;
    // Tells preupgrade to only laod the dbms_preup package, but not to
    // run anything else
    private boolean loadOnly = false;
    private boolean logStdByResult = false;
    // User name and password for authentication
    private String user = null;
    private String oraVer = "";
	private String password = null;
    // object to handle fixups script for PDBs
    private File[] preupgrade_fixups = new File[0];

    // File name of the preupgrade package
    public final String PREUPGRADE_PACKAGE_NAME = "preupgrade_package.sql";

    // File name of the preupgrade sql script
    public final String PREUPGRADE_SQL_FILE_NAME = "preupgrade_driver.sql";

    // File name of the pre-upgrade recommended fixups
    public final String PREUPGRADE_CDB_PRE_FIXUPS_FILENAME = "preupgrade_fixups";

    // File name of the post-upgrade recommended fixups
    public final String PREUPGRADE_CDB_POST_FIXUPS_FILENAME = "postupgrade_fixups";

    // Logfile name prefix
    public final String PREUPGRADE_LOGFILE_NAME_PREFIX = "preupgrade";

    // XML file name prefix
    public final String PREUPGRADE_XMLFILE_NAME_PREFIX = "upgrade";

    // The log directory for preupgrade - static in order to make preupgrade_messages.properties file available to EVERY PreupgradeDriver instance
    public static String preupgradeLogDirectory;

    // File name of the preupgrade messages bundle
    public static final String PREUPGRADE_MESSAGES_PROPERTIES_NAME = "preupgrade_messages.properties";

    // Properties file with preupgrade message strings
    public static Properties preupgradeMessages = new Properties();

    /**
     * Set once the properties file has loaded, so message_t_to_text reads the file only on its
     * first successful call. Static, so all instances share it, like the messages themselves.
     */
    public static boolean preupgradeMessagesFileLoaded = false;
    
    // Replacment token which wrappes each substituion variable
    public static final String C_SUBSTITUTION_DELIMITER = "%%";

    // Lower-case operating system name
    public static String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Lower-cased JVM architecture; on s390x, grep copies the mapped file into a heap array before
     * decoding instead of decoding the mapped buffer directly.
     */
    public static String OSARC = System.getProperty("os.arch").toLowerCase();
    
    /**
     * Filled from -p or the masked prompt; runPreupgrade puts it into the connection string, and
     * doCommand writes it to catcon.pl's stdin whenever a user is set.
     */
    protected String passwd = "";

    // Oracle SID, in case not set in the environment
    private String oracle_SID;
    
    /**
     * First line of the db_unique_name query output; it names the cfgtoollogs subdirectory and the
     * -b log base names shown by howToRunMessage.
     */
    private String dbUniqueName = null;
    // Object related to the folder with the fixups preupgrade 
    private File folder = null;

    String oracle_base = null;

    /**
     * First two characters of the version parsed as an int, for example 19 from 19.0.0.0.0 and 11
     * from 11.2.0.4.0.
     */
    private int oraVersion;

    /**
     * Set only by -oh or by execCatCon's server lookup. While empty, sqlplus is found through PATH
     * and executeProcessBuilder falls back to the ORACLE_HOME environment variable.
     */
    private String oracle_home = null;
    Runtime runtime = null;

    /**
     * Appended to every incomplete or unrecognized argument error, and printed first by printHelp.
     */
    String usage = "Parameters to this program are:\n"
            + "[TERMINAL|FILE] [TEXT|XML] [DIR <dirname> | -DIR <dirname>]\n"
            + "[-c <whitelistOfPdbs>] [-C <blacklistOfPdbs]\n[-u <username>] [-p <password>]\n[-exec|-loadonly]\n[-oh <oracle_home>] [-sid <oracle_sid>] [-help]";

    String sqlplusErrorStreamDelimiter = "ERROR:";

    /**
     * Upper-case TEXT or XML; it picks the log versus XML file names in buildLogName and the
     * combined-file name, and decides whether mergeFiles wraps the output in a root element.
     */
    private String outputType;
    private String outputDir;
    /**
     * Upper-case TERMINAL or FILE; TERMINAL additionally copies the combined file to stdout after
     * it is written.
     */
    private String outputDest;
    /**
     * Raw sqlplus output of the version query, so it still carries the trailing line break;
     * callers only take fixed-length prefixes of it.
     */
    private String version;

    /**
     * Set to the log directory just before execCatCon runs; execCatCon receives it and builds the
     * directory-object statement from it.
     */
    private String preupgrade_dir;

    /**
     * Full paths of the per-container log or XML files, added in processing order; mergeFiles
     * concatenates them in exactly this order into the combined file.
     */
    List<String> fileList = new ArrayList<String>();

    /**
     * Turned on by a DEBUG argument in any letter case.
     */
    boolean debug = false;
    /**
     * Set by -DBUA; when true, runPreupgrade skips the closing summary and the fixup instructions.
     */
    boolean dbua = false;

    // Used to print extra information
    public void debug(String outputString) {

        // Also called from the stream-consumer threads, so debug lines from stdout and stderr of a
        // child can interleave with each other.
        if (debug) {

            System.out.println(outputString);
        }
    }
    
    
    public String getFinalOutputDir() {
        return finalOutputDir;
    }

    public void setFinalOutputDir(String finalOutputDir) {
        this.finalOutputDir = finalOutputDir;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getOracle_home() {
        return oracle_home;
    }

    public void setOracle_home(String oracle_home) {
        this.oracle_home = oracle_home;
    }

    public String getPreupgrade_dir() {
        return preupgrade_dir;
    }

    public void setPreupgrade_dir(String preupgrade_dir) {
        this.preupgrade_dir = preupgrade_dir;
    }

    public String getOracle_SID() {
        return oracle_SID;
    }

    public void setOracle_SID(String oracle_SID) {
        this.oracle_SID = oracle_SID;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public String getOutputDest() {
        return outputDest;
    }

    public void setOutputDest(String outputDest) {
        this.outputDest = outputDest;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A thread that drains one child-process stream to EOF, appending each line to a shared
     * StringBuffer (whose appends are synchronized). Draining stdout and stderr on separate
     * threads keeps a full pipe buffer from blocking the child while the parent waits.
     */
    class InputStreamConsumer extends Thread {

        InputStream inputStream;
        StringBuffer outputBuffer;

        InputStreamConsumer(InputStream inputStream, StringBuffer outputBuffer) {
            this.inputStream = inputStream;
            this.outputBuffer = outputBuffer;
        }

        /**
         * EOF arrives when the child closes the stream, normally at its exit. Every line gets a
         * single '\n' whatever terminator it had, so CRLF output reaches callers as LF-terminated
         * lines.
         */
        public void run() {
            try {
                String line = null;
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                while ((line = bufferedReader.readLine()) != null) {
                    outputBuffer.append(line).append('\n');
                    debug(line);
                }
            } catch (IOException ex) {
                // An unchecked exception here ends only this consumer thread; the thread that
                // joins it does not receive the exception and carries on with whatever was
                // buffered.
                throw new RuntimeException("ERROR", ex);
            }
        }

        public StringBuffer synchronousRead(InputStream inputStream) throws InterruptedException {
            InputStreamConsumer inputStreamConsumer =
                    new InputStreamConsumer(inputStream, new StringBuffer());
            inputStreamConsumer.start();
            return outputBuffer;
        }

        /**
         * Starts a fresh consumer on the given stream and buffer and returns it for join; the
         * receiver is never started itself, so callers create one consumer just to call this.
         */
        public Thread asynchronousRead(InputStream inputStream,
                StringBuffer outputBuffer) throws InterruptedException {
            InputStreamConsumer inputStreamConsumer =
                    new InputStreamConsumer(inputStream, outputBuffer);
            inputStreamConsumer.start();
            return inputStreamConsumer;
        }
    }

    // Print message while masking user input
    static class EraserThread implements Runnable {

        /**
         * Volatile so the flag written by the reading thread is seen by the masking loop without
         * other synchronization.
         */
        private volatile boolean stop;

        public EraserThread(String prompt) {
            System.out.print(prompt);
        }

        public void run() {
            stop = false;
            while (!stop) {
                // \010 is backspace, so each pass erases the last echoed character and prints an
                // asterisk in its place; the 1 ms sleep below sets the pace.
                System.out.print("\010*");

                try {
                    Thread.sleep(1);
                } catch (InterruptedException ie) {
                    throw new RuntimeException("ERROR - " + ie.getMessage());
                }

            }
        }

        public void stopMasking() {
            stop = true;
        }
    }

    // Preup exception
    static class PreupException extends Exception {

        public PreupException(String msg) {

            super(msg);
        }
    }

// Asks user for password
    public static String readPassword(String prompt) throws PreupException {
        // The masking thread starts before the read and is stopped on both the success and the
        // failure path, so it never keeps printing after this method returns.
        EraserThread et = new EraserThread(prompt);
        Thread mask = new Thread(et);
        mask.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String password = "";
        try {
            // At end of input readLine returns null; runPreupgrade's trim then fails and it
            // reports that the password could not be set.
            password = in.readLine();
        } catch (java.io.IOException ioe) {
            et.stopMasking();
            throw new PreupException("ERROR - " + ioe.getMessage());
        }

        et.stopMasking();
        return password;
    }

//
// Function name: hasChars
// Description  : If argument is neither null or empty string, return true
//
    static boolean hasChars(String x) {

        // Whitespace counts as content: "  " returns true, and only null and the empty string
        // return false.
        return (x != null) && !(x.equals(""));
    } // hasChars

//
// Function name: extractJar
// Description  : Extract all files in the specified jarfile into the specified
//                directory, keeping their relative paths.  META-INF entries and
//                the Preupgrade source and class files are skipped.
//
    public void extractJar(String jarFileName,
            String rootOutputDirectoryString)
            throws PreupException {

        // The target must already exist; getPreupgradeLogDirectory creates it before runPreupgrade
        // calls this method.
        if (!new File(rootOutputDirectoryString).exists()) {
            throw new PreupException("ERROR - Target directory for jar file "
                    + "extraction "
                    + rootOutputDirectoryString + " does not exist.");
        }

        JarInputStream jarInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        PrintWriter outputFileWriter = null;

        File jarFileAsFile = new File(jarFileName);

        try {
            FileInputStream fileInputStream = new FileInputStream(jarFileAsFile);
            jarInputStream = new JarInputStream(fileInputStream);
        } catch (java.io.FileNotFoundException e) {
            throw new PreupException(
                    "ERROR - Cannot find jar file containing " + "preupgrade files at " + jarFileName);
        } catch (java.io.IOException e) {
            throw new PreupException(
                    "ERROR - Cannot read from jar file " + jarFileName);
        }

        try {
            //
            // Walk through the entire jarfile, extracting each
            // entry until all entries are exhausted.
            //
            JarEntry thisJarEntry;
            // getNextJarEntry positions the stream at the start of that entry's data, and reads
            // from jarInputStream hit EOF at the entry's end until the next call, so each entry is
            // read separately from the one stream.
            while ((thisJarEntry = jarInputStream.getNextJarEntry()) != null) {

                String jarEntryName = thisJarEntry.getName();


                //
                // Skip back into the top of the loop for entries we don't care
                // about.
                //
                if (jarEntryName.startsWith("META-INF")
                        || jarEntryName.endsWith("Preupgrade.java")
                        || jarEntryName.endsWith("Preupgrade.class")) {
                    continue;
                }

                //
                // Build the full path for the output file, if one is required.
                //
                String fullOutputFilePath =
                        rootOutputDirectoryString
                        + File.separator
                        + jarEntryName;

                //
                // If the jarfile entry is a directory instead of a file, then
                // create the corresponding directory on the file system instead
                // of creating an output file.
                //
                if (thisJarEntry.isDirectory()) {
                    File dirToCreate = new File(fullOutputFilePath);
                    // mkdirs returns false when the directory already exists, which is no error:
                    // a rerun into the same output directory finds the jar's directories there.
                    boolean createdDir = dirToCreate.mkdirs();
                    if (!createdDir && !dirToCreate.isDirectory()) {
                        throw new PreupException(
                                "ERROR - Unable to create directory "
                                + dirToCreate.toString() + " while extracting from jarfile "
                                + jarFileName);
                    }
                    continue;
                }

                //
                // Proceed with writing out this jarfile entry to its output
                // file.
                //
                debug("Extracting from " + jarFileAsFile.getName()
                        + " creating " + fullOutputFilePath);

                // Jars need not hold a separate directory entry for every parent, so parent
                // directories are created on demand. A false mkdirs is fatal here because exists()
                // was false just before.
                File thisJarEntrysParentDir = (new File(fullOutputFilePath)).getParentFile();
                if ((thisJarEntrysParentDir != null)
                        && !thisJarEntrysParentDir.exists()) {
                    boolean createdDir = thisJarEntrysParentDir.mkdirs();
                    if (!createdDir) {
                        throw new PreupException(
                                "ERROR - Unable to create directory "
                                + thisJarEntrysParentDir.toString() + " while extracting from jarfile " + jarFileName);
                    }
                }
                //
                //
                // Create thisJarEntry's file as specified by fullOutputFilePath
                // parameter.
                //
                try {
                    // ISO-8859-1 maps every byte to exactly one char and back, so the entry's
                    // bytes pass through unchanged except line endings: readLine and println turn
                    // them into the platform separator and add one after the last line even when
                    // the entry had none.
                    outputFileWriter = new PrintWriter(new OutputStreamWriter(new
                            FileOutputStream(fullOutputFilePath), "ISO-8859-1"));
                } catch (java.io.IOException e) {
                    throw new PreupException(
                            "ERROR - Unable to open output file " + fullOutputFilePath
                            + " while extracting from jarfile " + jarFileName);
                }

                //
                // Transfer all of the content from thisJarEntry into
                // outputFileWriter.
                //
                inputStreamReader = new InputStreamReader(jarInputStream, "ISO-8859-1");
                bufferedReader = new BufferedReader(inputStreamReader);
                try {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        outputFileWriter.println(line);
                    }
                } catch (java.io.IOException e) {
                    throw new PreupException(
                            "ERROR - Unable to read from jarfile " + jarFileName
                            + " while processing file " + jarEntryName + " that lives in that jarfile.");
                }

                // Closing flushes this entry's file; the variable is reset so the finally block
                // only closes a writer left open by an exception part way through an entry.
                outputFileWriter.close();
                outputFileWriter = null;
            } // while
        } catch (java.io.IOException e) {
            throw new PreupException(
                    "ERROR - IOException while in the middle of reading " + jarFileName);
        } finally {
            if (outputFileWriter != null) {
                outputFileWriter.close();
            }

            // Closing either reader also closes the jar stream beneath it; close errors are
            // ignored because the extraction result is already settled.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (java.io.IOException e) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (java.io.IOException e) {
                }
            }
        }
    } // extractJar

    //
// Function name: getJarContainingThisClass()
// Description  : Locate the jarfile which contains this class.
//
    public String getJarContainingThisClass()
            throws PreupException {

        //
        // Create a java.security.CodeSource object for PreupgradeDriver.class
        //
        CodeSource src = PreupgradeDriver.class.getProtectionDomain().getCodeSource();
        // The code source can be null, for example for classes loaded without a location, in which
        // case there is no jar to extract from.
        if (src == null) {
            throw new PreupException(
                    "ERROR - The preupgrade utility must be run from within its JAR file which must be "
                    + "accessible to the file system.");
        }

        //
        // Get the "url" which points to the jarfile that is this jarfile (the one from whose
        // Jar file this class was loaded).  Throw an exception if we can't find it.
        //
        URL myJar = src.getLocation();
        if (myJar == null) {
            throw new PreupException(
                    "ERROR - The preupgrade utility must be run from within its JAR file which must be "
                    + "accessible to the file system.");
        }

        //
        // Throw an exception if the URL isn't of protocol "file".
        //
        if (!myJar.getProtocol().equals("file")) {
            // Only file: URLs can be turned into a File path for the existence and directory
            // checks below.
            throw new PreupException(
                    "ERROR - Cannot access " + myJar.toString() + " via file system.  The preupgrade utility must "
                    + "be run from within its JAR file which must be accessible to the file system.");
        }

        //
        // Check for the existence of the file whose path is represented by myjar.  This proves
        // we can get to it via the file system.  Also ensure that it is not a directory.
        //
        String classpathEntryForThisClass = myJar.getPath();
        File classpathFile = new File(classpathEntryForThisClass);
        if (!classpathFile.exists()) {
            throw new PreupException(
                    "ERROR - Cannot access the preupgrade's containing jar file: "
                    + classpathEntryForThisClass);
        }
        // A directory means the class was loaded from unpacked classes rather than a jar, and
        // extractJar needs a real jar file to walk.
        if (classpathFile.isDirectory()) {
            throw new PreupException(

                    "ERROR - The preupgrade utility's main driver class, "
                    + PreupgradeDriver.class.getName() + ", must execute from "
                    + "within its containing JAR file.  Doing so, enables it to "
                    + "assure the use of the proper versions of all of its associated files "
                    + "contained therein.");
        }

        //
        // If we got here, we have the jarfile.  Return it.
        //
        return classpathEntryForThisClass;
    } // getJarContainingThisClass

    //
// Function name: getPreupgradeLogDirectory()
// Description  : Answer the directory into which the tool and preupgrade.jar
//                will extract its files.  If "-DIR <dirname>" is coded on the
//                command line, use <dirname> for this.
public String getPreupgradeLogDirectory(String commandLineOutputDir, String connString)
            throws PreupException {

        // A read-only non-CDB reuses the path of its existing PREUPGRADE_DIR object, because
        // nothing can be created in the database. Every other case takes the DIR argument or
        // builds a default path, and for a CDB first drops any root PREUPGRADE_DIR so it can be
        // created again.
        String preupgradeWorkfilesDirectory = null;

        //If database is in read only and its a not cdb
        if ((dbStatus.contains("READ ONLY")) && (isCdb.contains("NO"))) {

            // Queries PDB to determine if dir exists and/or extract path is valid

            String queryRODir = sqlplusCommand("select directory_path from dba_directories "
                    + "where directory_name='PREUPGRADE_DIR';",
                    null, connString, false).trim();

            // The query runs with headings and feedback off, so a missing directory object
            // produces empty output, which the check below treats as absence.
            debug("Read Only Dir:\n" + queryRODir);

            // If the result string is empty, the specified output directory does not exist
            // and this exception is thrown

            if (queryRODir.equals("")) {
                throw new PreupException("ERROR - In order to run the preupgrade on a read only "
                        + "database like this one, the PREUPGRADE_DIR directory object "
                        + "must be created prior to setting the database read only.");

            } else {
                // sqlplus ends its output with a line break, and on Windows a carriage return as
                // well; both are stripped so the value is a bare path.
                preupgradeWorkfilesDirectory = queryRODir.replaceAll("\\n", "").replaceAll("\\r", "").trim();
            }

        } else {


            //Get db_unique_name
            String queryResult = sqlplusCommand("select value from v$parameter "
                    + "where name='db_unique_name';", null, connString, false);

            // Output that begins with the statement's own text carries no value, so that text is
            // raised as the error message.
            if (queryResult.startsWith("select value from")) {

                throw new PreupException(queryResult);
            }

            String rootDirPath = "";
            // isCdb holds the raw YES or NO output of the v$database query, including its line
            // break, so it is tested with contains rather than equals.
            if (isCdb.contains("YES")) {

                //Delete existing preupgrade_dir before creation
                rootDirPath = sqlplusCommand("select directory_path from dba_directories "
                        + "where directory_name='PREUPGRADE_DIR';",
                        "CDB$ROOT", connString, false).trim();

                // Drop the directory only if the database is not read only
                if (hasChars(rootDirPath) && !dbStatus.contains("READ ONLY")) {

                    // The drop runs in CDB$ROOT only when a path was returned and the database is
                    // writable; the directory is created again later for each container.
                    sqlplusCommand("drop directory PREUPGRADE_DIR;",
                            "CDB$ROOT", connString, false).trim();

                }
            }


            // Only the first output line is used; for example the output "orcl\n" gives orcl, and
            // the default path becomes <base>/cfgtoollogs/orcl/preupgrade.
            dbUniqueName = queryResult.split("\n")[0];

            //Create dirs if necessary: <DB_UNIQUE_NAME>/preupgrade
            String cfgtoolsDir = File.separator + "cfgtoollogs" + File.separator + dbUniqueName + File.separator + "preupgrade";
            try {

                // Without a DIR argument, the CASE returns the server process's ORACLE_BASE, or
                // its ORACLE_HOME when that is empty. For example, ORACLE_BASE=/u01/app/oracle
                // with db_unique_name orcl gives /u01/app/oracle/cfgtoollogs/orcl/preupgrade.
                if (!hasChars(commandLineOutputDir)) {

                    //Get ORACLE BASE path
                    String oraDir = null;

                    // Obtain ORACLE_BASE and ORACLE_HOME, oraDir is equal to oracle_base or oracle_home

                    oraDir = sqlplusCommand(
                            "var oracle_BASE varchar2(4000);\n"
                            + "var oracle_home varchar2(4000);\n"
                            + "exec dbms_system.get_env('ORACLE_BASE', :oracle_BASE);\n"
                            + "exec dbms_system.get_env('ORACLE_HOME', :oracle_home);\n"
                            // get value of oracle base only in case it is not null, otherwise get oracle home
                            + "SELECT CASE WHEN length(trim(:oracle_BASE))  > 0 THEN trim(:oracle_BASE)\n "
                            + " WHEN length(trim(:oracle_home))  > 0 THEN trim(:oracle_home) "
                            + "  ELSE null END FROM dual;",
                            connString).trim();

                    // Path after oracle base or oracle home
                    commandLineOutputDir = oraDir + cfgtoolsDir;
                }

                // A DIR argument and the query result pass through the same cleanup, so line
                // breaks and surrounding spaces never reach the File path.
                commandLineOutputDir = commandLineOutputDir.replaceAll("\\n", "").replaceAll("\\r", "").trim();
                preupgradeWorkfilesDirectory = commandLineOutputDir;

            } catch (NullPointerException npe) {
                throw new PreupException("ERROR - Could not determine the path " + npe.getMessage());
            }
        }
        //Create output directories
        try {
            // The canonical form resolves relative paths against the working directory and follows
            // symbolic links, so the returned path compares equal in dirProcess to a canonicalized
            // directory-object path.
            File extractDirectoryFile = (new File(preupgradeWorkfilesDirectory)).getCanonicalFile();

            preupgradeWorkfilesDirectory = extractDirectoryFile.getCanonicalPath();

            debug("Sending this path:" + preupgradeWorkfilesDirectory);

            if (!extractDirectoryFile.exists()) {
                // The mkdirs result is not checked on its own; isDirectory covers both a failed
                // creation and a directory created by someone else in the meantime.
                extractDirectoryFile.mkdirs();
                if (!extractDirectoryFile.isDirectory()) {

                    throw new PreupException("ERROR - Unable to create directory "
                            + preupgradeWorkfilesDirectory
                            + " for preupgrade workfiles.");
                }
            }
        } catch (java.io.IOException ioe) {

            throw new PreupException("ERROR - Could not create directory due to: " + ioe.getMessage());
        }
        debug("preupgradeWorkfilesDirectory=" + preupgradeWorkfilesDirectory);
        return preupgradeWorkfilesDirectory;
    } // getPreupgradeLogDirectory

    //
    // Function name: sqlplusCommand()
    // Description  : run SQL statements or sqlplus directives through sqlplus
    // and return the output (as a String).
    String sqlplusCommand(String query, String connectionString)
            throws PreupException {
        // Runs with no container switch and without terminal output; the query goes to whichever
        // container the sysdba login lands in.
        return (sqlplusCommand(query, null, connectionString, false));
    } // sqlplusCommand
    //

    String sqlplusCommand(String query, String container, String connectionString, boolean toTerminal)
            throws PreupException {

        // Stays true only when the ORA-04045 branch below matches; every other failure clears it,
        // and the error is then rethrown.
        boolean ignoreErrorFromPdb = true;

        String message = "";

        // Both come from the command line or from earlier lookups; executeProcessBuilder uses them
        // to set the child's environment.
        String oh = this.getOracle_home();
        String sid = this.getOracle_SID();

        Process process = null;
        debug("Query: " + query);

        StringBuffer result = new StringBuffer();
        String sqlplus = "";
        if (hasChars(oh)) {
            sqlplus = oh + File.separator + "bin" + File.separator + "sqlplus";
            debug("The sqlplus is " + sqlplus);
        } else {
            sqlplus = "sqlplus";
        }

        // The check is case-insensitive, so a string already ending in AS SYSDBA is not extended
        // again; for example "/" becomes "/ as sysdba".
        if (!connectionString.toLowerCase().contains("as sysdba")) {
            connectionString = connectionString + " as sysdba";
        }

        PrintWriter sqlplusCommandPrintWriter = null;

        BufferedReader queryReader = null;

        // Prepare the sqlplus command input stream and invoke sqlplus
        try {

            if (hasChars(oh)) {
                sqlplus = oh + File.separator + "bin" + File.separator + "sqlplus";
            } else {
                sqlplus = "sqlplus";
            }

            List<String> command = new ArrayList<>();
            command.add(sqlplus);
            // -l tries a logon only once. -s suppresses the banner and prompts, so stdout holds
            // only statement output. /nolog starts unconnected: the connection string, which may
            // hold a password, goes to stdin as CONNECT, out of the argument list others can see.
            command.add("-l");
            command.add("-s");
            command.add("/nolog");
            // executeProcessBuilder sets ORACLE_SID, ORACLE_HOME, PATH and the library path for
            // the child before starting it.
            process = executeProcessBuilder(sid, oh, command);

            OutputStream outputStream = process.getOutputStream();

            sqlplusCommandPrintWriter = new PrintWriter(outputStream);
            // The connect must be the first line sent; every statement that follows, including the
            // container switch, runs in that session.
            sqlplusCommandPrintWriter.println("connect " + connectionString);

            // Need this statement to exclude feedback numbers thereby
            // simplifying extraction process
            sqlplusCommandPrintWriter.println("set feedback off");
            // Use containers only if CDB
            if (container != null) {

                // the following statement "alter session set
                // \"_oracle_script\"=true" is required when executing on a CDB
                // to execute ddl directly on CDB$ROOT and the script preupgrade
                // need to be executed for all containers to obtain info of
                // pluggable databases
                //
                sqlplusCommandPrintWriter.println("alter session set \"_oracle_script\"=true;\n"
                        + " alter session set container=\"" + container + "\";\n "
                        + "alter session set \"_oracle_script\"=false;\n ");

                debug("alter session set container=\"" + container + "\";");
            }

            if (debug) {
                System.out.println("SQL COMMAND QUERY: " + query);
            }

            // Headings and pagesize 0 remove column titles and page breaks, so stdout carries only
            // the selected values, which callers then trim or parse as numbers; linesize sets
            // where longer rows wrap.
            sqlplusCommandPrintWriter.println("set heading off");
            sqlplusCommandPrintWriter.println("set pagesize 0");
            sqlplusCommandPrintWriter.println("set linesize 255");
            sqlplusCommandPrintWriter.println("set markup html off");
            sqlplusCommandPrintWriter.println("set timing off");
            // The query text is sent as given, so every SQL statement must carry its own
            // terminator, as the callers' strings do.
            sqlplusCommandPrintWriter.println(query);

            // Closing stdin sends EOF, which makes sqlplus finish after the last command without
            // an explicit exit.
            sqlplusCommandPrintWriter.close();
            debug("Reading sqlplus command result for command:" + query);

            StringBuffer stdout = new StringBuffer();
            StringBuffer stderr = new StringBuffer();
            // Wrap the error and output streams in a thread that prints all output sent
            // to either stream
            InputStreamConsumer errorConsumer =
                    new InputStreamConsumer(process.getErrorStream(), stderr);
            InputStreamConsumer outputConsumer =
                    new InputStreamConsumer(process.getInputStream(), stdout);
            // The two consumers created above serve only as factories; the threads that actually
            // read are the ones started here.
            Thread stderrThread = errorConsumer.asynchronousRead(process.getErrorStream(), stderr);
            Thread stdoutThread = outputConsumer.asynchronousRead(process.getInputStream(), stdout);
            // Both joins wait for EOF on their stream, so the buffers are complete before they are
            // examined.
            stdoutThread.join();
            stderrThread.join();


            // Await process termination
            process.waitFor();

            // Only stdout goes into the returned result; stderr is used for error detection and
            // for the exception message.
            result.append(stdout);
            debug(" result: " + result + " stderr: " + stderr);

            // Checks tooo see if there are errors in the capture output of the execution of sqlplus
            boolean hasErrors = result.toString().toLowerCase().contains("error")
                    || result.toString().toLowerCase().contains("ora-");

            // Failure is decided by text alone: stdout containing error or ora- in any letter
            // case, or stderr containing the lower-case words unexpected or error.
            if (stderr.toString().contains("unexpected")
                    || stderr.toString().contains("error")
                    || hasErrors) {

                // The message prefers stderr and falls back to stdout when stderr is empty; the
                // throw lands in the catch below, which classifies it.
                throw (new PreupException("" + (stderr.toString().equals("") ? result.toString() : stderr)));
            }

        } // catch for outer block
        catch (Exception ex) {

            String noPackageInstalled = "\nThe DBMS_PREUP package is not installed or it has errors.\n"
                    + "It must be created prior to setting this database read only";

            String dbIsInRO = " and the database is in read only mode.\n";
            String pdbIsInRO = " and " + currentPdb + " pluggable database is in read only mode.\n";
            // ORA-04045 is ignored while other read only PDBs or PDBs to execute remain
            if (result.toString().contains("ORA-04045:")
                    && (pdbsInReadOnly.size() > 1 || pdbsToExec.size() > 0)) {
            } //Error diagnostic if a pluggable database does not have create dir and package in read only
            else if (result.toString().contains("PLS-00201:")) {

                message = noPackageInstalled;
                if (debug) {
                    message += "\n" + ex.getMessage();
                }

                ignoreErrorFromPdb = false;

            } else {
                message = ex.getMessage();
                ignoreErrorFromPdb = false;
            }

            // Every failure that is not ignored is rethrown with the same prefix, which callers
            // often wrap again in their own messages.
            if (!ignoreErrorFromPdb) {
                throw (new PreupException("ERROR - Unable to run preupgrade due to: \n" + message));
            }

        }

        // Returns all of stdout, trailing line break included; callers trim it or split it on
        // '\n'.
        return result.toString();
    }

    // sqlplusCommand

    //
    // Function name: printHelp
    // Description  : Output help
    //
    public void printHelp() {

        System.out.println(usage);
        System.out.println("    The preupgrade tool identifies issues with your database to help");
        System.out.println("    with upgrade.  Some of the kinds of issues it will identify,");
        System.out.println("    once resolved, will prevent errors during upgrade.  Others");
        System.out.println("    may be focused on things like improving upgrade performance to");
        System.out.println("    limit database downtime.  The following command line options");
        System.out.println("    are available:");
        System.out.println("");
        System.out.println("    + DIR <dir> or -DIR <dir>");
        System.out.println("      Allows the user to specify an output directory where all of the");
        System.out.println("      preupgrade output should be sent.  The output includes:");
        System.out.println("");
        System.out.println("          * preupgrade logfile (preupgrade.log) containing");
        System.out.println("            all of the user actions identified by the tool.");
        System.out.println("");
        System.out.println("          * Automatic fixup scripts generated by the tool");
        System.out.println("            to automatically take the corrective actions");
        System.out.println("            identified by the tool when the script is");
        System.out.println("            manually invoked.");
        System.out.println("");
        System.out.println("          * Miscellaneous preupgrade work files.  These may");
        System.out.println("            be especially helpful when working in a large CDB");
        System.out.println("            environment where the information you want");
        System.out.println("            is on a per-PDB basis.  These workfilenames are");
        System.out.println("            suffixed with _<containerName>.");
        System.out.println("");
        System.out.println("      If DIR is not specified, and ORACLE_BASE is defined,");
        System.out.println("      the default output directory is");
        System.out.println("      ORACLE_BASE/cfgtoollogs/<db_unique_name>/preupgrade.");
        System.out.println("      Otherwise, the default output directory is");
        System.out.println("      ORACLE_HOME/cfgtoollogs/<db_unique_name>/preupgrade.");
        System.out.println("");
        System.out.println("    + TERMINAL");
        System.out.println("      Send the output log information to your terminal");
        System.out.println("      instead of a file.  Fixup scripts are still generated in");
        System.out.println("      the preupgrade output directory mentioned above.");
        System.out.println("");
        System.out.println("    + FILE");
        System.out.println("      Send the output logfile to the default output");
        System.out.println("      ORACLE_BASE/cfgtoollogs/<db_unique_name>/preupgrade/preupgrade.log");
        System.out.println("");
        System.out.println("    + TEXT");
        System.out.println("      Indicates the user wants the output in plain text");
        System.out.println("      format, as opposed to XML.  This is the default behavior.");
        System.out.println("");
        System.out.println("    + XML");
        System.out.println("      Indicates the user wants output formatted in XML.");
        System.out.println("      This option is used by the Oracle DBUA, and is not");
        System.out.println("      likely to be used by anyone else, though DBAs who");
        System.out.println("      write scripts to process preupgrade output may find");
        System.out.println("      this format easier to work with.");
        System.out.println("");
        // delim is a double quote on Windows and a single quote elsewhere, so the example shows
        // how to quote a list of several names in the user's shell.
        System.out.println("    + -c " + delim + "<pdb1> <pdb2> <pdb3>" + delim);
        System.out.println("      Allows the user to specify a specific list of");
        System.out.println("      containers inside a CDB to INCLUDE in processing.");
        System.out.println("      (whitelist)");
        System.out.println("");
        System.out.println("    + -C " + delim + "<pdb1> <pdb2> <pdb3>" + delim);
        System.out.println("      Allows the user to specify a specific list of");
        System.out.println("      containers inside a CDB to EXCLUDE from processing.");
        System.out.println("      (blacklist)");
        System.out.println("");
        System.out.println("    + -p <passwd>");
        System.out.println("      If OS authentication is not used to connect to the database,");
        System.out.println("      this switch allows the user to specify a password on the");
        System.out.println("      command line.");
        System.out.println("");
        System.out.println("    + -u <username>");
        System.out.println("      If OS authentication is not used to connect to the database,");
        System.out.println("      this switch allows the user to specify a username.");
        System.out.println("");
        System.out.println("    + -oh <oracle_home>");
        System.out.println("      Use this switch to specify an ORACLE_HOME.  Defaults to the");
        System.out.println("      value of ORACLE_HOME in your environment.");
        System.out.println("");
        System.out.println("    + -loadonly");
        System.out.println("      Instructs the preupgrade to extract the contents  ");
        System.out.println("      of preupgrade.jar to the output directory and load");
        System.out.println("      the dbms_preup package into the database, but NOT ");
        System.out.println("      to execute any other part of the preupgrade.      ");
        System.out.println("      This command option is not needed for normal      ");
        System.out.println("      operation of the preupgrade, but may be helpful   ");
        System.out.println("      for DBAs who wish to write automated scripts that ");
        System.out.println("      interact with dbms_preup, especially the fixup    ");
        System.out.println("      routines.  Only one of -exec or -loadonly should  ");
        System.out.println("      be specified.");
        System.out.println("");
        System.out.println("    + -exec");
        System.out.println("      Explicitly instructs the preupgrade to execute all     ");
        System.out.println("      of its normal operations. This is the default behavior.");
        System.out.println("      Only one of -exec or -loadonly should be specified.    ");
        System.out.println("");
        System.out.println("    + -sid <SID>");
        System.out.println("      Use this switch to specify an ORACLE_SID.  Defaults to the");
        System.out.println("      value of ORACLE_SID in your environment.");
        System.out.println("");
        System.out.println("    + -help");
        System.out.println("      Prints this help text.");
        System.out.println("");
        return;
    }

    // printHelp

    //
// Function name: runPreupgrade
// Description  : Command line driver for preupgrade
//

    public void runPreupgrade(String[] argv)
            throws PreupException {

        // Null means no filter for that list; when both are given, pdbsToExecute uses only the
        // blacklist.
        String whiteListOfPDBs = null;
        String blackListOfPDBs = null;

        // runtime
        runtime = Runtime.getRuntime();

        // OS authentication by default; it is replaced once the user and password handling below
        // has run.
        String connStr = "/";
        this.setOutputType(defaultOutputType);
        this.setOutputDir(defaultOutputDir);
        this.setOutputDest(defaultOutputDest);

        // The loop advances the index itself, and options that take a value consume the next
        // element as well. Keywords such as TERMINAL, XML, DEBUG or -EXEC match in any case, but
        // -c, -C, -u, -p, -oh, -sid and -help must match exactly, which keeps -c and -C apart.
        for (int commandLineIndex = 0;commandLineIndex < argv.length;) {
            String nextArg = argv[commandLineIndex++];
            String nextArgUpper = nextArg.toUpperCase();

            if (nextArgUpper.equals("TERMINAL") || nextArgUpper.equals("FILE")) {

                // Set outputDest on any command line occurrence of TERMINAL or FILE
                this.setOutputDest(nextArgUpper);
            } else if (nextArgUpper.equals("TEXT") || nextArgUpper.equals("XML")) {
                this.setOutputType(nextArgUpper);
            } else if (nextArgUpper.equals("DIR") || nextArgUpper.equals("-DIR")) {


                if (commandLineIndex < argv.length) {
                    this.setOutputDir(argv[commandLineIndex++]);
                } else {
                    throw new PreupException("ERROR - Incomplete command line.\n"
                            + usage);
                }

            } else if (nextArg.equals("-c")) {

                // List of PDBs to INCLUDE in processing
                if (commandLineIndex < argv.length) {

                    // Spaces are collapsed and turned into SQL list separators, for example "
                    // pdb1   pdb2 " becomes PDB1', 'PDB2, which pdbsToExecute wraps as in ('PDB1',
                    // 'PDB2').
                    whiteListOfPDBs = argv[commandLineIndex++].trim().replaceAll(" +", " ").replace(" ", "', '").toUpperCase();

                } else {
                    throw new PreupException("ERROR - Incomplete command line.\n"
                            + usage);
                }
            } else if (nextArg.equals("-C")) {

                // List of PDBs to EXCLUDE from preupgrade.  It will operate
                // on everything else

                if (commandLineIndex < argv.length) {

                    // Built the same way as the whitelist, for example "pdb3 pdb4" becomes PDB3',
                    // 'PDB4 and later not in ('PDB3', 'PDB4').
                    blackListOfPDBs = argv[commandLineIndex++].trim().replaceAll(" +", " ").replace(" ", "', '").toUpperCase();

                } else {
                    throw (new PreupException("ERROR - Incomplete command line.\n"
                            + usage));
                }

            } else if (nextArg.equals("-u")) {

                if (commandLineIndex < argv.length) {
                    // User and password practically go together
                    this.setUser(argv[commandLineIndex++].trim());

                } else {
                    throw new PreupException("ERROR - Incomplete command line.\n"
                            + usage);
                }
            } else if (nextArg.equals("-p")) {

                if (commandLineIndex < argv.length) {
                    // User and password practically go together
                    passwd = argv[commandLineIndex++].trim();

                } else {
                    throw new PreupException("ERROR - Incomplete command line.\n"
                            + usage);
                }
            } else if (nextArg.equals("-oh")) {
                if (commandLineIndex < argv.length) {
                    this.setOracle_home(argv[commandLineIndex++].trim());
                } else {
                    throw new PreupException("ERROR - Incomplete command line.\n"
                            + "Please provide valid Oracle Home");
                }
            } else if (nextArg.equals("-sid")) {
                if (commandLineIndex < argv.length) {
                    this.setOracle_SID(argv[commandLineIndex++].trim());
                } else {
                    throw new PreupException("ERROR - Incomplete command line.\n"
                            + "Please provide valid SID");
                }

            } else if (nextArg.equals("-help")) {
                this.printHelp();
                // Exits at once, so any arguments after -help are not parsed and nothing is run.
                System.exit(0);
            } else if (nextArgUpper.equals("-LOADONLY")) {
                loadOnly = true;
            } else if (nextArgUpper.equals("-EXEC")) {
                loadOnly = false;
            } else if (nextArgUpper.equals("DEBUG")) {
                debug = true;
            } else if (nextArgUpper.equals("-DBUA")) {
                dbua = true;
            } else {
                // Any token not matched above stops the run, including a value that lost its
                // option, for example a second word after DIR.
                throw new PreupException("ERROR - Unrecognized command line argument \""
                        + nextArg + "\"\n"
                        + usage);
            }
        } // command-line parsing

        debug("outputType=" + outputType);
        debug("outputDest=" + outputDest);

        // Variable for obtaining database status, query
        try {

            // Enter password
            if (hasChars(this.getUser())) {
                //If no password then ask and masked the password while typing
                if (!hasChars(passwd)) {
                    System.out.println("\nYou have not supplied any password.\n");
                    // The prompt appears only when -u was given without -p; with OS authentication
                    // no password is needed.
                    passwd = readPassword("Enter password: ");
                    passwd = passwd.trim();
                }
                // The password is embedded in the connection string that sqlplusCommand writes to
                // sqlplus's stdin as a CONNECT line.
                connStr = user + "/" + passwd + " as sysdba";
            } else {
                connStr = "/ as sysdba";
            }


        } catch (Exception e) {
            // Any failure, including the null returned by readPassword at end of input, ends up
            // here.
            throw new PreupException("ERROR - Could not set password");
        }


        // Verifies the database mode and allows or not the preupgrade to be executed

        boolean statusValid = false;
        // Raw open mode, for example "READ WRITE\n"; later checks use contains, so the line break
        // does no harm.
        dbStatus = sqlplusCommand("select open_mode from v$database;", null, connStr, false);
        dbOpenMigrate = sqlplusCommand("select status from v$instance;", null, connStr, false).trim();

        String dbVersionQuery = "select count(1) from sys.registry$ r, v$instance i "
                + "where substr(r.version,1,8)=substr(i.version,1,8) and r.cid='CATPROC';";

        // Counts CATPROC registry rows whose version matches the instance version in its first
        // eight characters; 1 means the dictionary is at the instance's release. Output that is
        // not a number raises NumberFormatException, which main reports.
        int dbVersion = Integer.parseInt(sqlplusCommand(dbVersionQuery, null, connStr, false).trim());

        debug("DB status: " + dbStatus + " Open Mode:" + dbOpenMigrate);
        //Checks if database status is in read write or in read only
        statusValid = dbStatus.contains("READ") && (dbOpenMigrate.equals("OPEN") || ((dbOpenMigrate.equals("OPEN MIGRATE")) && (dbVersion == 1)));

        if (statusValid) {

        } else {
            debug("Database status: " + dbStatus + " open mode: " + dbOpenMigrate);

            // OPEN MIGRATE with an older dictionary gets its own message; every other invalid
            // combination gets the general one.
            if (dbOpenMigrate.equals("OPEN MIGRATE")) {

                throw new PreupException("ERROR - Preupgrade cannot be executed on a database opened in UPGRADE mode\n"
                        + "and which version is lower than current release.");
            } else {

                throw new PreupException("ERROR - Cannot process preupgrade on the database\n"
                        + "The database must be in any of the following modes:\n "
                        + "\t\"READ WRITE or READ ONLY\"\n"
                        + "If it is opened in READ ONLY mode then the DBMS_PREUP package must have been created before.\n"
                        + "Also please keep in mind that the database must be exclusively in OPEN status.");
            }

        }


        setVersion(sqlplusCommand("select trim(version) from v$instance;", null, connStr, false));
        oraVer = this.getVersion().substring(0, 8);
        // check if the version is valid or not
        oraVersion = Integer.parseInt(this.getVersion().substring(0, 2));

        // The supported-version test is delegated to DbmsRegistryExtended; a rejection stops the
        // run before any directory is created or files are written.
        if (!DbmsRegistryExtended.isVersionSupported(getVersion())) {
            throw new PreupException("ERROR - Database version is not supported, please upgrade to a valid version first.");
        }

        if (hasChars(oraVer)) {

            // Getting this information here allows it to be acquired only once
            is11Ver = (oraVersion == 11) && (oraVer.equals("11.2.0.4"));

            is12Ver = (oraVersion >= 12);

        }

        // Preupgrade with CDB only supported after 12.1
        if (is12Ver) {

            // substitute isCdb with query call
            isCdb = sqlplusCommand("select cdb from v$database;", null, connStr, false);
        }

        // This must follow the status and CDB queries because the directory logic depends on both;
        // the result goes into the static field so message_t_to_text can find the properties file
        // there.
        preupgradeLogDirectory = this.getPreupgradeLogDirectory(this.getOutputDir(), connStr);

        // First, get the preupgrade package and extract it
        String jarClasspathFile = getJarContainingThisClass();
        this.setFinalOutputDir(preupgradeLogDirectory);

        debug("jarClasspathFile=" + jarClasspathFile);
        debug("extract jarfile content to dir = " + preupgradeLogDirectory);
        // Extraction places the driver SQL script and the messages properties file into the log
        // directory, where the later @ paths and message_t_to_text expect them.
        extractJar(jarClasspathFile, preupgradeLogDirectory);

        //
        // Get a handle on the preupgrade log directory's canonical form.
        //
        File preupgradeLogDirRootFile;
        try {
            preupgradeLogDirRootFile = (new File(preupgradeLogDirectory)).getCanonicalFile();
        } catch (java.io.IOException ex) {
            throw new PreupException("ERROR - Could not set Preupgrade log  "
                    + "root directory: " + ex.getMessage());
        }

        // Paranoid:  Assure the entire path to preupgradeLogDirRootFile
        //            (including preupgradeLogDirRootFile itself)
        //            exists and is canonical.
        //            Create the directories if there aren't.
        //
        if (!preupgradeLogDirRootFile.exists()) {
            // Normally already created by getPreupgradeLogDirectory; mkdir, not mkdirs, so only
            // the last path element can be created here.
            boolean createdIt = preupgradeLogDirRootFile.mkdir();
            if (!createdIt) {
                throw new PreupException(
                        "ERROR - Could not create preupgrade output subdirectory "
                        + "\"" + preupgradeLogDirRootFile.getName());
            }
        }

        debug("Preup dir  " + preupgradeLogDirectory);
        // Writes checksBuffer.tmp into the output directory before any driver script runs.
        exclusiveAuthChkHelper(preupgradeLogDirectory, connStr);

        execPreInDbs(preupgradeLogDirectory,
                preupgradeLogDirRootFile,
                this.outputDir,
                whiteListOfPDBs, blackListOfPDBs,
                this.outputDest, this.outputType,
                this.getOracle_home(), this.getOracle_SID(), connStr, this.isCdb);

        // The summary and the fixup instructions are printed only for a full run that was not
        // started with -DBUA.
        if (!loadOnly && !dbua) {
            preUpLogsLocation();
            howToRunMessage();
        }
    } // runPreupgrade


    /**
     * Returns the containers to process: v$containers rows filtered by the white or black list,
     * keeping READ WRITE and READ ONLY containers, MIGRATE ones only when their dictionary matches
     * the instance, and read-only ones only when their PREUPGRADE_DIR and package exist (those are
     * also added to pdbsInReadOnly). MOUNTED containers are reported and skipped. The result is
     * stored in pdbsToExec, and an empty result throws.
     */
    private List<String> pdbsToExecute(String whiteListOfPDBs, String blackListOfPDBs, String connStr) throws PreupException {

        // Obtain PDBS list only if whitelist was provided to filter container name
        String pdbExpression = "";

        if (whiteListOfPDBs != null) {
            pdbExpression = "where upper(name) in ('" + whiteListOfPDBs + "')";
            debug("Whitelist sent: " + whiteListOfPDBs);
        }

        // Obtain PDBS list only if blacklist was provided to filter container name
        if (blackListOfPDBs != null) {
            // When both lists are given, this assignment overwrites the whitelist filter, so only
            // the blacklist applies.
            pdbExpression = "where upper(name) not in ('" + blackListOfPDBs + "')";
            debug("Blacklist sent: " + blackListOfPDBs);
        }

        // Each output row looks like PDB1@READ WRITE, which the loop below splits at the @.
        String pdbQuery = "select name||'@'||OPEN_MODE from v$containers " + pdbExpression;

        String[] pdbQueryResult = new String[0];

        try {
            // No container is named, so the query runs in the container the sysdba login reaches,
            // and each row becomes one array element.
            pdbQueryResult = sqlplusCommand(pdbQuery + ";", connStr).split("\n");

            debug("pdbs or dbs returned " + pdbQueryResult);
        } catch (PreupException ex) {
            debug("Could not execute: " + pdbQuery);

            throw (new PreupException("Error - Could not obtain the list of PDBS, failed query: " + pdbQuery));
        }

        // Process each container after the query from list under V$CONTAINER
        String processed = "";

        // Store into a list each pdb with open status: open, open restricted, open migrate, mount
        ArrayList<String> pdbs = new ArrayList<String>();
        debug("list of pdbs to be processed and its status: \n");
        for (String pdb : pdbQueryResult) {

            String[] pdbStatus = pdb.split("@");
            // Empty output splits into a single empty string, so a filter that matches no
            // container lands here rather than on the empty-list check further down.
            if (pdbStatus[0].equals("")) {
                throw (new PreupException(
                        "INFORMATION - The list of PDBs to process is empty,\n\n"
                        + "Please check the pluggable databases name is correct or do not exclude all containers\n"
                        + "List of pdbs sent: " + (whiteListOfPDBs != null ? whiteListOfPDBs : " all ") + " " + (blackListOfPDBs != null ? blackListOfPDBs : " ") + "\n"));

            }

            // The container name and its open mode
            String container = pdbStatus[0];
            String containerStatus = pdbStatus[1];

            // READ matches both READ WRITE and READ ONLY, and MIGRATE matches the migrate open
            // mode; every other mode falls to the else branch.
            if ((containerStatus.contains("READ")) || containerStatus.contains("MIGRATE")) {

                String pdbVersionQuery = "alter session set \"_oracle_script\"=true;\n"
                        + " select count(1) from sys.registry$ r, v$instance i "
                        + "where substr(r.version,1,8)=substr(i.version,1,8) and r.cid='CATPROC';";

                // The count runs inside that container; 1 means its CATPROC version matches the
                // instance version.
                int pdbVersion = Integer.parseInt(sqlplusCommand(pdbVersionQuery, container, connStr, false).trim());

                // A root whose dictionary is older than the instance ends the whole run, since
                // nothing in the CDB can be checked.
                if (container.contains("CDB$ROOT") && (pdbVersion == 0)) {
                    throw new PreupException("ERROR - Preupgrade cannot be executed on a database opened in UPGRADE mode\n"
                            + "and which version is lower than current release.");
                }

                // Readable containers are always kept; a migrate-mode container only when its
                // dictionary is current, otherwise it is reported and skipped.
                if (containerStatus.contains("READ")) {
                    pdbs.add(pdbStatus[0]);
                } else if (pdbVersion == 1) {
                    pdbs.add(pdbStatus[0]);
                } else {
                    System.out.println("INFORMATION - Container: " + container + " Preupgrade cannot be executed on a PDB opened in UPGRADE mode\n"
                            + "and which version is lower than the CDB version.");
                }

                // Covers read-only PDBs other than the seed, and the seed itself when the whole
                // database is read only; a seed in a writable database is reopened read write
                // later instead.
                if (((containerStatus.contains("READ ONLY")) && !(container.contains("PDB$SEED")))
                        || ((dbStatus.contains("READ ONLY")) && container.contains("PDB$SEED"))) {
                    debug(container + " in " + containerStatus + " state");
                    boolean dirExist = isPDBDir(container, connStr);
                    // The package counts as present only when two DBMS_PREUP objects exist, which
                    // fits a package spec plus body.
                    boolean packageExist = isPreupPackage(container, connStr);

                    debug("container " + container + "has directory: " + dirExist + " has package: " + packageExist);

                    if (((dirExist) && (packageExist))) {
                        // Check to see that PREUPGRADE_DIR has the correct path and store this container in a list

                        if (((dirExist) && (packageExist))) {
                            // dirProcess throws when the directory object's path differs from the
                            // log directory, so a mismatch stops the run here.
                            dirProcess(container, connStr);
                            pdbsInReadOnly.add(container);
                        }
                    } else {
                        // Without both objects a read-only container cannot be checked, so it is
                        // dropped from the result with a notice.
                        pdbs.remove(container);
                        debug(pdbs.toString());
                        processed = " and will not be processed.\n\tThe PREUPGRADE_DIR directory object is not defined.\n"
                                + "\tIt must be defined prior to setting this database read only";
                        System.out.println("INFORMATION - Container: " + container + " is opened for " + containerStatus + " status" + processed);
                    }
                }
            } else {
                // Non-readable modes are skipped; only MOUNT gets an explicit notice, and other
                // modes pass silently.
                processed = " and will not be processed unless opened.";
                if ((containerStatus.contains("MOUNT"))) {
                    System.out.println("INFORMATION - Container: " + container + " is in: " + containerStatus + " status" + processed);
                    debug("Container:" + container + " is in: " + containerStatus + " status" + processed);

                }
            }
            debug(container + " " + containerStatus);
        }

        if (pdbs.size() == 0) {
            throw (new PreupException(
                    "INFORMATION - There are no database or PDBs to process.\n"
                    + "Please check the pluggable database name is correct or do not exclude all pluggable databases.\n"
                    + "Also check if the pluggable database is in read only mode and the PREUPGRADE_DIR directory object\n"
                    + "or DBMS_PREUP package has been created.\n"
                    + "List of pdbs sent:" + (whiteListOfPDBs != null ? whiteListOfPDBs : " all ") + " " + (blackListOfPDBs != null ? blackListOfPDBs : " ") + "\n"));
        }

        // Kept in the field because sqlplusCommand's ORA-04045 rule consults it.
        pdbsToExec = pdbs;

        return pdbs;
    }

    private void execPreInDbs(String preupgradeLogDirectory, File preupgradeLogDirRootFile,
            String outputDir, String whiteListOfPDBs, String blackListOfPDBs, String outputDest, String outputType,
            String oh, String sid, String connStr, String isCdb)
            throws PreupException {

        String concatFileName = null;
        File concatFile = null;
        PrintWriter concatFileWriter = null;
        boolean concatLoad = false;

        //concatenate all files
        debug("preupgrade_dir returned the following -->" + preupgrade_dir + "<--");
        // For example <dir>/upgrade.xml for XML output and <dir>/preupgrade.log otherwise.
        if (outputType.equals("XML")) {
            concatFileName = preupgradeLogDirRootFile
                    + File.separator
                    + PREUPGRADE_XMLFILE_NAME_PREFIX
                    + ".xml";
        } else {
            concatFileName = preupgradeLogDirRootFile
                    + File.separator
                    + PREUPGRADE_LOGFILE_NAME_PREFIX
                    + ".log";
        }
        try {
            concatFile = new File(concatFileName);
        } catch (NullPointerException npe) {
            throw new PreupException("ERROR - Could not create a handler for: " + concatFileName);

        }

        if (is11Ver || isCdb.contains("NO")) {

            // For example @<dir>/preupgrade_driver.sql FILE TEXT EXEC; sqlplus passes the words
            // after the script path to it as positional arguments.
            String execPreupgradePackage = "@"
                    + preupgradeLogDirectory
                    + File.separator
                    + PREUPGRADE_SQL_FILE_NAME
                    + " FILE "
                    + this.getOutputType() + " "
                    + (loadOnly ? "LOAD" : "EXEC");

            try {
                // The directory object is created only in a writable database; a read-only one
                // relies on its existing object, whose path already became the log directory.
                if (dbStatus.contains("READ WRITE")) {
                    // The doubled quotes inside the PL/SQL literal become single quotes, so the
                    // executed DDL reads CREATE OR REPLACE DIRECTORY PREUPGRADE_DIR AS '<dir>'.
                    sqlplusCommand("exec EXECUTE IMMEDIATE 'CREATE OR REPLACE DIRECTORY PREUPGRADE_DIR AS ''" + preupgradeLogDirectory + "''';", connStr);

                }

                sqlplusCommand(execPreupgradePackage, null, connStr, true);
            } catch (PreupException e) {
                throw new PreupException("ERROR - Unable to run the preupgrade due to:" + e.getMessage());
            }

        } else {
            String logfileName = "";

            String dir = "alter session set \"_oracle_script\"=true;\n CREATE OR REPLACE DIRECTORY PREUPGRADE_DIR AS '";

            String pdbString = "";

            // Throws when no container qualifies, so the code below always has at least one
            // container to work on.
            List<String> pluggable = pdbsToExecute(whiteListOfPDBs, blackListOfPDBs, connStr);

            pdbString = pluggable.toString();

            debug("List of pdbs to be processed: " + pdbString);

            // Convert pdbs in List to An array
            String[] pdbs = new String[pluggable.size()];

            pdbs = pluggable.toArray(pdbs);

            debug("List of pdbs to be processed: " + pluggable.size());

            if (oraVer.equals("12.1.0.1")) {

                //
                // For EACH PDB in the list...
                //
                for (int i = 0; i < pdbs.length; i++) {

                    //
                    // Grab the name of the next PDB to process.
                    //
                    String thisPdb = pdbs[i];
                    // Recorded so that sqlplusCommand's read-only error text can name the current
                    // container.
                    currentPdb = thisPdb;

                    debug("thisPdb[" + i + "] = \"" + thisPdb + "\"");

                    debug("Processing: " + thisPdb + "...");



                    // For example PDB$SEED gives preupgrade_PDB_SEED.log; the path is registered
                    // before the run, for merging afterwards.
                    logfileName = buildLogName(thisPdb);

                    fileList.add(preupgradeLogDirectory + File.separator + logfileName);

                    //If not on pdb seed and it is not reab ony then create dir if user is in read write
                    if (dbStatus.contains("READ")) {

                        // In a writable database, a container not recorded as read only gets its
                        // directory object created; the seed is first reopened read write so the
                        // DDL can succeed. Read-only containers only have their existing object
                        // checked.
                        if ((!(pdbsInReadOnly.contains(thisPdb)) && (dbStatus.contains("READ WRITE")))) {
                            if (thisPdb.equals("PDB$SEED")) {
                                openSeed(connStr);
                            }
                            try {
                                debug("Creating PREUPGRADE_DIR on: " + thisPdb);
                                sqlplusCommand(dir + preupgradeLogDirectory + "';", thisPdb, connStr, false);
                            } catch (Exception e) {
                                throw (new PreupException("ERROR - Unable to run the following command:\n"
                                        + dir + "\nDue to:"
                                        + e.getMessage()));
                            }

                        } else {
                            dirProcess(thisPdb, connStr);
                        }
                    }

                    debug("preupgrade_dir returned the following -->" + preupgrade_dir
                            + "<--");

                    // Unlike the single-database form, no LOAD or EXEC argument is passed here.
                    String execPreupgradePackage = "@"
                            + preupgradeLogDirectory
                            + File.separator
                            + PREUPGRADE_SQL_FILE_NAME
                            + " FILE "
                            + outputType;

                    debug("Executing: " + execPreupgradePackage + " on " + thisPdb);

                    String preupgradeResult = sqlplusCommand(execPreupgradePackage, thisPdb, connStr, false);

                    debug(preupgradeResult);

                    // Runs after every container in this loop, not only after PDB$SEED, so the
                    // seed is closed and reopened read only each time.
                    readOnlySeed(connStr);

                }
            } else {
                // Every other CDB version runs through catcon.pl; only the seed of a read-only
                // database is run directly by sqlplus inside this loop.
                for (int i = 0; i < pdbs.length; i++) {

                    // Assign xml or log file depending on output type selected
                    String thisPdb = pdbs[i];
                    currentPdb = thisPdb;

                    debug("thisPdb[" + i + "] = \"" + thisPdb + "\"");

                    debug("Processing: " + thisPdb + "...");

                    logfileName = buildLogName(thisPdb);

                    fileList.add(preupgradeLogDirectory + File.separator + logfileName);

                    // The method dirProcess which determines if it is read write or read only it previously validated in the method which
                    // constructs the list of pdbs
                    // Execute Seed cdb$root database or both if they are open in read only
                    if (thisPdb.contains("PDB$SEED") && (dbStatus.contains("READ ONLY"))) {

                        // The seed's existing directory object is checked first, since a read-only
                        // seed cannot have one created.
                        dirProcess(thisPdb, connStr);

                        String execPreupgradePackage = "@"
                                + preupgradeLogDirectory
                                + File.separator
                                + PREUPGRADE_SQL_FILE_NAME
                                + " FILE "
                                + outputType;

                        sqlplusCommand(execPreupgradePackage, thisPdb, connStr, outputDest.contains("TERMINAL"));

                        // catCon cannot be executed on a read only database
                        pluggable.remove(i);
                    }
                }

                numPdbs = pluggable.size();

                // Set to the log directory so execCatCon builds the directory-object path from it.
                setPreupgrade_dir(preupgradeLogDirectory);

                debug("preupgrade_dir returned the following -->" + preupgrade_dir + "<--");
                try {
                    execCatCon(preupgradeLogDirectory, getPreupgrade_dir(), oh, sid, connStr, logfileName, pluggable);
                } catch (PreupException e) {
                    throw new PreupException("ERROR - Unable to run the preupgrade due to: " + e.getMessage());
                } catch (InterruptedException iex) {
                    throw new PreupException("ERROR - The call has returned the following error: " + iex.getMessage());
                }

            }

            if ((!outputDest.equals("FILE"))
                    && (outputDest.equals("TERMINAL"))) {

            }

            // Create master CDB preupgrade_fixup.sql and postupgrad_fixup.sql file
            emit_cdb_master_fixups(preupgradeLogDirRootFile, pdbs, PREUPGRADE_CDB_PRE_FIXUPS_FILENAME);
            emit_cdb_master_fixups(preupgradeLogDirRootFile, pdbs, PREUPGRADE_CDB_POST_FIXUPS_FILENAME);

            try {
                concatFileWriter = new PrintWriter(new FileOutputStream(concatFile, true));
                boolean isXmlCdb = outputType.equals("XML");
                // PrintStream(File) truncates the combined file, so mergeFiles always writes it
                // from empty.
                PrintStream outputPrintStream = new PrintStream(concatFile);
                mergeFiles(fileList, outputPrintStream, isXmlCdb);
                outputPrintStream.close();

            } catch (Exception exception) {
                throw (new PreupException("ERROR - Unable to run the preupgrade due to:" + exception.getMessage()));
            }

            if (concatFileWriter != null) {
                concatFileWriter.close();
            }
        }

        try {

            // Scans catCon*.log files for errors; depending on dbStatus it may throw, or only
            // print a notice.
            fileGrep(dbStatus);

            if (!is11Ver) {

            }

            // For TERMINAL the combined file is copied to stdout after it has been written; on the
            // single-run path that file comes from the driver script.
            if (outputDest.equals("TERMINAL")) {
                copyFile(concatFile.getAbsolutePath(), System.out);

                debug(concatFile.getAbsolutePath());

            }

        } catch (Exception exception) {
            throw (new PreupException("ERROR - Unable to run the preupgrade due to:" + exception.getMessage()));
        }

        // A load-only run performs no checks, so its combined file is removed.
        concatLoad = (concatFile.exists() && loadOnly);

        // deletes merged file if load option is selected
        if (concatLoad) {
            concatFile.delete();
        }

    }

    /**
     * Serial CDB variant: runs the driver script in each container through sqlplus, creating or
     * checking PREUPGRADE_DIR first. It reopens the seed read only only after the seed itself,
     * then writes the master fixup scripts and merges the per-container logs.
     */
    private void exec12DbsNonCatCon(String preupgradeLogDirectory, File preupgradeLogDirRootFile,
            String outputDir, String whiteListOfPDBs, String blackListOfPDBs, String outputDest, String outputType,
            String connStr, String isCdb)
            throws PreupException {

        String concatFileName = null;

        String dir = "alter session set \"_oracle_script\"=true;\n CREATE OR REPLACE DIRECTORY PREUPGRADE_DIR AS '";

        String pdbString = "";


        // Obtain PDBS list only if whitelist was provided to filter container name
        if ((whiteListOfPDBs != null) && (blackListOfPDBs != null)) {
            whiteListOfPDBs = whiteListOfPDBs.toUpperCase();
            blackListOfPDBs = blackListOfPDBs.toUpperCase();
        }

        List<String> pluggable = pdbsToExecute(whiteListOfPDBs, blackListOfPDBs, connStr);

        debug("List of pdbs to be processed: " + pdbString);

        // Convert pdbs in List to An array
        String[] pdbs = new String[pluggable.size()];

        pdbs = pluggable.toArray(pdbs);


        File concatFile = null;
        PrintWriter concatFileWriter = null;
        if ((outputDest.equals("FILE")) || (outputDest.equals("TERMINAL"))) {
            try {

                if (outputType.equals("XML")) {
                    concatFileName = preupgradeLogDirRootFile
                            + File.separator
                            + PREUPGRADE_XMLFILE_NAME_PREFIX
                            + ".xml";
                } else {
                    concatFileName = preupgradeLogDirRootFile
                            + File.separator
                            + PREUPGRADE_LOGFILE_NAME_PREFIX
                            + ".log";
                }

                concatFile = new File(concatFileName);
                // The old combined file is deleted so that the appending writer starts from an
                // empty file.
                if (concatFile.exists()) {
                    concatFile.delete();
                }

                concatFileWriter = new PrintWriter(new FileOutputStream(concatFile, true));
            } catch (Exception e) {

                throw new PreupException("ERROR - Cannot open/write concatenated preupgrade logfile "
                        + concatFileName);
            }

            //
            // For EACH pdb ...
            //
            String logfileName = "";
            for (int i = 0; i < pdbs.length; i++) {

                // Assign xml or log file depending on output type selected
                String thisPdb = pdbs[i];
                currentPdb = thisPdb;

                debug("thisPdb[" + i + "] = \"" + thisPdb + "\"");

                debug("Processing: " + thisPdb + "...");



                //If not on pdb seed and it is not reab ony then create dir if user is in read write
                if (dbStatus.contains("READ")) {

                    if ((!(pdbsInReadOnly.contains(thisPdb)) && (dbStatus.contains("READ WRITE")))) {

                        if (thisPdb.equals("PDB$SEED")) {
                            openSeed(connStr);
                        }
                        try {
                            debug("Creating PREUPGRADE_DIR on: " + thisPdb);
                            sqlplusCommand(dir + preupgradeLogDirectory + "';", thisPdb, connStr, false);
                        } catch (Exception e) {
                            throw (new PreupException("ERROR - Unable to run the following command:\n"
                                    + dir + "\nDue to:"
                                    + e.getMessage()));
                        }

                    } else {
                        dirProcess(thisPdb, connStr);
                    }
                }

                debug("preupgrade_dir returned the following -->" + preupgrade_dir
                        + "<--");

                String execPreupgradePackage = "@"
                        + preupgradeLogDirectory
                        + File.separator
                        + PREUPGRADE_SQL_FILE_NAME
                        + " FILE "
                        + outputType;

                debug("Executing: " + execPreupgradePackage + " on " + thisPdb);

                String preupgradeResult = sqlplusCommand(execPreupgradePackage, thisPdb, connStr, false);

                debug(preupgradeResult);

                // Unlike execPreInDbs, the log path is registered only after that container's run
                // has completed.
                logfileName = buildLogName(thisPdb);

                fileList.add(preupgradeLogDirectory + File.separator + logfileName);

                // The seed is returned to read only right after its own run, and only then.
                if (thisPdb.equals("PDB$SEED")) {
                    readOnlySeed(connStr);
                }
            }

            // Create master CDB preupgrade_fixup.sql and postupgrad_fixup.sql file
            emit_cdb_master_fixups(preupgradeLogDirRootFile, pdbs, PREUPGRADE_CDB_PRE_FIXUPS_FILENAME);
            emit_cdb_master_fixups(preupgradeLogDirRootFile, pdbs, PREUPGRADE_CDB_POST_FIXUPS_FILENAME);
        }
        try {

            boolean isXmlCdb = outputType.equals("XML");

            fileGrep(dbStatus);
            PrintStream outputPrintStream = new PrintStream(concatFile);
            mergeFiles(fileList, outputPrintStream, isXmlCdb);
            outputPrintStream.close();

            if (outputDest.equals("TERMINAL")) {

                copyFile(concatFile.getAbsolutePath(), System.out);

                debug(concatFile.getAbsolutePath());
            }

        } catch (Exception exception) {
            throw (new PreupException("ERROR - Unable to run the preupgrade due to:" + exception.getMessage()));
        }
        if (concatFileWriter != null) {
            concatFileWriter.close();
        }
    }

    /**
     * catcon.pl CDB variant: a seed in a read-only database is run directly through sqlplus, and
     * the remaining containers are passed to execCatCon. The logs are then scanned and merged, the
     * combined file is deleted for -loadonly, and the master fixup scripts are written last.
     */
    private void exec12dbs(String preupgradeLogDirectory, File preupgradeLogDirRootFile,
            String outputDir, String whiteListOfPDBs, String blackListOfPDBs, String outputDest, String outputType,
            String user, String password, String oh, String sid, String connStr, String isCdb)
            throws PreupException, IOException {

        boolean concatLoad = false;
        String logfileName = "";

        String pdbString = "";


        // Obtain PDBS list only if whitelist was provided to filter container name
        if ((whiteListOfPDBs != null) && (blackListOfPDBs != null)) {
            whiteListOfPDBs = whiteListOfPDBs.toUpperCase();
            blackListOfPDBs = blackListOfPDBs.toUpperCase();
        }

        List<String> pluggable = pdbsToExecute(whiteListOfPDBs, blackListOfPDBs, connStr);
        pdbString = pluggable.toString();

        debug("List of pdbs to be processed: " + pdbString);

        // Convert pdbs in List to An array

        String[] pdbs = new String[pluggable.size()];
        pdbs = pluggable.toArray(pdbs);
        debug("List of pdbs to be processed: " + pluggable.size());

        String concatFileName = null;
        File concatFile = null;
        PrintWriter concatFileWriter = null;

        if ((outputDest.equals("FILE")) || (outputDest.equals("TERMINAL"))) {
            try {


                if (outputType.equals("XML")) {
                    concatFileName = preupgradeLogDirRootFile
                            + File.separator
                            + PREUPGRADE_XMLFILE_NAME_PREFIX
                            + ".xml";
                } else {
                    concatFileName = preupgradeLogDirRootFile
                            + File.separator
                            + PREUPGRADE_LOGFILE_NAME_PREFIX
                            + ".log";
                }

                concatFile = new File(concatFileName);
                if (concatFile.exists()) {
                    concatFile.delete();
                }

                concatFileWriter = new PrintWriter(new FileOutputStream(concatFile, true));
            } catch (Exception e) {

                throw new PreupException("ERROR - Cannot open/write concatenated preupgrade logfile "
                        + concatFileName);
            }
        }
        //
        // For EACH pdb ...
        //
        for (int i = 0; i < pdbs.length; i++) {

            String thisPdb = pdbs[i];
            debug("thisPdb[" + i + "] = \"" + thisPdb + "\"");
            debug("Processing: " + thisPdb + "...");

            // Per-container log paths are collected only for FILE or TERMINAL output.
            if ((outputDest.equals("FILE"))
                    || (outputDest.equals("TERMINAL"))) {

                logfileName = buildLogName(thisPdb);
                fileList.add(preupgradeLogDirectory + File.separator + logfileName);
            }


            // Execute Seed cdb$root database or both if they are open in read only
            if (thisPdb.contains("PDB$SEED") && (dbStatus.contains("READ ONLY"))) {

                dirProcess(thisPdb, connStr);

                String execPreupgradePackage = "@"
                        + preupgradeLogDirectory
                        + File.separator
                        + PREUPGRADE_SQL_FILE_NAME
                        + " FILE "
                        + outputType;

                sqlplusCommand(execPreupgradePackage, thisPdb, connStr, outputDest.contains("TERMINAL"));
                // catCon cannot be executed on a read only database
                pluggable.remove(i);
            }

        }

        numPdbs = pluggable.size();

        setPreupgrade_dir(preupgradeLogDirectory);

        debug("preupgrade_dir returned the following -->" + preupgrade_dir + "<--");

        try {
            execCatCon(preupgradeLogDirectory, getPreupgrade_dir(), oh, sid, connStr, logfileName, pluggable);
        } catch (PreupException e) {
            throw new PreupException("ERROR - Unable to run the preupgrade due to: " + e.getMessage());
        } catch (InterruptedException iex) {
            throw new PreupException("ERROR - The call has returned the following error: " + iex.getMessage());
        }

        try {
            boolean isXmlCdb = outputType.equals("XML");

            fileGrep(dbStatus);
            PrintStream outputPrintStream = new PrintStream(concatFile);
            mergeFiles(fileList, outputPrintStream, isXmlCdb);
            outputPrintStream.close();

            if (outputDest.equals("TERMINAL")) {
                copyFile(concatFile.getAbsolutePath(), System.out);
            }

        } catch (Exception exception) {
            throw (new PreupException("ERROR - Unable to run the preupgrade due to:" + exception.getMessage()));
        }

        if (concatFileWriter != null) {
            concatFileWriter.close();
        }

        // A load-only run performs no checks, so the merged file is removed once it has been
        // written.
        concatLoad = (concatFile.exists() && loadOnly);

        // deletes merged file if load option is selected
        if (concatLoad) {
            concatFile.delete();
        }

        // Create master CDB preupgrade_fixup.sql and postupgrad_fixup.sql file
        emit_cdb_master_fixups(preupgradeLogDirRootFile, pdbs, PREUPGRADE_CDB_PRE_FIXUPS_FILENAME);
        emit_cdb_master_fixups(preupgradeLogDirRootFile, pdbs, PREUPGRADE_CDB_POST_FIXUPS_FILENAME);

    }

    /**
     * Copies each listed file into the combined stream in list order. For XML the copies are
     * wrapped in one Upgrade root element so the per-container documents form one document. A
     * listed file that cannot be read adds nothing, because copyFile handles its own read errors.
     */
    void mergeFiles(List<String> files, PrintStream combinedFile, boolean isXmlCdb) throws PreupException {

        try {
            String combFileOpeningTag = "<Upgrade xmlns=\"http://www.oracle.com/Upgrade\">\n\n";
            String combFileClosingTag = "</Upgrade>";

            if (isXmlCdb) {

                combinedFile.write(combFileOpeningTag.getBytes());
            }

            for (String f : files) {

                copyFile(f, combinedFile);

            }

            if (isXmlCdb) {

                combinedFile.write(combFileClosingTag.getBytes());
            }


        } catch (IOException e) {
            throw new PreupException("ERROR - Could not process log files: " + e.getMessage());
        }

    }

    /**
     * Single-run path for a non-CDB: it removes any old combined file, creates PREUPGRADE_DIR when
     * writable, runs the driver script once, scans the catcon logs, and copies the script's
     * combined file to stdout for TERMINAL.
     */
    public void exec11Dbs(String preUpLog, String connStr) throws PreupException {

        String concatFileName = "";

        //concatenate all files
        debug("preupgrade_dir returned the following -->" + preupgrade_dir + "<--");

        if (outputType.equals("XML")) {
            concatFileName = preUpLog + File.separator + PREUPGRADE_XMLFILE_NAME_PREFIX + ".xml";
        } else {
            concatFileName = preUpLog + File.separator + PREUPGRADE_LOGFILE_NAME_PREFIX + ".log";
        }
        File concatFile = new File(concatFileName);
        if (concatFile.exists()) {
            concatFile.delete();
        }

        String execPreupgradePackage = "@"
                + preUpLog
                + File.separator
                + PREUPGRADE_SQL_FILE_NAME
                + " FILE "
                + this.getOutputType() + " "
                + (loadOnly ? "LOAD" : "EXEC");

        try {
            if (dbStatus.contains("READ WRITE")) {
                sqlplusCommand("exec EXECUTE IMMEDIATE 'CREATE OR REPLACE DIRECTORY PREUPGRADE_DIR AS ''" + preUpLog + "''';", connStr);

            }

            // The driver script itself writes the combined file under the log directory; this
            // method only locates it by name.
            sqlplusCommand(execPreupgradePackage, null, connStr, true);

            try {
                fileGrep(dbStatus);
                if (outputDest.equals("TERMINAL")) {
                    copyFile(concatFile.getAbsolutePath(), System.out);
                    debug(concatFile.getAbsolutePath());
                }

            } catch (Exception exception) {
                throw (new PreupException("ERROR - Unable to run the preupgrade due to:" + exception.getMessage()));
            }


        } catch (PreupException e) {
            throw new PreupException("ERROR - Unable to run the preupgrade due to:" + e.getMessage());

        }
    }

    //
// Merge the per-PDB fixup scripts into a single master script.  The setup
// code is taken only from the first PDB's file; from the others only the
// PDB-specific part is copied.
//
    public void emit_cdb_master_fixups(File preupgradeLogDirRootFile,
            String[] pdbs,
            String inputOutputFilenamePrefix) throws PreupException {

        // For example <dir>/preupgrade_fixups.sql, built from the per-container files
        // <dir>/preupgrade_fixups_<container>.sql.
        File outputFile = new File(preupgradeLogDirRootFile,
                inputOutputFilenamePrefix + ".sql");
        PrintWriter outputFileWriter = null;

        boolean yetCopiedOnePDBsSetupCode = false;

        // A stale master file is removed first, so a run that finds no per-container files leaves
        // no master file behind.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        for (String thisPdb : pdbs) {

            //
            // Make the pdb name's suffix okay for the followingfile name.
            //
            thisPdb = thisPdb.replace('$', '_');

            //
            // See if this PDB's fixups file is there or not.
            //
            File singlePDBFixupFile = new File(preupgradeLogDirRootFile,
                    inputOutputFilenamePrefix
                    + "_"
                    + thisPdb
                    + ".sql");
            if (singlePDBFixupFile.exists()) {

                //
            	// Open the master fixups file if it isn't open yet.
            	//
                if (outputFileWriter == null) {
                    try {
                        outputFileWriter = new PrintWriter(outputFile);
                        yetCopiedOnePDBsSetupCode = false;
                    } catch (java.io.FileNotFoundException e) {
                        throw new PreupException("ERROR - cannot write "
                                + outputFile.getPath());
                    }
                }

                //
            	// Open this PDB's preupgrade_fixups (or postupgrade_fixups)
            	// file.
            	//
                BufferedReader reader;
                boolean readingPDBspecificCode;
                try {
                    reader =
                            new BufferedReader(new InputStreamReader(new FileInputStream(singlePDBFixupFile)));

                    readingPDBspecificCode = false;

                } catch (Exception e) {
                    throw new PreupException("ERROR - cannot read from "
                            + singlePDBFixupFile.getPath());
                }

                //
            	// Copy the contents to the master output file
            	//
                try {
                    String line;
                    // Copying stops at the first line ending in Done PDB.; that line and the rest
                    // of the file are never copied, and the common tail is written once after the
                    // loop.
                    while (((line = reader.readLine()) != null)
                            && !line.endsWith("Done PDB.")) {

                        // Trace: from the first file every line up to and including the --
                        // Starting PDB marker is printed, then its body. From each later file, the
                        // lines before the marker are skipped and the marker line is printed by
                        // the else branch after a blank line and "  --", followed by its body.
                        if (readingPDBspecificCode
                                || !yetCopiedOnePDBsSetupCode) {
                            outputFileWriter.println(line);
                        }

                        if (line.contains("-- Starting PDB ")) {
                            readingPDBspecificCode = true;
                            if (!yetCopiedOnePDBsSetupCode) {
                                yetCopiedOnePDBsSetupCode = true;
                            } else {
                                outputFileWriter.println("");
                                outputFileWriter.println("  --");
                                outputFileWriter.println(line);
                            }
                        }
                    }
                    reader.close();
                } catch (java.io.IOException e) {
                    throw new PreupException("ERROR - could not read from "
                            + singlePDBFixupFile.getPath());
                }
                outputFileWriter.flush();
            }
        }
        if (outputFileWriter != null) {
            // Closes the block and session setting once for the whole master script, replacing the
            // tails cut at Done PDB. in each input.
            outputFileWriter.println("END;");
            outputFileWriter.println("/");
            outputFileWriter.println(
                    "ALTER SESSION SET \"_oracle_script\" = FALSE;");
            outputFileWriter.close();
        }
    } // emit_cdb_master_fixups()

// Copy the contents of the given file to the destination stream
    private static void copyFile(String filename, PrintStream destination)
            throws IOException {
        BufferedReader buff = null;
        FileReader fReader = null;

        StringBuilder concat = new StringBuilder();

        try {

            fReader = new FileReader(filename);
            buff = new BufferedReader(fReader);

            String nextLine = "";
            while ((nextLine = buff.readLine()) != null) {
                destination.println(nextLine);
            }
        } //catch
        catch (IOException ioe) {
            ioe.getMessage();
        } //finally
        finally {

            if (buff != null) {
                buff.close();
            }
            if (fReader != null) {
                fReader.close();
            }

        }

        return;

    }

    /**
     * Looks up a message by id in the properties file extracted into the log directory, loading it
     * on first use, then replaces %%1%%, %%2%% and so on with the values in order and <br> with a
     * newline. For example "Size %%1%% MB<br>" with {"10"} gives "Size 10 MB\n".
     */
    public static String message_t_to_text(String messageId, String[] messageValues)
            throws PreupException {

        // If upon entry, the preupgrade messages file has not yet been read, read now
        if (!preupgradeMessagesFileLoaded) {
            // preupgradeLogDirectory must already be set by runPreupgrade; the first call builds
            // the path from it.
            String propertiesFilename =
                    preupgradeLogDirectory
                    + File.separator
                    + PREUPGRADE_MESSAGES_PROPERTIES_NAME;
            try {
                FileInputStream preupgradeMessagesFileInputStream
                        = new FileInputStream(propertiesFilename);
                preupgradeMessages.load(preupgradeMessagesFileInputStream);
                preupgradeMessagesFileInputStream.close();
                preupgradeMessagesFileLoaded = true;
            } catch (FileNotFoundException e) {
                throw new PreupException(
                        "ERROR - Cannot find preupgrade messages file " + propertiesFilename);
            } catch (SecurityException e) {
                throw new PreupException(
                        "ERROR - Security exception trying to access preupgrade messages file "
                        + propertiesFilename);
            } catch (java.io.IOException e) {
                throw new PreupException(
                        "ERROR - Unable to load properties from preupgrade messages file " + propertiesFilename);
            } catch (IllegalArgumentException e) {
                throw new PreupException(
                        "ERROR - IllegalArgumentException accessing preupgrade messages file " + propertiesFilename);
            }
        }

        //
        // Obtain the propery string and bail if it isn't found
        //
        String messageText = preupgradeMessages.getProperty(messageId);
        // A missing id is an error rather than an empty string, so a message id with no entry in
        // the properties file stops the run.
        if (messageText == null) {
            throw new PreupException(
                    "ERROR - MessageId \""
                    + messageId
                    + "\" not found in preupgrade messages file");
        }

        //
        // Performing replacement
        // Substitute variables into the message body
        //
        for (int i = 0; i < messageValues.length; i++) {
            messageText = messageText.replace(C_SUBSTITUTION_DELIMITER + (i + 1)
                    + C_SUBSTITUTION_DELIMITER, messageValues[i]);
        }
        messageText = messageText.replace("<br>", "\n");

        return (messageText);
    } // message_t_to_text

    /**
     * Returns the smaller of the container count and half of cpu_count. For example cpu_count 8
     * with 3 containers gives 3, and with 10 containers gives 4.
     */
    public int getParallelProcessesNumber(String connStr, int nPdbs) throws PreupException {
        String cpuCountQuery = null;
        int cpus = 1;
        try {
            cpuCountQuery = "SELECT value FROM sys.v$parameter WHERE name ='cpu_count';";
            cpus = Integer.valueOf(sqlplusCommand(cpuCountQuery, null, connStr, false).trim());
            // A cpu_count of 0 is treated as 1.
            if (cpus == 0) {
                cpus = 1;
            }
        } catch (PreupException e) {
            throw new PreupException(e.getMessage());
        }

        //return lower value when is greater than number of pdbs
        return nPdbs >= cpus / 2 ? cpus / 2 : nPdbs;
    }

    /**
     * Builds two catcon.pl invocations and runs them in order with doCommand. The first creates
     * PREUPGRADE_DIR in the containers not recorded as read only; the second runs the driver
     * script in every given container with FILE, the output type and LOAD or EXEC as its
     * parameters.
     */
    public void execCatCon(String preupgradeLogDirRootFile, String preupgrade_dir, String oh, String sid,
            String connStr, String log, List<String> pdbs)
            throws PreupException, InterruptedException {
        String oracleHome = null;
        String oracleSid = null;
        String conStr = null;
        String load = loadOnly ? "LOAD" : "EXEC";
        // Read-only containers already have a validated directory object and cannot take DDL, so
        // they are left out of the directory-creation run.
        List<String> pdbsPreupDir = new ArrayList<String>(pdbs);
        pdbsPreupDir.removeAll(pdbsInReadOnly);
        debug("pdbs to process   \n\n" + pdbs.toString() + " ");

        debug("pdbs to process Dir creation   \n\n" + pdbsPreupDir.toString() + " ");
        //Get SID
        try {
            if (hasChars(sid)) {
                oracleSid = sid;

            } else {
                // Without -sid, the SID is read from the server process environment; it then also
                // becomes the instance's SID for later child processes.
                this.setOracle_SID(obtainOracleSid(connStr));
                oracleSid = getOracle_SID();
            }
        } catch (PreupException e) {
            throw new PreupException("ERROR - Could not find Oracle SID\"");
        }

        // Get Oracle Home
        try {
            if (hasChars(oh)) {
                oracleHome = oh;

            } else {
                // Likewise read from the server environment when -oh was not given; an empty
                // result stops the run, because catcon.pl and perl are located under this home.
                this.setOracle_home(obtainOracleHome(connStr));

                oracleHome = getOracle_home();
                if ((getOracle_home() == null) || (getOracle_home().equals(""))) {
                    throw new PreupException("ERROR - Could not find Oracle Home");
                }
            }
        } catch (PreupException e) {
            throw new PreupException("ERROR - Could not find Oracle Home and/or Oracle SID");
        }

        List<String> catConString = new ArrayList();

        List<String> execPreUp = new ArrayList();
        List<String> commandList = new ArrayList();

        StringBuilder perlLib = new StringBuilder((oracleHome.concat(File.separator)).concat("perl")
                .concat(File.separator).concat("lib"));

        StringBuilder ohPerlSB = new StringBuilder();
        StringBuilder rdbmsAdminCommand = new StringBuilder();
        StringBuilder catConSB = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        StringBuilder stmt = new StringBuilder();
        StringBuilder command = new StringBuilder();

        ohPerlSB.append(oracleHome).append(File.separator).append("perl").append(File.separator)
                .append("bin").append(File.separator).append("perl");

        rdbmsAdminCommand.append(oracleHome).append(File.separator).append("rdbms")
                .append(File.separator).append("admin");

        catConSB.append(rdbmsAdminCommand).append(File.separator).append("catcon.pl");

        // A trailing separator is added, and the doubled quotes in the statement become single
        // quotes inside the SQL literal, for example ''/u01/x/'' becomes '/u01/x/'.
        preupgrade_dir = preupgrade_dir + File.separator;
        stmt.append("--xexecute execute immediate 'create or replace directory PREUPGRADE_DIR as ").append("''").append(preupgrade_dir.trim()).append("''';");

        // On Windows the command is run through cmd /C start /b; elsewhere perl is started
        // directly.
        if (OS.contains("win")) {
            catConString.add("cmd.exe");
            catConString.add("/C");
            catConString.add("start");
            catConString.add("/b");
        }

        catConString.add(ohPerlSB.toString());
        catConString.add("-I" + perlLib.toString());
        catConString.add("-I" + rdbmsAdminCommand.toString());
        catConString.add(catConSB.toString());
        // The user goes to catcon with -u, and doCommand answers catcon's password prompt on its
        // stdin, so the password stays out of the command line and its error messages. With OS
        // authentication ("/ as sysdba") no -u is passed.
        if (!(connStr.equals("/ as sysdba"))) {
            // The -u argument carries only the user name; doCommand answers catcon.pl's password
            // prompt on stdin.
            catConString.add("-u");
            catConString.add(getUser());
        }
        catConString.add("-l");
        catConString.add(preupgradeLogDirRootFile);
        catConString.add("-c");
        // For example [PDB1, PDB2] becomes PDB1 PDB2 with delim around it, so the list is passed
        // as a single -c value.
        catConString.add(delim + pdbsPreupDir.toString().replaceAll("\\[|\\]", "").replaceAll(", ", " ") + delim);
        catConString.add("-n");
        // The parallel degree comes from getParallelProcessesNumber, computed from the full list
        // of containers.
        catConString.add(String.valueOf(getParallelProcessesNumber(connStr, pdbs.size())));
        catConString.add("-e");
        catConString.add("-g");
        catConString.add("-b");
        // The base name for this run's logs; fileGrep later scans the log directory for
        // catCon*.log files.
        catConString.add("dir_preUpgrade_catCon");
        catConString.add("-f");
        catConString.add("--");
        catConString.add(stmt.toString());


        // catCon util
        if (OS.contains("win")) {
            // On Windows the whole start command is one string handed to cmd, with the script's
            // --p parameters inside it.
            execPreUp.add("cmd.exe");
            execPreUp.add("/C");
            execPreUp.add("start "
                    + " /b " + ohPerlSB.toString()
                    + " -I" + perlLib.toString()
                    + " -I" + rdbmsAdminCommand.toString()
                    + " " + catConSB.toString()
                    + (!(connStr.equals("/ as sysdba")) ? " " + "-u " + getUser() : "")
                    + " -l " + preupgradeLogDirRootFile
                    + " -c " + delim + pdbs.toString().replaceAll("\\[|\\]", "").replaceAll(", ", " ") + delim
                    + " -e -g -b execPreUpgrade_catCon -f "
                    + preupgradeLogDirRootFile + File.separator + PREUPGRADE_SQL_FILE_NAME
                    + " --pFILE "
                    + " --p" + this.getOutputType() + ""
                    + " --p" + load + "\"");

        } else {
            // Elsewhere each word is a separate argument; the script path and the --p parameters
            // mirror the FILE, output type and LOAD or EXEC words of the sqlplus @ form.
            execPreUp.add(ohPerlSB.toString());
            execPreUp.add("-I" + perlLib.toString());
            execPreUp.add("-I" + rdbmsAdminCommand.toString());
            execPreUp.add(catConSB.toString());
            if (!(connStr.equals("/ as sysdba"))) {
                execPreUp.add("-u");
                execPreUp.add(getUser());
            }
            execPreUp.add("-l");
            execPreUp.add(preupgradeLogDirRootFile);
            execPreUp.add("-c");
            execPreUp.add(delim + pdbs.toString().replaceAll("\\[|\\]", "").replaceAll(", ", " ") + delim);
            execPreUp.add("-n");
            execPreUp.add(String.valueOf(getParallelProcessesNumber(connStr, pdbs.size())));
            execPreUp.add("-e");
            execPreUp.add("-g");
            execPreUp.add("-b");
            execPreUp.add("execPreUpgrade_catCon");
            execPreUp.add("-f");

            execPreUp.add(preupgradeLogDirRootFile + File.separator + PREUPGRADE_SQL_FILE_NAME);
            execPreUp.add("--pFILE");
            execPreUp.add("--p" + this.getOutputType() + "");
            execPreUp.add("--p" + load + "");

        }

        // if database is read write or pdb not in read only then execute catcon


        if (dbStatus.contains("READ WRITE") || pdbsPreupDir.size() > 0) {
            try {
                doCommand(catConString, oracleHome, oracleSid);
            } catch (Exception e) {

                throw new PreupException("ERROR - Unable to run the following command:\n"
                        + catConString + e.getMessage());
            }

        }

        try {
            // The driver run always happens; any failure message also advises running the tool on
            // the primary first when this is a standby.
            doCommand(execPreUp, oracleHome, oracleSid);
        } catch (Exception e) {
            throw new PreupException("ERROR - Unable to run the following command:\n"
                    + execPreUp + " "
                    + e.getMessage()
                    + "\n"
                    + "if you are executing preupgrade tool from a standby database, "
                    + "make sure the preupgrade tool\n  has been "
                    + "executed in the primary database");
        }


    } //END catCon method

    /**
     * Runs the command with the environment from executeProcessBuilder, gives it the -u user's
     * password on stdin, drains both streams on their own threads, waits for exit, and throws
     * when stderr reports a failure.
     */
    public void doCommand(List<String> command, String oh, String sid)
            throws IOException, PreupException, InterruptedException {
        // The joined command is built only for the debug output.
        String sa = "";

        // Matches lower-case error followed by at least one more character, unless the word
        // messages appears later on that line. For example "error writing file" matches, while
        // "errors in messages" does not; upper-case ERROR is not matched.
        String errRegex = "error(?!.*\\bmessages\\b).+";

        for (String ss : command) {
            sa = sa + ss + " ";
        }

        debug("Command being executed " + sa);

        debug("OH: " + oh + " , SID: " + sid);
        Process process = executeProcessBuilder(sid, oh, command);
        PrintWriter stdin = new PrintWriter(process.getOutputStream());
        // The password is written only when a user was given, matching the -u argument added to
        // catcon.pl; with OS authentication nothing is sent.
        if (hasChars(getUser())) {
            stdin.println(passwd);
        }
        // Closing stdin sends EOF, so the child never waits for more input.
        stdin.close();

        StringBuffer stdout = new StringBuffer();
        StringBuffer stderr = new StringBuffer();
        InputStreamConsumer errorConsumer =
                new InputStreamConsumer(process.getErrorStream(), stderr);
        InputStreamConsumer outputConsumer =
                new InputStreamConsumer(process.getInputStream(), stdout);
        Thread stdoutThread = outputConsumer.asynchronousRead(process.getInputStream(), stdout);
        Thread stderrThread = errorConsumer.asynchronousRead(process.getErrorStream(), stderr);
        stdoutThread.join();
        stderrThread.join();

        // Await process termination
        process.waitFor();

        // Success is judged from stderr text alone; stdout is collected but not examined here.
        if (stderr.toString().contains("unexpected") || Pattern.compile(errRegex).matcher(stderr).find()) {
            throw (new PreupException("ERROR - Catcon has errors " + stderr));
        }
    }

    /**
     * Starts the command with an environment tailored for database tools: ORACLE_SID when given,
     * PATH and the platform's library path prefixed with the home's bin and lib directories, and
     * PERL5LIB cleared.
     */
    Process executeProcessBuilder(String sid, String oh, List<String> command) throws PreupException {
        String inheritedPath = System.getenv("PATH");
        // Falls back to the ORACLE_HOME environment variable when no home is known yet.
        if (oh == null) {
            oh = System.getenv("ORACLE_HOME");
        }
        String path = "";
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        Map<String, String> env = processBuilder.environment();
        try {
            if (sid != null) {
                // Only an explicit SID is put into the environment; otherwise the child inherits
                // ORACLE_SID from this JVM.
                env.put("ORACLE_SID", sid);
            } else {
                sid = System.getenv("ORACLE_SID");
            }
            debug("\n\nperl5lib from os "+env.get("PERL5LIB")+"\n\n");
            // Emptied so the child perl sees only the -I library directories passed on its command
            // line.
            env.put("PERL5LIB", "");

            // On Windows ORACLE_HOME is set empty and is not set again below; only PATH and the
            // library path carry the home.
            if (OS.contains("windows")) {
                env.put("ORACLE_HOME", "");
            }

            if (hasChars(oh)) {
                // For example home /u01/db and an inherited PATH /usr/bin give
                // /u01/db/bin:/usr/bin on Unix.
                path = oh + File.separator + "bin" + File.pathSeparator + inheritedPath;
                if (!OS.contains("windows")) {
                    env.put("ORACLE_HOME", oh);
                }
                debug("\nPATH: " + path + "\n");
                env.put("PATH", path);

                debug("\n\nOH : " + env.get("ORACLE_HOME") + "\n\n");

                String auxLibPath;

                final String LDPATHenv;
                // Different operating systems require different library paths
                if (OS.contains("linux")) {

                    LDPATHenv = "LD_LIBRARY_PATH";
                    auxLibPath = oh + File.separator + "lib";

                } else if (OS.contains("sunos")) {

                    LDPATHenv = "LD_LIBRARY_PATH_64";
                    auxLibPath = oh + File.separator + "lib";

                } else if (OS.contains("aix")) {

                    LDPATHenv = "LIBPATH";
                    auxLibPath = oh + File.separator + "lib";

                } else if (OS.contains("hp")) {

                    LDPATHenv = "LD_LIBRARY_PATH";
                    auxLibPath = oh + File.separator + "lib";

                } else {

                    LDPATHenv = "LD_LIBRARY_PATH";
                    auxLibPath = oh + File.separator + "lib32";

                }
                
                // The existing value is kept after the home's library directory, so the home's
                // libraries are found first.
                if(System.getenv(LDPATHenv) != null){
                    auxLibPath += File.pathSeparator + System.getenv(LDPATHenv);
                }

                env.put(LDPATHenv, auxLibPath);
                
                // For SUN systems which could have already LD_LIBRARY_PATH defined together with LD_LIBRARY_PATH_64
                // to avoid sqlplus fails the following code has to be included
                if (OS.contains("sunos") && (System.getenv("LD_LIBRARY_PATH") != null)){
                    // On Solaris an existing LD_LIBRARY_PATH is also prefixed with the home's
                    // libraries, so sqlplus finds them whichever variable the loader reads.
                    env.put("LD_LIBRARY_PATH", auxLibPath + File.pathSeparator + System.getenv("LD_LIBRARY_PATH"));
                }

            }
        } catch (NullPointerException np) {
            throw new PreupException("Error - Could not execute preupgrade process, "
                    + "please review the logs. \nAlso review that provided Oracle HOME and/or "
                    + "ORACLE SID are correct");
        }
        try {
            // start throws IOException when the program cannot be found or run, which becomes a
            // PreupException.
            return processBuilder.command(command).start();
        } catch (IOException ex) {
            throw new PreupException("ERROR - the following error has been found: " + ex.getMessage());
        }
    }


    /**
     * Reads ORACLE_HOME from the database server process environment through dbms_system.get_env,
     * not from this JVM, and joins the output lines into one path.
     */
    public String obtainOracleHome(String connString)
            throws PreupException {

        String oh = "";

        try {
            String queryResult = sqlplusCommand("var oracle_HOME varchar2(4000);\n"
                    + "exec dbms_system.get_env('ORACLE_HOME', :oracle_home);\n"
                    + "select trim(:oracle_home) from dual;",
                    connString);

            oh = queryResult.replaceAll("\\n", "").replaceAll("\\r", "").trim();

        } catch (NullPointerException npe) {
            throw new PreupException("Error - Unable to obtain Oracle Home.");
        }
        return oh;

    }

    /**
     * Reads ORACLE_SID the same way from the server environment and returns it trimmed of line
     * breaks.
     */
    public String obtainOracleSid(String connString)
            throws PreupException {

        String sid = null;

        try {
            String queryResult = sqlplusCommand("var oracle_SID varchar2(4000);\n"
                    + "exec dbms_system.get_env('ORACLE_SID', :oracle_sid);\n"
                    + "select trim(:oracle_sid) from dual;",
                    connString);

            sid = queryResult.replaceAll("\\n", "").replaceAll("\\r", "").trim();

        } catch (NullPointerException npe) {
            throw new PreupException("Error - Unable to obtain Oracle SID.");
        }
        return sid;

    }

    /**
     * Reopens PDB$SEED in its default open mode on every instance so the directory DDL can run in
     * it; the reopen runs without a container switch, in the login container.
     */
    public void openSeed(String connString) throws PreupException {
        String reopenSeedReadWrite = "alter session set \"_oracle_script\"=true;\n"
                + "alter pluggable database pdb$seed close immediate instances=all;\n"
                + "alter pluggable database pdb$seed open instances=all;";

        String clusterDatabaseQuery = "select  to_char(value) from v$parameter where name='cluster_database'";

        // The cluster_database value is queried inside the seed, but the result is not used.
        sqlplusCommand(clusterDatabaseQuery, "PDB$SEED", connString, false);

        sqlplusCommand(reopenSeedReadWrite, null, connString, false);
    }

    /**
     * Puts PDB$SEED back into read-only mode on every instance after its check.
     */
    public void readOnlySeed(String connString) throws PreupException {
        String sqlplusCommandText = "alter session set \"_oracle_script\"=true;\n"
                + "alter pluggable database pdb$seed close immediate instances=all;\n"
                + "alter pluggable database pdb$seed open read only instances=all;";

        sqlplusCommand(sqlplusCommandText, null, connString, false);
    }

    //
    // Function name: compile 
    // Description: Prepares sepcified regex pattern
    //
    void compile(String pat) throws PreupException {
        try {
            pattern = Pattern.compile(pat, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException x) {
            throw new PreupException("ERROR -" + x.getMessage());
        }
    }

    // 
    // Function name: grep
    // Description: Mimic the Unix "grep" command
    //
    String grep(File f, CharBuffer cb, String dbStatus) {
        Matcher lineMatcher = linePattern.matcher(cb);
        Matcher patternMatcher = null;
        String errorFound = "";
        int lines = 0;
        // Refreshes the list of preupgrade_fixups*.sql files in folder, which fileGrep set;
        // finding any of them is taken as a sign that at least one container succeeded.
        preupgrade_fixups = this.fNameFilter(PREUPGRADE_CDB_PRE_FIXUPS_FILENAME, "sql", folder);

        boolean successInAPdb = preupgrade_fixups.length > 0;

        while (lineMatcher.find()) {
            lines++;
            CharSequence lineSeq = lineMatcher.group();
            if (patternMatcher == null) {
                patternMatcher = pattern.matcher(lineSeq);
            } else {
                patternMatcher.reset(lineSeq);
            }

            if (patternMatcher.find()) {

                errorFound = "File: " + f.getName() + " \tLine: " + lines + " --> error: " + lineSeq.toString();
                if (lineSeq.toString().contains("cannot open")) {
                    System.out.println("found   " + errorFound);
                }

                // if execution was successful in a pdb print message but if error is ora- just print a message and do not exit
                if ((successInAPdb) && (lineSeq.toString().contains("ORA-"))) {
                    System.out.println("INFORMATION - Preupgrade was executed, but there are some errors in some pluggable databases, please review *.lst and *.log files");
                } else if (lineSeq.toString().contains("ORA-")) {
                    errorFound = "File: " + f.getName() + " \tLine: " + lines + " --> error: " + lineSeq.toString();
                    System.out.println(errorFound);
                }

            }
            // The loop ends at the first matching line, or once a match reaches the end of the
            // buffer.
            if (lineMatcher.end() == cb.limit() || errorFound.length() > 0) {
                break;
            }
        }
        return errorFound;
    }

    //
    // Function name: grep
    // Description: Reads and maps file string
    //
    boolean grep(File f, String dbStatus) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        FileChannel fc = fis.getChannel();

        int sz = (int) fc.size();
        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);
        CharBuffer cb = null;

        // On s390x the mapped bytes are copied into a heap array of the file's size, which is
        // decoded instead of the mapped buffer.
        if (OSARC.contains("s390x")) {
            byte[] stream = new byte[sz];

            while (bb.hasRemaining()) {
                int remain = stream.length;
                if (bb.remaining() < remain) {
                    remain = bb.remaining();
                }
                bb.get(stream, 0, remain);
            }
            cb = decoder.decode(ByteBuffer.wrap(stream));

        } else {
            bb.load();
            cb = decoder.decode(bb);
            // clear only resets the buffer's position and limit; decode has already consumed it.
            bb.clear();
        }

        // Any match gives a non-empty text starting with File:, so a length over 1 means an error
        // line was found.
        boolean errFnd = grep(f, cb, dbStatus).trim().length() > 1;

        // Closing the channel also closes the FileInputStream it came from.
        fc.close();

        return errFnd;
    }

    //
    // Function name:  fileGrep
    // Description: Return control of error diagnostic to Java
    //
    void fileGrep(String dbStatus) throws PreupException {
        compile("cannot|> error|ora\\-");
        boolean isError = false;

        try {
            // new File(null) throws NullPointerException, so an unset log directory surfaces here
            // as a PreupException.
            folder = new File(preupgradeLogDirectory);
        } catch (NullPointerException ex) {
            throw (new PreupException("ERROR - Cannot open logs to report errors."));
        }

        // Matches any file name containing catCon and ending in .log, which covers logs written
        // under the -b base names given in execCatCon.
        File[] listOfFiles = fNameFilter("catCon", "log", folder);

        for (File file : listOfFiles) {
            if (file.isFile()) {
                try {
                    if (grep(file, dbStatus)) {
                        isError = true;

                        debug("Log file without successful execution: " + file);
                    }
                } catch (IOException x) {
                    throw (new PreupException("ERROR - Could not read log files: " + x.getMessage()));
                }
            }
        }

        String errorMsg = " Please review the preupgrade logs (*.log and/or *.lst files) for further information.";

        // Throw error exception if database is in read write only with new dir, if it is in read only it will be
        // reported in error file but just with an informative message
        if ((isError) && (dbStatus.contains("READ WRITE"))) {
            throw (new PreupException(errorMsg));
        } else if ((isError) && (dbStatus.contains("READ ONLY"))) {
            // excludes diagnostics messages in case database is in read only

            if (preupgrade_fixups.length == 0) {
                throw new PreupException(errorMsg);
            } else {

                System.out.println("An unsuccessful execution, please review the preupgrade  logs (*.log and/or *.lst files).\n"
                        + "Some diagnostic messages are being suppressed due to the fact the database is READ ONLY.");
            }
        }

    }

    //
    // Function name: FilenameFilter
    // Description: Obtains targeted file names
    //
    File[] fNameFilter(final String fileNames, final String extension, File dir) {
        FilenameFilter textFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.contains(fileNames) && name.endsWith("." + extension)) {
                    debug("Matched file " + fileNames + " true ");
                }

                return (name.contains(fileNames)) && name.endsWith("." + extension);
            }
        };

        return dir.listFiles(textFilter);

    }

    //
//  main
//
    public static void main(String[] argv) {

        // Any failure, checked or not, is printed to stderr as its message alone, and the process
        // exits with status 1.
        PreupgradeDriver preupgradeDriver = new PreupgradeDriver();


        try {
            preupgradeDriver.runPreupgrade(argv);
        } catch (PreupException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Prints where the combined output file and the two master fixup scripts were placed, choosing
     * the XML or log file name by the output type.
     */
    private void preUpLogsLocation() {
        String path = preupgradeLogDirectory + File.separator;
        String prefixups = PREUPGRADE_CDB_PRE_FIXUPS_FILENAME + ".sql";
        String postfixups = PREUPGRADE_CDB_POST_FIXUPS_FILENAME + ".sql";
        String preuplog = PREUPGRADE_LOGFILE_NAME_PREFIX + ".log";
        String xmlfile = PREUPGRADE_XMLFILE_NAME_PREFIX + ".xml";
        String indentation = "  ";
        String text = "==================\n"
                + "PREUPGRADE SUMMARY\n"
                + "==================\n";

        System.out.print(text);

        if (outputType.equals("XML")) {
            System.out.println(indentation + path + xmlfile);
        } else {
            System.out.println(indentation + path + preuplog);
        }

        System.out.println(indentation + path + prefixups);
        System.out.println(indentation + path + postfixups);
    }

    /**
     * Prints how to run the fixup scripts: through sqlplus with @ for a non-CDB, or through
     * catcon.pl across the CDB with log base names derived from db_unique_name, followed by a
     * completion timestamp.
     */
    private void howToRunMessage() {
        String path = preupgradeLogDirectory + File.separator;

        String prefixups = PREUPGRADE_CDB_PRE_FIXUPS_FILENAME + ".sql";
        String arg_l = "-l " + path;
        String arg_b = " -b ";
        String postfixups = PREUPGRADE_CDB_POST_FIXUPS_FILENAME + ".sql";
        // For example, db_unique_name orcl gives -l <dir>/ -b preup_orcl, and postup_orcl for the
        // post-upgrade run.
        String prelogs = arg_l + arg_b + "preup_" + dbUniqueName;
        String postlogs = arg_l + arg_b + "postup_" + dbUniqueName;
        String path_prefixups = path + prefixups;
        String path_postfixups = path + postfixups;
        String iso8601DateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
        String lineBreak = "\n";
        // Local time in ISO-8601 form without a zone, for example 2024-01-31T14:05:09.
        String now = new SimpleDateFormat(iso8601DateTimeFormat).format(new Date());
        String message;

        if (!(isCdb.contains("YES"))) {
            message = "\n"
                    + "Execute fixup scripts as indicated below:" + lineBreak + lineBreak
                    + "Before upgrade:" + lineBreak + lineBreak
                    + "Log into the database and execute the preupgrade fixups" + lineBreak
                    + "@" + path_prefixups + lineBreak + lineBreak
                    + "After the upgrade:" + lineBreak + lineBreak
                    + "Log into the database and execute the postupgrade fixups" + lineBreak
                    + "@" + path_postfixups + lineBreak;

        } else {
            message = "\n"
                    + "Execute fixup scripts across the entire CDB:" + lineBreak + lineBreak;


            // This test looks for windows, while other parts of the class test os.name for win.
            if (OS.contains("windows")) {
                message = message
                        + "Before upgrade:" + lineBreak + lineBreak
                        + "1. Execute preupgrade fixups with the below command" + lineBreak
                        + "%ORACLE_HOME%\\perl\\bin\\perl -I%ORACLE_HOME%\\perl\\lib "
                        + "-I%ORACLE_HOME%\\rdbms\\admin %ORACLE_HOME%\\rdbms\\admin\\catcon.pl "
                        + prelogs + " " + path_prefixups + lineBreak + lineBreak
                        + "2. Review logs under " + path + lineBreak + lineBreak
                        + "After the upgrade:" + lineBreak + lineBreak
                        + "1. Execute postupgrade fixups with the below command" + lineBreak
                        + "%ORACLE_HOME%\\perl\\bin\\perl -I%ORACLE_HOME%\\perl\\lib "
                        + "-I%ORACLE_HOME%\\rdbms\\admin %ORACLE_HOME%\\rdbms\\admin\\catcon.pl "
                        + postlogs + " " + path_postfixups + lineBreak + lineBreak
                        + "2. Review logs under " + path + lineBreak;


            } else {
                message = message
                        + "Before upgrade:" + lineBreak + lineBreak
                        + "1. Execute preupgrade fixups with the below command" + lineBreak
                        + "$ORACLE_HOME/perl/bin/perl -I$ORACLE_HOME/perl/lib "
                        + "-I$ORACLE_HOME/rdbms/admin $ORACLE_HOME/rdbms/admin/catcon.pl "
                        + prelogs + " " + path_prefixups + lineBreak + lineBreak
                        + "2. Review logs under " + path + lineBreak + lineBreak
                        + "After the upgrade:" + lineBreak + lineBreak
                        + "1. Execute postupgrade fixups with the below command" + lineBreak
                        + "$ORACLE_HOME/perl/bin/perl -I$ORACLE_HOME/perl/lib "
                        + "-I$ORACLE_HOME/rdbms/admin $ORACLE_HOME/rdbms/admin/catcon.pl "
                        + postlogs + " " + path_postfixups + lineBreak + lineBreak
                        + "2. Review logs under " + path + lineBreak;

            }
        }

        message = message + lineBreak + "Preupgrade complete: " + now;

        System.out.println(message);

    }

    /**
     * True only when exactly one SYS-owned PREUPGRADE_DIR object exists in the given container.
     */
    private boolean isPDBDir(String pdb, String connStr) throws PreupException {

        String qry = "select count(1) from dba_directories where directory_name='PREUPGRADE_DIR' and owner = 'SYS';";
        int dirExist = Integer.parseInt(sqlplusCommand(qry, pdb, connStr, false).trim());

        return dirExist == 1;

    }

    /**
     * Counts objects named DBMS_PREUP in the container; exactly 2, such as a package spec plus its
     * body, counts as installed.
     */
    private boolean isPreupPackage(String pdb, String connStr) throws PreupException {

        String existPackage = "select count(1) from dba_objects where object_name='DBMS_PREUP';";
        int packageExist = Integer.parseInt(sqlplusCommand(existPackage, pdb, connStr, false).trim());

        return packageExist == 2;
    }

    /**
     * Returns the container's PREUPGRADE_DIR path, or an empty string when the object does not
     * exist.
     */
    private String getDirPDB(String pdb, String connStr) throws PreupException {
        String dirSent = sqlplusCommand("select directory_path from dba_directories "
                + "where directory_name='PREUPGRADE_DIR';",
                pdb, connStr, false).trim();

        return dirSent;
    }

    // Checks that PREUPGRADE_DIR exists in the container and points to the preupgrade log directory
    private void dirProcess(String pdb, String connStr) throws PreupException {
        boolean dirExist = isPDBDir(pdb, connStr);
        String dirSent = "";
        String preupDir = "";

        try {
            // Both paths are canonicalized so that trailing separators or symbolic links do not
            // make equal directories compare as different; for example /u01/x/ and /u01/x become
            // the same string.
            dirSent = (new File(getDirPDB(pdb, connStr))).getCanonicalPath();
            preupDir = (new File(preupgradeLogDirectory)).getCanonicalPath();

            debug("\n\n\nPreup Dir:" + preupDir + " dir Sent: " + dirSent);
        } catch (java.io.IOException ioe) {
            throw (new PreupException("ERROR - The preupgrade directory does not exist. "));

        }

        // A missing object is reported before the path comparison, whose empty-path value would
        // not be meaningful.
        if (!dirExist) {
            throw (new PreupException("ERROR - The PREUPGRADE_DIR directory object is not defined. It must be defined prior to setting this database read only."));
        }
        // On a mismatch the user is told to run again with DIR set to the object's path, since a
        // read-only container's object cannot be changed.
        if (!(dirSent.equals(preupDir))) {

            throw (new PreupException("ERROR - The pluggable database is in read only mode.\n"
                    + "Please send preupgrade with parameter [-DIR|DIR] using the directory object path " + dirSent));
        }
    }

    /**
     * For example CDB$ROOT gives preupgrade_CDB_ROOT.log for TEXT and upgrade_CDB_ROOT.xml for
     * XML; these are the names collected in fileList and read by mergeFiles.
     */
    String buildLogName(String pdb) {

        String pdbNormal = pdb.replace('$', '_');

        // Right fileName when output type is xml and adds the .xml extension
        String logfileName;
        if (outputType.equals("XML")) {

            logfileName = PREUPGRADE_XMLFILE_NAME_PREFIX + "_" + pdbNormal + ".xml";
        } else {
            logfileName = PREUPGRADE_LOGFILE_NAME_PREFIX + "_" + pdbNormal + ".log";
        }

        return logfileName;
    }

    /**
     * Decides the logon version value and writes it to checksBuffer.tmp in the output directory.
     * TNS_ADMIN/sqlnet.ora is tried first, then sqlnet.ora under the server's ORACLE_HOME
     * network/admin, and otherwise a default by version. The first file found wins, even if it
     * sets no value.
     */
    private void exclusiveAuthChkHelper(String preupgradeDir, String conString) throws PreupException {

        boolean fileFound = false;
        String targetFile = "sqlnet.ora";

        String tnsAdmin = System.getenv("TNS_ADMIN");

        if (tnsAdmin != null) {
            File tns = new File(tnsAdmin + File.separator + targetFile);

            if (tns.exists()) {
                writeFileForExclusiveAuth(getLogonVersionServer(tns, oraVer), preupgradeDir);
                return;
            }

        }

        String tnsAdminDefault = "";
        try {
            tnsAdminDefault = obtainOracleHome(conString) + File.separator + "network" + File.separator + "admin" + File.separator + targetFile;

        } catch (Exception e) {
            throw new PreupException("ERROR - Unexpected error getting TNS_ADMIN home");
        }

        File tns = new File(tnsAdminDefault);
        if (tns.exists()) {
            writeFileForExclusiveAuth(getLogonVersionServer(tns, oraVer), preupgradeDir);
            return;
        }

        //write default in file
        String defaultValue = "default";
        // Defaults when no sqlnet.ora exists: 11.2 gives 8, 12.1 gives 11, and 12.2 or anything
        // else gives 12.
        if (oraVer.startsWith("11.2")) {
            defaultValue = "8";
        } else if (oraVer.startsWith("12.1")) {
            defaultValue = "11";
        } else if (oraVer.startsWith("12.2")) {
            defaultValue = "12";
        } else {
            defaultValue = "12";
        }
        writeFileForExclusiveAuth(defaultValue, preupgradeDir);
    }

    /**
     * Reads sqlnet.ora and returns the value of the last uncommented ALLOWED_LOGON_VERSION or
     * ALLOWED_LOGON_VERSION_SERVER setting, or the version default when none is set or the value
     * is default.
     */
    private String getLogonVersionServer(File sqlnet, String dbVersion) throws PreupException {

        String result = "default";
        // Group 4 is the value: a quoted string, or text up to whitespace or #. For example
        // "SQLNET.ALLOWED_LOGON_VERSION_SERVER = 12a # x" gives 12a. The name must begin the line,
        // so indented lines and _CLIENT settings do not match.
        String regex = "^(?!#)(SQLNET\\.)?(ALLOWED_LOGON_VERSION(_SERVER)?)\\s*=\\s*('.*'|[^#\\s]*)#*";
        Pattern logonVersionPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(sqlnet));
            String line;
            while ((line = br.readLine()) != null) {
                Matcher m = logonVersionPattern.matcher(line);
                if (m.find()) {
                    result = m.group(4);
                }
            }

        } catch (IOException e) {
            throw new PreupException("ERROR - Unexpected error reading " + sqlnet.getAbsolutePath());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                throw new PreupException("ERROR - Unexpected error closing input stream for " + sqlnet.getAbsolutePath());
            }
        }

        // The same version defaults apply as in exclusiveAuthChkHelper, keyed on oraVer.
        if (result.equals("default")) {
            if (oraVer.startsWith("11.2")) {
                result = "8";
            } else if (oraVer.startsWith("12.1")) {
                result = "11";
            } else if (oraVer.startsWith("12.2")) {
                result = "12";
            } else {
                result = "12";
            }
        }
        return result;
    }

    /**
     * Replaces checksBuffer.tmp in the given directory with just the value, written without a
     * trailing newline.
     */
    private void writeFileForExclusiveAuth(String value, String location) throws PreupException {

        File file = new File(location + File.separator + "checksBuffer.tmp");

        FileWriter writer = null;

        try {
            writer = new FileWriter(file);
            writer.write(value);
            writer.flush();
        } catch (IOException e) {
            throw new PreupException("ERROR - Unexpected creating " + file.getAbsolutePath());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                throw new PreupException("ERROR - Unexpected closing stream for " + file.getAbsolutePath());
            }
        }

    }

}
