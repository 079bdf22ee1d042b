package com.borland.datastore;

/**
 * Transaction manager of a DataStore (the DataStore.TxManager property). It serves one store at a
 * time, through the SessionBinding made by SessionBinding.open.
 */
public class TxManager {
  boolean attached;
  SessionBinding binding;
  boolean readOnly;
  private Tf resolver;

  public TxManager() {
  }

  final void attach(SessionBinding binding) {
    this.binding = binding;
    attached = true;
  }

  final void setResolver(Tf resolver) {
    this.resolver = resolver;
  }

  /**
   * Lets go of the store. The timeout is how long pending work may still take; this manager has
   * none of its own.
   */
  final void close(long timeout) {
    // Clearing the binding and the resolver lets attach and setResolver start fresh for another
    // store. The timeout is not used.
    binding = null;
    resolver = null;
    attached = false;
  }
}
