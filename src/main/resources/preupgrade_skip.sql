REM Does nothing: preupgrade_driver.sql runs it in place of a script that it must not run.
