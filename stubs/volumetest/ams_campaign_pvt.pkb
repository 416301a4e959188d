PACKAGE BODY ams_campaign_pvt AS
  g_count NUMBER := 0;
  g_name CONSTANT VARCHAR2(30) := 'AMS_CAMPAIGN_PVT';
  CURSOR c_all IS SELECT campaign_id, name FROM ams_campaigns WHERE status = 'ACTIVE';

  PROCEDURE log_it(p_text IN VARCHAR2, p_level NUMBER DEFAULT 1) IS
  BEGIN
    IF p_level > 1 THEN
      dbms_output.put_line(g_name || ': ' || p_text);
    ELSIF p_level = 1 THEN
      NULL;
    ELSE
      RETURN;
    END IF;
  END log_it;

  FUNCTION count_active(p_owner NUMBER) RETURN NUMBER IS
    l_total NUMBER;
    l_rec c_all%ROWTYPE;
    e_none EXCEPTION;
  BEGIN
    SELECT COUNT(*) INTO l_total
      FROM ams_campaigns c JOIN ams_owners o ON c.owner_id = o.owner_id
     WHERE o.owner_id = p_owner AND c.status IN ('ACTIVE', 'NEW')
       AND c.campaign_id IN (SELECT campaign_id FROM ams_lists UNION SELECT campaign_id FROM ams_events);
    FOR r IN c_all LOOP
      g_count := g_count + 1;
      log_it(r.name, 2);
    END LOOP;
    FOR i IN 1..10 LOOP
      EXIT WHEN i > l_total;
    END LOOP;
    OPEN c_all;
    FETCH c_all INTO l_rec;
    CLOSE c_all;
    IF l_total = 0 THEN
      RAISE e_none;
    END IF;
    RETURN l_total;
  EXCEPTION
    WHEN e_none THEN
      RETURN 0;
    WHEN OTHERS THEN
      ROLLBACK;
      RAISE;
  END count_active;

  PROCEDURE archive(p_id NUMBER) IS
  BEGIN
    DECLARE
      l_done BOOLEAN := FALSE;
    BEGIN
      INSERT INTO ams_archive (campaign_id, archived) VALUES (p_id, SYSDATE);
      UPDATE ams_campaigns SET status = 'ARCHIVED', changed = SYSDATE WHERE campaign_id = p_id;
      DELETE FROM ams_lists WHERE campaign_id = p_id;
      l_done := TRUE;
      COMMIT;
    EXCEPTION
      WHEN OTHERS THEN
        ROLLBACK;
    END;
    WHILE g_count > 0 LOOP
      g_count := g_count - 1;
    END LOOP;
  END archive;
END ams_campaign_pvt;
