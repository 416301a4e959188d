select e.ename, d.dname
  from emp e join dept d on e.deptno = d.deptno
 where e.sal > 1000;
