REM preupgrade_driver.sql: checks the current container before an upgrade and writes, into the
REM directory that PREUPGRADE_DIR names, the report (preupgrade<S>.log or upgrade<S>.xml) and the
REM scripts preupgrade_fixups<S>.sql and postupgrade_fixups<S>.sql; <S> is empty in a database
REM without containers and _<container name, $ as _> in a CDB.
REM Arguments: 1 FILE or TERMINAL (files are written either way), 2 TEXT or XML,
REM 3 EXEC or LOAD (EXEC when missing). LOAD only loads DBMS_PREUP.
REM It prints nothing when it succeeds.
SET TERMOUT OFF
SET FEEDBACK OFF VERIFY OFF HEADING OFF PAGESIZE 0 LINESIZE 4000 TRIMSPOOL ON TAB OFF

REM Thresholds, as DbmsRegistryExtended holds them.
DEFINE c_default_processes = 300
DEFINE c_min_open_cursors = 150
DEFINE c_minimum_compatible = 11.2.0
DEFINE c_ltz_content_ver = 32
DEFINE c_oracle_high_version = 19.0.0.0.0

REM Argument 3 is defined, empty, when it is missing.
COLUMN 3 NEW_VALUE 3 NOPRINT
SELECT '' "3" FROM dual WHERE 1 = 0;

REM Before 12 there are no containers and v$database has no cdb column.
COLUMN cdb_column NEW_VALUE cdb_column NOPRINT
SELECT CASE WHEN substr(version, 1, 2) >= '12' THEN 'cdb' ELSE '''NO''' END cdb_column FROM v$instance;
COLUMN is_cdb NEW_VALUE is_cdb NOPRINT
SELECT &cdb_column is_cdb FROM v$database;

COLUMN con_source NEW_VALUE con_source NOPRINT
SELECT CASE WHEN '&is_cdb' = 'YES'
            THEN '(SELECT name, open_mode FROM v$containers WHERE name = sys_context(''USERENV'', ''CON_NAME''))'
            ELSE 'v$database' END con_source FROM dual;
COLUMN con_name NEW_VALUE con_name NOPRINT
COLUMN con_open_mode NEW_VALUE con_open_mode NOPRINT
SELECT name con_name, open_mode con_open_mode FROM &con_source;

REM Only a container open READ WRITE can load DBMS_PREUP; elsewhere it must be there already.
COLUMN load_package NEW_VALUE load_package NOPRINT
SELECT CASE WHEN '&con_open_mode' = 'READ WRITE' THEN 'preupgrade_package.sql'
            ELSE 'preupgrade_skip.sql' END load_package FROM dual;
@@&load_package

REM The files to write; with LOAD each is OFF, so nothing is written.
COLUMN report_file NEW_VALUE report_file NOPRINT
COLUMN pre_fixups_file NEW_VALUE pre_fixups_file NOPRINT
COLUMN post_fixups_file NEW_VALUE post_fixups_file NOPRINT
SELECT CASE WHEN run_mode = 'LOAD' THEN 'OFF' WHEN '&2' = 'XML' THEN dir || 'upgrade' || suffix || '.xml'
            ELSE dir || 'preupgrade' || suffix || '.log' END report_file,
       CASE WHEN run_mode = 'LOAD' THEN 'OFF' ELSE dir || 'preupgrade_fixups' || suffix || '.sql' END pre_fixups_file,
       CASE WHEN run_mode = 'LOAD' THEN 'OFF' ELSE dir || 'postupgrade_fixups' || suffix || '.sql' END post_fixups_file
  FROM (SELECT rtrim(directory_path, '/\') || '/' dir,
               CASE WHEN '&is_cdb' = 'YES' THEN '_' || replace('&con_name', '$', '_') ELSE '' END suffix,
               CASE WHEN upper('&3') = 'LOAD' THEN 'LOAD' ELSE 'EXEC' END run_mode
          FROM dba_directories WHERE directory_name = 'PREUPGRADE_DIR');

COLUMN db_name NEW_VALUE db_name NOPRINT
COLUMN db_version NEW_VALUE db_version NOPRINT
COLUMN processes NEW_VALUE processes NOPRINT
COLUMN open_cursors NEW_VALUE open_cursors NOPRINT
COLUMN compatible NEW_VALUE compatible NOPRINT
COLUMN tz_version NEW_VALUE tz_version NOPRINT
SELECT d.name db_name, i.version db_version,
       (SELECT value FROM v$parameter WHERE name = 'processes') processes,
       (SELECT value FROM v$parameter WHERE name = 'open_cursors') open_cursors,
       (SELECT value FROM v$parameter WHERE name = 'compatible') compatible,
       (SELECT version FROM v$timezone_file) tz_version
  FROM v$database d, v$instance i;

REM The findings: Y where a check fails.
COLUMN processes_low NEW_VALUE processes_low NOPRINT
COLUMN open_cursors_low NEW_VALUE open_cursors_low NOPRINT
COLUMN compatible_low NEW_VALUE compatible_low NOPRINT
COLUMN tz_version_low NEW_VALUE tz_version_low NOPRINT
SELECT CASE WHEN to_number('&processes') < &c_default_processes THEN 'Y' END processes_low,
       CASE WHEN to_number('&open_cursors') < &c_min_open_cursors THEN 'Y' END open_cursors_low,
       CASE WHEN '&compatible' < '&c_minimum_compatible' THEN 'Y' END compatible_low,
       CASE WHEN to_number('&tz_version') < &c_ltz_content_ver THEN 'Y' END tz_version_low
  FROM dual;

REM The report, in the wording of preupgrade_messages.properties.
SPOOL &report_file
WITH findings AS (
  SELECT 1 seq, 'BEFORE' phase, 'PROCESSES' check_name, 'AUTO' fixup, '&processes' found,
         '&c_default_processes' needed, 'The PROCESSES parameter is &processes, the upgrade needs at least '
         || '&c_default_processes..' || chr(10) || '      Run the preupgrade fixups to raise it, or set it by hand.' message
    FROM dual WHERE '&processes_low' = 'Y'
  UNION ALL
  SELECT 2, 'BEFORE', 'OPEN_CURSORS', 'AUTO', '&open_cursors', '&c_min_open_cursors',
         'The OPEN_CURSORS parameter is &open_cursors, the upgrade needs at least &c_min_open_cursors..'
         || chr(10) || '      Run the preupgrade fixups to raise it, or set it by hand.'
    FROM dual WHERE '&open_cursors_low' = 'Y'
  UNION ALL
  SELECT 3, 'BEFORE', 'COMPATIBLE', 'MANUAL', '&compatible', '&c_minimum_compatible',
         'The COMPATIBLE parameter is &compatible, the upgrade needs at least &c_minimum_compatible..'
         || chr(10) || '      Raise COMPATIBLE by hand before the upgrade.'
    FROM dual WHERE '&compatible_low' = 'Y'
  UNION ALL
  SELECT 4, 'AFTER', 'TIMEZONE_FILE', 'MANUAL', '&tz_version', '&c_ltz_content_ver',
         'The time zone file version is &tz_version, below version &c_ltz_content_ver of the new release.'
         || chr(10) || '      Upgrade the time zone file by hand after the upgrade.'
    FROM dual WHERE '&tz_version_low' = 'Y'
), report_lines AS (
  SELECT 'TEXT' fmt, 1 part, 1 n, 'PREUPGRADE REPORT' line FROM dual
  UNION ALL SELECT 'TEXT', 1, 2, '=================' FROM dual
  UNION ALL SELECT 'TEXT', 1, 3, '  Database Name:          &db_name' FROM dual
  UNION ALL SELECT 'TEXT', 1, 4, '  Container Name:         &con_name' FROM dual WHERE '&is_cdb' = 'YES'
  UNION ALL SELECT 'TEXT', 1, 5, '  Database Version:       &db_version' FROM dual
  UNION ALL SELECT 'TEXT', 1, 6, '  Compatible:             &compatible' FROM dual
  UNION ALL SELECT 'TEXT', 1, 7, '  Time Zone File Version: &tz_version' FROM dual
  UNION ALL SELECT 'TEXT', 1, 8, '  Upgrade To:             &c_oracle_high_version' FROM dual
  UNION ALL SELECT 'TEXT', 2, 0, chr(10) || 'BEFORE UPGRADE' || chr(10) || '==============' FROM dual
  UNION ALL SELECT 'TEXT', 3, 0, chr(10) || 'AFTER UPGRADE' || chr(10) || '=============' FROM dual
  UNION ALL SELECT 'TEXT', 2, 1, '  None' FROM dual WHERE NOT EXISTS (SELECT 1 FROM findings WHERE phase = 'BEFORE')
  UNION ALL SELECT 'TEXT', 3, 1, '  None' FROM dual WHERE NOT EXISTS (SELECT 1 FROM findings WHERE phase = 'AFTER')
  UNION ALL SELECT 'TEXT', CASE phase WHEN 'BEFORE' THEN 2 ELSE 3 END, n, '  ' || n || '.  ' || message
    FROM (SELECT phase, message, row_number() OVER (PARTITION BY phase ORDER BY seq) n FROM findings) f
  UNION ALL SELECT 'XML', 1, 0, '<Container name="&con_name" database="&db_name" version="&db_version" '
         || 'compatible="&compatible" timeZoneFileVersion="&tz_version" upgradeTo="&c_oracle_high_version">' FROM dual
  UNION ALL SELECT 'XML', 2, seq, '  <Finding check="' || check_name || '" phase="' || phase || '" fixup="' || fixup
         || '" found="' || found || '" needed="' || needed || '">' || message || '</Finding>' FROM findings
  UNION ALL SELECT 'XML', 3, 0, '</Container>' FROM dual
)
SELECT line FROM report_lines WHERE fmt = upper('&2') ORDER BY part, n;
SPOOL OFF

REM The fixup scripts, in the shape that the program joins for a CDB: setup, the container's
REM part from its Starting line to its Done line, then the end of the block.
SPOOL &pre_fixups_file
SELECT line FROM (
  SELECT 1 n, 'SET SERVEROUTPUT ON' line FROM dual
  UNION ALL SELECT 2, 'ALTER SESSION SET "_oracle_script" = TRUE;' FROM dual
  UNION ALL SELECT 3, 'BEGIN' FROM dual
  UNION ALL SELECT 4, '-- Starting PDB &con_name' FROM dual
  UNION ALL SELECT 5, 'IF sys_context(''USERENV'', ''CON_NAME'') = ''&con_name'' THEN' FROM dual WHERE '&is_cdb' = 'YES'
  UNION ALL SELECT 6, '  NULL;' FROM dual
  UNION ALL SELECT 7, '  dbms_preup.run_fixup(''PROCESSES'');' FROM dual WHERE '&processes_low' = 'Y'
  UNION ALL SELECT 8, '  dbms_preup.run_fixup(''OPEN_CURSORS'');' FROM dual WHERE '&open_cursors_low' = 'Y'
  UNION ALL SELECT 9, 'END IF;' FROM dual WHERE '&is_cdb' = 'YES'
  UNION ALL SELECT 10, '-- &con_name Done PDB.' FROM dual
  UNION ALL SELECT 11, 'END;' FROM dual
  UNION ALL SELECT 12, '/' FROM dual
  UNION ALL SELECT 13, 'ALTER SESSION SET "_oracle_script" = FALSE;' FROM dual
) ORDER BY n;
SPOOL OFF

REM No check has a fixup after the upgrade: the container's part holds no call.
SPOOL &post_fixups_file
SELECT line FROM (
  SELECT 1 n, 'SET SERVEROUTPUT ON' line FROM dual
  UNION ALL SELECT 2, 'ALTER SESSION SET "_oracle_script" = TRUE;' FROM dual
  UNION ALL SELECT 3, 'BEGIN' FROM dual
  UNION ALL SELECT 4, '-- Starting PDB &con_name' FROM dual
  UNION ALL SELECT 5, 'IF sys_context(''USERENV'', ''CON_NAME'') = ''&con_name'' THEN' FROM dual WHERE '&is_cdb' = 'YES'
  UNION ALL SELECT 6, '  NULL;' FROM dual
  UNION ALL SELECT 7, 'END IF;' FROM dual WHERE '&is_cdb' = 'YES'
  UNION ALL SELECT 8, '-- &con_name Done PDB.' FROM dual
  UNION ALL SELECT 9, 'END;' FROM dual
  UNION ALL SELECT 10, '/' FROM dual
  UNION ALL SELECT 11, 'ALTER SESSION SET "_oracle_script" = FALSE;' FROM dual
) ORDER BY n;
SPOOL OFF
SET TERMOUT ON
