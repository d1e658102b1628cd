-- Description of the sample database ORCL for the database stand-in (bin/sqlplus): a database
-- without containers at 12.2.0.1.0, open READ WRITE. bin/sqlplus runs it into SQLite on first use.
CREATE TABLE v$instance (instance_name, version, status);
INSERT INTO v$instance VALUES ('ORCL', '12.2.0.1.0', 'OPEN');
CREATE TABLE v$database (name, db_unique_name, open_mode, cdb);
INSERT INTO v$database VALUES ('ORCL', 'orcl', 'READ WRITE', 'NO');
CREATE TABLE v$parameter (name, value);
INSERT INTO v$parameter VALUES ('db_unique_name', 'orcl'), ('processes', '150'),
  ('open_cursors', '300'), ('compatible', '12.2.0'), ('cpu_count', '4'), ('cluster_database', 'FALSE');
CREATE TABLE v$timezone_file (filename, version);
INSERT INTO v$timezone_file VALUES ('timezlrg_26.dat', 26);
CREATE TABLE dual (dummy);
INSERT INTO dual VALUES ('X');
CREATE TABLE registry$ (cid, version, status);
INSERT INTO registry$ VALUES ('CATPROC', '12.2.0.1.0', 1);
CREATE TABLE dba_directories (owner, directory_name, directory_path);
CREATE TABLE dba_objects (owner, object_name, object_type, status);
-- Users that may log on with a password (-u and -p); OS authentication needs none.
CREATE TABLE dba_users (username, password);
INSERT INTO dba_users VALUES ('SYSTEM', 'manager');
