/*
 * Describes a deadlock as a pair of lock copies, optionally linked to a cause pair. toString puts
 * a header line above the formatted pairs.
 */
package com.borland.datastore;

class DeadlockInfo {
  DeadlockInfo cause;
  private LockBase leftRef, rightRef;

  private final String formatMessage() {
    return Res.bundle.format(91, new String[]{leftRef.toString(),
        rightRef.toString()});
  }

  /**
   * Only the direct cause's own pair is placed first; the cause's own cause is not followed.
   */
  private final String buildMessage() {
    return cause == null ? formatMessage() : cause.formatMessage() + "\n" + formatMessage();
  }

  public String toString() {
    return Res.bundle.getString(33) + "\n" + buildMessage();
  }

  DeadlockInfo(LockBase first, LockBase second, DeadlockInfo cause) {
    this(first, second);
    this.cause = cause;
  }

  DeadlockInfo(LockBase first, LockBase second) {
    leftRef = first.copy();
    rightRef = second.copy();
  }
}
