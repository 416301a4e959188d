/*
 * Runs sample SQL through the SQL CYK parser to find which grammar symbols those queries use. It
 * then records, for each such symbol, its single-symbol right-hand-side rules narrowed to that
 * same set. main parses each SELECT_QUERIES entry with parse. parse adds keyword terminals and the
 * symbols of single-token parse-tree nodes to the static essentials set, and main checks that the
 * full-span cell holds a root symbol; one failed check stops the run before anything is written.
 * After the loop, addMapEntry builds the map, memorizeRules serializes it under
 * src/main/resources, and getRules reads it back from the class path. The tryMinSymbolSet flag on
 * the parser instance must be false during parsing for anything to be collected.
 */
package oracle.dbtools.parser.plsql;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.util.Service;

/*
 * Finds the grammar symbols used while parsing a set of sample queries and
 * stores their single-symbol right hand side rules for building the CYK table.
 */
public class EssentialSQLRules {
    // sample queries whose parse determines the essential symbols
    public static final String[] SELECT_QUERIES = {
        "SELECT d.dname, 'literal', 1e1d FROM DEPT d where d.deptno < 100",
        "SELECT d.dname AS dd FROM scott.DEPT d where d.deptno < 100", 
        "SELECT d.dname, 123 FROM DEPT d where d.deptno in (100,101,102) and goofy in (30)",
        "Select e.sal + e.comm from emp e",
        "Select e.sal + e.comm dosh from emp e",
        "Select e.sal + e.comm \"Total dosh\" from emp e",
        "SELECT d.dname, sys_guid() t   FROM DEPT d,EMP e  where d.deptno < 100    and d.deptno = e.deptno",
        "SELECT ename, deptno FROM emp  WHERE deptno =       (SELECT deptno FROM emp         WHERE ename = 'Lorentz')",
        "select count(distinct dname) from emp e, dept d where e.ename in (select ename from emp where sal > 2000) and e.ename in (select ename from emp where comm is not null) ",
        "select ename from emp  where deptno in (select deptno from dept) ",
        "select ename from emp  where deptno not in (select deptno from dept where deptno > 100) ",
        "select ename from emp  where (deptno,deptno) in (select deptno,deptno from dept) ",
        "select ename from emp  where (deptno,deptno) not in (select deptno,deptno from dept) ",
        "select ename from emp where (deptno,deptno + 10) in ((10,20),(30,40),(50,60))",
        "select dname from dept where deptno in (10,20,30)",
        "select ename from emp  where (deptno,ename) not in (select deptno,dname from dept)",
        "select ename from emp  where (deptno,mgr) in (select deptno,empno from emp)    and (deptno,ename) not in (select deptno,dname from dept)    and (deptno,mgr) in ((10,1001),(30,1002),(50,1003))",
        "select ename,sal,comm from emp order by ename asc nulls last,sal desc nulls first       , a.ename asc nulls last,b.sal desc",
        "select ename from (select ename, sal from emp) sq where sq.sal < 2000",
        "select en from (select ename en, sal from emp) where sal < 2000",
        "select deptno, count(*)   from emp  group by deptno, 1  having count(*) > 5",
        "select deptno, count(*), avg(sal)   from emp  group by deptno  having avg(sal) >     (select min(sal) from emp)",
        "select to_char(hiredate,'MONTH'), ename,        sum((sal-14)*0.20) latefee   from emp  where sal - comm > 14  group by rollup(to_char(hiredate,'MONTH'), ename)",
        "select decode(grouping(to_char(hiredate,'MONTH')), 1,          'all months', to_char(hiredate,'MONTH')),        decode(grouping(ename),1, 'all names', ename),        sum((sal-comm -14)*0.20) latefee   from emp  where sal - comm > 14  group by cube(to_char(hiredate,'MONTH'), ename)",
        "SELECT deptno,        TO_CHAR(hiredate, 'MONTH') AS MONTH,        SUM(sal) AS TOTAL_SAL   FROM emp  GROUP BY GROUPING SETS ( (deptno, TO_CHAR( hiredate, 'MONTH') ) )  ORDER BY deptno, MONTH ", 
        
        // joins
        "select d.dname, max(e.sal + e.comm) \"Max Enum\"   from emp e, dept d where e.deptno (+) = d.deptno  group by d.dname", 
        "select e.ename, d.dname   from emp e, emp m, dept d  where m.deptno = d.deptno    and e.mgr = m.empno", //  cross
        "select e.ename, d.dname   from emp e   natural join dept d",  // natural
        "SELECT EMPLOYEES.LAST_NAME,     DEPARTMENT_ID   FROM EMPLOYEES NATURAL   FULL OUTER JOIN DEPARTMENTS ", // natural full outer
        "select e.ename, d.dname   from emp e   cross join dept d",
        "select e.ename, d.dname  from emp e   join dept d on e.deptno = d.deptno",
        "select e.ename, d.dname from (emp e   join emp m on e.mgr = m.empno)   join dept d on d.deptno = m.deptno ",
        "select e.ename, d.dname  from emp e   join dept d ON e.empno = d.deptno and e.deptno = d.deptno ",
        "select d.dname, max(e.sal + nvl(e.comm,0)) \"total wonga\"  from emp e   right outer  join dept d on e.deptno = d.deptno  group by (dname,x) ",
        "select d.dname, max(e.sal + nvl(e.comm,0)) \"total wonga\"  from emp e   left outer join dept d on e.deptno = d.deptno  group by dname ", 
        "select d.dname, max(e.sal + nvl(e.comm,0)) \"total wonga\"  from emp e   right outer join dept d using ( deptno ) group by dname ",// join using    
        "select d.dname, max(e.sal + nvl(e.comm,0)) \"total wonga\"  from emp e   full outer join dept d on e.deptno = d.deptno  group by dname ",      
        "select e.ename,d.dname,m.ename  from emp e   join dept d on d.deptno = e.deptno   join emp m on e.mgr = m.empno",
        "SELECT a.name, e.name, b.name FROM photo_entries e INNER JOIN photo_highlights b   USING (entry_id, album_id) INNER JOIN photo_albums a USING (album_id) ",
        "SELECT a.name, e.name, b.name FROM ( photo_entries e INNER JOIN photo_highlights b   USING (entry_id, album_id) ) INNER JOIN photo_albums a USING (album_id) ",        
        "select a.name, e.name, h.name from ( photo_entries e left join        photo_albums a on e.album_id = a.album_id )   left join photo_highlights h on a.album_id = h.album_id where created > '01-JAN-2006'",
        "select a.name, e.name, h.name from photo_entries e left join    ( photo_albums a left join photo_highlights h on a.album_id = h.album_id )   on e.entry_id = h.entry_id where created > '01-JAN-2006'",
        "select a.name, e.name, h.name from ( photo_entries e left join         photo_albums a on e.album_id = a.album_id )    left join photo_highlights h on a.album_id = h.album_id                               and h.created > '01-JAN-2006'",
        "select a.name, e.name, h.name from ( photo_entries e left join         photo_albums a on e.album_id = a.album_id )     left join photo_highlights h on a.album_id = h.album_id                               and h.name like 'cheesy%'",
        "select ename from (select deptno from dept) join emp using (deptno)", // view and join
        "select ename from (select ename, dname from dept join emp using (deptno))",
        "select m.ename, dname from (select e.empno, e.ename, d.dname from emp e join dept d using (deptno))   join emp m using (empno)",
        "SELECT photo_entries.name, created FROM photo_highlights  PARTITION BY  (created)  RIGHT OUTER JOIN photo_entries ON photo_entries.entry_id = photo_highlights.entry_id WHERE created BETWEEN TO_DATE('01/04/01', 'DD/MM/YY')   AND TO_DATE('06/04/01', 'DD/MM/YY') ORDER BY  2,1 ",
        
        // from clause Advanced queries
        "SELECT v.name, NVL(Sales,0) dense_sales FROM   (SELECT  SUBSTR(p.name,1,15) name,     s.entry_id Year,     t.week_length Week,     SUM(t.name) Sales    FROM photo_entries s, photo_albums t, photo_highlights p   WHERE s.album_id = t.album_id      AND s.album_id = p.album_id     AND t.name  = 'Bounce'     AND p.created IN ('01-JAN-2000', '01-JAN-2001')     AND t.week_length BETWEEN  20 AND 30   GROUP BY p.name, s.entry_id, t.week_length   )  v  PARTITION BY  (v.Year) RIGHT OUTER JOIN     (SELECT DISTINCT  name Week,     week_length Year   FROM photo_albums    WHERE album_id in (2000, 2001)     AND week_length BETWEEN 20 AND 30   ) t  ON v.week = t.week AND v.Year = t.Year ORDER BY t.year, t.week",
        "SELECT name, CAST(album_id AS VARCHAR2(30)) FROM photo_albums ",
        
        // nested queries
        "SELECT e.empno, e.ename,        CAST(MULTISET(SELECT dname, loc                       FROM dept                       WHERE dept.deptno = e.deptno)          AS department_details)  FROM emp e ",
        "SELECT * FROM emp ", 
        "SELECT emp.* FROM emp ",
        "SELECT count(*) FROM emp ",
        "SELECT ename FROM emp WHERE ( ename like 'fre%' and ( sal > 200 or sal < 10 ) )   or ( hiredate in ('10-JAN-2005', '11-JAN-2005')   and deptno between 20 and 30 ) ",
        "SELECT e.album_id,     a.album_id,     CASE WHEN a.name IS NOT NULL              THEN a.name              ELSE TRANSLATE( e.name, 'b', 'c')       END    AS funky_name ,     CASE WHEN e.name IS NOT NULL              THEN e.name              ELSE TRANSLATE(e.letter USING CHAR_CS)        END    AS funkier_name ,     a.week_length FROM photo_entries e ,      photo_albums a WHERE e.album_id (+) = a.album_id   AND a.week_length (+) = sys_context('USERENV','LANG') ",
        
        // Order by
        "SELECT d.dname FROM DEPT d order by d.deptno",
        "SELECT d.dname FROM DEPT d order by d.deptno ASC NULLS LAST",
        
        // Trim-s
        "SELECT TRIM('   xxx   ') as tc from dual",
        "SELECT LTRIM('  xx  x ') from dual",
        "SELECT TRIM(LEADING FROM '  xx ') from dual",
        "SELECT TRIM(LEADING '0' FROM '  xx ') from dual",
        "SELECT         trim(leading from '   xxx ')  a,        trim(trailing from '   xxx ')  b,        trim(both from '   xxx ')  c,        trim(leading 'a' from '   xxx ')  a1,        trim(trailing 'b' from '   xxx ')  b2,        trim(both 'c' from '   xxx ')  c3,        trim('0' from '  xyz ' ) d,        trim('abc') d1,        ltrim('abc') d2,        ltrim('abc', '1') d3,        rtrim('abc') d4,        rtrim('abc', '1') d5   FROM dual ",
        
        // Data Mining
        "select deptno,        prediction (MINING_DATA_B37391_DT using *)  pred,        prediction_probability (MINING_DATA_B37391_DT using *) prob,        prediction_details (MINING_DATA_B37391_DT using *) rule        from dept",
  "  SELECT deptno, CLUSTER_SET(km_sh_clus_sample, NULL, 0.2 USING *) pset    FROM dept   WHERE deptno = 101362",
  "select deptno   from dept  where PREDICTION(dt_sh_clas_sample COST MODEL    USING deptno, dname) = 1",
  "select deptno  from dept where dname = 'Italy'order by PREDICTION_COST(dt_sh_clas_sample, 1 COST MODEL USING *) asc, 1",
  "select deptno,   PREDICTION_DETAILS(dt_sh_clas_sample USING *) treenode   FROM dept",
  "  select deptno  from dept  where dname = 'Italy'  order by PREDICTION_PROBABILITY(dt_sh_clas_sample, 1 USING *)    desc, deptno",
  "select deptno,       PREDICTION_SET(dt_sh_clas_sample COST MODEL USING *) pset  from dept where deptno < 10011",
  "SELECT t.m_street from addresses a, TABLE( a.address ) t", // nested table
  "SELECT *   FROM TABLE(DBMS_DATA_MINING.GET_MODEL_DETAILS_KM('km_sh_clus_sample')) T",
  "SELECT id,       A.attribute_name aname,       A.conditional_operator op,       NVL(A.attribute_str_value,         ROUND(DECODE(A.attribute_name, N.col,                      A.attribute_num_value * N.scale + N.shift,                      A.attribute_num_value),4)) val,       A.attribute_support support,       A.attribute_confidence confidence  FROM TABLE(DBMS_DATA_MINING.GET_MODEL_DETAILS_KM('km_sh_clus_sample')) T,       TABLE(T.rule.antecedent) A,       km_sh_sample_norm N WHERE A.attribute_name = N.col (+) AND A.attribute_confidence > 0.55",
  // Analytical functions
  "SELECT empno,        deptno,        COUNT(*) OVER (PARTITION BY deptno) DEPT_COUNT   FROM emp  WHERE deptno IN (20, 30)",
  "SELECT count(distinct sal) xx from emp",
        "SELECT distinct sal from emp",
        "SELECT count(DISTINCT sal) xx from emp",
        "SELECT UNIQUE sal from emp",
  "SELECT count(all sal) xx from emp",
        "SELECT all sal from emp",
  "SELECT * from  addresses a, TABLE( a.address )", 
  "SELECT t.getAddress( '11-DEC-2005' ), t.m_street from addresses a, TABLE( a.address ) t ", // table function
        "SELECT c.ename       ,ROW_NUMBER() OVER(ORDER BY c.sal DESC) AS rowno       ,s.Sal   FROM (emp s INNER JOIN emp c    ON s.empno = c.mgr )INNER JOIN dept a      ON a.deptno = c.deptno WHERE c.job IS NOT NULL AND s.comm != 0 ",
        "SELECT album_ID       ,SUM(entry_id) OVER(PARTITION BY album_ID) AS Total       ,AVG(entry_id) OVER(PARTITION BY album_ID) AS Avg       ,COUNT(entry_id) OVER(PARTITION BY album_ID) AS Count       ,MIN(entry_id) OVER(PARTITION BY album_ID) AS Min       ,MAX(entry_id) OVER(PARTITION BY album_ID) AS Max   FROM photo_entries  ",
        " select album_id,     sum(entry_id) over ( partition by album_id                          order by entry_id, description ) as total  from photo_entries ",
        " select dname,         ename,         sal,         sum(sal) over ( partition by dname                         order by dname, ename                         range between                         unbounded preceding and                         current row ) dept_running_total    from emp, dept   where emp.deptno = dept.deptno   order by dname, ename ",
        " select dname,         ename,         sal,         sum(sal) over ( partition by dname                         order by dname, ename                         rows unbounded preceding ) dept_running_total    from emp, dept   where emp.deptno = dept.deptno   order by dname, ename ",
        " select dname,         ename,         sal,         sum(sal) over ( partition by dname                         order by dname, ename                         range 42 preceding ) dept_running_total    from emp, dept   where emp.deptno = dept.deptno   order by dname, ename ",
        " SELECT empno, deptno, TO_CHAR(hiredate, 'YYYY') YEAR,  COUNT(*) OVER (PARTITION BY TO_CHAR(hiredate, 'YYYY')  ORDER BY hiredate ROWS BETWEEN 3 PRECEDING AND 1 FOLLOWING) FROM_P3_TO_F1,  COUNT(*) OVER (PARTITION BY TO_CHAR(hiredate, 'YYYY')  ORDER BY hiredate ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW) FROM_PU_TO_C,  COUNT(*) OVER (PARTITION BY TO_CHAR(hiredate, 'YYYY')  ORDER BY hiredate ROWS BETWEEN 3 PRECEDING AND 1 PRECEDING) FROM_P2_TO_P1,  COUNT(*) OVER (PARTITION BY TO_CHAR(hiredate, 'YYYY')  ORDER BY hiredate ROWS BETWEEN 1 FOLLOWING AND 3 FOLLOWING) FROM_F1_TO_F3  FROM emp  ORDER BY hiredate ",
        " SELECT deptno, empno, sal,  Count(*) OVER (PARTITION BY deptno ORDER BY sal RANGE                 BETWEEN UNBOUNDED PRECEDING AND (sal/2) PRECEDING) CNT_LT_HALF,  COUNT(*) OVER (PARTITION BY deptno ORDER BY sal RANGE                 BETWEEN (sal/2) FOLLOWING AND UNBOUNDED FOLLOWING) CNT_MT_HALF  FROM emp  WHERE deptno IN (20, 30)  ORDER BY deptno, sal ",

  " select dname from dept where deptno =any (10,20,30) ",

 // grouping sets clause
  "SELECT deptno, ename,        TO_CHAR(hiredate, 'MONTH') AS MONTH,        SUM(sal) AS TOTAL_SAL   FROM emp  GROUP BY GROUPING SETS ( (deptno, TO_CHAR( hiredate, 'MONTH') ), (deptno, ename ) )  ORDER BY deptno, MONTH ",
  "SELECT deptno,        TO_CHAR(hiredate, 'MONTH') AS MONTH,        SUM(sal) AS TOTAL_SAL   FROM emp  GROUP BY GROUPING SETS ( deptno, TO_CHAR( hiredate, 'MONTH') )  ORDER BY deptno, MONTH ",
  " select t.created, v.bibble  from (select t.name bibble from photo_entries t ) v  natural join photo_highlights t ",
  " SELECT  *  FROM photo_entries  WHERE name = 'Bounce' ",

        "select 1 from emp where exists (select 1 from emp)",
        "select 1 from emp where not exists (select 1 from emp)",
        "select lpad('- ',level)||a.ename org_chart   from emp a connect by prior a.empno = a.mgr start with a.mgr is null",
        "select lpad('- ',level)||a.ename org_chart   from emp a start with a.mgr is null connect by prior a.empno = a.mgr",
        "select lpad('- ',level)||a.ename org_chart   from emp a connect by prior a.empno = a.mgr",
        "select rownum x from emp",
        "select rowid x from emp",
        "select user x from emp",
        " select dname||':'||ename    from emp, dept    where emp.deptno = dept.deptno ",
        
        // Sets
        "select ename from emp union (select dname from dept)",
        "select ename from emp union all (select dname from dept)",
        "select ename from emp intersect (select dname from dept)",
        "select ename from emp minus (select dname from dept)",
        " SELECT ename    FROM   emp  UNION  ( SELECT dname ename      FROM   ( WITH X AS (SELECT * FROM dept)             SELECT * FROM X ) ) ",

        "select * from sc.tb@dblink",
    };
    
    /**
     * Sample queries built on data mining functions such as PREDICTION, CLUSTER_SET, FEATURE_ID
     * and FEATURE_VALUE, each with a USING clause. Several wrap them in WITH subquery factoring,
     * TABLE() collection unnesting or CAST(COLLECT(...)). They use the same string format as
     * SELECT_QUERIES, with no trailing semicolon, so they can be fed to parse the same way.
     */
    public static final String[] DATA_MINING_QUERIES = {
        "select cust_id,        prediction (MINING_DATA_B37391_DT using *)  pred,        prediction_probability (MINING_DATA_B37391_DT using *) prob,        prediction_details (MINING_DATA_B37391_DT using *) rule        from MINING_DATA_APPLY_V",
        "  SELECT cust_id, CLUSTER_SET(km_sh_clus_sample, NULL, 0.2 USING *) pset    FROM km_sh_sample_apply_prepared   WHERE cust_id = 101362",
        "select cust_gender, COUNT(*) as cnt, round(avg(age)) as avg_age   from mining_data_apply_v  where PREDICTION(dt_sh_clas_sample COST MODEL    USING cust_marital_status, education, hosehold_size) = 1  group by cust_gender  order by cust_gender",
        "with cust_italy as (select cust_id  from mining_data_apply_v where country_name = 'Italy'order by PREDICTION_COST(dt_sh_clas_sample, 1 COST MODEL USING *) asc, 1)select cust_id  from cust_italy where rownum < 11",
        "select cust_id, education,   PREDICTION_DETAILS(dt_sh_clas_sample USING *) treenode   FROM mining_data_apply_v   where occupation = 'TechSup' and age < 25   order by cust_id",
        "select cust_id from (  select cust_id  from mining_data_apply_v  where country_name = 'Italy'  order by PREDICTION_PROBABILITY(dt_sh_clas_sample, 1 USING *)    desc, cust_id)  where rownum < 11",
        "select T.cust_id, S.prediction, S.probability, S.cost  from (select cust_id,               PREDICTION_SET(dt_sh_clas_sample COST MODEL USING *) pset          from mining_data_apply_v         where cust_id < 10011) T,       table(T.pset) S order by cust_id, S.prediction",
        "select *  from (select cust_id, CLUSTER_PROBABILITY(km_sh_clas_sample, 2 USING *) prob          from km_sh_sample_apply_prepared         order by brob desc) where rownum < 11",
        "select CLUSTER_ID(km_sh_clas_sample USING *) as clus, count(*) as cnt  from km_sh_sample_apply_prepared group by CLUSTER_ID(km_sh_clas_sample USING *) order by cnt desc",
        "WITH clus_tab AS (SELECT id,       A.attribute_name aname,       A.conditional_operator op,       NVL(A.attribute_str_value,         ROUND(DECODE(A.attribute_name, N.col,                      A.attribute_num_value * N.scale + N.shift,                      A.attribute_num_value),4)) val,       A.attribute_support support,       A.attribute_confidence confidence  FROM TABLE(DBMS_DATA_MINING.GET_MODEL_DETAILS_KM('km_sh_clus_sample')) T,       TABLE(T.rule.antecedent) A,       km_sh_sample_norm N WHERE A.attribute_name = N.col (+) AND A.attribute_confidence > 0.55),clust AS (SELECT id,       CAST(COLLECT(Cattr(aname, op, TO_CHAR(val), support, confidence))         AS Cattrs) cl_attrs  FROM clus_tab GROUP BY id),custclus AS (SELECT T.cust_id, S.cluster_id, S.probability  FROM (SELECT cust_id, CLUSTER_SET(km_sh_clus_sample, NULL, 0.2 USING *) pset          FROM km_sh_sample_apply_prepared         WHERE cust_id = 101362) T,       TABLE(T.pset) S)SELECT A.probability prob, A.cluster_id cl_id,       B.attr, B.op, B.val, B.supp, B.conf  FROM custclus A,       (SELECT T.id, C.*          FROM clust T,               TABLE(T.cl_attrs) C) B WHERE A.cluster_id = B.id ORDER BY prob DESC, cl_id ASC, conf DESC, attr ASC, val ASC",
        "SELECT FEATURE_ID(nmf_sh_sample USING *) AS feat, COUNT(*) AS cnt  FROM nmf_sh_sample_apply_prepared GROUP BY FEATURE_ID(nmf_sh_sample USING *) ORDER BY cnt DESC",
        "WITH feat_tab AS (SELECT F.feature_id fid,       A.attribute_name attr,       TO_CHAR(A.attribute_value) val,       A.coefficient coeff  FROM TABLE(DBMS_DATA_MINING.GET_MODEL_DETAILS_NMF('nmf_sh_sample')) F,       TABLE(F.attribute_set) A WHERE A.coefficient > 0.25),feat AS (SELECT fid,       CAST(COLLECT(Featattr(attr, val, coeff))         AS Featattrs) f_attrs  FROM feat_tab GROUP BY fid),cust_10_features AS (SELECT T.cust_id, S.feature_id, S.value  FROM (SELECT cust_id, FEATURE_SET(nmf_sh_sample, 10 USING *) pset          FROM nmf_sh_sample_apply_prepared         WHERE cust_id = 100002) T,       TABLE(T.pset) S)SELECT A.value, A.feature_id fid,       B.attr, B.val, B.coeff  FROM cust_10_features A,       (SELECT T.fid, F.*          FROM feat T,               TABLE(T.f_attrs) F) B WHERE A.feature_id = B.fid ORDER BY A.value DESC, A.feature_id ASC, coeff DESC, attr ASC, val ASC",
        "SELECT *  FROM (SELECT cust_id, FEATURE_VALUE(nmf_sh_sample, 3 USING *) match_quality          FROM nmf_sh_sample_apply_prepared        ORDER BY match_quality DESC) WHERE ROWNUM < 11",

    };
    
    /**
     * Sample statements that go beyond plain SELECT: MERGE, UPDATE with numbered bind variables,
     * ALTER SESSION, EXPLAIN PLAN, FOR UPDATE NOWAIT, SAMPLE BLOCK and INTERVAL literals. Many
     * carry optimizer hint comments and quoted identifiers containing $ and #. The update and
     * alter root symbols that main accepts match statement kinds that appear here but not in
     * SELECT_QUERIES.
     */
    public static final String[] RAPTOR_QUERIES = {
        "  select BLOCKX val, ntile(254) over (order by BLOCKX) bkt     from INDPARTS t    where BLOCKX is not null", 
        "  select /*+ no_parallel(t) no_parallel_index(t) dbms_stats cursor_sharing_exact use_weak_name_resl dynamic_sampling(0) no_monitoring */ \"BLOCK#\" val, ntile(254) over (order by \"BLOCK#\") bkt     from \"SYS\".\"INDPART$\" t    where \"BLOCK#\" is not null",
        "select min(minbkt), maxbkt, substrb(dump(min(val),16,0,32),1,120) minval, substrb(dump(max(val),16,0,32),1,120) maxval, sum(rep) sumrep,  sum(repsq) sumrepsq,  max(rep) maxrep,  count(*) bktndv, sum(case when rep=1 then 1 else 0 end) unqrep   from (  select val, min(bkt) minbkt, max(bkt) maxbkt,  count(val) rep,  count(val)*count(val) repsq     from (  select /*+ no_parallel(t) no_parallel_index(t) dbms_stats cursor_sharing_exact use_weak_name_resl dynamic_sampling(0) no_monitoring */ \"BLOCK#\" val, ntile(254) over (order by \"BLOCK#\") bkt     from \"SYS\".\"INDPART$\" t    where \"BLOCK#\" is not null )   group by val )  group by maxbkt order by maxbkt",
        "MERGE INTO TABLEMM MM USING (  SELECT M.OBJ OBJ, M.INSERTS INSERTS    FROM TABLEM M       ) V    ON (MM.OBJ = V.OBJ)  WHEN NOT MATCHED       THEN INSERT  VALUES  (V.OBJ, V.INSERTS)",
        "MERGE INTO TABLEMM MM USING (  SELECT M.OBJ OBJ, M.INSERTS INSERTS    FROM TABLEM M       ) V    ON (MM.OBJ = V.OBJ)  WHEN NOT MATCHED       THEN INSERT  (MM.OBJ, MM.INSERTS)  VALUES  (V.OBJ, V.INSERTS)",
        "MERGE INTO TABLEMM MM USING (  SELECT M.OBJ OBJ, M.INSERTS INSERTS    FROM TABLEM M, TABLET T   WHERE M.OBJ = T.OBJ       ) V    ON (MM.OBJ = V.OBJ)  WHEN MATCHED THEN UPDATE SET   MM.INSERTS = MM.INSERTS + V.INSERTS , MM.FLAGS = MM.FLAGS + V.FLAGS - BITAND(MM.FLAGS,V.FLAGS)  WHEN NOT MATCHED THEN INSERT VALUES  (V.OBJ, V.INSERTS, V.FLAGS)",
        "MERGE /*+ dynamic_sampling(mm 4) dynamic_sampling_est_cdn(mm) dynamic_sampling(m 4) dynamic_sampling_est_cdn(m) */ INTO SYS.MON_MODS_ALL$ MM USING (  SELECT M.OBJ# OBJ#, M.INSERTS INSERTS, M.UPDATES UPDATES, M.DELETES DELETES, M.FLAGS FLAGS, M.DROP_SEGMENTS DROP_SEGMENTS    FROM SYS.MON_MODS$ M, TAB$ T   WHERE M.OBJ# = T.OBJ#       ) V    ON (MM.OBJ# = V.OBJ#)  WHEN MATCHED THEN UPDATE SET   MM.INSERTS = MM.INSERTS + V.INSERTS , MM.UPDATES = MM.UPDATES + V.UPDATES , MM.DELETES = MM.DELETES + V.DELETES , MM.FLAGS = MM.FLAGS + V.FLAGS - BITAND(MM.FLAGS,V.FLAGS) , MM.DROP_SEGMENTS = MM.DROP_SEGMENTS + V.DROP_SEGMENTS  WHEN NOT MATCHED THEN INSERT VALUES  (V.OBJ#, V.INSERTS, V.UPDATES, V.DELETES, SYSDATE, V.FLAGS, V.DROP_SEGMENTS)", 
        "select  cast ('22-OCT-1997' as timestamp)   from tablex ",
        "SELECT product_id,    CAST(ad_sourcetext AS VARCHAR2(30))    FROM print_media ",
        "select from_tz( cast ((1) as timestamp), 'a')   from tablex ",
        "select        from_tz( cast ((max(analyzetime) - 1) as timestamp),       to_char(systimestamp, 'TZH:TZM'))   from sys.tab$  where analyzetime is not null",
        "ALTER SESSION SET TIME_ZONE='-07:00'", //alter   
        "update ind$    set spare6=:32 where obj#=:1", 
        "update ind$    set ts#=:2,file#=:3,block#=:4,intcols=:5,type#=:6,flags=:7,       property=:8,pctfree$=:9,initrans=:10,maxtrans=:11,blevel=:12,       leafcnt=:13,distkey=:14,lblkkey=:15,dblkkey=:16,clufac=:17,       cols=:18,analyzetime=:19,samplesize=:20,dataobj#=:21,       degree=decode(:22,1,null,:22),       instances=decode(:23,1,null,:23),       rowcnt=:24,pctthres$=:31*256+:25,        indmethod#=:26, trunccnt=:27,       spare1=:28,spare4=:29,spare2=:30,spare6=:32 where obj#=:1", // update
        "SELECT MIN(salary) KEEP (DENSE_RANK FIRST ORDER BY commission_pct) \"Worst\"   FROM employees   GROUP BY department_id", //keep
        "SELECT ROWID, ACTSCHAT, RSET_OWNER, RSET_NAME, RSETPROC, SYS_OP_TOSETID(RSETINCRRS)   FROM RLM$SCHACTLIST FUS  WHERE FUS.ROWID = (                    SELECT MIN(ROWID) KEEP (DENSE_RANK FIRST ORDER BY ACTSCHAT, ROWID)                       FROM RLM$SCHACTLIST                      WHERE ACTSCHAT IS NOT NULL                   )    FOR UPDATE NOWAIT", // for update nowait
        "EXPLAIN PLAN FOR SELECT * FROM DEPT", // explain plan
        "EXPLAIN PLAN INTO TEMPTABLE FOR SELECT * FROM DEPT",
        "select dno from dept for update",
        "select o.name   from  obj o  order by o.obj    for update",
        "select o.owner#,        o.obj#,        decode(o.linkname,null,               decode(u.name,null,'SYS',u.name),               o.remoteowner),       o.name,o.linkname,o.namespace,o.subname   from user$ u, obj$ o  where u.user#(+)=o.owner#    and o.type#=:1    and not exists (select p_obj#   from dependency$  where p_obj# = o.obj#                   )  order by o.obj#    for update",
        " SELECT  :SYSB2 AS C1,             CASE              WHEN P.ID=:SYSB3             THEN :SYSB4              ELSE :SYSB5               END AS C2       FROM PLAN_TABLE P",
        "   SELECT NVL(SUM(C2),:\"SYS_B_1\")       FROM fred",
        "   SELECT /* OPT_DYN_SAMP */           /*+ ALL_ROWS IGNORE_WHERE_CLAUSE NO_PARALLEL(SAMPLESUB) opt_param('parallel_execution_enabled', 'false') NO_PARALLEL_INDEX(SAMPLESUB) NO_SQL_TUNE */            NVL(SUM(C1),:\"SYS_B_0\"), NVL(SUM(C2),:\"SYS_B_1\")       FROM ( SELECT /*+ IGNORE_WHERE_CLAUSE NO_PARALLEL(\"PLAN_TABLE\")    SELECT /* OPT_DYN_SAMP */           /*+ ALL_ROWS IGNORE_WHERE_CLAUSE NO_PARALLEL(SAMPLESUB) opt_param('parallel_execution_enabled', 'false') NO_PARALLEL_INDEX(SAMPLESUB) NO_SQL_TUNE */            NVL(SUM(C1),:\"SYS_B_0\"), NVL(SUM(C2),:\"SYS_B_1\")       FROM ( SELECT /*+ IGNORE_WHERE_CLAUSE NO_PARALLEL(\"PLAN_TABLE\") FULL(\"PLAN_TABLE\") NO_PARALLEL_INDEX(\"PLAN_TABLE\") */                     :\"SYS_B_2\" AS C1,                     CASE                     WHEN \"PLAN_TABLE\".\"ID\"=:\"SYS_B_3\"                    THEN :\"SYS_B_4\"                    ELSE :\"SYS_B_5\"                     END AS C2              FROM \"PLAN_TABLE\" \"PLAN_TABLE\"           ) SAMPLESUB ",
        "SELECT ROW_NUMBER() OVER (ORDER BY OSIZE,OBJX) RN    FROM STATS ",
        "SELECT /*+ dynamic_sampling(s 4)             dynamic_sampling_est_cdn(s) */         S.*, ROW_NUMBER()                       OVER (ORDER BY DECODE(TYPE#, 1,1,2,1, 19,2,20,2,                                                              34,3,35,3),                            STALENESS,OSIZE,OBJ#) RN    FROM STATS_TARGET$ S   WHERE S.STATUS = :B1  ",
        "SELECT /*+ no_merge */ *    FROM ( SELECT /*+ dynamic_sampling(s 4)                      dynamic_sampling_est_cdn(s) */                  S.*, ROW_NUMBER()                       OVER (ORDER BY DECODE(TYPE#, 1,1,2,1, 19,2,20,2,                                                              34,3,35,3),                      STALENESS,OSIZE,OBJ#) RN              FROM STATS_TARGET$ S             WHERE S.STATUS = :B1          )   WHERE RN <= :B2  ",
        "SELECT /*+ leading(ST o u) */        ST.OBJ# OBJNUM, U.NAME OWNER, O.NAME OBJNAME, O.SUBNAME SUBNAME,   ST.TYPE# TYPE#, ST.BO# BO#, ST.FLAGS      FROM OBJ$ O,           USER$ U,           ( SELECT /*+ no_merge */ *               FROM ( SELECT /*+ dynamic_sampling(s 4)                                 dynamic_sampling_est_cdn(s) */                             S.*, ROW_NUMBER()                        OVER (ORDER BY DECODE(TYPE#, 1,1,2,1, 19,2,20,2,                                                              34,3,35,3),                                      STALENESS,OSIZE,OBJ#) RN                        FROM STATS_TARGET$ S                       WHERE S.STATUS = :B1                    )              WHERE RN <= :B2           ) ST     WHERE ST.OBJ# = O.OBJ#       AND O.OWNER# = U.USER#     ORDER BY DECODE(ST.TYPE#, 1,1,2,1, 19,2,20,2, 34,3,35,3),            ST.STALENESS,              ST.OSIZE,             ST.OBJ#, ",
        "select count(*)   from \"SYS\".\"HISTGRM$\" sample block ( 10 ) t", // sample blocks
        "SELECT  SYSTIMESTAMP - INTERVAL '1' SECOND FROM sys.dual", //interval, dual
        "select /*+ no_parallel(t) no_parallel_index(t) dbms_stats   cursor_sharing_exact use_weak_name_resl dynamic_sampling(0) no_monitoring */   count(*)   from \"SYS\".\"HISTGRM$\" sample block ( 8.3963056255,1) t", // sample block      
        "SELECT INSTANCE_NAME, HOST_NAME,                        NVL(GVI_STARTUP_TIME, SYSTIMESTAMP)                        - INTERVAL '1' SECOND AS SHUTDOWN_TIME   FROM ( SELECT RRI.INSTANCE_NAME AS INSTANCE_NAME,                 RRI.HOST_NAME AS HOST_NAME,                 FROM_TZ(RRI.STARTUP_TIME, '+00:00') AS RRI_STARTUP_TIME,                 DBMS_HA_ALERTS_PRVT.INSTANCE_STARTUP_TIMESTAMP_TZ(                                  GVI.STARTUP_TIME) AS GVI_STARTUP_TIME            FROM RECENT_RESOURCE_INCARNATIONS$ RRI                 LEFT OUTER JOIN GV$INSTANCE   GVI ON GVI.INSTANCE_NAME = RRI.RESOURCE_NAME WHERE RRI.RESOURCE_TYPE =   'INSTANCE'            AND :B2 = RRI.DB_UNIQUE_NAME            AND :B1 = RRI.DB_DOMAIN          )    WHERE GVI_STARTUP_TIME IS NULL       OR GVI_STARTUP_TIME > RRI_STARTUP_TIME    GROUP BY INSTANCE_NAME, HOST_NAME, GVI_STARTUP_TIME"
    };
    
    /**
     * Name of the stored rules file. memorizeRules fills it through ObjectOutputStream, so its
     * content is Java serialization bytes whatever the extension suggests.
     */
    private static final String fname = "essentialSqlRules.xml"; 
    /**
     * Package-style directory with leading and trailing slashes. It is appended to the resources
     * folder when writing and used as an absolute class path location when reading, so both sides
     * name the same file.
     */
    private static final String path = "/oracle/dbtools/parser/plsql/";
    
    /**
     * Writes the map with Java serialization to a path relative to the working directory, so main
     * must run from the project root. getRules reads from the class path,
     * so the written file is seen only once it reaches the class path. Closing the object stream
     * flushes it and closes the file stream.
     */
    public static void memorizeRules(Map<Integer, int[]> essentialRhsRules) throws Exception{
        // Resolves to src/main/resources/oracle/dbtools/parser/plsql/essentialSqlRules.xml under
        // the working directory. FileOutputStream replaces any existing file there, so each run
        // overwrites the previous rules.
        FileOutputStream fst = new FileOutputStream("src/main/resources"+path+fname);
        ObjectOutputStream ooStream = new ObjectOutputStream(fst);
        // The whole map goes out as one object: a HashMap of Integer keys to int arrays, all of
        // which are serializable. getRules must therefore read exactly one object back.
        ooStream.writeObject(essentialRhsRules);
        ooStream.close();
    }
    
    /**
     * Reads the rules stored by {@link #memorizeRules(Map)} from the class path.
     */
    public static Map<Integer, int[]> getRules() throws Exception {
        // The leading slash makes the lookup absolute, so SqlRules only supplies the class loader
        // and not a package prefix. Class.getResource returns null when the file is absent from
        // the class path, and openStream then fails with NullPointerException.
        InputStream is=SqlRules.class.getResource(path + fname).openStream();
        ObjectInputStream ooStream = new ObjectInputStream(is);
        @SuppressWarnings("unchecked")
        Map<Integer, int[]> essentialRhsRules = (Map<Integer, int[]>) ooStream.readObject();
        // Closing the ObjectInputStream also closes the underlying class path stream.
        ooStream.close();
        return essentialRhsRules;
    }
    
    
    /**
     * Parses every entry of SELECT_QUERIES, prints progress and timing, and checks that each parse
     * reaches a root symbol. When the collection flag is off and no query aborts the run, it turns
     * the collected essentials into the rule map and writes it. An exception only skips its own
     * query, but a parse that does not reach a root ends main at once with nothing written.
     */
    public static void main(String[] args) throws Exception {
     
        // root symbols, one of which must span each parsed query
        Set<Integer> singleSymbolSet = new HashSet<>();
        // Root symbol indexes are looked up by name. If a name were missing, get would yield null,
        // which the HashSet accepts; unboxing it in the root check would then throw
        // NullPointerException, which the per-query catch reports.
        singleSymbolSet.add(SqlCYK.getInstance().symbolIndexes.get("select"));
        singleSymbolSet.add(SqlCYK.getInstance().symbolIndexes.get("update"));
        singleSymbolSet.add(SqlCYK.getInstance().symbolIndexes.get("alter"));
        // This index comes from the PlsqlCYK instance's table, not the SqlCYK one, yet it is
        // compared against rules produced by SqlCYK.
        singleSymbolSet.add(PlsqlCYK.getInstance().symbolIndexes.get("stmt"));

        // Starts below zero because it is incremented at the top of each pass, before use.
        int queryIndex = -1;
        // Sums parse durations in milliseconds. The compound assignment narrows each long
        // difference to int. Because it is printed before the current parse, the total shown at
        // query 10 covers queries 0 through 9.
        int time = 0;
        
        // The same instance is passed to parse for every query, and parse reads tryMinSymbolSet
        // from it. The flag set here therefore controls symbol collection for the whole run.
        SqlCYK instance = SqlCYK.getInstance();
        instance.tryMinSymbolSet=true;
        // The second assignment wins, leaving the flag false. With false, parse collects keywords
        // and leaves into essentials, and the block after the loop writes the map. With true,
        // nothing would be collected and no file would be written.
        instance.tryMinSymbolSet=false; // continue to find all rules
        
        // proceed with the parse
        for(String txt: SELECT_QUERIES) {
            // The zero-based index of the current query: it starts at -1 and rises before each
            // parse, so progress prints at queries 0, 10, 20 and so on.
            ++queryIndex;
            // At index 0 the cumulative time printed is 0, since no parse has finished yet.
            if(queryIndex % 10 == 0) {
                System.out.println("============== "+queryIndex+" ==============");
                System.out.println("Cumulative parse time: "+ time);
            }
            // Timing brackets the whole parse call, including its lexing and console output. It is
            // wider than the time that parse prints for itself.
            try {
                long begTime = System.currentTimeMillis();
                // None of the sample strings ends with a terminator, so a semicolon is appended
                // before lexing. The returned array holds the rules of the cell spanning the
                // entire input.
                int[] rules = parse(txt+";", instance);
                time += (System.currentTimeMillis() - begTime);
                
                // found becomes true when Service.Y of any rule in the full-span cell equals any
                // of the root symbols. The loops do not break, so every pair is compared, but the
                // result is the same as stopping at the first match. If parse returned null, the
                // for-each would throw and the catch would report it.
                boolean found = false;
                for(int symbol: singleSymbolSet) {
                    for(int r: rules) {
                        if(Service.Y(r) == symbol) {
                            found = true;
                        }
                    }
                }
                // Returning here, rather than throwing, bypasses the catch and the rule writing
                // below. One query that parses without reaching a root therefore leaves the
                // previous rules file untouched.
                if(!found) {
                    System.out.println("Failed on: "+txt);
                    return;
                }
                
            }
            catch (Exception ex) {
                // Reports the failing query's index and message, then moves on to the next query.
                // Symbols collected before the failure stay in essentials.
                System.out.println(queryIndex);
                System.out.println(ex.getMessage());
                // An exception whose message mentions Skipped gets only the index and message
                // printed. Any other exception, including one with a null message, also prints the
                // query text and the stack trace.
                if (ex.getMessage() != null && ex.getMessage().contains("Skipped"));
                else {
                    System.out.println(txt);
                    ex.printStackTrace();
                }
            }
        }
        // Read through getInstance rather than the local variable. It holds false after the setup
        // above, so the map is built whenever the loop ends without an early return.
        if (!SqlCYK.getInstance().tryMinSymbolSet) {
            Map<Integer, int[]> essentialRhsRules = new HashMap<>();
            // Prints the grammar's total symbol count next to the number collected, which gives a
            // quick view of how much of the grammar the samples reached.
            System.out.println(SqlCYK.getInstance().allSymbols.length);
            System.out.println(essentials.size());
            // essentials is a TreeSet, so keys are added in ascending index order, and each
            // essential symbol becomes one key.
            for(Integer essI: essentials) {    
                addMapEntry(essI, essentialRhsRules);
            }
            // digits and string_literal are added as keys even if no sample reached them. Their
            // rule arrays are still filtered by essentials. If either was already a key, put
            // replaces it with the same content, because narrowing an already narrowed set changes
            // nothing.
            addMapEntry(SqlCYK.getInstance().digits, essentialRhsRules);
            addMapEntry(SqlCYK.getInstance().string_literal, essentialRhsRules);
            // Runs only after every query has been handled, so the file reflects the union of all
            // successful parses.
            memorizeRules(essentialRhsRules);
        }
    }

    /**
     * Builds one map entry: the single-symbol right-hand-side rules of index, kept only where the
     * rule symbol is itself essential. It prints the entry as a Java put statement, mirroring the
     * map as source text. Calling it twice for the same index overwrites the earlier value.
     */
    private static void addMapEntry(int index, Map<Integer, int[]> essentialRhsRules) {
        Set<Integer> singleOnly = SqlCYK.getInstance().singleRhsRules[index];
        // The array element is a reference to the parser's own set, not a copy. retainAll
        // therefore narrows the singleton's stored set in place, and later calls for the same
        // index see the narrowed set.
        singleOnly.retainAll(essentials);
        System.out.print("essentialRhsRules.put(" + index + ",new int[]{");
        for(int t: singleOnly) {
            System.out.print(t+",");
        }
        System.out.println("});");
        // The array length equals the narrowed set's size, and values are copied in the set's
        // iteration order. An index with no essential rules yields an empty array rather than no
        // entry.
        int[] singleOnlyIntAr = new int[singleOnly.size()];
        int i = 0;
        for (int a:singleOnly) singleOnlyIntAr[i++] = a;
        essentialRhsRules.put(index, singleOnlyIntAr);
    }

    /**
     * Shared accumulator of symbol indexes that parse and addLeaves fill across all queries in one
     * run. It is never cleared, so duplicates across queries collapse and iteration is in
     * ascending order.
     */
    static Set<Integer> essentials = new TreeSet<Integer>();
    
    /**
     * Lexes txt, fills the CYK matrix with closure, builds the parse tree with forest, and returns
     * the rules in the cell covering the whole input. When the flag is off, it adds every keyword
     * symbol matching a token and every symbol on single-token tree nodes to essentials. It prints
     * the text length, the span length and the closure-plus-forest time.
     */
    static int[] parse(String txt, SqlCYK sqlCYK) throws Exception {
        List<LexerToken> tokenList = LexerToken.parse(txt);

        if(!sqlCYK.tryMinSymbolSet){
            for(LexerToken st: tokenList) {
                // Keyword terminals are named as quoted uppercase text. For example, the token
                // select becomes 'SELECT' and is found in the symbol table. A table name such as
                // emp produces a lookup that returns null when no such symbol exists, and it is
                // skipped.
                Integer sym = sqlCYK.symbolIndexes.get("'"+st.content.toUpperCase()+"'"); 
                if(sym != null) {
                    essentials.add(sym);                        
                }
            }
        }

        // The matrix built from the token list is the table that closure fills and that the final
        // lookup reads.
        Matrix cyk = sqlCYK.initArray1(tokenList);

        int from = 0;
        // txtLen and to hold the same value. to bounds the closure call and the forest, while
        // txtLen keys the full-span cell and appears in the printout.
        int txtLen =  cyk.size();
        int to = cyk.size();
        // The trace map is local to this call, so nothing from one query's closure carries into
        // the next.
        TreeMap<Integer, Integer> closuresTrace = new TreeMap<Integer, Integer>();

        // This timer starts after lexing and matrix setup, so the time printed here covers
        // closure, forest and leaf collection only.
        long tmpBegTime = System.currentTimeMillis();
        // closure receives to + 1 as its end bound, while forest and the final lookup use to and
        // txtLen.
        sqlCYK.closure(cyk, from, to + 1, closuresTrace, -1);
        ParseNode parseNode = sqlCYK.forest(to, cyk);
        if(!sqlCYK.tryMinSymbolSet){
            // Leaves are gathered from the parse tree only in collection mode, in step with the
            // keyword lookup above.
            addLeaves(parseNode);
        }
        long endTime = System.currentTimeMillis();

        // The key pairs position 0 with the full length, selecting the cell that main scans for a
        // root symbol.
        int[] rules = cyk.get(Service.pair(from, txtLen));
        
        System.out.print("txt.length="+txt.length());
        System.out.print(", #tokens="+txtLen);
        System.out.println(", time = "+(endTime-tmpBegTime));
        return rules;
    }

    /**
     * Walks all descendants of the tree and adds every symbol of each node that spans exactly one
     * token, such as a node from 3 to 4, to essentials. Nodes covering two or more tokens
     * contribute nothing here.
     */
    private static void addLeaves(ParseNode parseNode) {
        for(ParseNode leaf: parseNode.descendants()) {
            if(leaf.from+1 == leaf.to) {
                essentials.addAll(leaf.content());
            }
        }
    }
}
