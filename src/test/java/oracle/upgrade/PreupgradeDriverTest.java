/*
 * Calls PreupgradeDriver directly on small files in a temporary folder. The tests cover message
 * text filled from the messages file under src/main/resources, the joining of per-container fixup
 * scripts into one master script, and the merging of per-container XML under one root element.
 * They also cover reading the server logon version from sqlnet.ora, and failing a run when a
 * catcon log holds an ORA- line. Several tests set static fields of PreupgradeDriver (log
 * directory, loaded flag, OSARC), so that state is shared across tests; the OSARC change is put
 * back in a finally block.
 */
package oracle.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreupgradeDriverTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One driver per test instance; JUnit builds a new instance for each test method.
     */
    private final PreupgradeDriver driver = new PreupgradeDriver();

    /**
     * Writes TEXT under NAME in the temporary folder and returns the path, for use as driver
     * input.
     */
    private Path write(String name, String text) throws Exception {
        return Files.writeString(temp.getRoot().toPath().resolve(name), text);
    }

    @Test
    public void messagesAreFilledFromTheShippedFile() throws Exception {
        // Pointing the log directory at the resources and clearing the loaded flag makes the next
        // call read the messages file again, rather than reuse whatever an earlier test loaded.
        PreupgradeDriver.preupgradeLogDirectory = "src/main/resources";
        PreupgradeDriver.preupgradeMessagesFileLoaded = false;
        // The arguments fill the message's placeholders in order: 150 first, then 300.
        assertEquals("The PROCESSES parameter is 150, the upgrade needs at least 300.\n"
                + "Run the preupgrade fixups to raise it, or set it by hand.",
                PreupgradeDriver.message_t_to_text("PROCESSES", new String[] {"150", "300"}));
        assertTrue(PreupgradeDriver.message_t_to_text("TIMEZONE_FILE", new String[] {"26", "32"})
                .startsWith("The time zone file version is 26, below version 32"));
        // An unknown id raises an exception whose message names the id in double quotes.
        Exception unknown = assertThrows(Exception.class,
                () -> PreupgradeDriver.message_t_to_text("NO_SUCH_CHECK", new String[0]));
        assertTrue(unknown.getMessage().contains("MessageId \"NO_SUCH_CHECK\" not found"));
    }

    @Test
    public void masterFixupsJoinEachContainerOnce() throws Exception {
        // Each per-container script has its own SET SERVEROUTPUT ON and BEGIN header, a Done PDB
        // marker, and a closing END; and /.
        write("preupgrade_fixups_CDB_ROOT.sql", "SET SERVEROUTPUT ON\nBEGIN\n-- Starting PDB CDB$ROOT\n"
                + "  root_fixup;\n-- CDB$ROOT Done PDB.\nEND;\n/\n");
        write("preupgrade_fixups_PDB1.sql", "SET SERVEROUTPUT ON\nBEGIN\n-- Starting PDB PDB1\n"
                + "  pdb1_fixup;\n-- PDB1 Done PDB.\nEND;\n/\n");
        // Only CDB$ROOT and PDB1 have scripts, and PDB$SEED adds nothing. The master keeps the
        // first header once, joins the bodies with a "--" separator, drops the Done markers, and
        // then appends a single END;, / and the session reset.
        driver.emit_cdb_master_fixups(temp.getRoot(), new String[] {"CDB$ROOT", "PDB$SEED", "PDB1"}, "preupgrade_fixups");
        assertEquals("SET SERVEROUTPUT ON\nBEGIN\n-- Starting PDB CDB$ROOT\n  root_fixup;\n"
                + "\n  --\n-- Starting PDB PDB1\n  pdb1_fixup;\n"
                + "END;\n/\nALTER SESSION SET \"_oracle_script\" = FALSE;\n",
                Files.readString(temp.getRoot().toPath().resolve("preupgrade_fixups.sql")));
        // With only a container that has no script, the call leaves no preupgrade_fixups.sql, so
        // the file from the first call does not survive it.
        driver.emit_cdb_master_fixups(temp.getRoot(), new String[] {"PDB2"}, "preupgrade_fixups");
        assertFalse(new File(temp.getRoot(), "preupgrade_fixups.sql").exists());
    }

    @Test
    public void mergedXmlIsWrappedInUpgrade() throws Exception {
        Path first = write("upgrade_CDB_ROOT.xml", "<Container name=\"CDB$ROOT\"/>\n");
        Path second = write("upgrade_PDB1.xml", "<Container name=\"PDB1\"/>\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The true flag adds the wrapping: an Upgrade root element opens before the first file and
        // closes after the last, with no newline at the end.
        driver.mergeFiles(List.of(first.toString(), second.toString()), new PrintStream(out, true), true);
        assertEquals("<Upgrade xmlns=\"http://www.oracle.com/Upgrade\">\n\n<Container name=\"CDB$ROOT\"/>\n"
                + "<Container name=\"PDB1\"/>\n</Upgrade>", out.toString());
    }

    /**
     * Reaches the private getLogonVersionServer through reflection; oraVer is set to the same
     * release that is passed in, so both agree.
     */
    private String logonVersion(String sqlnet, String release) throws Exception {
        Field oraVer = PreupgradeDriver.class.getDeclaredField("oraVer");
        oraVer.setAccessible(true);
        oraVer.set(driver, release);
        Method read = PreupgradeDriver.class.getDeclaredMethod("getLogonVersionServer", File.class, String.class);
        read.setAccessible(true);
        return (String) read.invoke(driver, write("sqlnet.ora", sqlnet).toFile(), release);
    }

    @Test
    public void logonVersionIsReadFromSqlnetOra() throws Exception {
        // Only the uncommented key ending in _SERVER counts; the plain ALLOWED_LOGON_VERSION line
        // and the commented line are passed over. The value keeps its quotes, while the spaces and
        // the text from # on are cut.
        assertEquals("'11'", logonVersion("ALLOWED_LOGON_VERSION=8\n"
                + "SQLNET.ALLOWED_LOGON_VERSION_SERVER = '11' # server\n"
                + "#SQLNET.ALLOWED_LOGON_VERSION_SERVER=9\n", "12.2.0.1"));
        // The key also matches in lower case, and the # comment is cut even with no space before
        // it.
        assertEquals("10", logonVersion("sqlnet.allowed_logon_version_server=10#x\n", "12.2.0.1"));
        // Without the key, the result falls back to a default that depends on the release: 8 for
        // 11.2, 11 for 12.1 and 12 for 18.3.
        assertEquals("8", logonVersion("NAMES.DIRECTORY_PATH=(TNSNAMES)\n", "11.2.0.4"));
        assertEquals("11", logonVersion("", "12.1.0.2"));
        assertEquals("12", logonVersion("", "18.3.0.0"));
    }

    @Test
    public void oraLineInCatconLogFailsReadWriteRun() throws Exception {
        // fileGrep reads the catcon logs from the log directory, which here is the temporary
        // folder.
        PreupgradeDriver.preupgradeLogDirectory = temp.getRoot().getPath();
        write("execPreUpgrade_catCon0.log", "Container: PDB1\n");
        // A log holding only a Container line passes without error.
        driver.fileGrep("READ WRITE");
        // A second log with an ORA- line makes the same call throw and point the user to the
        // preupgrade logs.
        write("dir_preUpgrade_catCon0.log", "Container: PDB1\nERROR at line 1:\nORA-00942: table or view does not exist\n");
        Exception failed = assertThrows(Exception.class, () -> driver.fileGrep("READ WRITE"));
        assertTrue(failed.getMessage().contains("Please review the preupgrade logs"));
        // On s390x the log is copied out of the mapped buffer before it is decoded.
        String arch = PreupgradeDriver.OSARC;
        PreupgradeDriver.OSARC = "s390x";
        // The saved architecture is restored in finally so that later tests see the real value.
        try {
            assertThrows(Exception.class, () -> driver.fileGrep("READ WRITE"));
        } finally {
            PreupgradeDriver.OSARC = arch;
        }
    }
}
