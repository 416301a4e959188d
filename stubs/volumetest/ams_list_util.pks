PACKAGE ams_list_util IS
  FUNCTION list_size(p_list_id IN NUMBER) RETURN NUMBER;
  PROCEDURE merge_lists(p_from IN NUMBER, p_to IN NUMBER, x_count OUT NUMBER);
END ams_list_util;
