package com.borland.datastore.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class KeywordTableTest {

  private static String scan(String sql) {
    KeywordTable scan = new KeywordTable();
    StringBuffer sb = new StringBuffer();
    scan.init(sql, null);
    while (scan.token != 126) {
      sb.append(scan.token);
      if (scan.token == 1)
        sb.append('=').append(scan.ident);
      sb.append(' ');
      scan.next();
    }
    return sb.toString().trim();
  }

  private static int errorOf(String sql) {
    try {
      scan(sql);
    } catch (QueryError e) {
      return e.getErrorCode();
    }
    fail("no error for " + sql);
    return -1;
  }

  @Test
  public void scansTheQueriesTheProgramRuns() {
    assertEquals("55 32 56 1=QUESTIONS 57 1=QID 27 3", scan("SELECT * from questions WHERE qid=5"));
  }

  @Test
  public void integersAreSizedAndFractionsAreDecimal() {
    assertEquals("3 4 5 6 9 9 8 7", scan("12 300 70000 5000000000 99999999999999999999 1.5 1e3 2.5E2F"));
  }

  @Test
  public void quotesCommentsAndPositions() {
    KeywordTable scan = new KeywordTable();
    scan.init("-- note\n  'it''s' /* x */ \"Mixed\"", null);
    assertEquals(2, scan.token);
    assertEquals("it's", scan.text);
    assertEquals(2, KeywordTable.lineOf(scan.tokenPos));
    assertEquals(3, KeywordTable.columnOf(scan.tokenPos));
    scan.next();
    assertEquals(1, scan.token);
    assertEquals("Mixed", scan.ident.toString());
  }

  @Test
  public void lexicalErrors() {
    assertEquals(55, errorOf("'open"));
    assertEquals(12, errorOf("/* open"));
    assertEquals(28, errorOf("\"open"));
    assertEquals(19, errorOf("a # b"));
    assertEquals(47, errorOf("X'0G'"));
    assertEquals(8, errorOf("12abc"));
    assertEquals(36, errorOf("1e+"));
  }

  @Test
  public void writerSpellsCodesFromTheTable() {
    SqlWriter w = new SqlWriter();
    w.appendCode(55);
    w.appendCode(32);
    w.appendCode(56);
    w.appendName(SqlKeyword.fromString("T"));
    w.appendCode(57);
    w.appendCode(68);
    w.appendCode(13);
    w.appendName(SqlKeyword.fromString("A"));
    w.appendCode(14);
    w.appendCode(24);
    w.appendQuoted("x");
    assertEquals("SELECT * FROM T WHERE UPPER(A)<>'x'", w.toString());
  }
}
