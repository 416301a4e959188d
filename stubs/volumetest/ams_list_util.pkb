PACKAGE BODY ams_list_util IS
  TYPE t_ids IS TABLE OF NUMBER INDEX BY BINARY_INTEGER;
  g_batch CONSTANT NUMBER := 100;

  FUNCTION list_size(p_list_id IN NUMBER) RETURN NUMBER IS
    l_size NUMBER := 0;
  BEGIN
    SELECT COUNT(*) INTO l_size
      FROM ams_list_entries e
     WHERE e.list_header_id = p_list_id
       AND e.enabled_flag = 'Y';
    RETURN l_size;
  END list_size;

  PROCEDURE merge_lists(p_from IN NUMBER, p_to IN NUMBER, x_count OUT NUMBER) IS
    l_ids t_ids;
    l_total NUMBER;
    CURSOR c_entries(p_id NUMBER) IS
      SELECT list_entry_id FROM ams_list_entries WHERE list_header_id = p_id
      MINUS
      SELECT list_entry_id FROM ams_list_entries WHERE list_header_id = p_to;
  BEGIN
    x_count := 0;
    FOR r IN c_entries(p_from) LOOP
      x_count := x_count + 1;
      l_ids(x_count) := r.list_entry_id;
      IF MOD(x_count, g_batch) = 0 THEN
        COMMIT;
      END IF;
    END LOOP;
    l_total := list_size(p_to) + x_count;
    UPDATE ams_list_headers_all h
       SET h.no_of_rows_active = l_total, h.last_update_date = SYSDATE
     WHERE h.list_header_id = p_to;
  EXCEPTION
    WHEN NO_DATA_FOUND THEN
      x_count := 0;
  END merge_lists;
END ams_list_util;
