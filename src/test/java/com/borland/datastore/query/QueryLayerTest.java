package com.borland.datastore.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreException;
import com.borland.dx.dataset.Variant;
import org.junit.Test;

/**
 * The SQL layer as QueryEngine joins it: the parser, then Attribute and EvalContext pointing at
 * each other over one factory. Only constant conditions can be resolved, since naming a table
 * needs an open store.
 */
public class QueryLayerTest {

  private final DefaultAstFactory factory = new DefaultAstFactory();
  private final QueryParser parser = new QueryParser(factory);
  private final EvalContext context = new EvalContext(new DataStoreModel(new DataStore()), factory, 16);
  private final Attribute attributes = new Attribute(factory, 16);

  public QueryLayerTest() {
    context.attributes = attributes;
    attributes.evalContext = context;
    context.state = new State();
  }

  private SelectSpec parseWhere(String condition) {
    context.state.ast = parser.parseStatement("SELECT * FROM t WHERE " + condition, null);
    return context.state.ast.getSelectSpec();
  }

  private boolean evaluate(SelectSpec select) {
    select.where.resolve(attributes, 11).evaluate(context);
    return context.topValue.getBoolean();
  }

  private static void assertSyntaxError(String sql, int code, int column, String message) {
    try {
      new QueryParser(new DefaultAstFactory()).parseStatement(sql, null);
      fail("no error for " + sql);
    } catch (QueryError e) {
      assertEquals(code, e.getErrorCode());
      assertEquals(1, e.getLineNumber());
      assertEquals(column, e.getColumnNumber());
      assertEquals("[line 1, col " + column + "] " + message, e.getMessage());
    }
  }

  @Test
  public void parsesTheProgramsQuestionQuery() {
    SelectSpec select = parser.parseStatement("SELECT * from questions WHERE qid=5", null).getSelectSpec();
    // The asterisk form leaves the select list empty.
    assertEquals(0, select.selectItems.length);
    assertEquals("QUESTIONS", select.from[0].toString());
    assertEquals("QID=5", select.where.toString());
  }

  @Test
  public void syntaxErrorsCarryPositionAndMessage() {
    assertSyntaxError("SELECT * from questions WHERE qid=5 5", 14, 37, Res.getMessage(14));
    assertSyntaxError("SELECT * from questions WHERE (qid=5", 20, 37, ") expected, but end of query found");
  }

  @Test
  public void upperIsWrittenAsUpperAndGivesUpperCase() {
    SelectSpec select = parseWhere("UPPER('ab') || 'c' = 'ABc'");
    assertEquals("UPPER('ab')||'c'='ABc'", select.where.toString());
    assertTrue(evaluate(select));
    try {
      evaluate(parseWhere("UPPER(1) = 'A'"));
      fail("UPPER of a number");
    } catch (QueryError e) {
      assertEquals("[line 1, col 23] Function UPPER doesn't apply to the type <INT>", e.getMessage());
    }
  }

  @Test
  public void numericStringParameterIsComparedAsNumber() {
    SelectSpec select = parseWhere("? = 12");
    Ast where = select.where.resolve(attributes, 11);
    Variant value = new Variant();
    value.setString("12");
    QueryEngine.setParameter(context.state, 0, value);
    assertEquals(Variant.INT, QueryEngine.getParameterAt(context.state.ast, 0).getType());
    where.evaluate(context);
    assertTrue(context.topValue.getBoolean());
    // Text after the number keeps the value a string.
    value.setString("12 b");
    QueryEngine.setParameter(context.state, 0, value);
    assertEquals(Variant.STRING, QueryEngine.getParameterAt(context.state.ast, 0).getType());
  }

  @Test
  public void rollbackReachesTheConnectionOnlyWithoutAutoCommit() {
    Ast rollback = parser.parseStatement("ROLLBACK", null);
    // Under auto-commit only the cached plan is dropped.
    rollback.execute(context);
    context.setAutoCommit(false);
    try {
      rollback.execute(context);
      fail("rollback did not reach the connection");
    } catch (DataStoreException e) {
      // The store was never opened, which the connection reports on rollback.
    }
  }
}
