package com.borland.datastore;

/**
<*****************************************< api >*************************************************>
<                   these methods return the already-known instance of this
<                   class so no cast is needed, super class returns null
<                   if none of the derived classes
<**************************************************************************************************>
*/
public abstract
class SqlNavCursor extends Cursor {
  public boolean
  isIR,
  isUnique,
  isEmpty,
  share;

  public int[] exprIndexes;

  /**
  * returns this cursor when it is a locate cursor, otherwise null
  */
  public SqlLocateCursor sqlLocateCursor() {return null;}
  public SqlIndexCursor sqlIndexCursor() {return null;}

  public final void closeCached() {
    // Clears the cached bit before closing. cache() only sets the bit and leaves the cursor open.
    flags &= ~8; // clear the cached flag
    close();
    }

  public final void cache() {
    flags |= 8; // set the cached flag
    }

}
