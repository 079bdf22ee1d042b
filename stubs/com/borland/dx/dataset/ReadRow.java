// Stand-in for the outside package com.borland.dx.dataset: read access to the values of one row, by
// column ordinal or by column name (names match case-insensitively).
package com.borland.dx.dataset;

public abstract class ReadRow {
  Column[] columns = new Column[0];
  RowVariant[] values = new RowVariant[0];

  ReadRow() {
  }

  // gives this row its columns and an empty value slot for each
  final void bind(Column[] columns) {
    this.columns = columns;
    values = new RowVariant[columns.length];
    for (int i = 0; i < columns.length; i++) {
      values[i] = new RowVariant(columns[i].getDataType());
    }
  }

  // copies the value at ordinal into value; rows stored elsewhere override this
  void getValue(int ordinal, Variant value) {
    value.setVariant(values[ordinal]);
  }

  final int ordinalOf(String columnName) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getColumnName() != null && columns[i].getColumnName().equalsIgnoreCase(columnName)) {
        return i;
      }
    }
    DataSetException.unknownColumn(columnName);
    return -1;
  }

  private Variant value(int ordinal) {
    if (ordinal < 0 || ordinal >= columns.length) {
      DataSetException.unknownColumn(Integer.toString(ordinal));
    }
    Variant v = new Variant();
    getValue(ordinal, v);
    return v;
  }

  public String getString(int ordinal) {
    return value(ordinal).getString();
  }

  public String getString(String columnName) {
    return getString(ordinalOf(columnName));
  }

  public short getShort(int ordinal) {
    return value(ordinal).getAsShort();
  }

  public short getShort(String columnName) {
    return getShort(ordinalOf(columnName));
  }

  public int getInt(String columnName) {
    return value(ordinalOf(columnName)).getAsInt();
  }

  public long getLong(String columnName) {
    return value(ordinalOf(columnName)).getAsLong();
  }

  public void getVariant(String columnName, Variant value) {
    getValue(ordinalOf(columnName), value);
  }
}
