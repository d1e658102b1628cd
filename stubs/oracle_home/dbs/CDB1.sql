-- Description of the sample database CDB1 for the database stand-in (bin/sqlplus): a container
-- database at 18.3.0.0.0, open READ WRITE, with PDB$SEED, PDB1 and the MOUNTED PDB2.
-- bin/sqlplus runs it into SQLite on first use; each container becomes one file.
CREATE TABLE v$instance (instance_name, version, status);
INSERT INTO v$instance VALUES ('CDB1', '18.3.0.0.0', 'OPEN');
CREATE TABLE v$database (name, db_unique_name, open_mode, cdb);
INSERT INTO v$database VALUES ('CDB1', 'cdb1', 'READ WRITE', 'YES');
CREATE TABLE v$containers (con_id, name, open_mode);
INSERT INTO v$containers VALUES (1, 'CDB$ROOT', 'READ WRITE'), (2, 'PDB$SEED', 'READ ONLY'),
  (3, 'PDB1', 'READ WRITE'), (4, 'PDB2', 'MOUNTED');
CREATE TABLE v$parameter (name, value);
INSERT INTO v$parameter VALUES ('db_unique_name', 'cdb1'), ('processes', '300'),
  ('open_cursors', '300'), ('compatible', '12.2.0'), ('cpu_count', '4'), ('cluster_database', 'FALSE');
CREATE TABLE v$timezone_file (filename, version);
INSERT INTO v$timezone_file VALUES ('timezlrg_31.dat', 31);
CREATE TABLE dual (dummy);
INSERT INTO dual VALUES ('X');
CREATE TABLE registry$ (cid, version, status);
INSERT INTO registry$ VALUES ('CATPROC', '18.3.0.0.0', 1);
CREATE TABLE dba_directories (owner, directory_name, directory_path);
CREATE TABLE dba_objects (owner, object_name, object_type, status);
-- Users that may log on with a password (-u and -p); OS authentication needs none.
CREATE TABLE dba_users (username, password);
INSERT INTO dba_users VALUES ('SYSTEM', 'manager');

ALTER SESSION SET CONTAINER = PDB$SEED;
CREATE TABLE registry$ AS SELECT * FROM root.registry$;
CREATE TABLE dba_directories AS SELECT * FROM root.dba_directories;
CREATE TABLE dba_objects AS SELECT * FROM root.dba_objects;

ALTER SESSION SET CONTAINER = PDB1;
CREATE TABLE registry$ AS SELECT * FROM root.registry$;
CREATE TABLE dba_directories AS SELECT * FROM root.dba_directories;
CREATE TABLE dba_objects AS SELECT * FROM root.dba_objects;
-- PDB1 holds its own parameters, with a lower open_cursors.
CREATE TABLE v$parameter AS SELECT * FROM root.v$parameter;
UPDATE v$parameter SET value = '100' WHERE name = 'open_cursors';

ALTER SESSION SET CONTAINER = PDB2;
CREATE TABLE registry$ AS SELECT * FROM root.registry$;
CREATE TABLE dba_directories AS SELECT * FROM root.dba_directories;
CREATE TABLE dba_objects AS SELECT * FROM root.dba_objects;
