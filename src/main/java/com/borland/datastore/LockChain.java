/*
 * Forms a singly linked chain of CountingBase locks and answers cursor queries across all of them.
 * isOpen, isReadOnly and hasPendingRows answer true as soon as any node does. removeRow and hasRow
 * need every node to succeed and stop at the first failure. moveTo and findRow consult only the
 * head's lock. openCursor first drops nodes whose lock has closed. It then returns the given
 * CountingBase alone, the existing chain when that chain already holds it, or a new node placed in
 * front of the chain.
 */
package com.borland.datastore;

class LockChain extends DataStoreCursor
{
  private LockChain next;
  private CountingBase lock;

  void onRowChanged(LockRequest blockbuffer3) {
  }

  boolean isOpen() {
    if(lock.isOpen())
      return true;
    if(next != null && next.isOpen())
      return next.isOpen();
    return false;
  }

  boolean seekRow(int position) {
    if(position == lock.id)
      return true;
    if(next != null)
      return next.seekRow(position);
    return false;
  }

  boolean isReadOnly() {
    if(lock.isReadOnly())
      return true;
    if(next != null)
      return next.isReadOnly();
    return false;
  }

  boolean moveTo(int position) {
    return lock.moveTo(position);
  }

  boolean removeRow(LockRequest blockbuffer3) {
    // The head's lock is tried first; a false result stops before the later nodes are touched.
    if(!lock.removeRow(blockbuffer3))
      return false;
    if(next != null)
      return next.removeRow(blockbuffer3);
    return true;
  }

  boolean hasPendingRows() {
    if(lock.hasPendingRows())
      return true;
    if(next != null)
      return next.hasPendingRows();
    return false;
  }

  boolean findRow(LockRequest blockbuffer3) {
    return lock.findRow(blockbuffer3);
  }

  final void reset() {
    lock.reset();
    if(next != null)
      next.reset();
  }

  boolean hasRow(LockRequest blockbuffer3) {
    if(!lock.hasRow(blockbuffer3))
      return false;
    if(next != null)
      return next.hasRow(blockbuffer3);
    return true;
  }

  boolean isPositioned(CountingBase countingbase, LockRequest blockbuffer3) {
    // Answers false at once when the given base is not in the chain at all.
    if(findNode(countingbase) == null)
      return false;
    boolean flag = true;
    // Every node is visited without stopping early, so each lock's isPositioned runs even after
    // one has failed.
    for(LockChain lockchain = this; lockchain != null; lockchain = lockchain.next)
      if(!lockchain.lock.isPositioned(countingbase, blockbuffer3))
        flag = false;
    return flag;
  }

  private final LockChain findNode(CountingBase countingbase) {
    for(LockChain lockchain = this; lockchain != null; lockchain = lockchain.next)
      if(lockchain.lock == countingbase)
        return lockchain;
    return null;
  }

  // Unlinks every node whose lock is no longer open.
  private final LockChain skipClosed(LockChain lockchain) {
    if(lockchain != null) {
      // The tail is pruned first by recursion, so stack depth grows with chain length. The
      // returned head may differ from the node passed in, or be null when every lock is closed.
      lockchain.next = skipClosed(lockchain.next);
      if(!lockchain.lock.isOpen())
        return lockchain.next;
    }
    return lockchain;
  }

  DataStoreCursor openCursor(CountingBase countingbase, LockRequest blockbuffer3) {
    LockChain lockchain = skipClosed(this);
    // With no live nodes, or a single node whose lock matches the request's owner, the new base is
    // used directly and nothing is chained.
    if(lockchain == null || (lockchain.next == null) && (blockbuffer3.matchesOwner(lockchain.lock, blockbuffer3.segment)))
      return countingbase;
    for(LockChain lockchain1 = lockchain; lockchain1 != null; lockchain1 = lockchain1.next) {
      if(lockchain1.lock == countingbase)
        return lockchain;
      // A node may coexist with the new base only if either one finds the request's row; otherwise
      // opening the same stream twice throws.
      if((lockchain1.findRow(blockbuffer3)) || (countingbase.findRow(blockbuffer3)))
        continue;
      DataStoreException.throwStreamOpenTwice();
    }

    // The new base becomes the head, in front of the pruned chain.
    LockChain lockchain2 = new LockChain(countingbase);
    lockchain2.next = lockchain;
    return lockchain2;
  }

  LockChain(CountingBase countingbase) {
    lock = countingbase;
  }
}
