-- Platform tables that the project's SQL reads before any record is stored; the metadata adds the other columns.
CREATE TABLE IF NOT EXISTS t_hers_person (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fheadsculpture VARCHAR);
CREATE TABLE IF NOT EXISTS t_hers_person_l (fpkid VARCHAR PRIMARY KEY, fid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_hers_depemp (fid BIGINT PRIMARY KEY, fpersonid BIGINT DEFAULT 0, femployeeid BIGINT DEFAULT 0,
    fcmpempid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_hers_empentrel (fid BIGINT PRIMARY KEY, femployeeid BIGINT DEFAULT 0,
    flaborrelationtypeid BIGINT DEFAULT 0, flaborrelationstatusid BIGINT DEFAULT 0, fbusinessstatus VARCHAR);
CREATE TABLE IF NOT EXISTS t_hers_empposorgrel (fid BIGINT PRIMARY KEY, fpersonid BIGINT DEFAULT 0, fdepempid BIGINT DEFAULT 0,
    fadminorgid BIGINT DEFAULT 0, fisprimary CHAR(1) DEFAULT '0', fbusinessstatus VARCHAR);
-- The platform's application metadata and function permissions that the permission trees read (ids are texts).
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR PRIMARY KEY, fnumber VARCHAR, fseq INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (fpkid VARCHAR PRIMARY KEY, fid VARCHAR, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR PRIMARY KEY, fnumber VARCHAR, fbizcloudid VARCHAR,
    findustry BIGINT DEFAULT 0, fdeploystatus CHAR(1) DEFAULT '2', fmasterid VARCHAR, fusertype VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (fpkid VARCHAR PRIMARY KEY, fid VARCHAR, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_appmenu (fid VARCHAR PRIMARY KEY, fappid VARCHAR, fparentid VARCHAR, fname VARCHAR,
    fformid VARCHAR, fseq INT DEFAULT 0, fparams VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_appruntime (fid VARCHAR PRIMARY KEY, falluserapp CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR PRIMARY KEY, fnumber VARCHAR, fistemplate CHAR(1) DEFAULT '0',
    ftype CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (fpkid VARCHAR PRIMARY KEY, fid VARCHAR, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (fid VARCHAR PRIMARY KEY, fbizappid VARCHAR, fformid VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_bizobjapp (fid VARCHAR PRIMARY KEY, fbizappid VARCHAR, fbizobjid VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_permitem (fid VARCHAR PRIMARY KEY, fnumber VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_permitem_l (fpkid VARCHAR PRIMARY KEY, fid VARCHAR, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_functionperm (fid VARCHAR PRIMARY KEY, fdentitytypeid VARCHAR, fpermitemid VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_roleperm (fid BIGINT PRIMARY KEY, froleid VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0,
    fbizappid VARCHAR, fentitytypeid VARCHAR, fpermitemid VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_bizrole (fid VARCHAR PRIMARY KEY, fnumber VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_disfunperm (fid VARCHAR PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fbizappid VARCHAR,
    fentitytypeid VARCHAR, fpermitemid VARCHAR, fsource VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_userperm (fid VARCHAR PRIMARY KEY, fuserid BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_userpermdetail (fentryid VARCHAR PRIMARY KEY, fid VARCHAR, fbizappid VARCHAR,
    fentitytypeid VARCHAR, fpermitemid VARCHAR, fsource VARCHAR);
