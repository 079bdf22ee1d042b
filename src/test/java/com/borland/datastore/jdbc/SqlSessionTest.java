package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.datastore.DataStore;
import com.borland.datastore.LicenceGrant;
import com.borland.datastore.TxManager;

/**
 * SQL through the driver as its users run it: a store made transactional with DataStore (the
 * driver has no property that makes a file), then a connection by URL, user and password.
 */
public class SqlSessionTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Connection connection;

  @Before
  public void connect() throws Exception {
    LicenceGrant.grant();
    File file = new File(folder.getRoot(), "sql.jds");
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("maker");
    store.setTxManager(new TxManager());
    store.create();
    store.close();
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    connection = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(),
                                             "quizuser", "");
  }

  @After
  public void close() throws Exception {
    if (connection != null) {
      connection.close();
    }
    LicenceGrant.revoke();
  }

  @Test
  public void aSessionMakesFillsReadsAndDropsTables() throws Exception {
    Statement s = connection.createStatement();
    assertTrue(connection.getAutoCommit());
    s.executeUpdate("CREATE TABLE questions (qid INT, question VARCHAR(200),"
                    + " question_type VARCHAR(10), total_answers INT, correct_answer VARCHAR(20))");
    s.executeUpdate("CREATE TABLE answers (qid INT, answer1 VARCHAR(100), answer2 VARCHAR(100),"
                    + " answer3 VARCHAR(100), description VARCHAR(200))");

    assertEquals(1, s.executeUpdate(
        "INSERT INTO questions VALUES (1, 'Is int 32 bits?', 'rButton', 2, '1')"));
    PreparedStatement insert = connection.prepareStatement(
        "INSERT INTO questions (qid, question, question_type, total_answers, correct_answer)"
        + " VALUES (?, ?, ?, ?, ?)");
    insert.setInt(1, 2);
    insert.setString(2, "Which are keywords?");
    insert.setString(3, "cBox");
    insert.setInt(4, 3);
    insert.setString(5, "1,3");
    assertEquals(1, insert.executeUpdate());
    insert.setInt(1, 3);
    insert.setString(2, "Who made Java?");
    insert.setString(3, "rButton");
    insert.setInt(4, 3);
    insert.setString(5, "2");
    assertEquals(1, insert.executeUpdate());
    assertEquals(1, s.executeUpdate(
        "INSERT INTO answers VALUES (1, 'yes', 'no', NULL, 'int is always 32 bits')"));
    assertEquals(1, s.executeUpdate(
        "INSERT INTO answers VALUES (2, 'goto', 'main', 'const', NULL)"));

    // the quiz's two statements
    ResultSet rs = s.executeQuery("SELECT * from questions WHERE qid=2");
    ResultSetMetaData md = rs.getMetaData();
    assertEquals(5, md.getColumnCount());
    assertEquals("QID", md.getColumnName(1));
    assertEquals("CORRECT_ANSWER", md.getColumnName(5));
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(1));
    assertEquals(2, rs.getInt("qid"));
    assertEquals("Which are keywords?", rs.getString("question"));
    assertEquals("cBox", rs.getString(3));
    assertEquals(3, rs.getInt("total_answers"));
    assertEquals("1,3", rs.getString("correct_answer"));
    assertFalse(rs.next());
    rs.close();

    rs = s.executeQuery("SELECT * FROM answers WHERE qid= 1");
    assertTrue(rs.next());
    assertEquals("yes", rs.getString("answer1"));
    assertEquals("no", rs.getString(3));
    assertEquals(null, rs.getString("answer3"));
    assertEquals("int is always 32 bits", rs.getString("description"));
    assertFalse(rs.next());
    rs.close();

    // another statement on the same Statement plans anew
    rs = s.executeQuery("SELECT * FROM questions WHERE qid=3");
    assertTrue(rs.next());
    assertEquals("Who made Java?", rs.getString(2));
    assertFalse(rs.next());
    rs.close();

    rs = s.executeQuery("SELECT question, question_type FROM questions");
    assertEquals(2, rs.getMetaData().getColumnCount());
    int rows = 0;
    while (rs.next()) {
      rows++;
    }
    assertEquals(3, rows);
    rs.close();

    // a join of two tables, sorted
    rs = s.executeQuery("SELECT q.qid, a.answer1 FROM questions q, answers a WHERE q.qid = a.qid"
                        + " ORDER BY q.qid DESC");
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(1));
    assertEquals("goto", rs.getString("answer1"));
    assertTrue(rs.next());
    assertEquals(1, rs.getInt(1));
    assertEquals("yes", rs.getString(2));
    assertFalse(rs.next());
    rs.close();
    rs = s.executeQuery("SELECT qid FROM questions ORDER BY question_type, qid DESC");
    StringBuilder order = new StringBuilder();
    while (rs.next()) {
      order.append(rs.getInt(1));
    }
    assertEquals("231", order.toString());
    rs.close();

    // rows of one INT column, values of every size
    s.executeUpdate("CREATE TABLE counts (n INT)");
    int[] values = {5, 300000000, -2000000000, 0};
    for (int i = 0; i < values.length; i++) {
      assertEquals(1, s.executeUpdate("INSERT INTO counts VALUES (" + values[i] + ")"));
    }
    rs = s.executeQuery("SELECT n FROM counts ORDER BY n");
    order.setLength(0);
    while (rs.next()) {
      order.append(rs.getInt("n")).append(' ');
    }
    assertEquals("-2000000000 0 5 300000000 ", order.toString());
    rs.close();

    // groups and aggregates, ranges, a join written with ON (twice: the plan is made anew)
    assertEquals("cBox 1 3 3 3 3.0;rButton 2 5 2 3 2.5;", rows(s.executeQuery(
        "SELECT question_type, COUNT(*), SUM(total_answers), MIN(total_answers),"
        + " MAX(total_answers), AVG(total_answers) FROM questions GROUP BY question_type")));
    assertEquals("3;", rows(s.executeQuery("SELECT COUNT(*) FROM questions")));
    assertEquals("3 1;", rows(s.executeQuery(
        "SELECT MAX(total_answers), MIN(qid) FROM questions")));
    assertEquals("2;3;", rows(s.executeQuery(
        "SELECT qid FROM questions WHERE qid > 1 AND qid <= 3")));
    for (int i = 0; i < 2; i++) {
      assertEquals("1 yes;2 goto;", rows(s.executeQuery(
          "SELECT q.qid, a.answer1 FROM questions q JOIN answers a ON q.qid = a.qid")));
    }

    // UPDATE keeps the columns it does not set
    assertEquals(1, s.executeUpdate(
        "UPDATE questions SET total_answers = 4, correct_answer = '2' WHERE qid = 2"));
    assertEquals(2, s.executeUpdate("UPDATE questions SET total_answers = total_answers + 1"
                                    + " WHERE qid > 1"));
    assertEquals("1 2 1;2 5 2;3 4 2;", rows(s.executeQuery(
        "SELECT qid, total_answers, correct_answer FROM questions")));
    assertEquals("Which are keywords?;", rows(s.executeQuery(
        "SELECT question FROM questions WHERE qid = 2")));

    s.executeUpdate("CREATE INDEX byqid ON questions (qid)");
    assertEquals("3 Who made Java?;", rows(s.executeQuery(
        "SELECT qid, question FROM questions WHERE qid = 3")));

    // a row of more than eight columns keeps where its later columns start
    s.executeUpdate("CREATE TABLE wide (c1 INT, c2 INT, c3 INT, c4 INT, c5 INT, c6 INT, c7 INT,"
                    + " c8 INT, c9 VARCHAR(10), c10 INT)");
    s.executeUpdate("INSERT INTO wide VALUES (1, 2, 3, 4, 5, 6, 7, 8, 'nine', 10)");
    assertEquals("10 nine 1;", rows(s.executeQuery("SELECT c10, c9, c1 FROM wide WHERE c1 = 1")));

    DatabaseMetaData meta = connection.getMetaData();
    rs = meta.getTables(null, null, "QUESTIONS", null);
    assertTrue(rs.next());
    assertEquals("QUESTIONS", rs.getString("TABLE_NAME"));
    assertEquals("TABLE", rs.getString("TABLE_TYPE"));
    rs.close();
    rs = meta.getColumns(null, null, "QUESTIONS", "%");
    order.setLength(0);
    while (rs.next()) {
      order.append(rs.getString("COLUMN_NAME")).append(' ').append(rs.getInt("DATA_TYPE"))
          .append(';');
    }
    assertEquals("QID 4;QUESTION 12;QUESTION_TYPE 12;TOTAL_ANSWERS 4;CORRECT_ANSWER 12;",
                 order.toString());
    rs.close();

    assertEquals(1, s.executeUpdate("DELETE FROM questions WHERE qid = 1"));
    rs = s.executeQuery("SELECT * FROM questions WHERE qid=1");
    assertFalse(rs.next());
    rs.close();

    // auto-commit off: the work is kept by commit
    connection.setAutoCommit(false);
    assertFalse(connection.getAutoCommit());
    insert.setInt(1, 4);
    insert.setString(2, "Is null a keyword?");
    insert.setString(3, "rButton");
    insert.setInt(4, 2);
    insert.setString(5, "2");
    assertEquals(1, insert.executeUpdate());
    connection.commit();
    // and undone by rollback
    insert.setInt(1, 5);
    assertEquals(1, insert.executeUpdate());
    assertEquals(1, s.executeUpdate("UPDATE questions SET question_type = 'cBox' WHERE qid = 4"));
    connection.rollback();
    connection.setAutoCommit(true);
    rs = s.executeQuery("SELECT * FROM questions WHERE qid=4");
    assertTrue(rs.next());
    assertEquals("Is null a keyword?", rs.getString("question"));
    assertEquals("rButton", rs.getString("question_type"));
    rs.close();
    rs = s.executeQuery("SELECT * FROM questions WHERE qid=5");
    assertFalse(rs.next());
    rs.close();

    // the index keeps its name in the store, for a later connection to drop it by
    connection.close();
    connection = DriverManager.getConnection("jdbc:borland:dslocal:"
        + new File(folder.getRoot(), "sql.jds").getPath(), "quizuser", "");
    s = connection.createStatement();
    s.executeUpdate("DROP INDEX byqid ON questions");
    s.executeUpdate("DROP TABLE answers");
    s.close();
  }

  /** An UPDATE whose WHERE matches rows apart from each other changes just those rows. */
  @Test
  public void anUpdateChangesTheRowsItsWhereMatches() throws Exception {
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE tick (id INT, g INT)");
    int[] g = {1, 1, 1, 2, 1, 2, 1, 1};
    for (int i = 0; i < g.length; i++) {
      s.executeUpdate("INSERT INTO tick VALUES (" + (i + 1) + ", " + g[i] + ")");
    }
    assertEquals(6, s.executeUpdate("UPDATE tick SET g = g + 10 WHERE g = 1"));
    assertEquals("1 11;2 11;3 11;4 2;5 11;6 2;7 11;8 11;",
                 rows(s.executeQuery("SELECT id, g FROM tick")));
    s.close();
  }

  /** ORDER BY on a DECIMAL column gives back its negative values, -256 too. */
  @Test
  public void anOrderByKeepsNegativeDecimals() throws Exception {
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE amount (id INT, v DECIMAL(10,0))");
    PreparedStatement insert = connection.prepareStatement("INSERT INTO amount VALUES (?, ?)");
    int[] v = {5, -256, -65536};
    for (int i = 0; i < v.length; i++) {
      insert.setInt(1, i + 1);
      insert.setInt(2, v[i]);
      insert.executeUpdate();
    }
    assertEquals("3 -65536;2 -256;1 5;",
                 rows(s.executeQuery("SELECT id, v FROM amount ORDER BY v")));
    s.close();
  }

  /** GROUP BY keeps a null key apart from 0, whose key differs from it in the first byte only. */
  @Test
  public void aGroupByKeepsANullGroupApartFromZero() throws Exception {
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE g (k INT, v INT)");
    s.executeUpdate("INSERT INTO g VALUES (NULL, 1)");
    s.executeUpdate("INSERT INTO g VALUES (0, 2)");
    assertEquals("0 2;null 1;", rows(s.executeQuery("SELECT k, SUM(v) FROM g GROUP BY k")));
    s.close();
  }

  /** A join on columns that are not the first of their tables, its select list a few columns. */
  @Test
  public void aJoinMatchesOnItsKeyColumns() throws Exception {
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE dept (dname VARCHAR(20), dno INT)");
    s.executeUpdate("CREATE TABLE staff (id INT, name VARCHAR(20), dno INT)");
    s.executeUpdate("INSERT INTO dept VALUES ('sales', 10)");
    s.executeUpdate("INSERT INTO dept VALUES ('tech', 20)");
    s.executeUpdate("INSERT INTO dept VALUES ('hr', 30)");
    s.executeUpdate("INSERT INTO staff VALUES (1, 'ann', 20)");
    s.executeUpdate("INSERT INTO staff VALUES (2, 'bob', 10)");
    s.executeUpdate("INSERT INTO staff VALUES (3, 'cy', 20)");
    assertEquals("1 tech;2 sales;3 tech;", rows(s.executeQuery(
        "SELECT s.id, d.dname FROM staff s JOIN dept d ON s.dno = d.dno ORDER BY s.id")));
    assertEquals("ann tech;bob sales;cy tech;", rows(s.executeQuery(
        "SELECT s.name, d.dname FROM staff s JOIN dept d ON s.dno = d.dno ORDER BY s.name")));
    assertEquals("tech 20 1 ann 20;sales 10 2 bob 10;tech 20 3 cy 20;", rows(s.executeQuery(
        "SELECT * FROM dept d JOIN staff s ON d.dno = s.dno ORDER BY s.id")));
    assertEquals("hr null;sales 2;tech 1;tech 3;", rows(s.executeQuery(
        "SELECT d.dname, s.id FROM dept d LEFT JOIN staff s ON s.dno = d.dno ORDER BY d.dname, s.id")));
    assertEquals("null hr;2 sales;1 tech;3 tech;", rows(s.executeQuery(
        "SELECT s.id, d.dname FROM staff s RIGHT JOIN dept d ON s.dno = d.dno ORDER BY d.dname, s.id")));
    assertEquals("1 tech;2 null;3 tech;", rows(s.executeQuery(
        "SELECT s.id, d.dname FROM staff s LEFT JOIN dept d ON s.dno = d.dno AND d.dname = 'tech' ORDER BY s.id")));
    s.close();
  }

  /** A join of three tables matches each pair on its own terms. */
  @Test
  public void aJoinOfThreeTablesMatchesEachPair() throws Exception {
    Statement s = makeStaff();
    assertEquals("Mara Sales Alpha;Olga Sales Beta;", rows(s.executeQuery(
        "SELECT s.name, d.dname, p.title FROM staff s JOIN dept d ON s.dno = d.dno"
        + " JOIN proj p ON p.owner = s.id ORDER BY s.name")));
    assertEquals("Mara Sales Alpha;Olga Sales Beta;", rows(s.executeQuery(
        "SELECT s.name, d.dname, p.title FROM staff s, dept d, proj p"
        + " WHERE s.dno = d.dno AND p.owner = s.id ORDER BY s.name")));
    s.close();
  }

  /** A join of three tables that ends in a LEFT JOIN keeps the rows the last pair leaves. */
  @Test
  public void aJoinOfThreeTablesEndsInALeftJoin() throws Exception {
    Statement s = makeStaff();
    assertEquals("Ines Ops null;Mara Sales Alpha;Olga Sales Beta;", rows(s.executeQuery(
        "SELECT s.name, d.dname, p.title FROM staff s JOIN dept d ON s.dno = d.dno"
        + " LEFT JOIN proj p ON p.owner = s.id ORDER BY s.name")));
    // an ON with no term of the last pair's own
    assertEquals("Ines Alpha;Ines Beta;Mara Alpha;Mara Beta;Olga Alpha;Olga Beta;", rows(
        s.executeQuery("SELECT s.name, p.title FROM staff s JOIN dept d ON s.dno = d.dno"
                       + " LEFT JOIN proj p ON s.dno = d.dno ORDER BY s.name, p.title")));
    s.close();
  }

  /** A full join whose left table is empty gives each right row, the left columns null. */
  @Test
  public void aFullJoinOfAnEmptyTableGivesTheOtherTablesRows() throws Exception {
    Statement s = makeStaff();
    s.executeUpdate("CREATE TABLE none (x INT)");
    assertEquals("null Lab;null Ops;null Sales;", rows(s.executeQuery(
        "SELECT n.x, d.dname FROM none n FULL OUTER JOIN dept d ON n.x < d.dno ORDER BY d.dname")));
    s.close();
  }

  /** IN with a list of values matches the rows holding one of them. */
  @Test
  public void inMatchesAListOfValues() throws Exception {
    Statement s = makeStaff();
    assertEquals("1;3;", rows(s.executeQuery(
        "SELECT id FROM staff WHERE dno IN (10, 30) ORDER BY id")));
    s.close();
  }

  /** A nested select keeps its aggregate to itself. */
  @Test
  public void aNestedSelectKeepsItsAggregateToItself() throws Exception {
    Statement s = makeStaff();
    assertEquals("1;2;3;", rows(s.executeQuery(
        "SELECT id FROM staff WHERE EXISTS (SELECT MAX(dno) FROM dept) ORDER BY id")));
    s.close();
  }

  /** getIndexInfo lists each index's key columns, in order, under the index's name. */
  @Test
  public void indexInfoListsTheKeyColumnsOfEachIndex() throws Exception {
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10), score DOUBLE)");
    s.executeUpdate("CREATE INDEX t_name ON t (name)");
    s.executeUpdate("CREATE INDEX t_two ON t (id, score)");
    ResultSet rs = connection.getMetaData().getIndexInfo(null, null, "T", false, false);
    StringBuilder b = new StringBuilder();
    while (rs.next()) {
      b.append(rs.getString("INDEX_NAME")).append(' ').append(rs.getString("COLUMN_NAME"))
          .append(' ').append(rs.getInt("SEQ_IN_INDEX")).append(' ')
          .append(rs.getBoolean("NON_UNIQUE")).append(';');
    }
    rs.close();
    assertEquals("T_NAME NAME 1 true;T_TWO ID 1 true;T_TWO SCORE 2 true;", b.toString());
    s.close();
  }

  @Test
  public void aListingOfTablesFollowsDropsAndCreates() throws Exception {
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE t (id INT, v VARCHAR(10))");
    s.executeUpdate("CREATE TABLE gone (k INT)");
    s.executeUpdate("CREATE INDEX gone_k ON gone (k)");
    DatabaseMetaData meta = connection.getMetaData();
    assertEquals("GONE;T;", tableNames(meta));
    s.executeUpdate("DROP TABLE gone");
    s.executeUpdate("CREATE TABLE later (k INT)");
    assertEquals("LATER;T;", tableNames(meta));
    assertEquals("", rows(meta.getIndexInfo(null, null, "GONE", false, false)));
    s.close();
  }

  /** The names of the tables meta lists, as "NAME;" a table. */
  private static String tableNames(DatabaseMetaData meta) throws SQLException {
    ResultSet rs = meta.getTables(null, null, "%", null);
    StringBuilder b = new StringBuilder();
    while (rs.next()) {
      b.append(rs.getString("TABLE_NAME")).append(';');
    }
    rs.close();
    return b.toString();
  }

  /** A statement on the tables dept, staff and proj, their rows put in by parameters. */
  private Statement makeStaff() throws SQLException {
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE dept (dno INT, dname VARCHAR(20))");
    s.executeUpdate("CREATE TABLE staff (id INT, name VARCHAR(30), dno INT)");
    s.executeUpdate("CREATE TABLE proj (pid INT, owner INT, title VARCHAR(20))");
    Object[][] rows = {{"dept", 10, "Sales"}, {"dept", 20, "Ops"}, {"dept", 30, "Lab"},
                       {"staff", 1, "Mara", 10}, {"staff", 2, "Ines", 20}, {"staff", 3, "Olga", 10},
                       {"proj", 100, 1, "Alpha"}, {"proj", 101, 3, "Beta"}};
    for (Object[] row : rows) {
      PreparedStatement insert = connection.prepareStatement(
          "INSERT INTO " + row[0] + (row.length == 3 ? " VALUES (?, ?)" : " VALUES (?, ?, ?)"));
      for (int i = 1; i < row.length; i++) {
        insert.setObject(i, row[i]);
      }
      insert.executeUpdate();
      insert.close();
    }
    return s;
  }

  /** The rows of rs, closed after, as "v1 v2;" a row. */
  private static String rows(ResultSet rs) throws SQLException {
    StringBuilder b = new StringBuilder();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      for (int i = 1; i <= n; i++) {
        b.append(rs.getString(i)).append(i < n ? " " : ";");
      }
    }
    rs.close();
    return b.toString();
  }

  /**
   * A query's temporary tables give their pages back, when the next query of the statement
   * replaces its result or, for a statement left open (as the quiz leaves them), when the store
   * closes: more queries leave the file as it was.
   */
  @Test
  public void queriesLeaveTheFileItsSize() throws Exception {
    File file = new File(folder.getRoot(), "sql.jds");
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
    s.executeUpdate("INSERT INTO t VALUES (1, 'one')");
    long length = 0;
    for (int run = 0; run < 3; run++) {
      for (int i = 0; i < 20; i++) {
        assertEquals("1 one;", rows(s.executeQuery("SELECT * FROM t WHERE id = 1")));
      }
      connection.close();
      assertTrue(run == 0 || file.length() == length);
      length = file.length();
      connection = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(),
                                               "quizuser", "");
      s = connection.createStatement();
    }
  }

  @Test
  public void errorsAreTheStoresMessages() throws Exception {
    Statement s = connection.createStatement();
    s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
    try {
      s.executeQuery("SELEC * FROM t");
      fail();
    }
    catch (SQLException e) {
      assertEquals("Syntax Error: [line 1, col 1] SELECT expected, but identifier found",
                   e.getMessage());
    }
    try {
      s.executeQuery("SELECT * FROM nosuch");
      fail();
    }
    catch (SQLException e) {
      assertEquals("Syntax Error: [line 1, col 15] Unknown table name: \"NOSUCH\"",
                   e.getMessage());
    }
    try {
      s.executeQuery("SELECT nocolumn FROM t");
      fail();
    }
    catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Syntax Error: [line 1, col 8] "));
    }
    try {
      s.executeUpdate("DROP INDEX nosuch ON t");
      fail();
    }
    catch (SQLException e) {
      assertTrue(e.getMessage(),
                 e.getMessage().endsWith("Unknown index \"NOSUCH\" on table \"T\""));
    }
    // a dropped table is not found, though a statement read it before
    s.executeUpdate("CREATE TABLE gone (id INT)");
    s.executeUpdate("INSERT INTO gone VALUES (1)");
    s.executeQuery("SELECT * FROM gone").close();
    s.executeUpdate("DROP TABLE gone");
    try {
      s.executeQuery("SELECT * FROM gone");
      fail();
    }
    catch (SQLException e) {
      assertEquals("Syntax Error: [line 1, col 15] Unknown table name: \"GONE\"", e.getMessage());
    }
    // an aggregate where none may be
    try {
      s.executeQuery("SELECT id FROM t WHERE COUNT(*) > 1");
      fail();
    }
    catch (SQLException e) {
      assertTrue(e.getMessage(),
                 e.getMessage().endsWith("No aggregators may appear in current context"));
    }
    s.close();
  }
}
