/*
 * Carries the connection, locale and logging helpers used while a query tree is evaluated, plus
 * two stacks. The value stack holds preallocated Variant objects that are reused; topValue always
 * points at values[valueTop], and nodes read and overwrite it in place. The context stack saves
 * the current ValueSource when a subquery starts, so outer column references can still reach it.
 * Each commit or rollback helper acts only when the autocommit flag matches its name, and logs
 * when flag 32 is set.
 */
package com.borland.datastore.query;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlExecLog;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.jdbc.BConnection;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
 * The Context object for tree evaluation.
 * An instance is passed while navigating the query tree during
 * evaluation of the tree.
 * It keeps a stack of value sources for outer references and
 * a stack of values for intermediate results.
 */

class EvalContext {
  DataStoreModel model;
  DataStoreConnection connection;
  State state;
  SqlExecLog execLog;
  SqlHelp sqlHelp;
  QueryPlan cursorBuilder ;
  AstFactory plan;
  Attribute attributes;
  Locale locale;
  private ValueSource currentContext;
  private ValueSource[] contextStack;
  private int depth;
  private Variant[] values;
  private int valueTop;
  Variant topValue;
  private boolean autoCommit;

  void rollbackNonAuto() {
    if (!autoCommit) {
      connection.rollback();
      if (BConnection.isLogging(32)) {
        SqlLog.rollback(connection);
      }
    }
  }

  void commitNonAuto() {
    if (!autoCommit) {
      connection.commit();
      if (BConnection.isLogging(32)) {
        SqlLog.commit(connection);
      }
    }
  }

  void rollbackAuto() {
    if (autoCommit) {
      connection.rollback();
      if (BConnection.isLogging(32)) {
        SqlLog.rollback(connection);
      }
    }
  }

  void commitAuto() {
    if (autoCommit) {
      connection.commit();
      if (BConnection.isLogging(32)) {
        SqlLog.commit(connection);
      }
    }
  }

  boolean isAutoCommit() {
    return autoCommit;
  }

  /**
   * Switching the flag on commits pending work through commitAuto; switching it off commits
   * nothing.
   */
  void setAutoCommit(boolean autoCommit) {
    if (autoCommit != this.autoCommit) {
      this.autoCommit = autoCommit;
      commitAuto();
    }
  }

  Variant getAggregate(int aggNumber) {
    return currentContext.getAggValue(aggNumber);
  }

  Variant getColumnValue(ColumnDescriptor fd, int outerRefDepth) {
    if (outerRefDepth == 0) {
      return currentContext.getValue(fd);
    }
    else {
      // Depth counts back from the newest saved context: with depth 2 and outerRefDepth 1, this
      // reads contextStack[1], the one saved by the latest push.
      return contextStack[depth - outerRefDepth].getValue(fd);
    }
  }

  void popContext() {
    // A pop without a matching push raises an error instead of reading below the stack.
    if (--depth < 0) {
      QueryError.raise31();
    }
    currentContext = contextStack[depth];
  }

  void pushContext() {
    if (contextStack == null) {
      // The stack starts at one slot and doubles each time it fills.
      contextStack = new ValueSource[1];
    }
    if (depth == contextStack.length) {
      ValueSource[] newStack = new ValueSource[contextStack.length + contextStack.length];
      System.arraycopy(contextStack, 0, newStack, 0, contextStack.length);
      contextStack = newStack;
    }
    contextStack[depth++] = currentContext;
  }

  void setCurrentCursor(ValueSource curs) {
    currentContext = curs;
  }

  Variant peekValue(int offset) {
    // Offset 0 is the top value, and offset 1 is the one below it.
    return values[valueTop - offset];
  }

  final void popValues(int numPop) {
    valueTop -= numPop;
    topValue = values[valueTop];
  }

  final EvalContext pushValue() {
    // Only the new half gets fresh Variant objects; the existing ones are carried over, so
    // Variants already held by callers stay in their slots.
    if (++valueTop == values.length) {
      // expand the array
      int newLength = values.length + values.length;
      Variant[] replArray = new Variant[newLength];
      System.arraycopy(values, 0, replArray, 0, values.length);
      for (int i = values.length; i < newLength; i++) {
        replArray[i] = new Variant();
      }
      values = replArray;
    }
    topValue = values[valueTop];
    // Returns this so a caller can write child.evaluate(context.pushValue()).
    return this;
  }

  final void reset() {
    depth = 0;
    valueTop = 0;
    // Only the indexes are reset; the Variant objects keep their old contents.
    topValue = values[0];
  }

  private final void allocateValues(int numElements) {
    values = new Variant[numElements];
    for (int i = 0; i < numElements; i++) {
      values[i] = new Variant();
    }
    topValue = values[0];
  }

  // allocate all objects required

  EvalContext(DataStoreModel model, AstFactory plan, int stackSize) {
    this.model = model;
    connection = model.con;
    sqlHelp = new SqlHelp(connection);
    execLog = sqlHelp.execLog;
    this.plan = plan;
    autoCommit = true;
    locale = connection.getLocale();
    if (locale == null) {
      locale = Locale.getDefault();
    }
    // stackSize must be at least 1, since allocateValues reads values[0].
    allocateValues(stackSize);
  }
}
