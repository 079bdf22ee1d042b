// Stand-in for the outside package com.borland.dx.dataset: a row whose values can also be set; a
// value is converted to its column's type and its slot marked changed.
package com.borland.dx.dataset;

public abstract class ReadWriteRow extends ReadRow {
  ReadWriteRow() {
  }

  void setValue(int ordinal, Variant value) {
    RowVariant slot = values[ordinal];
    slot.setAs(columns[ordinal].getDataType(), value);
    slot.changed = true;
  }

  public void setInt(String columnName, int value) {
    Variant v = new Variant();
    v.setInt(value);
    setValue(ordinalOf(columnName), v);
  }

  public void setString(String columnName, String value) {
    Variant v = new Variant();
    v.setString(value);
    setValue(ordinalOf(columnName), v);
  }

  public void setVariant(String columnName, Variant value) {
    setValue(ordinalOf(columnName), value);
  }
}
