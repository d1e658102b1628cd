/*
 * Starts target/preupgrade.jar as a separate java process against a fresh copy of
 * stubs/oracle_home in a temporary folder. Each test checks the exit status, standard output and
 * error, and the files the jar leaves in the output directory. runIn adds the -oh, -sid and DIR
 * arguments, and describe creates further databases by editing an existing dbs/<sid>.sql
 * description. The tests cover usage errors, reports and fixups for plain and container databases,
 * password handling, container selection, load-only runs and refused database states. query reads
 * database state back through the copied home's bin/sqlplus.
 */
package oracle.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Runs target/preupgrade.jar as its users do, against a fresh copy of the stand-in in stubs/. */
public class PreupgradeJarIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Root of the copied home, passed to the jar with -oh and rebuilt before each test.
     */
    private Path home;
    /**
     * Output directory given as DIR; nothing here creates it, so the files read from it are the
     * ones the jar writes.
     */
    private Path dir;

    /**
     * Exit status, plus the full text the process wrote to standard output and to standard error.
     */
    record Run(int status, String out, String err) {
    }

    @Before
    public void copyStandIn() throws IOException {
        Path source = Paths.get("stubs", "oracle_home");
        home = temp.getRoot().toPath().resolve("oracle_home");
        dir = temp.getRoot().toPath().resolve("out");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits each directory before its contents, so every target directory
            // exists by the time files inside it are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path relative = source.relativize(file);
                // Leave out the state that earlier runs wrote: each test starts from the descriptions.
                if (relative.startsWith("cfgtoollogs")
                        || (relative.startsWith("dbs") && relative.getNameCount() > 1 && !file.toString().endsWith(".sql"))) {
                    continue;
                }
                // COPY_ATTRIBUTES carries file attributes across, so the scripts under bin keep
                // their permissions and can be started by the jar and by query. Under dbs only the
                // .sql descriptions survive the check above; for example, dbs/ORCL.sql is copied
                // and any other file there is not.
                Files.copy(file, home.resolve(relative.toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /**
     * Starts the jar on the JVM that runs the tests, writes INPUT to its standard input and closes
     * it, waits for the exit, and then reads both outputs back from temporary files.
     */
    private Run run(Map<String, String> env, String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", "target/preupgrade.jar"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Output goes to files rather than pipes, so a process that writes a lot cannot block on a
        // full pipe while this method waits for it.
        Path out = temp.newFile().toPath();
        Path err = temp.newFile().toPath();
        builder.redirectOutput(out.toFile()).redirectError(err.toFile());
        // The variables that locate a database are removed from the inherited environment, so only
        // the arguments and ENV decide where the jar looks. ENV is applied afterwards and can put
        // any of them back.
        builder.environment().keySet().removeAll(Arrays.asList("ORACLE_BASE", "ORACLE_HOME", "ORACLE_SID", "TNS_ADMIN"));
        builder.environment().putAll(env);
        Process process = builder.start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends the input, so a prompt that reads a line gets INPUT and then end of
        // file instead of waiting.
        process.getOutputStream().close();
        int status = process.waitFor();
        return new Run(status, Files.readString(out), Files.readString(err));
    }

    /**
     * Runs with no extra environment and empty input.
     */
    private Run run(String... args) throws Exception {
        return run(Map.of(), "", args);
    }

    /** Runs on the database that SID names, with the stand-in's home, into DIR. */
    private Run runIn(String sid, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-oh", home.toString(), "-sid", sid, "DIR", dir.toString()));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    /** Writes the description of SID: the sample FROM with each pair of strings replaced, then EXTRA. */
    private void describe(String sid, String from, String extra, String... replacements) throws IOException {
        String description = Files.readString(home.resolve("dbs/" + from + ".sql"));
        for (int i = 0; i < replacements.length; i += 2) {
            // Each text to replace must be present, or the assertion fails with that text as its
            // message, which shows a sample that changed shape. Pairs apply in order, each to the
            // result of the one before.
            assertTrue(replacements[i], description.contains(replacements[i]));
            description = description.replace(replacements[i], replacements[i + 1]);
        }
        // The name dbs/<sid>.sql matches the descriptions that copyStandIn keeps, so SID can then
        // be passed to runIn.
        Files.writeString(home.resolve("dbs/" + sid + ".sql"), description + extra);
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    /**
     * Runs STATEMENTS through the copied sqlplus as sysdba on SID, with heading and paging turned
     * off, so the output is just the selected rows, one per line.
     */
    private String query(String sid, String statements) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(home.resolve("bin/sqlplus").toString(), "-l", "-s", "/ as sysdba");
        builder.environment().put("ORACLE_SID", sid);
        builder.redirectInput(ProcessBuilder.Redirect.PIPE);
        Process process = builder.start();
        process.getOutputStream().write(("set heading off\nset pagesize 0\n" + statements).getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // All of stdout is read before waitFor, so the process cannot stall on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    private static int count(String text, String part) {
        // Pattern.quote makes PART literal. Limit -1 keeps trailing empty pieces, so n matches
        // give n+1 pieces; for example, "a--b--" split on "--" gives three pieces, for a count of
        // 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static Document parse(String xml) throws Exception {
        // The default factory is not namespace aware, so getElementsByTagName matches tag names as
        // written.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void helpPrintsUsageAndOptions() throws Exception {
        Run run = run("-help");
        assertEquals(0, run.status());
        assertTrue(run.out(), run.out().startsWith("Parameters to this program are:"));
        assertTrue(run.out(), run.out().contains("+ -loadonly"));
    }

    @Test
    public void wrongCommandLineGivesErrorWithUsage() throws Exception {
        Run unknown = run("-bogus");
        assertEquals(1, unknown.status());
        assertTrue(unknown.err(), unknown.err().contains("Unrecognized command line argument \"-bogus\""));
        assertTrue(unknown.err(), unknown.err().contains("Parameters to this program are:"));
        // DIR as the last argument has no value after it, which is reported as an incomplete
        // command line.
        Run noValue = run("TEXT", "DIR");
        assertEquals(1, noValue.status());
        assertTrue(noValue.err(), noValue.err().contains("Incomplete command line"));
        assertTrue(noValue.err(), noValue.err().contains("Parameters to this program are:"));
    }

    @Test
    public void databaseWithoutContainersGetsReportFixupsAndSummaryTwice() throws Exception {
        // The second run into the same DIR shows that existing output does not stop a run, and
        // that the same paths are printed again.
        for (int i = 0; i < 2; i++) {
            Run run = runIn("ORCL", "FILE", "TEXT");
            assertEquals(run.err(), 0, run.status());
            assertEquals("", run.err());
            for (String file : new String[] {"preupgrade.log", "preupgrade_fixups.sql", "postupgrade_fixups.sql"}) {
                assertTrue(run.out(), run.out().contains(dir.resolve(file).toString()));
            }
            assertTrue(run.out(), run.out().contains("execute the preupgrade fixups\n@" + dir.resolve("preupgrade_fixups.sql")));
        }
        String log = read("preupgrade.log");
        // Each finding must sit in its section: PROCESSES between the two headings, and the time
        // zone finding after AFTER UPGRADE.
        int before = log.indexOf("BEFORE UPGRADE");
        int after = log.indexOf("AFTER UPGRADE");
        assertTrue(log, before > 0 && after > before);
        assertTrue(log, log.indexOf("PROCESSES parameter is 150, the upgrade needs at least 300") > before
                && log.indexOf("PROCESSES parameter") < after);
        assertTrue(log, log.indexOf("time zone file version is 26, below version 32") > after);
        assertTrue(read("preupgrade_fixups.sql").contains("dbms_preup.run_fixup('PROCESSES');"));
        // The post-upgrade script is written but holds no run_fixup call.
        assertFalse(read("postupgrade_fixups.sql").contains("run_fixup"));
        // No sqlnet.ora: the logon version is the release default of 12.2.
        assertEquals("12", read("checksBuffer.tmp"));
    }

    @Test
    public void withoutDirOutputGoesUnderOracleBaseElseOracleHome() throws Exception {
        Path base = temp.newFolder("base").toPath();
        // With ORACLE_BASE set, the default output lands in cfgtoollogs/orcl/preupgrade under it,
        // with the SID in lower case; without it, the same path is used under the home given with
        // -oh.
        Run withBase = run(Map.of("ORACLE_BASE", base.toString()), "", "-oh", home.toString(), "-sid", "ORCL");
        assertEquals(withBase.err(), 0, withBase.status());
        assertTrue(Files.exists(base.resolve("cfgtoollogs/orcl/preupgrade/preupgrade.log")));
        Run withoutBase = run("-oh", home.toString(), "-sid", "ORCL");
        assertEquals(withoutBase.err(), 0, withoutBase.status());
        assertTrue(Files.exists(home.resolve("cfgtoollogs/orcl/preupgrade/preupgrade.log")));
    }

    @Test
    public void terminalXmlPrintsWellFormedReport() throws Exception {
        // TERMINAL prints the Container element to stdout, while XML still gets upgrade.xml
        // written into DIR.
        Run run = runIn("ORCL", "TERMINAL", "XML");
        assertEquals(run.err(), 0, run.status());
        Element root = parse(read("upgrade.xml")).getDocumentElement();
        assertEquals("ORCL", root.getAttribute("name"));
        assertEquals(2, root.getElementsByTagName("Finding").getLength());
        assertTrue(run.out(), run.out().contains("<Container name=\"ORCL\""));
        assertTrue(run.out(), run.out().contains("</Container>"));
    }

    @Test
    public void passwordIsAskedForAndWrongOneIsRefused() throws Exception {
        // -u without -p makes the jar prompt for a password; "wrong" is fed on stdin as the
        // answer, and the refused login ends with status 1.
        Run run = run(Map.of(), "wrong\n", "-oh", home.toString(), "-sid", "ORCL", "DIR", dir.toString(), "-u", "system");
        assertTrue(run.out(), run.out().contains("You have not supplied any password."));
        assertTrue(run.out(), run.out().contains("Enter password:"));
        assertTrue(run.err(), run.err().contains("ORA-01017: invalid username/password; logon denied"));
        assertEquals(1, run.status());
    }

    @Test
    public void passwordReachesSqlplusAndCatconOnlyThroughStdin() throws Exception {
        Path calls = temp.newFile().toPath();
        // Each program is moved aside and replaced by a shell script that appends its arguments to
        // CALLS and then runs the moved program, which records every command line used.
        for (String program : new String[] {"bin/sqlplus", "perl/bin/perl"}) {
            Path real = home.resolve(program + ".real");
            Files.move(home.resolve(program), real);
            Files.writeString(home.resolve(program), "#!/bin/sh\necho \"$*\" >> " + calls + "\nexec " + real + " \"$@\"\n");
            home.resolve(program).toFile().setExecutable(true);
        }
        Run run = runIn("CDB1", "-u", "SYSTEM", "-p", "manager");
        assertEquals(run.err(), 0, run.status());
        assertTrue(read("preupgrade.log").contains("Container Name:         PDB1"));
        String arguments = Files.readString(calls);
        assertTrue(arguments, arguments.contains("catcon.pl -u SYSTEM -l"));
        // The password appears in none of the recorded command lines, yet the run as SYSTEM
        // succeeds and processes PDB1.
        assertFalse(arguments, arguments.contains("manager"));
    }

    @Test
    public void containerDatabaseIsMergedFromEachOpenContainer() throws Exception {
        Run run = runIn("CDB1", "XML");
        assertEquals(run.err(), 0, run.status());
        // PDB2 is mounted rather than open, so it is only reported. The fixups run through catcon
        // with the base name preup_ plus the lower-cased SID.
        assertTrue(run.out(), run.out().contains("INFORMATION - Container: PDB2 is in: MOUNTED status"));
        assertTrue(run.out(), run.out().contains("catcon.pl -l " + dir + "/ -b preup_cdb1 " + dir.resolve("preupgrade_fixups.sql")));
        Document xml = parse(read("upgrade.xml"));
        assertEquals("Upgrade", xml.getDocumentElement().getTagName());
        NodeList containers = xml.getElementsByTagName("Container");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < containers.getLength(); i++) {
            Element container = (Element) containers.item(i);
            names.add(container.getAttribute("name"));
            NodeList findings = container.getElementsByTagName("Finding");
            List<String> checks = new ArrayList<>();
            for (int j = 0; j < findings.getLength(); j++) {
                checks.add(((Element) findings.item(j)).getAttribute("check"));
            }
            // Only PDB1 has an OPEN_CURSORS finding; each container's assertion carries that
            // container's name as its message.
            assertEquals(container.getAttribute("name"), checks.contains("OPEN_CURSORS"),
                    container.getAttribute("name").equals("PDB1"));
        }
        assertEquals(List.of("CDB$ROOT", "PDB$SEED", "PDB1"), names);
        String fixups = read("preupgrade_fixups.sql");
        // The merged script has one header, one Starting marker per processed container and no
        // Done markers, and it ends with the session reset after the last END IF block.
        assertEquals(fixups, 1, count(fixups, "SET SERVEROUTPUT ON"));
        for (String container : names) {
            assertEquals(fixups, 1, count(fixups, "-- Starting PDB " + container + "\n"));
        }
        // PDB1's fixup runs inside a block that is chosen by the container name.
        assertTrue(fixups, fixups.contains("'PDB1' THEN\n  NULL;\n  dbms_preup.run_fixup('OPEN_CURSORS');\nEND IF;"));
        assertTrue(fixups, fixups.endsWith("END IF;\nEND;\n/\nALTER SESSION SET \"_oracle_script\" = FALSE;\n"));
        assertFalse(fixups, fixups.contains("Done PDB."));
    }

    @Test
    public void includeAndExcludeListsChooseContainers() throws Exception {
        // -c keeps only the named containers and -C leaves them out; each run rewrites
        // preupgrade.log in the same DIR.
        Run only = runIn("CDB1", "-c", "PDB1");
        assertEquals(only.err(), 0, only.status());
        String log = read("preupgrade.log");
        assertTrue(log, log.contains("Container Name:         PDB1"));
        assertFalse(log, log.contains("CDB$ROOT"));
        Run without = runIn("CDB1", "-C", "PDB1");
        assertEquals(without.err(), 0, without.status());
        log = read("preupgrade.log");
        assertTrue(log, log.contains("Container Name:         CDB$ROOT"));
        assertFalse(log, log.contains("PDB1"));
    }

    @Test
    public void loadOnlyLoadsPackageAndReportsNothing() throws Exception {
        Run run = runIn("ORCL", "-loadonly");
        assertEquals(run.err(), 0, run.status());
        // A load-only run prints nothing and writes no report or fixups, yet both parts of the
        // package appear in dba_objects, in the order PACKAGE then PACKAGE BODY.
        assertEquals("", run.out());
        assertFalse(Files.exists(dir.resolve("preupgrade.log")));
        assertFalse(Files.exists(dir.resolve("preupgrade_fixups.sql")));
        assertEquals("PACKAGE\nPACKAGE BODY\n", query("ORCL",
                "select object_type from dba_objects where object_name='DBMS_PREUP' order by object_type;\n"));
    }

    @Test
    public void readOnlyDatabasesNeedTheirDirectoryAndPackage() throws Exception {
        // Switching the open mode from READ WRITE to READ ONLY, with no PREUPGRADE_DIR row, fails
        // the run with a request for that directory object.
        describe("ROORCL", "ORCL", "", "'READ WRITE', 'NO'", "'READ ONLY', 'NO'");
        Run missing = runIn("ROORCL");
        assertEquals(1, missing.status());
        assertTrue(missing.err(), missing.err().contains("the PREUPGRADE_DIR directory object must be created"));

        Path readOnlyDir = temp.newFolder("ro").toPath();
        // This description adds a PREUPGRADE_DIR row pointing at a fresh folder, plus a valid
        // DBMS_PREUP package and body; the log is then found in that folder.
        describe("ROORCL2", "ORCL", "INSERT INTO dba_directories VALUES ('SYS', 'PREUPGRADE_DIR', '" + readOnlyDir + "');\n"
                + "INSERT INTO dba_objects VALUES ('SYS', 'DBMS_PREUP', 'PACKAGE', 'VALID'), "
                + "('SYS', 'DBMS_PREUP', 'PACKAGE BODY', 'VALID');\n", "'READ WRITE', 'NO'", "'READ ONLY', 'NO'");
        Run given = runIn("ROORCL2");
        assertEquals(given.err(), 0, given.status());
        assertTrue(Files.readString(readOnlyDir.resolve("preupgrade.log")).contains("PROCESSES parameter is 150"));

        // In a container database only the read-only PDB is skipped, with a notice, and the run
        // still succeeds.
        describe("ROPDB", "CDB1", "", "(3, 'PDB1', 'READ WRITE')", "(3, 'PDB1', 'READ ONLY')");
        Run readOnlyPdb = runIn("ROPDB");
        assertEquals(readOnlyPdb.err(), 0, readOnlyPdb.status());
        assertTrue(readOnlyPdb.out(), readOnlyPdb.out().contains(
                "INFORMATION - Container: PDB1 is opened for READ ONLY status and will not be processed."));
        assertFalse(read("preupgrade.log").contains("PDB1"));
    }

    @Test
    public void unsupportedVersionAndClosedInstanceAreRefused() throws Exception {
        // 12.1.0.1.0 is one of the releases that isVersionSupported rejects, and the jar refuses
        // it with status 1.
        describe("OLD", "ORCL", "", "'12.2.0.1.0'", "'12.1.0.1.0'");
        Run old = runIn("OLD");
        assertEquals(1, old.status());
        assertTrue(old.err(), old.err().contains("Database version is not supported"));
        // Replacing READ WRITE and every 'OPEN' with 'MOUNTED' makes the run fail with the list of
        // accepted modes.
        describe("MOUNTED", "ORCL", "", "'READ WRITE', 'NO'", "'MOUNTED', 'NO'", "'OPEN'", "'MOUNTED'");
        Run mounted = runIn("MOUNTED");
        assertEquals(1, mounted.status());
        assertTrue(mounted.err(), mounted.err().contains("The database must be in any of the following modes"));
    }
}
