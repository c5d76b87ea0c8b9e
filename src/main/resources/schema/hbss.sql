-- The project's tables that its SQL reads before any record is stored; the metadata adds the other columns.
CREATE TABLE IF NOT EXISTS t_hbss_laborreltype (fid BIGINT PRIMARY KEY, fnumber VARCHAR);
CREATE TABLE IF NOT EXISTS t_hbss_laborreltype_l (fpkid VARCHAR PRIMARY KEY, fid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_hbss_laborrelstatus (fid BIGINT PRIMARY KEY, fnumber VARCHAR);
CREATE TABLE IF NOT EXISTS t_hbss_laborrelstatus_l (fpkid VARCHAR PRIMARY KEY, fid BIGINT, flocaleid VARCHAR, fname VARCHAR);
-- Data initialisation: plans, their items and the item dependencies that InitItemUtil and InitPlanUtil read by SQL.
CREATE TABLE IF NOT EXISTS t_hbss_initplan (fid BIGINT PRIMARY KEY, fname VARCHAR, fenable VARCHAR, fimporttemplatestatus VARCHAR);
CREATE TABLE IF NOT EXISTS t_hbss_initplanitem (fentryid BIGINT PRIMARY KEY, fid BIGINT, fitemid BIGINT DEFAULT 0, ftemplateid BIGINT DEFAULT 0, fiscustomtemplate VARCHAR);
CREATE TABLE IF NOT EXISTS t_hbss_inititem (fid BIGINT PRIMARY KEY, fenable VARCHAR);
CREATE TABLE IF NOT EXISTS t_hbss_inititemdepend (fentryid BIGINT PRIMARY KEY, fid BIGINT, fdependitemid BIGINT DEFAULT 0);
-- Roles: the members and business units that the role forms read by SQL.
CREATE TABLE IF NOT EXISTS t_hbss_userrole (fid BIGINT PRIMARY KEY, fuserid BIGINT DEFAULT 0, fpermfileid BIGINT DEFAULT 0,
    froleid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fcustomenable VARCHAR);
