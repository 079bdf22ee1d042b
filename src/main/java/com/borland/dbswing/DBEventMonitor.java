package com.borland.dbswing;

import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeListener;
import com.borland.dx.dataset.ColumnPaintListener;
import com.borland.dx.dataset.CustomPaintSite;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Designable;
import com.borland.dx.dataset.EditListener;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.OpenListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Resolver;
import com.borland.dx.dataset.ResolverListener;
import com.borland.dx.dataset.ResolverResponse;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StatusEvent;
import com.borland.dx.dataset.StatusListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.dx.sql.dataset.SQLResolver;
import com.borland.jb.util.ErrorResponse;

import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 * <code>DBEventMonitor</code> registers listeners with <code>DataSet</code>s,
 * data-aware components and <code>SQLResolver</code>s and prints a description
 * of each event it receives, prefixed with a timestamped label, to a
 * <code>PrintStream</code>. By default this is <code>System.out</code>; use the
 * <code>setPrintStream()</code> method to designate a different destination.</p>
 *
 * <p>Monitoring starts when the data sets are set directly, when the
 * <code>DataSetAware</code> components are set directly, or when a container
 * is set and shown for the first time, at which point its data-aware
 * components are found and the data sets they use are bound.</p>
 *
 * <p>Column change, column paint, row filter, calc fields, calc aggregate
 * fields and resolver listeners already present are replaced by monitoring
 * listeners that still forward the events to them.</p>
 *
 * <p>Each listener type can be switched on or off. The CalcAggFields,
 * CalcFields, ColumnPaint and RowFilter output is off by default.
 * <code>setEnabled(false)</code> suppresses the output of the access,
 * calc fields, calc aggregate fields, column change, column paint,
 * data change and edit listeners.</p>
 *
 * @see com.borland.dx.dataset.AccessListener
 * @see com.borland.dx.dataset.CalcAggFieldsListener
 * @see com.borland.dx.dataset.CalcFieldsListener
 * @see com.borland.dx.dataset.ColumnChangeListener
 * @see com.borland.dx.dataset.ColumnPaintListener
 * @see com.borland.dx.dataset.DataChangeListener
 * @see com.borland.dx.dataset.EditListener
 * @see com.borland.dx.dataset.LoadListener
 * @see com.borland.dx.dataset.NavigationListener
 * @see com.borland.dx.dataset.OpenListener
 * @see com.borland.dx.dataset.ResolverListener
 * @see com.borland.dx.dataset.RowFilterListener
 * @see com.borland.dx.dataset.StatusListener
 */

public class DBEventMonitor implements AccessListener,
    ColumnChangeListener, ColumnPaintListener,
    DataChangeListener, EditListener,
    LoadListener, NavigationListener, OpenListener,
    Designable, StatusListener,
    // componentShown is used to find the container's data-aware components
    ComponentListener,
    Serializable {

  /** sets the PrintStream for listener events to print to. */
  public void setPrintStream(PrintStream ps) {
    out = ps;
  }
  /** returns the PrintStream that DBEventMonitor uses to print event messages to. */
  public PrintStream getPrintStream() {
    return out;
  }
  /**
   * sets the DataSets that DBEventMonitor listens to.
   * @param dataSets DataSets that DBEventMonitor listens to.
   * @see #getDataSets()
   */
  public void setDataSets(DataSet[] dataSets) {
    userSetDataSets = dataSets;
    // Binding starts at once. The previously bound data sets, whether set directly or found
    // through components, are unbound first.
    bindDataSets(userSetDataSets); 
  }
  /**
   * returns the set of DataSets that DBEventMonitor listens to.
   * @see #setDataSets(DataSet[] dataSets)
   */
  public DataSet[] getDataSets() {
    return userSetDataSets;
  }

  /** sets the Container holding components */
  public void setDataAwareComponentContainer(
      Container container) {

    // The old container's component listener is removed only when the container really changes.
    // Setting the same container again keeps one registration.
    if (this.container != container) {
      if (this.container != null) {
        // remove previous component listener
        this.container.removeComponentListener(this);
      }
    }
    this.container = container;
    // The flag is cleared so the next COMPONENT_SHOWN rescans the new container.
    this.registeredContainer = false;

    if (container != null) {
      container.addComponentListener(this);
    } else {
      // remove any previously bound components
      registerWithDataAwareComponents(null);
    }
  }

  /** returns the container of data aware components */
  public Container getDataAwareComponentContainer() {
    return this.container;
  }

  public void componentResized(ComponentEvent e) {}

  public void componentMoved(ComponentEvent e) {}

  public void componentHidden(ComponentEvent e) {}

  public void componentShown(ComponentEvent e) {
    // Components are discovered only on the first show after a container is set. Components added
    // to the container later are not picked up unless the container is set again.
    if (!this.registeredContainer) {
      // Register listeners with the container's data-aware components on first show.
      if (e.getID() == ComponentEvent.COMPONENT_SHOWN) {
        registerWithDataAwareComponents(DBUtilities.findDataAwareComponents(
          this.container));
        // The flag is set after registering, so later shows of the same container do nothing.
        this.registeredContainer = true;
      }
    }
  }

  /** sets the DataSetAware components that DBEventMonitor listens to */
  public void setDataSetAwareComponents(DataSetAware[] components) {
    this.userSetDataAwareComponents = components;
    // Registering replaces the previous component set. Column listeners are restored on the old
    // components before the new ones are hooked.
    registerWithDataAwareComponents(this.userSetDataAwareComponents);
  }

  /** returns the DataSetAware components that DBEventMonitor listens to */
  public DataSetAware[] getDataSetAwareComponents() {
    return this.userSetDataAwareComponents;
  }

  /**
   * The column hooks and the derived data sets are both rebuilt here. Passing null unhooks
   * everything and then binds an empty data set array.
   */
  private void registerWithDataAwareComponents(DataSetAware[] components) {
    // unhook our column listeners from the previous components
    if (this.dataAwareComponents != null) {
      for (int i = 0; i < this.dataAwareComponents.length; i++) {
        if (dataAwareComponents[i] != null) {
          // Only ColumnAware components had column listeners installed, so only they need
          // unhooking.
          if ((this.dataAwareComponents[i] instanceof ColumnAware) == false) {
            continue;
          }
        } else {
          continue;
        }
        DataSet ds = ( (ColumnAware) this.dataAwareComponents[i]).getDataSet();
        if (ds == null) {
          continue;
        }
        String dataSetName = ds.getTableName();
        String colName =
            ( (ColumnAware) this.dataAwareComponents[i]).getColumnName();
        try {
          Column col = ds.getColumn(colName);
          // The monitor is removed only while it is still the column's listener. A listener
          // installed since then is not disturbed.
          if (col.getColumnChangeListener() == this) {
            col.removeColumnChangeListener(this);
            // then restore their original listeners
            ColumnChangeListener cl;
            // The stored original is restored and its map entry dropped. A second unhook of the
            // same column therefore finds nothing to restore.
            if ( (cl = (ColumnChangeListener) columnChangeListeners.get(col)) !=
                null) {
              try {
                col.addColumnChangeListener(cl);
              }
              catch (Exception e1) {
                out.println(Res.bundle.format(
                    86,
                    getEventLabel(), colName, dataSetName));
              }
              columnChangeListeners.remove(col);
            } // end if cl != null
          }
          // Paint listeners are unhooked under the same rule as column change listeners,
          // independently of them.
          if (col.getColumnPaintListener() == this) {
            col.removeColumnPaintListener(this);
            // then restore their original listeners
            ColumnPaintListener clp;
            if ( (clp = (ColumnPaintListener) columnPaintListeners.get(col)) !=
                null) {
              try {
                col.addColumnPaintListener(clp);
              }
              catch (Exception e1) {
                out.println(Res.bundle.format(
                    87,
                    getEventLabel(), colName, dataSetName));
              }
              columnPaintListeners.remove(col);
            } // end if clp != null
          } // end if col.getColumnPaintListener() == this
        }
        catch (DataSetException e1) {
          out.println(Res.bundle.format(
              88,
              getEventLabel(), colName, dataSetName));
        }
      }
    } // end if this.dataAwareComponents != null

    // The new array replaces the old one before hooking. The next call unhooks exactly these
    // components.
    this.dataAwareComponents = components;
    // A set is used so that a data set shared by several components is bound only once. Its
    // iteration order, and so the binding order, is unspecified.
    HashSet uniqueDataSets = new HashSet(10);

    if (this.dataAwareComponents != null) {
      for (int i = 0; i < this.dataAwareComponents.length; i++) {
        if (dataAwareComponents[i] != null &&
            dataAwareComponents[i] instanceof ColumnAware) {
          DataSet ds = ( (ColumnAware) dataAwareComponents[i]).getDataSet();
          if (ds != null) {
            String dataSetName = ds.getTableName();
            String colName = ( (ColumnAware) dataAwareComponents[i]).
                getColumnName();
            // A component without a column name is skipped for column hooks. Its data set is still
            // collected below.
            if (colName == null) {
              // cant check properties until the column name is available
              continue;
            }
            // We don't want other ColumnChangeListeners acting upon any monitored columns.
            // If a ColumnChangeListener is already set, then remove it. We store the
            // ColumnChangeListener so that we can restore it to the column after
            // DBEventMonitor has finished monitoring.
            try {
              Column col = ds.getColumn(colName);
              ColumnChangeListener cl = col.getColumnChangeListener();
              // The column keeps one ColumnChangeListener, so the existing one is stored and
              // removed before the monitor is added. The monitor then forwards to it.
              if (cl != null && cl != this) {
                columnChangeListeners.put(col, cl);
                col.removeColumnChangeListener(cl);
              }
              try {
                if (cl != this) {
                  col.addColumnChangeListener(this);
                }
              }
              catch (Exception e1) {
                out.println(Res.bundle.format(
                    89,
                    getEventLabel(), colName, dataSetName));
              }
              // do the same for the column paint listener
              ColumnPaintListener clp = col.getColumnPaintListener();
              // The existing paint listener is handled the same way. It is kept per column and
              // forwarded from painting and editing.
              if (clp != null && clp != this) {
                columnPaintListeners.put(col, clp);
                col.removeColumnPaintListener(clp);
              }
              try {
                if (clp != this) {
                  col.addColumnPaintListener(this);
                }
              }
              catch (Exception e1) {
                out.println(Res.bundle.format(
                    90,
                    getEventLabel(), colName, dataSetName));
              }
            }
            catch (DataSetException e1) {
              out.println(Res.bundle.format(
                  91,
                  getEventLabel(), colName, dataSetName));
            }
          } // end if ds != null
        }
        // Data sets are gathered from every DataSetAware component, not only ColumnAware ones.
        if (dataAwareComponents[i] != null) {
          DataSet ds = dataAwareComponents[i].getDataSet();
          if (ds != null) {
            uniqueDataSets.add(ds);
          }
        }
      } // end for
    } // end if dataAwareComponents != null

    // get unique DataSets from dataAwareComponents
    DataSet[] dataSets = new DataSet[uniqueDataSets.size()];
    int i = 0;
    for (Iterator it = uniqueDataSets.iterator(); it.hasNext(); ) {
      dataSets[i] = (DataSet) it.next();
      i++;
    }

    // Binding the derived data sets replaces any array given to setDataSets.
    bindDataSets(dataSets);
  }

  // removes listeners from previous dataSets
  // and registers them with new dataSets
  private void bindDataSets(DataSet[] newDataSets) {
    // remove any previously bound listeners
    // and restore previous listeners
    if (dataSets != null) {
      for (int i = 0; i < dataSets.length; i++) {
        DataSet d = dataSets[i];
        if (d == null) { 
          continue; 
        }
        String dataSetName = d.getTableName();
        StorageDataSet sd = null;
        if (d instanceof StorageDataSet) {
          sd = (StorageDataSet) d;
        }
        d.removeAccessListener(this);
        d.removeDataChangeListener(this);
        d.removeNavigationListener(this);
        d.removeStatusListener(this);

        // remove our open listener
        if ( ( (Boolean) openListeners.get(d)).booleanValue() == true) {
          d.removeOpenListener(this);
          openListeners.remove(d);
        }

        // remove RowFilterListener
        try {
          RowFilterListener l = (RowFilterListener)
              innerRowFilterListeners.get(d);
          // The wrapper is removed only while it is still the data set's current filter. If
          // something else replaced it since binding, that listener is left in place.
          if (d.getRowFilterListener() == l && l != null) {
            d.removeRowFilterListener(l);
            // The original filter is put back only after the wrapper is out of the slot. The slot
            // holds one listener, and adding while occupied can fail.
            if (rowFilterListeners.get(d) != null) {
              d.addRowFilterListener( (RowFilterListener)
                  rowFilterListeners.get(d));
              rowFilterListeners.remove(d);
              innerRowFilterListeners.remove(d);
            }
          }
        }
        catch (Exception e) {
          out.println(Res.bundle.format(
              92,
              getEventLabel(), dataSetName));
        }

        if (sd != null) { // Storage DataSet specific
          sd.removeLoadListener(this);

          // remove the Calc Aggregate Fields
          CalcAggFieldsListener calcAggListener = (CalcAggFieldsListener)
              innerCalcAggFieldsListeners.get(sd);
          // The aggregate wrapper is unhooked only while it is still installed. A listener set
          // later by other code is left alone.
          if (sd.getCalcAggFieldsListener() == calcAggListener &&
              calcAggListener != null) {
            try {
              sd.removeCalcAggFieldsListener(calcAggListener);
              if (calcAggFieldsListeners.get(sd) != null) {
                sd.addCalcAggFieldsListener( (CalcAggFieldsListener)
                    calcAggFieldsListeners.get(sd));
                calcAggFieldsListeners.remove(sd);
                innerCalcAggFieldsListeners.remove(sd);
              }
            }
            catch (Exception e) {
              out.println(Res.bundle.format(
                  93,
                  getEventLabel(), dataSetName));
            }
          } // end if sd.getCalcAggFieldsListener() == ...

          // remove the Calc Fields
          CalcFieldsListener calcListener = (CalcFieldsListener)
              innerCalcFieldsListeners.get(sd);
          // The same identity check applies to calc fields, so a replacement installed elsewhere
          // survives unbinding.
          if (sd.getCalcFieldsListener() == calcListener &&
              calcListener != null) {
            try {
              sd.removeCalcFieldsListener(calcListener);
              if (calcFieldsListeners.get(sd) != null) {
                sd.addCalcFieldsListener( (CalcFieldsListener)
                                         calcFieldsListeners.get(sd));
                calcFieldsListeners.remove(sd);
                innerCalcFieldsListeners.remove(sd);
              }
            }
            catch (Exception e) {
              out.println(Res.bundle.format(
                  94,
                  getEventLabel(), dataSetName));
            }
          }

          // remove our EditListener
          try {
            // The edit listener may never have been added, for example when addEditListener threw
            // at bind time. The IllegalArgumentException from removing it is swallowed so
            // unbinding continues.
            sd.removeEditListener(this);
          }
          catch (IllegalArgumentException e) {
            // ignored
          }

          // remove the ResolverListener (SQL only)
          Resolver r = sd.getResolver();
          // Resolver wrapping applies only to SQLResolver, because fetchResolverListener and
          // removeResolverListener are called on that type.
          if (r instanceof SQLResolver) {
            SQLResolver sr = (SQLResolver) r;
            ResolverListener l = (ResolverListener)
                innerResolverListeners.get(sd);
            // The original resolver listener is restored only while our wrapper is still the
            // resolver's listener.
            if (sr.fetchResolverListener() == l && l != null) {
              try {
                sr.removeResolverListener(l);
                if (resolverListeners.get(sd) != null) {
                  sr.addResolverListener( (ResolverListener)
                                         resolverListeners.get(sd));
                  resolverListeners.remove(sd);
                  innerResolverListeners.remove(sd);
                }
              }
              catch (
                  Exception e) {
                out.println(Res.bundle.format(
                    95,
                    getEventLabel(), dataSetName));
              }
            }
          } // end if (r instanceof SQLResolver)
        } // end if (sd != null)
      } // end for dataSets
    } // end if dataSets != null

    // reset this.dataSets to newDataSets and bind listeners
    this.dataSets = newDataSets;
    if (dataSets != null) {
      for (int i = 0; i < dataSets.length; i++) {
        DataSet d = dataSets[i];
        if (d == null) { continue; }

        String dataSetName = d.getTableName();
        StorageDataSet sd = null;

        if (d instanceof StorageDataSet) {
          sd = (StorageDataSet) d;
        }

        d.addAccessListener(this);
        d.addDataChangeListener(this);
        d.addNavigationListener(this);
        d.addStatusListener(this);

        // add our open listener
        try {
          d.addOpenListener(this);
          // The Boolean records whether the open listener was added, so unbinding removes it only
          // where it was added.
          openListeners.put(d, Boolean.TRUE);
        }
        catch (Exception e) {
          out.println(Res.bundle.format(
              96,
              getEventLabel(), dataSetName));
          // remember that we were unable to add it
          openListeners.put(d, Boolean.FALSE);
        }

        // add RowFilterListener
        try {
          // The original filter is taken out before the wrapper goes in, because a data set holds
          // one RowFilterListener. The wrapper then forwards to the stored original.
          RowFilterListener r = d.getRowFilterListener();
          if (r != null) {
            rowFilterListeners.put(d, r);
            d.removeRowFilterListener(r);
          }
          // A wrapper is installed even when there was no original filter. Its filterRow then
          // accepts every row.
          RowFilterListener l = new InnerRowFilterListener(d);
          innerRowFilterListeners.put(d, l);
          d.addRowFilterListener(l);
        }
        catch (Exception e) {
          out.println(Res.bundle.format(
              97,
              getEventLabel(), dataSetName));
        }

        if (sd != null) { // Storage DataSet specific
          sd.addLoadListener(this);

          // wrap the Calc Aggregate Fields listener
          try {
            CalcAggFieldsListener calcAggListener =
                sd.getCalcAggFieldsListener();
            // Calc aggregate and calc fields are wrapped only when an original listener exists.
            // Data sets without one produce no CalcAggFields or CalcFields output.
            if (calcAggListener != null) {
              calcAggFieldsListeners.put(sd, calcAggListener);
              sd.removeCalcAggFieldsListener(calcAggListener);
              calcAggListener = new InnerCalcAggFieldsListener(sd);
              innerCalcAggFieldsListeners.put(sd, calcAggListener);
              sd.addCalcAggFieldsListener(calcAggListener);
            }
          }
          catch (Exception e) {
            out.println(Res.bundle.format(
                98,
                getEventLabel(), dataSetName));
          }

          // wrap the Calc Fields listener
          try {
            CalcFieldsListener calcListener = sd.getCalcFieldsListener();
            if (calcListener != null) {
              calcFieldsListeners.put(sd, calcListener);
              sd.removeCalcFieldsListener(calcListener);
              calcListener = new InnerCalcFieldsListener(sd);
              innerCalcFieldsListeners.put(sd, calcListener);
              sd.addCalcFieldsListener(calcListener);
            }
          }
          catch (Exception e) {
            out.println(Res.bundle.format(
                99,
                getEventLabel(), dataSetName));
          }

          // add our EditListener
          try {
            // A StorageDataSet accepts a single EditListener. If another is already registered,
            // this call throws TooManyListenersException, and the data set is monitored without
            // edit events.
            sd.addEditListener(this);
          }
          catch (TooManyListenersException e) {
            out.println(Res.bundle.format(
                100,
                getEventLabel(), dataSetName));
          }

          // wrap the ResolverListener (SQL only)
          try {
            Resolver r = sd.getResolver();
            if (r instanceof SQLResolver) {
              SQLResolver sr = (SQLResolver) r;
              // The existing resolver listener is stored and removed before the wrapper is added,
              // as with row filters. The wrapper is added even when there was none.
              ResolverListener l = sr.fetchResolverListener();
              if (l != null) {
                resolverListeners.put(sd, l);
                sr.removeResolverListener(l);
              }
              l = new InnerResolverListener(sd);
              innerResolverListeners.put(sd, l);
              sr.addResolverListener(l);
            }
          }
          catch (
              Exception e) {
            out.println(Res.bundle.format(
                101,
                getEventLabel(), dataSetName));
          }

        } // end if (sd != null)
      } // end for
    }
  } // end bindDataSets

// AccessListener
  //
  // notify an AccessListener that a DataSet was opened or closed
  public void accessChange(AccessEvent e) {
    // Access output is silenced by either the global switch or its own flag.
    if (!enabled) return;
    if (!enableAccessListener) return;

    DataSet d = (DataSet) e.getSource();
    String id = "";
    String reason = "";
    // The outer code selects open or close. The inner code is the reason, printed by the name
    // shown in each branch. Unknown codes leave the reason empty.
    switch (e.getID()) {
      case 1:
        id = Res.bundle.format(104, "AccessEvent.OPEN");
        switch (e.getReason()) {
          case 1:
            reason = "AccessEvent.UNSPECIFIED";
            break;
          case 2:
            reason = "AccessEvent.DATA_CHANGE";
            break;
          case 3:
            // COLUMN_ADD, COLUMN_DROP and COLUMN_CHANGE read the column names from the event, so
            // those columns must be present in it.
            reason = Res.bundle.format(106, "AccessEvent.COLUMN_ADD",
                                       e.getNewColumn().getColumnName());
            break;
          case 4:
            reason = Res.bundle.format(107, "AccessEvent.COLUMN_DROP",
                                       e.getDropColumn().getColumnName());
            break;
          case 5:
            reason = Res.bundle.format(108,
                                       "AccessEvent.COLUMN_CHANGE",
                                       e.getOldColumn().getColumnName(),
                                       e.getNewColumn().getColumnName());
            break;
          case 6:
            // A column move prints the old and new ordinal positions rather than column names.
            reason = Res.bundle.format(109, "AccessEvent.COLUMN_MOVE",
                                       new Integer(e.getOldOrdinal()),
                                       new Integer(e.getNewOrdinal()));
            break;
          default:
            break;
        }
        break;
      case 2:
        id = Res.bundle.format(104, "AccessEvent.CLOSE");
        switch (e.getReason()) {
          case 7:
            reason = "AccessEvent.UNKNOWN";
            break;
          case 8:
            reason = "AccessEvent.STRUCTURE_CHANGE";
            break;
          case 9:
            reason = "AccessEvent.PROPERTY_CHANGE";
            break;
          default:
            break;
        }
        break;

      default:
        id = Res.bundle.getString(105);
    }
    out.println(getEventLabel() + " source: " + d.getTableName() +
                " AccessListener.accessChange() " + id + ", " + reason);
  }

// CalcAggFieldsListener

  /**
   * Logs calc aggregate events and forwards them to the data set's original
   * <code>CalcAggFieldsListener</code>.
   */

  class InnerCalcAggFieldsListener implements CalcAggFieldsListener {
    
    /**
     * This is the data set the wrapper was installed on, used both to find the original listener
     * and to label output.
     */
    DataSet d;
    
    public InnerCalcAggFieldsListener(DataSet d) {
      this.d = d;
    }

    /** Forwards the add to the original listener, then logs it.
     * @param inputRow the row containing the values for the row being processed
     * @param calcRow the row contains calculated values
     * @see com.borland.dx.dataset.CalcAggFieldsListener
     */
    public void calcAggAdd(ReadRow inputRow, ReadWriteRow calcRow) throws
        DataSetException {
      // The original aggregate listener is called first. An exception is logged and rethrown, so
      // the calcAggAdd line is printed only when the original succeeds.
      if ((CalcAggFieldsListener)calcAggFieldsListeners.get(d) != null) {
        try {
          ( (CalcAggFieldsListener)calcAggFieldsListeners.get(d)).
              calcAggAdd(inputRow, calcRow);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", CalcAggFieldsListener.calcAggAdd()", e));

          // rethrow the exception
          throw e;
        }
      }

      if (!enabled) return;
      if (!enableCalcAggFieldsListener) return;

      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", CalcAggFieldsListener.calcAggAdd(row: " + inputRow +
                  ", resultRow: " + calcRow + ")");
    }
    
    /** Forwards the delete to the original listener, then logs it.
     * @param inputRow the row containing the values for the row being processed
     * @param calcRow the row contains calculated values
     * @see com.borland.dx.dataset.CalcAggFieldsListener
     */
    public void calcAggDelete(ReadRow inputRow, ReadWriteRow calcRow) throws
        DataSetException {
      if ((CalcAggFieldsListener)calcAggFieldsListeners.get(d) != null) {
        try {
          ( (CalcAggFieldsListener)calcAggFieldsListeners.get(d)).
              calcAggDelete(inputRow, calcRow);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", CalcAggFieldsListener.calcAggDelete()", e));

          // rethrow the exception
          throw e;
        }
      }
      if (!enabled) return;
      if (!enableCalcAggFieldsListener) return;

      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", CalcAggFieldsListener.calcAggDelete(row: " + inputRow +
                  ", resultRow: " + calcRow + ")");
    }
  }

// CalcFieldsListener

  /**
   * Logs calc fields events and forwards them to the data set's original
   * <code>CalcFieldsListener</code>.
   */
  class InnerCalcFieldsListener implements CalcFieldsListener {
    
    DataSet d;
    
    public InnerCalcFieldsListener(DataSet d) {
      this.d = d;
    }

    /** Logs the calculation, then forwards it to the original listener.
     * @param changedRow the row whose values changed
     * @param calcFieldRow the row that contains the fields to be calculated
     * @param postedRow whether the row is a posted row
     * @see com.borland.dx.dataset.CalcFieldsListener
     */
    public void calcFields(final ReadRow changedRow,
                           final DataRow calcFieldRow,
                           final boolean postedRow) throws
        DataSetException {
      // Calc fields are logged before forwarding, the reverse of the aggregate and resolver "-ing"
      // handlers. The line appears even when the original listener then throws.
      if (enabled && enableCalcFieldsListener) {
        out.println(getEventLabel() + " source: " + d.getTableName() +
                    ", CalcFieldsListener.calcFields(changedRow: " + changedRow +
                    ", calcRow: " + calcFieldRow + ", isPosted: " + postedRow);
      }
      if ((CalcFieldsListener)calcFieldsListeners.get(d) != null) {
        try {
          ( (CalcFieldsListener)calcFieldsListeners.get(d)).
              calcFields(changedRow, calcFieldRow, postedRow);
        }

        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", CalcFieldsListener.calcFields()", e));

          // rethrow the exception
          throw e;
        }
      }
    }
  }

// ColumnChangeListener
  /** Logs the validation, then forwards it to the column's original
   * <code>ColumnChangeListener</code>.
   * @param ds the <code>DataSet</code> that incorporates the changed column
   * @param col The column undergoing the change event
   * @param value a <code>Variant</code> containing the new value for the <code>DataSet</code> column
   */
  public void validate(DataSet ds, Column col, Variant value) throws
      DataSetException, Exception {
    // The column is logged before its original ColumnChangeListener validates it. A rejected value
    // is therefore still printed, followed by the error message.
    if (enabled && enableColumnChangeListener) {
      out.println(getEventLabel() + " ColumnChangeListener.validate(dataSet: " +
                  ds.getTableName() + ", column: " + col + ", value: " + value);
    }

    // The original column listener is found by the Column object. It is there only if
    // registerWithDataAwareComponents stored it for a bound ColumnAware component.
    if ((ColumnChangeListener)columnChangeListeners.get(col) != null) {
      try {
        ( (ColumnChangeListener)columnChangeListeners.get(col)).validate(ds, col, value);
      }
      catch (Exception e) {
        out.println(Res.bundle
                    .format(103,
                            getEventLabel() +
                            " source: ColumnChangeListener.validate()", e));

        // rethrow the exception
        throw e;
      }
    }
  }

  /** Logs the change, then forwards it to the column's original
   * <code>ColumnChangeListener</code>.
   * @param ds the <code>DataSet</code> that incorporates column undergoing a change
   * @param col The column undergoing a change event
   * @param oldVal a <code>Variant</code> holding the column's value
   */
  public void changed(DataSet ds, Column col, Variant oldVal) throws DataSetException {
    if (enabled && enableColumnChangeListener) {
      out.println(getEventLabel() + " ColumnChangeListener.changed(dataSet: " +
                  ds.getTableName() + ", column: " + col + ", value: " + oldVal);
    }
    if ((ColumnChangeListener)columnChangeListeners.get(col) != null) {
      try {
        ((ColumnChangeListener)columnChangeListeners.get(col)).changed(ds, col, oldVal);
      }
      catch (DataSetException e) {
        out.println(Res.bundle
                    .format(103,
                            getEventLabel() +
                            " source: ColumnChangeListener.changed()", e));
        // rethrow the exception
        throw e;
      }
    }
  }

// ColumnPaintListener
  /**
   * Logs the painting event, then forwards it to the column's original
   * <code>ColumnPaintListener</code>.
   * @param ds the <code>DataSet</code> underlying the column being painted
   * @param col the column being painted
   * @param row the row containing the data to be painted
   * @param v a <code>Variant</code> containing the data to be painted
   * @param paintSite the <code>CustomPaintSite</code> being painted
   */
  public void painting(DataSet ds, Column col, int row, Variant v,
                       CustomPaintSite paintSite) {
    if (enabled && enableColumnPaintListener) {
      out.println(getEventLabel() + " ColumnPaintListener.painting(dataSet: " +
                  ds.getTableName() + ", column: " + col + ", row: " + row +
                  ", value: " + v + ", paintSite: " + paintSite);
    }
    // The original paint listener is called without a try block. Anything it throws passes
    // straight to the caller.
    if ((ColumnPaintListener)columnPaintListeners.get(col) != null) {
      ( (ColumnPaintListener)columnPaintListeners.get(col)).painting(ds, col, row, v, paintSite);
    }

  }

  /** Logs the editing event, then forwards it to the column's original
   * <code>ColumnPaintListener</code>.
   * @param ds the <code>DataSet</code> that incorporates the column being edited
   * @param col the column being edited
   * @param paintSite the <code>CustomPaintSite</code> being edited
   */
  public void editing(DataSet ds, Column col, CustomPaintSite paintSite) {
    if (enabled && enableColumnPaintListener) {
      out.println(getEventLabel() + " ColumnPaintListener.editing(dataSet: " +
                  ds.getTableName() + ", column: " + col + ", paintSite: " +
                  paintSite + ")");
    }
    if ((ColumnPaintListener)columnPaintListeners.get(col) != null) {
      ( (ColumnPaintListener)columnPaintListeners.get(col)).editing(ds, col, paintSite);
    }
  }

  
// DataChangeListener
  /** data in the DataSet has changed. The <code>DataChangeEvent</code> describes
   * the change events (for example, rows were added or removed).
   * @param e the <code>DataChangeEvent</code> describing the change
   */
  
  public void dataChanged(DataChangeEvent e) {
    if (!enabled) return;
    if (!enableDataChangeListener) return;

    DataSet d = (DataSet) e.getSource();
    // The message is split across print and println. Each case below finishes the same output
    // line.
    out.print(getEventLabel() + "source: " + d.getTableName() +
              " DataChangeListener.dataChanged: ");
    switch (e.getID()) {
      case 1:
        out.println("DataChangeEvent.ROW_ADDED" + ", rowAffected: " +
                    e.getRowAffected());

        break;
      case 2:
        out.println("DataChangeEvent.ROW_DELETED" + ", rowAffected: " +
                    e.getRowAffected());
        break;
      case 3:
        out.println("DataChangeEvent.ROW_CHANGED" + ", rowAffected: " +
                    e.getRowAffected());
        break;
      case 4:
        out.println("DataChangeEvent.ROW_CHANGE_POSTED" + ", rowAffected: " +
                    e.getRowAffected());
        break;
      case 5:
        // A row of -1 gets its own message. Other values print the affected row number.
        if (e.getRowAffected() == -1) {
          out.println(Res.bundle.format(
              113, "DataChangeEvent.DATA_CHANGED"));
        } else {
          out.println("DataChangeEvent.DATA_CHANGED" + ", rowAffected: " +
                      e.getRowAffected());
        }
        break;
      case 6:
        out.println("DataChangeEvent.POST_ROW" + ", rowAffected: " +
                    e.getRowAffected());
        break;
      default:
        // Any other event ID prints a generic message instead of failing.
        out.println(Res.bundle.getString(102));
    }
  }
  /**
   * notify a DataChangeListener that a row is being posted.
   * @param e the <code>DataChangeEvent</code> describing the change
   */
  public void postRow(DataChangeEvent e) throws Exception{
    if (!enabled) return;
    if (!enableDataChangeListener) return;

    DataSet d = (DataSet) e.getSource();
    out.print(getEventLabel() + " source: " + d.getTableName() +
              " DataChangeListener.postRow(): ");
    // Only ID 6 is expected here. Any other ID prints the generic message.
    if (e.getID() == 6) {
      out.println("DataChangeEvent.POST_ROW" + ", rowAffected: " +
                  e.getRowAffected());
    }
    else {
      out.println(Res.bundle.getString(102));
    }
  }


// EditListeners methods
  /** Logs that an edit or insert is being canceled.
   * @param ds the <code>DataSet</code> undergoing the cancel operation
   */
  public void canceling(DataSet ds) throws Exception {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.canceling(dataSet: " +
                ds.getTableName() + ")");
  }

  /** Logs that a row is being updated.
   * @param ds the <code>DataSet</code> undergoing the update operation
   */
  public void updating(DataSet ds, ReadWriteRow updatedRow, ReadRow row) throws Exception {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.updating(dataSet: " +
                ds.getTableName() + ", newRow: " + updatedRow + ", oldRow: " +
                row + ")");
  }
  /**
   * Logs that a row has been updated.
   * @param ds the <code>DataSet</code> undergoing the update operation
   */
  public void updated(DataSet ds) throws DataSetException {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.updated(dataSet: " +
                ds.getTableName() + ")");
  }
  /**
   * Logs that a row is being added.
   * @param ds the <code>DataSet</code> undergoing the add operation
   */
  public void adding(DataSet ds, ReadWriteRow newRow) throws Exception {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.adding(dataSet: " +
                ds.getTableName() + ", newRow: " + newRow + ")");
  }
  /** Logs that a row has been added.
   * @param ds the <code>DataSet</code> undergoing the add operation
   */
  public void added(DataSet ds) throws DataSetException {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.added(dataSet: " +
                ds.getTableName() + ")");
  }
  /** Logs that a row is being deleted.
   * @param ds the <code>DataSet</code> undergoing the delete operation
   */
  public void deleting(DataSet ds) throws Exception {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.deleting(dataSet: " +
                ds.getTableName() + ")");
  }
  /** Logs that a row has been deleted.
   * @param ds the <code>DataSet</code> undergoing the delete operation
   */
  public void deleted(DataSet ds) throws DataSetException {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.deleted(dataSet: " +
                ds.getTableName() + ")");
  }
  /** Logs that a row is being modified.
   * @param ds the <code>DataSet</code> undergoing the modification
   */
  public void modifying(DataSet ds) throws Exception {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.modifying(dataSet: " +
                ds.getTableName() + ")");
  }
  /** Logs that a row is being inserted.
   * @param ds the <code>DataSet</code> undergoing the insert operation
   */
  public void inserting(DataSet ds) throws Exception {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.inserting(dataSet: " +
                ds.getTableName() + ")");
  }

  /** Logs that a row has been inserted.
   * @param ds the <code>DataSet</code> undergoing the insert operation
   */
  public void inserted(DataSet ds) throws DataSetException {
    if (!enabled) return;
    if (!enableEditListener) return;

    out.println(getEventLabel() + " EditListener.inserted(dataSet: " +
                ds.getTableName() + ")");
  }
  
  /**
   * Every edit error is aborted, whether or not output is enabled. The flags only decide whether
   * the error is printed, never how it is handled.
   */
  public void editError(DataSet dataSet, Column col, Variant variant,
                        DataSetException dataSetException,
                        ErrorResponse response) throws
      DataSetException {
    if (!enabled) {
      response.abort();
      return;
    }
    if (!enableEditListener) {
      response.abort();
      return;
    }
    out.println(getEventLabel() + " EditListener.editError(dataSet: " +
                dataSet.getTableName() +
                ", column: " + col + ", value: " + variant +
                ", dataSetException: " + dataSetException +
                ", response: " + "ErrorResponse.ABORT)");

    response.abort();
  }
  
  /**
   * Like editError, the row is always aborted. The enable flags control only the log line.
   */
  public void addError(DataSet dataSet, ReadWriteRow row,
                       DataSetException dataSetException,
                       ErrorResponse response) throws
      DataSetException {
    if (!enabled) {
      response.abort();
      return;
    }
    if (!enableEditListener) {
      response.abort();
      return;
    }

    out.println(getEventLabel() + "] EditListener.addError(dataSet: " +
                dataSet.getTableName() +
                ", row: " + row + ", dataSetException: " + dataSetException +
                ", response: " + "ErrorResponse.ABORT)");
    response.abort();
  }
  
  /**
   * The update is always aborted. Disabling output does not change that response.
   */
  public void updateError(DataSet dataSet, ReadWriteRow row,
                          DataSetException dataSetException,
                          ErrorResponse response) throws
      DataSetException {
    if (!enabled) {
      response.abort();
      return;
    }
    if (!enableEditListener) {
      response.abort();
      return;
    }

    out.println(getEventLabel() + " EditListener.updateError(dataSet: " +
                dataSet.getTableName() + ", row: " + row +
                ", dataSetException: " + dataSetException +
                ", response: " + "ErrorResponse.ABORT)");
    response.abort();
  }
  
  /**
   * The delete is always aborted, logged or not.
   */
  public void deleteError(DataSet dataSet,
                          DataSetException dataSetException,
                          ErrorResponse response) throws
      DataSetException {
    if (!enabled) {
      response.abort();
      return;
    }
    if (!enableEditListener) {
      response.abort();
      return;
    }

    out.println(getEventLabel() + " EditListener.deleteError(dataSet: " +
                dataSet.getTableName() + ", dataSetException: " +
                dataSetException +
                ", response: " + "ErrorResponse.ABORT)");
    response.abort();
  }

// LoadListener
  /** Logs that data has been loaded into a data set. */
  public void dataLoaded(LoadEvent e) {

    // Load output ignores setEnabled and depends only on its own flag.
    if (!enableLoadListener) return;
    DataSet d = (DataSet) e.getSource();
    out.println(getEventLabel() + " source: " + d.getTableName() +
                " LoadListener.dataLoaded()");
  }

// NavigationListener
  /** Logs that the data set navigated to another row. */
  public void navigated(NavigationEvent e) {
    // Navigation output ignores setEnabled and depends only on its own flag.
    if (!enableNavigationListener) return;

    DataSet d = (DataSet) e.getSource();
    out.println(getEventLabel() + " source: " + d.getTableName() +
                ", NavigateListener.navigated()");
  }

// OpenListeners
  /** Logs that the data set is being opened.
   */
  public void opening(DataSet ds) throws DataSetException {
    // Open and close output ignores setEnabled and depends only on its own flag.
    if (!enableOpenListener) return;

    out.println(getEventLabel() + " OpenListener.opening(dataSet: " +
                ds.getTableName() + ")");
  }

  /** Logs that the data set has been opened.
   */
  public void opened(DataSet ds) throws DataSetException {
    if (!enableOpenListener) return;

    out.println(getEventLabel() + " OpenListener.opened(dataSet: " +
                ds.getTableName() + ")");
  }

  /** Logs that the data set is being closed.
   * @see com.borland.dx.dataset.OpenListener
   */
  public void closing(DataSet ds) throws DataSetException {
    if (!enableOpenListener) return;

    out.println(getEventLabel() + " OpenListener.closing(dataSet: " +
                ds.getTableName() + ")");
  }

  /** Logs that the data set has been closed.
   */
  public void closed(DataSet ds) throws DataSetException {
    if (!enableOpenListener) return;

    out.println(getEventLabel() + " OpenListener.closed(dataSet: " +
                ds.getTableName() + ")");
  }

// Resolver
  /**
   * Logs resolver events and forwards them to the resolver's original
   * {@link com.borland.dx.dataset.ResolverListener}.
   */
  class InnerResolverListener implements ResolverListener {
    DataSet d;
    
    public InnerResolverListener(DataSet d) {
      this.d = d;
    }

    /** Forwards the row insertion to the original listener, then logs it.
     */
    public void insertingRow(ReadWriteRow row, ResolverResponse response) throws
        DataSetException {

      // The original listener is called first so the logged isResolve, isSkip or isAbort state
      // reflects whatever it decided. If it throws, the log line after this block is skipped.
      if ( (ResolverListener) resolverListeners.get(d) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(d)).insertingRow(row,
              response);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", ResolverListener.insertingRow()", e));

          // rethrow the exception
          throw e;
        }
      }
      // Resolver output is gated only by its own flag. setEnabled(false) does not silence it.
      if (!enableResolverListener) return;

      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", ResolverListener.insertingRow(row: " + row +
                  ", response." +
                  (response.isResolve() ? "isResolver" :
                   response.isSkip() ? "isSkip" : "isAbort") + "())");
    }
    
    /** Forwards the row deletion to the original listener, then logs it.
     */
    public void deletingRow(ReadWriteRow row, ResolverResponse response) throws
        DataSetException {
      if ( (ResolverListener) resolverListeners.get(d) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(d)).deletingRow(row,
              response);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", ResolverListener.deletingRow()", e));

          // rethrow the exception
          throw e;
        }
      }
      if (!enableResolverListener) return;

      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", ResolverListener.deletingRow(row: " + row + ", response." +
                  (response.isResolve() ? "isResolver" :
                   response.isSkip() ? "isSkip" : "isAbort") + "())");
    }
    
    /** Forwards the row update to the original listener, then logs it.
     */
    public void updatingRow(ReadWriteRow row, ReadRow buffer,
                            ResolverResponse response) throws
        DataSetException {
      if ( (ResolverListener) resolverListeners.get(d) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(d)).updatingRow(row,
              buffer, response);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", ResolverListener.updatingRow()", e));

          // rethrow the exception
          throw e;
        }
      }
      if (!enableResolverListener) return;

      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", ResolverListener.updatingRow(row: " + row + ", oldRow: " +
                  buffer + ", response." +
                  (response.isResolve() ? "isResolver" :
                   response.isSkip() ? "isSkip" : "isAbort") + "())");
    }
    
    /** Logs the inserted row, then forwards it to the original listener.
     */
    public void insertedRow(ReadWriteRow row) throws DataSetException {
      // After-the-fact resolver events are logged before forwarding. The line therefore appears
      // even if the original listener then throws.
      if (enableResolverListener) {
        out.println(getEventLabel() + " source: " + d.getTableName() +
                    ", ResolverListener.insertedRow(row: " + row);
      }

      if ( (ResolverListener) resolverListeners.get(d) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(d)).insertedRow(row);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", ResolverListener.insertedRow()", e));

          // rethrow the exception
          throw e;
        }
      }
    }
    
    public void deletedRow(ReadWriteRow row) throws DataSetException {
      if (enableResolverListener) {
        out.println(getEventLabel() + " source: " + d.getTableName() +
                    ", ResolverListener.deletedRow(row: " + row);
      }
      if ( (ResolverListener) resolverListeners.get(d) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(d)).deletedRow(row);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", ResolverListener.deletingRow()", e));

          // rethrow the exception
          throw e;
        }
      }
    }
    
    public void updatedRow(ReadWriteRow row, ReadRow buffer) throws
        DataSetException {
      if (enableResolverListener) {
        out.println(getEventLabel() + " source: " + d.getTableName() +
                    ", ResolverListener.updatedRow(row: " + row + ", oldRow: " +
                    buffer);
      }
      if ( (ResolverListener) resolverListeners.get(d) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(d)).updatedRow(row,
              buffer);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", ResolverListener.updatedRow()", e));

          // rethrow the exception
          throw e;
        }
      }
    }
    
    public void insertError(DataSet dataSet, ReadWriteRow row,
                            DataSetException exception,
                            ErrorResponse response) throws DataSetException {
      // The original listener is looked up by the dataSet argument rather than by d. The log line
      // below names both the dataSet argument and d.
      if ( (ResolverListener) resolverListeners.get(dataSet) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(dataSet)).insertError(
              dataSet, row, exception, response);
        }
        catch (DataSetException e) {
          out.println(Res.bundle.
                      format(110,
                             new Object[] {
                             getEventLabel() + " source: ",
                             dataSet.getTableName(),
                             "ResolverListener.insertError()", e}));
          // rethrow the exception
          throw e;
        }
      }
      if (!enableResolverListener) return;

      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", ResolverListener.insertError(dataSet: " +
                  dataSet.getTableName() + ", row: " + row + ", exception: " +
                  exception + ", response." +
                  (response.isAbort() ? "isAbort" :
                   response.isIgnore() ? "isIgnore" : "isRetry") + "())");

    }
    
    public void deleteError(DataSet dataSet, ReadWriteRow row,
                            DataSetException exception,
                            ErrorResponse response) throws DataSetException {
      if ( (ResolverListener) resolverListeners.get(dataSet) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(dataSet)).deleteError(
              dataSet, row, exception, response);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + dataSet.getTableName() +
                      ", ResolverListener.deleteError()", e));

          // rethrow the exception
          throw e;
        }
      }

      if (!enableResolverListener) return;
      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", ResolverListener.deleteError(dataSet: " +
                  dataSet.getTableName() + ", row: " + row + ", exception: " +
                  exception + ", response." +
                  (response.isAbort() ? "isAbort" :
                   response.isIgnore() ? "isIgnore" : "isRetry") + "())");
    }
    
    public void updateError(DataSet dataSet, ReadWriteRow row, ReadRow buffer,
                            ReadWriteRow updateRow, DataSetException exception,
                            ErrorResponse response) throws
        DataSetException {
      if ( (ResolverListener) resolverListeners.get(dataSet) != null) {
        try {
          ( (ResolverListener) resolverListeners.get(dataSet)).updateError(
              dataSet, row, buffer, updateRow, exception, response);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + dataSet.getTableName() +
                      ", ResolverListener.updatedError()", e));
          // rethrow the exception
          throw e;
        }
      }

      if (!enableResolverListener) return;
      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", ResolverListener.updateError(dataSet: " + dataSet +
                  ", row: " + row + ", oldRow: " + buffer + ", updateRow: " +
                  updateRow + ", exception: " + exception + ", response." +
                  (response.isAbort() ? "isAbort" :
                   response.isIgnore() ? "isIgnore" : "isRetry") + "())");
    }
  }

// RowFilterListener
  /**
   * Logs row filter events and forwards them to the data set's original
   * <code>RowFilterListener</code>.
   */
 class InnerRowFilterListener implements RowFilterListener {
    /**
     * The data set is the key into rowFilterListeners, so the wrapper always forwards to the
     * original filter of its own data set.
     */
    DataSet d;
    
    public InnerRowFilterListener(DataSet d) {
      this.d = d;
    }

    /** Forwards the row to the original filter, or accepts it if there is none,
     * then logs the result.
     * @param row the row being filtered
     * @param response a <code>RowFilterResponse</code> telling whether the row is added or ignored
     */
    public void filterRow(ReadRow row, RowFilterResponse response) throws
        DataSetException {

      // The original filter runs before the log line so that canAdd() reports its verdict. If it
      // throws, the failure is logged and rethrown, and the filterRow line is never printed.
      if ( (RowFilterListener) rowFilterListeners.get(d) != null) {
        try {
          ( (RowFilterListener) rowFilterListeners.get(d)).filterRow(row,
              response);
        }
        catch (DataSetException e) {
          out.println(Res.bundle
              .format(103,
                      getEventLabel() + " source: " + d.getTableName() +
                      ", ResolverListener.filterRow()", e));

          // rethrow the exception
          throw e;
        }
      }
      else {
        // always add if no original RowFilterListener is registered
        response.add();
      }
      
      if (!enableRowFilterListener) return;

      out.println(getEventLabel() + " source: " + d.getTableName() +
                  ", RowFilterListener.filterRow(row: " + row + ", response." +
                  (response.canAdd() ? "add" : "ignore") + "())");
    }
  }

  /** notifies <code>StatusListeners</code> that status messages are being sent.
   * @see com.borland.dx.dataset.StatusEvent
   */
  public void statusMessage(StatusEvent e) {
    // Status output ignores setEnabled. It prints a header line, then one line for the code.
    if (!enableStatusListener) return;

    DataSet d = (DataSet) e.getSource();
    out.println(getEventLabel() + " source: " + d.getTableName() +
                " StatusListener.statusMessage: ");
    switch (e.getCode()) {
      case 1:
        out.println("StatusEvent.LOADING_DATA" + ", message: " +
                    e.getMessage());
        break;
      case 2:
        out.println("StatusEvent.LOCATE_USE_ENTER" + ", message: " +
                    e.getMessage());
        break;
      case 3:
        out.println("StatusEvent.LOCATE_MATCH_FOUND" + ", message: " +
                    e.getMessage());
        break;
      case 4:
        out.println("StatusEvent.LOCATE_MATCH_NOT_FOUND" + ", message: " +
                    e.getMessage());
        break;
      case 5:
        out.println("StatusEvent.LOCATE_USE_MIXED_CASE" + ", message: " +
                    e.getMessage());
        break;
      case 6:
        out.println("StatusEvent.LOCATE_STRING" + ", message: " +
                    e.getMessage());
        break;
      case 7:
        out.println("StatusEvent.LOCATE_NON_STRING" + ", message: " +
                    e.getMessage());
        break;
      case 8:
        out.println("StatusEvent.DATA_CHANGE");
        break;
      case 9:
        out.println("StatusEvent.EXCEPTION");
        break;
      case 10:
        out.println("StatusEvent.CLEAR");
        break;
      case 11:
        // EDIT_STARTED and SORTING share this code
        out.println(Res.bundle.format(
            112, "StatusEvent.EDIT_STARTED", "StatusEvent.SORTING"));
        break;
      case 12:
        // EDIT_CANCELED and RESTRUCTURING share this code
        out.println(Res.bundle.format(
            112, "StatusEvent.EDIT_CANCELED", "StatusEvent.RESTRUCTURING"));
        break;
      // Codes 13 and 14 have no case and fall to the default message.
      case 15:
        out.println("StatusEvent.CHECKING_DATASTORE");
        break;
      default:
        out.println(Res.bundle.getString(111));
    }
  }

  // property getters and setters
  /** enables or disables the event monitors.
   */
  public void setEnabled(boolean value) {
    // This switch silences access, calc, column, data change and edit output. Load, navigation,
    // open, status, resolver and row filter output follow only their own flags.
    enabled = value;
  }
  /** Retrieves whether event monitoring is enabled or disabled.
   * @see #setEnabled(boolean b)
   */
  public boolean isEnabled() {
    return enabled;
  }
  /** enables or disables a <code>AccessListener</code> event
   * monitor.
   */
  public void setEnableAccessListener(boolean value) {
    enableAccessListener = value;
  }
  /** Retrieves whether a <code>AccessListener</code> event is active.
   * @see #setEnableAccessListener(boolean b)
   */
  public boolean isEnableAccessListener() {
    return enableAccessListener;
  }
  /** enables or disables a <code>CalcAggFields</code> event
   * monitor.
   */
  public void setEnableCalcAggFieldsListener(boolean value) {
    enableCalcAggFieldsListener = value;
  }
  /** Retrieves whether a <code>CalcAggFields</code> event is active.
   * @see #setEnableCalcAggFieldsListener(boolean b)
   */
  public boolean isEnableCalcAggFieldsListener() {
    return enableCalcAggFieldsListener;
  }
  /** enables or disables a <code>CalcFields</code> event
   * monitor.
   */
  public void setEnableCalcFieldsListener(boolean value) {
    enableCalcFieldsListener = value;
  }
  /** Retrieves whether a <code>CalcFields</code> event is active.
   * @see #setEnableCalcFieldsListener(boolean b)
   */
  public boolean isEnableCalcFieldsListener() {
    return enableCalcFieldsListener;
  }
  /** enables or disables a <code>ColumnChange</code> event
   * monitor.
   */
  public void setEnableColumnChangeListener(boolean value) {
    enableColumnChangeListener = value;
  }
  /** Retrieves whether a <code>ColumnChange</code> event is active.
   * @see #setEnableColumnChangeListener(boolean b)
   */
  public boolean isEnableColumnChangeListener() {
    return enableColumnChangeListener;
  }
  /** enables or disables a <code>ColumnPaint</code> event
   * monitor.
   */
  public void setEnableColumnPaintListener(boolean value) {
    enableColumnPaintListener = value;
  }
  /** Retrieves whether a <code>ColumnPaint</code> event is active.
   * @see #setEnableColumnPaintListener(boolean b)
   */
  public boolean isEnableColumnPaintListener() {
    return enableColumnPaintListener;
  }
  /** enables or disables a <code>DataChange</code> event
   * monitor.
   */
  public void setEnableDataChangeListener(boolean value) {
    enableDataChangeListener = value;
  }
  /** Retrieves whether a <code>DataChange</code> event is active.
   * @see #setEnableDataChangeListener(boolean b)
   */
  public boolean isEnableDataChangeListener() {
    return enableDataChangeListener;
  }
  /** enables or disables a <code>Edit</code> event
   * monitor.
   */
  public void setEnableEditListener(boolean value) {
    enableEditListener = value;
  }
  /** Retrieves whether a <code>Edit</code> event is active.
   * @see #setEnableEditListener(boolean b)
   */
  public boolean isEnableEditListener() {
    return enableEditListener;
  }
  /** enables or disables a <code>Load</code> event
   * monitor.
   */
  public void setEnableLoadListener(boolean value) {
    enableLoadListener = value;
  }
  /** Retrieves whether a <code>Load</code> event is active.
   * @see #setEnableLoadListener(boolean b)
   */
  public boolean isEnableLoadListener() {
    return enableLoadListener;
  }
  /** enables or disables a <code>Navigation</code> event
   * monitor.
   */
  public void setEnableNavigationListener(boolean value) {
    enableNavigationListener = value;
  }
  /** Retrieves whether a <code>Navigation</code> event is active.
   * @see #setEnableNavigationListener(boolean b)
   */
  public boolean isEnableNavigationListener() {
    return enableNavigationListener;
  }
  /** enables or disables a <code>Open</code> event
   * monitor.
   */
  public void setEnableOpenListener(boolean value) {
    enableOpenListener = value;
  }
  /** Retrieves whether a <code>Open</code> event is active.
   * @see #setEnableOpenListener(boolean b)
   */
  public boolean isEnableOpenListener() {
    return enableOpenListener;
  }
  /** enables or disables a <code>Resolver</code> event
   * monitor.
   */
  public void setEnableResolverListener(boolean value) {
    enableResolverListener = value;
  }
  /** Retrieves whether a <code>Resolver</code> event is active.
   * @see #setEnableResolverListener(boolean b)
   */
  public boolean isEnableResolverListener() {
    return enableResolverListener;
  }
  /** enables or disables a <code>RowFilter</code> event
   * monitor.
   */
  public void setEnableRowFilterListener(boolean value) {
    enableRowFilterListener = value;
  }
  /** Retrieves whether a <code>RowFilter</code> event is active.
   * @see #setEnableRowFilterListener(boolean b)
   */
  public boolean isEnableRowFilterListener() {
    return enableRowFilterListener;
  }
  /** enables or disables a <code>Status</code> event
   * monitor.
   */
  public void setEnableStatusListener(boolean value) {
    enableStatusListener = value;
  }
  /** Retrieves whether a <code>Status</code> event is active.
   * @see #setEnableStatusListener(boolean b)
   */
  public boolean isEnableStatusListener() {
    return enableStatusListener;
  }

  /** Returns the label, stamped with the current time, that prefixes each event message. */
  private String getEventLabel() {
    // A new Date is taken on every call, so each message carries the time it was printed.
    return "DBEventMonitor[" + new Date() + "]";
  }

  // we save listeners since we add our own listener objects
  // to each dataSet
  private HashMap calcAggFieldsListeners = new HashMap(10);
  /**
   * Each "inner" map holds the wrapper installed on a data set, and its partner map holds the
   * original listener. Unbinding compares the data set's current listener with the wrapper before
   * restoring the original.
   */
  private HashMap innerCalcAggFieldsListeners = new HashMap(10);
  private HashMap calcFieldsListeners = new HashMap(10);
  private HashMap innerCalcFieldsListeners = new HashMap(10);
  private HashMap resolverListeners = new HashMap(10);
  private HashMap innerResolverListeners = new HashMap(10);
  private HashMap rowFilterListeners = new HashMap(10);
  private HashMap innerRowFilterListeners = new HashMap(10);
  /**
   * The value is Boolean.TRUE when addOpenListener succeeded and Boolean.FALSE when it threw.
   */
  private HashMap openListeners = new HashMap(10);
// original ColumnChange and ColumnPaint listeners, keyed by column
  private HashMap columnChangeListeners = new HashMap(30);
  private HashMap columnPaintListeners = new HashMap(30);
// booleans that will turn on/off event listeners
  private boolean enableAccessListener = true;
  /**
   * CalcAggFields, CalcFields, ColumnPaint and RowFilter output is off by default. Their wrappers
   * are still installed and still forward.
   */
  private boolean enableCalcAggFieldsListener = false;
  private boolean enableCalcFieldsListener = false;
  private boolean enableColumnChangeListener = true;
  private boolean enableColumnPaintListener = false;
  private boolean enableDataChangeListener = true;
  private boolean enableEditListener = true;
  private boolean enableLoadListener = true;
  private boolean enableNavigationListener = true; 
  private boolean enableOpenListener = true;
  private boolean enableResolverListener = true;
  private boolean enableRowFilterListener = false;
  private boolean enableStatusListener = true;

  private boolean enabled = true;

  /**
   * This holds the data sets currently bound, from whichever of setDataSets or component
   * registration ran last.
   */
  private DataSet[] dataSets;
  /**
   * This holds the array last passed to setDataSets, returned as given by getDataSets even after
   * components have rebound other data sets.
   */
  private DataSet[] userSetDataSets;
  private Container container;
  private boolean registeredContainer = false;
  private DataSetAware[] userSetDataAwareComponents;
  private DataSetAware[] dataAwareComponents;

  /**
   * The field is transient, so readObject resets it to System.out. Field initializers are not
   * rerun on deserialization, and every handler prints through this field.
   */
  private transient PrintStream   out = System.out;

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    out = System.out;
  }
}
