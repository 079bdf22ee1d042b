package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;

/**
 * Binds a DataStore to a transaction manager.
 */
class SessionBinding {

  TableOwner session;

  /**
   * Reference to DataStore which this transaction is attached to.
   */
  DataStore store;

  final boolean hasPendingData() {
    return store.hasPendingData();
  }

  /**
   * Reopens the store by shutting it down and opening it again.
   */
  final void reopen() {
    // The field is copied to a local so the null check and both calls use the same reference.
    DataStore store = this.store;
    if (store != null) {
      store.shutdown();
      store.open();
    }
  }

  final boolean isActive() {
    return store.isActive();
  }

  final boolean confirm(String msg) {
    if (((DataStoreConnection) store).responseListeners != null) {
      // The event is marked ok before dispatch, so a listener that does nothing leaves the answer
      // as yes.
      ResponseEvent event = new ResponseEvent(store, 10, msg);
      event.ok();
      ((DataStoreConnection) store).responseListeners.dispatch(event);
      return event.isOk();
    }
    else {
      return true;
    }
  }

  long appendTo(StringBuffer sb) {
    return store.appendTo(sb);
  }

  void setTransaction(TxManager tx) {
    store.setTxManager(tx);
  }

  /**
   * Associates the specified session with the store.  Its state is only
   * restored when the store is not read-only.
   */
  void attachSession(RowBuffer session) {
    store.rowBuffer = session;
    if (!((DataStoreConnection) store).readOnly) {
      store.restoreState(session.getState());
    }
  }

  final void register(Listener l) {
    session.setChannel(l);
  }

  final Listener getChannel() {
    return session.getChannel();
  }

  final int getStatus() {
    return store.getStatus();
  }


  final String getFileName() {
    return store.getFileName();
  }

  /**
   * Connects an open DataStore to the transaction manager.  If the manager
   * is already attached to a different store, an exception is thrown.  On
   * failure the store is closed and the exception is rethrown.
   */

  static final void open(DataStore store, TxManager curtx,
                         Tf resolver) {
    boolean opened = false;
    try {
      // A manager may serve only one store at a time; reopening the same store is allowed.
      if (curtx.attached && curtx.binding.store != store) {
        TxException.throwStoreMismatch(store.getFileName());
      }
      SessionBinding session = new SessionBinding();
      session.store = store;
      session.session = store.storeHandle;

      curtx.readOnly = ((DataStoreConnection) store).readOnly;
      curtx.attach(session);
      curtx.setResolver(resolver);
      // Set only after every step succeeded, so the cleanup below runs only for failures during
      // attachment.
      opened = true;
    } catch (Exception ex) {
      if (!opened) {
        try {
          // Listener and manager close failures are swallowed so they cannot hide the original
          // exception rethrown below.
          if (store.failureListener != null) {
            store.failureListener.operationFailed(store.getFileName(), ex);
          }
        } catch (Exception ex1) {
        }
        ((BlobStore) store.storeHandle).forceClose = true;
        try {
          curtx.close(0L);
        } catch (Exception ex1) {
        }
        try {
          store.close();
        } catch (Exception ex2) {
          store.rowBuffer = null;  // detach the session

          ((BlobStore) store.storeHandle).forceClose = false;
        }
        // Rethrows the original failure after cleanup, so the caller never sees a half attached
        // binding.
        DataSetException.throwExceptionChain(ex);
      }
    }
  }
}
