create table if not exists t_bos_org (fid bigint primary key, fnumber varchar(50), fname varchar(100));
create table if not exists t_bd_period (fid bigint primary key, fname varchar(50), fperiodtypeid bigint,
    fbegindate date, fenddate date);
create table if not exists t_gl_accountbook (fid bigint primary key, forgid bigint references t_bos_org(fid),
    fbooktypeid bigint, faccounttableid bigint, fperiodtypeid bigint, fcurperiodid bigint references t_bd_period(fid),
    fisendinit boolean);
-- an account version, valid on [fstartdate, fenddate); fmasterid is the id of its first version
create table if not exists t_bd_accountview (fid bigint primary key, fmasterid bigint, fnumber varchar(50),
    fname varchar(100), ffullname varchar(255), forgid bigint, faccounttableid bigint, faccheck boolean,
    fstartdate date, fenddate date);
create table if not exists t_gl_reci_init_state (fid bigint primary key, forgid bigint, fbooktypeid bigint,
    faccounttableid bigint, faccountid bigint references t_bd_accountview(fid), fendinitperiodid bigint,
    fisendinit boolean, fmodifierid bigint, fmodifydate timestamp);
create table if not exists t_gl_initacccurrent (fid bigint primary key, forgid bigint, fbooktypeid bigint,
    faccountid bigint, fbizdate date, famount decimal(23, 2), freciprocalrecordid bigint default 0);
-- reciprocal records; faccountid is the master id, fvoucherid 0 for records built from init
create table if not exists t_gl_acccurrent (fid bigint primary key, forgid bigint, fbooktypeid bigint,
    faccountid bigint, fperiodid bigint, fbookeddate date, famount decimal(23, 2), fstatus varchar(1), fvoucherid bigint);
create table if not exists t_gl_balance (fid bigint primary key, forgid bigint, fbooktypeid bigint,
    faccountid bigint, fperiodid bigint, fbeginbalance decimal(23, 2));
-- one row a voucher line
create table if not exists t_gl_voucher (fid bigint primary key, forgid bigint, fbooktypeid bigint,
    faccountid bigint, fperiodid bigint, fbookeddate date, famount decimal(23, 2));
create table if not exists t_gl_unacccurrent (fid bigint primary key, forgid bigint, fbooktypeid bigint,
    faccounttableid bigint, faccountid bigint, famount decimal(23, 2));
