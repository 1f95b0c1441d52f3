-- Example rows, after schema.sql: book 10, current period 2026-02, ledger init ended; reciprocal
-- accounts 100 and 200 (with a voucher line in 2026-02), and 300 that is not.
delete from t_gl_unacccurrent;
delete from t_gl_voucher;
delete from t_gl_balance;
delete from t_gl_acccurrent;
delete from t_gl_initacccurrent;
delete from t_gl_reci_init_state;
delete from t_bd_accountview;
delete from t_gl_accountbook;
delete from t_bd_period;
delete from t_bos_org;
insert into t_bos_org values (1, 'ORG01', 'Head office');
insert into t_bd_period values (202601, '2026-01', 1, '2026-01-01', '2026-01-31'),
    (202602, '2026-02', 1, '2026-02-01', '2026-02-28'), (202603, '2026-03', 1, '2026-03-01', '2026-03-31');
insert into t_gl_accountbook values (10, 1, 1, 1, 1, 202602, true);
insert into t_bd_accountview values
    (100, 100, '1122', 'Receivables', 'Receivables', 1, 1, true, '2026-01-01', '2999-12-31'),
    (200, 200, '2202', 'Payables', 'Payables', 1, 1, true, '2026-01-01', '2999-12-31'),
    (300, 300, '1001', 'Cash', 'Cash', 1, 1, false, '2026-01-01', '2999-12-31');
insert into t_gl_initacccurrent values (1, 1, 1, 100, '2026-01-15', 300.00, 0),
    (2, 1, 1, 100, '2026-01-20', 200.00, 0), (3, 1, 1, 200, '2026-01-10', -150.00, 0);
insert into t_gl_balance values (1, 1, 1, 100, 202602, 500.00), (2, 1, 1, 200, 202602, -150.00);
insert into t_gl_voucher values (1, 1, 1, 200, 202602, '2026-02-12', -40.00);
