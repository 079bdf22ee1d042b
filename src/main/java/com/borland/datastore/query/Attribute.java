package com.borland.datastore.query;

import java.util.HashSet;

// Query compilation and execution state.
public class Attribute
{
   // Visited-object set, reused between calls of getVisitedSet().
   private HashSet visitedSet;

   private TableObjList valueStack;

   // Number of open query scopes.
   private int depth;

   private int rowCounter;

   // Time of the first getStartTime() call since the last reset.
   private long startTime;

   // The index within slots of the top element on the stack.
   private int stackTop;

   private TypeInfo[] slots;

   DataStoreModel model;

   // The top element of the slot stack.
   TypeInfo topSlot;

   // Stack of cursor indexes, one per open query scope.
   HashIndex cursorStack;

   // Stack of table indexes, one per open query scope.
   HashIndex tableStack;

   boolean sticky;
   // The five flags below are cleared by reset(). Their declarations had names no code reads
   // (active, pending, marked, busy, dirty); which old name belonged to which flag is not in the
   // code, so they take the names their users give them in declaration order.
   boolean mixedJoin;
   boolean grouped;
   boolean implicitDistinct;
   boolean inAggregate;
   boolean orderByColumnRef;

   // Read by the column and select item checks; nothing in this package sets them. (Aggregates
   // are allowed where the query is grouped.)
   boolean allowUnresolved;
   boolean checkAccess;
   boolean accessGranted;
   boolean readOnly;
   boolean derived;
   boolean readOnlyColumns;

   EvalContext evalContext;

   AstFactory owner;

   State state;

   // Returns true while at least one query scope is open.
   final boolean isDepthPositive() {
      return depth >= 1;
   }

   // Sets the query depth to the given query depth if the current
   // value is less than the given depth.
   final void raiseDepth(int depth) {
      if (depth > this.depth) {
         this.depth = depth;
      }
   }

   // Removes the current query lexical scope from the query stack.
   final void popScope(int lastDepth)  {
      // Restore the outer row counter that pushScope saved in this scope's cursor index. It must
      // be read before cursorStack is popped.
      rowCounter = cursorStack.count;

      this.tableStack = this.tableStack.parent;
      this.cursorStack = this.cursorStack.parent;
      // Example: pushScope returned 2 and the inner scope ended at depth 0, so depth becomes -1
      // and is raised back to 2. Had the inner scope reached depth 5, the outer depth would be 4.
      this.depth -= 1;

      raiseDepth(lastDepth);
   }

   // Adds a new query lexical scope to the query stack.
   // Returns the original (pre-push) query depth.
   final int pushScope() {
      final int oldDepth = this.depth;

      this.tableStack = new HashIndex(0x20, 0x1F, this.tableStack);
      this.cursorStack = new HashIndex(4, 3, this.cursorStack);

      // The new scope keeps the current row counter.
      this.cursorStack.count = rowCounter;
      // Set to -1 so the first createTableObject in the new scope numbers its table 0.
      rowCounter = -1;

      // The new scope starts at depth zero.
      this.depth = 0;

      return oldDepth;
   }

   final TableObj createTableObject(int plen, SqlKeyword schema, SqlKeyword name) {
      // Pre-increment: table numbers run 0, 1, 2, ... within a scope.
      return model.acquireTable(this, plen, schema, name, ++rowCounter);
   }

   /**
    * Doubles the number of slots, keeping the existing ones and
    * filling the new places with fresh TypeInfo objects.
    */
   private void growSlots()
   {
      int sr = slots.length;
      int len = sr + sr;
      TypeInfo[] slots = new TypeInfo[len];
      System.arraycopy(this.slots, 0, slots, 0, sr);

      // Initialize the newly added TypeInfo objects.
      for (int a = sr; a < len; ++a) {
         slots[a] = new TypeInfo();
      }

      this.slots = slots;
   }

   long getStartTime() {
      // Zero means unset. reset() clears it, so the next call records a new time.
      if (startTime == 0) {
         startTime = System.currentTimeMillis();
      }
      return startTime;
   }

   boolean matchThreeSlots(int qz, int sz, int tz) {
      // Requires stackTop >= 2. qz tests the slot two below the top.
      return slots[stackTop - 2].matches(qz)
         && slots[stackTop - 1].matches(sz)
         && topSlot.matches(tz);
   }

   boolean matchTwoSlots(int h1, int h2) {
      return slots[stackTop - 1].matches(h1) && topSlot.matches(h2);
   }

   // Checks the given type constraint on the top slot.
   boolean matchSlot(int constraint) {
      return topSlot.matches(constraint);
   }

   // Returns the slot <i>nd</i> places below the top of the stack.
   TypeInfo slotAt(int nd) {
      return slots[stackTop - nd];
   }

   /* -- Register-and-stack handling. -- */
   void popSlots(int posn) {
      // There is no underflow check, so callers must never pop more slots than they pushed. Slots
      // are reused, never freed.
      stackTop -= posn;
      topSlot = slots[stackTop];
   }

   Attribute pushSlot() {
      ++stackTop;
      // Grow before reading slots[stackTop], since the index has just moved one past the last
      // slot.
      if (stackTop == slots.length) {
         growSlots();
      }
      topSlot = slots[stackTop];
      return this;
   }

   final void reset() {
      tableStack.clear();
      cursorStack.clear();
      valueStack.clear();
      rowCounter = -1;
      stackTop = 0;
      startTime = 0;
      depth = 0;

      orderByColumnRef = false;
      implicitDistinct = false;
      inAggregate = false;
      grouped = false;
      mixedJoin = false;

      if (this.model != null) {
         // The model gets its evictUnused call before the reference is dropped.
         this.model.evictUnused();
         this.model = null;
      }

      evalContext.reset();
   }

   final HashSet getVisitedSet() {
      // Every call returns the same set and empties it, so an earlier caller's contents are lost.
      if (visitedSet == null) {
         visitedSet = new HashSet();
      }
      else {
         visitedSet.clear();
      }
      return visitedSet;
   }

   /* -- Initialization. -- */
   /**
    * Allocates |n| slots and makes the first one the top.
    * @param n the number of slots
    */
   private final void allocSlots(int n)
   {
      // n must be at least 1. slots[0] becomes the top, and growSlots doubles the length, so a
      // zero-length array could never grow.
      slots = new TypeInfo[n];
      for (int a = 0; a < n; a++) {
         slots[a] = new TypeInfo();
      }

      topSlot = slots[0];
   }

   Attribute(AstFactory pi, int initialSlots)
   {
      owner = pi;

      // Root scopes have no parent. pushScope and popScope must be balanced so the root is never
      // popped.
      tableStack = new HashIndex(0x20, 0x1F, null);
      cursorStack = new HashIndex(4, 3, null);
      valueStack = new TableObjList(8);

      allocSlots(initialSlots);
   }
}
