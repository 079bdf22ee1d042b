// Stand-in for the outside package com.borland.dx.dataset: the description of one column of a data
// set (name, caption, Variant type code, size, flags, default, ordinal) with its single change
// and paint listeners and an optional pick list.
package com.borland.dx.dataset;

import com.borland.dx.text.VariantFormatter;
import java.util.Locale;
import java.util.TooManyListenersException;

public class Column implements Cloneable {
  private String columnName;
  private String caption;
  private int dataType;
  private int precision = -1;
  private int scale = -1;
  private boolean fixedPrecision;
  private boolean required;
  private boolean autoIncrement;
  private String defaultValue;
  private String javaClass;
  private Locale locale;
  private int maxInline = -1;
  private int calcType;
  private boolean hidden;
  private PickListDescriptor pickList;
  private ColumnChangeListener changeListener;
  private ColumnPaintListener paintListener;
  StorageDataSet dataSet;
  int ordinal = -1;

  public Column(String columnName, String caption, int dataType) {
    this.columnName = columnName;
    this.caption = caption;
    this.dataType = dataType;
  }

  /** A copy of the metadata; it belongs to no data set and has no listeners. */
  public Object clone() {
    try {
      Column copy = (Column) super.clone();
      copy.dataSet = null;
      copy.changeListener = null;
      copy.paintListener = null;
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  /** The caption, or the column name when none was given. */
  public String getCaption() {
    return caption != null ? caption : columnName;
  }

  public int getDataType() {
    return dataType;
  }

  /** A case-insensitive hash of the column name. */
  public int getHash() {
    return columnName == null ? 0 : columnName.toUpperCase(Locale.ROOT).hashCode();
  }

  public int getOrdinal() {
    return ordinal;
  }

  public StorageDataSet getDataSet() {
    return dataSet;
  }

  public int getPrecision() {
    return precision;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public void setFixedPrecision(boolean fixedPrecision) {
    this.fixedPrecision = fixedPrecision;
  }

  /** Display width in characters: the precision when set, else what the type needs. */
  public int getWidth() {
    if (precision > 0) {
      return precision + (scale > 0 ? 2 : 0);
    }
    switch (dataType) {
      case Variant.BYTE: return 4;
      case Variant.SHORT: return 6;
      case Variant.INT: return 11;
      case Variant.LONG: return 20;
      case Variant.DATE: return 10;
      case Variant.TIME: return 8;
      case Variant.TIMESTAMP: return 29;
      case Variant.BOOLEAN: return 5;
      default: return 10;
    }
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean isAutoIncrement() {
    return autoIncrement;
  }

  public void setAutoIncrement(boolean autoIncrement) {
    this.autoIncrement = autoIncrement;
  }

  public String getDefault() {
    return defaultValue;
  }

  public void setDefault(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  /** The default converted to the column's type, or null when there is none. */
  public Variant getDefaultValue() {
    if (defaultValue == null) {
      return null;
    }
    Variant v = new Variant();
    v.setFromString(dataType, defaultValue);
    return v;
  }

  public String getJavaClass() {
    return javaClass;
  }

  public void setJavaClass(String javaClass) {
    this.javaClass = javaClass;
  }

  /** The column's own locale, else the one of its data set. */
  public Locale getLocale() {
    if (locale == null && dataSet != null) {
      return dataSet.getLocale();
    }
    return locale;
  }

  public int getMaxInline() {
    return maxInline;
  }

  public void setMaxInline(int maxInline) {
    this.maxInline = maxInline;
  }

  /** 0 for a plain column; 2 calculated and 3 aggregated are never set by this stand-in. */
  public int getCalcType() {
    return calcType;
  }

  /** A hidden column is left out where all columns are listed; nothing here hides one. */
  public boolean isHidden() {
    return hidden;
  }

  public PickListDescriptor getPickList() {
    return pickList;
  }

  public void setPickList(PickListDescriptor pickList) {
    this.pickList = pickList;
  }

  /** Formats and parses values of the column's type as text. */
  public VariantFormatter getExportFormatter() {
    return new VariantFormatter(dataType);
  }

  public String format(Variant value) {
    return getExportFormatter().format(value);
  }

  public ColumnChangeListener getColumnChangeListener() {
    return changeListener;
  }

  public void addColumnChangeListener(ColumnChangeListener listener) throws TooManyListenersException {
    if (changeListener != null && changeListener != listener) {
      throw new TooManyListenersException();
    }
    changeListener = listener;
  }

  public void removeColumnChangeListener(ColumnChangeListener listener) {
    if (changeListener == listener) {
      changeListener = null;
    }
  }

  public ColumnPaintListener getColumnPaintListener() {
    return paintListener;
  }

  public void addColumnPaintListener(ColumnPaintListener listener) throws TooManyListenersException {
    if (paintListener != null && paintListener != listener) {
      throw new TooManyListenersException();
    }
    paintListener = listener;
  }

  public void removeColumnPaintListener(ColumnPaintListener listener) {
    if (paintListener == listener) {
      paintListener = null;
    }
  }

  public String toString() {
    return columnName;
  }
}
