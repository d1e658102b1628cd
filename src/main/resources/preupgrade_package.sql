REM preupgrade_package.sql: DBMS_PREUP, the package whose fixup routine the fixup scripts call.
CREATE OR REPLACE PACKAGE dbms_preup AS
  -- Fixes what the check of that name found, where it has a fixup: PROCESSES, OPEN_CURSORS.
  PROCEDURE run_fixup (check_name IN VARCHAR2);
END dbms_preup;
/
CREATE OR REPLACE PACKAGE BODY dbms_preup AS
  -- Thresholds, as DbmsRegistryExtended holds them.
  c_default_processes CONSTANT NUMBER := 300;
  c_min_open_cursors  CONSTANT NUMBER := 150;

  FUNCTION parameter_value (parameter_name IN VARCHAR2) RETURN NUMBER IS
    result NUMBER;
  BEGIN
    SELECT TO_NUMBER(value) INTO result FROM v$parameter WHERE name = parameter_name;
    RETURN result;
  END parameter_value;

  PROCEDURE run_fixup (check_name IN VARCHAR2) IS
    found NUMBER;
  BEGIN
    IF upper(check_name) = 'PROCESSES' THEN
      found := parameter_value('processes');
      IF found < c_default_processes THEN
        -- PROCESSES is static: the new value takes effect at the next restart.
        EXECUTE IMMEDIATE 'ALTER SYSTEM SET processes = 300 SCOPE=SPFILE';
        DBMS_OUTPUT.PUT_LINE('PROCESSES raised from ' || found || ' to ' || c_default_processes
                             || ' in the SPFILE; restart the database before the upgrade.');
      END IF;
    ELSIF upper(check_name) = 'OPEN_CURSORS' THEN
      found := parameter_value('open_cursors');
      IF found < c_min_open_cursors THEN
        EXECUTE IMMEDIATE 'ALTER SYSTEM SET open_cursors = 150';
        DBMS_OUTPUT.PUT_LINE('OPEN_CURSORS raised from ' || found || ' to ' || c_min_open_cursors || '.');
      END IF;
    ELSE
      DBMS_OUTPUT.PUT_LINE('No fixup for ' || check_name || ': fix it by hand.');
    END IF;
  END run_fixup;
END dbms_preup;
/
