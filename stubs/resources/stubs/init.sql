-- Stand-in (see stubs/java/stubs/dbserver.java), run on each connection: Clarity's tables as far as
-- the program reads them, with no rows; Oracle's user_tables view for the check queries; and the
-- procedure Z_INS_SQLTRACE as an alias of a Java method.
CREATE TABLE IF NOT EXISTS cmn_sec_users (id BIGINT, user_name VARCHAR(255));
CREATE TABLE IF NOT EXISTS cmn_sessions (id BIGINT, user_id BIGINT, created_date TIMESTAMP);
CREATE TABLE IF NOT EXISTS cmn_session_audits (session_id BIGINT, user_id BIGINT, session_start_date TIMESTAMP);
CREATE TABLE IF NOT EXISTS cmn_option_values (option_id BIGINT, value VARCHAR(255));
CREATE VIEW IF NOT EXISTS user_tables AS SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC';
CREATE ALIAS IF NOT EXISTS Z_INS_SQLTRACE FOR 'stubs.dbserver.insSqltrace';
