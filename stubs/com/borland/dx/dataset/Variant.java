// Stand-in for the outside package com.borland.dx.dataset: a value of one of the type codes below.
// Getters convert from whatever type was set; nulls are type 0 (never assigned) or 1 (assigned).
package com.borland.dx.dataset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

public class Variant {
  static final int UNASSIGNED_NULL = 0;
  static final int ASSIGNED_NULL = 1;
  public static final int BYTE = 2;
  public static final int SHORT = 3;
  public static final int INT = 4;
  public static final int LONG = 5;
  public static final int FLOAT = 6;
  public static final int DOUBLE = 7;
  public static final int BIGDECIMAL = 10;
  static final int BOOLEAN = 11;
  static final int INPUTSTREAM = 12;
  public static final int DATE = 13;
  public static final int TIME = 14;
  public static final int TIMESTAMP = 15;
  public static final int STRING = 16;
  static final int OBJECT = 17;
  static final int BYTE_ARRAY = 18;

  private static final String[] NAMES = {"UNASSIGNED_NULL", "ASSIGNED_NULL", "BYTE", "SHORT", "INT",
      "LONG", "FLOAT", "DOUBLE", "TYPE_8", "TYPE_9", "BIGDECIMAL", "BOOLEAN", "INPUTSTREAM", "DATE",
      "TIME", "TIMESTAMP", "STRING", "OBJECT", "BYTE_ARRAY"};

  /** A shared assigned null. */
  public static Variant nullVariant = new Variant();
  static {
    nullVariant.setAssignedNull();
  }

  private int type;
  int setType;
  private long longVal;     // integral types, boolean, and milliseconds of date, time and timestamp
  private int nanos;        // nanoseconds of a timestamp
  private double doubleVal; // float and double
  private Object objVal;    // BigDecimal, String, InputStream, byte[] and objects
  private int arrayLength;
  private boolean setAsObject;

  public static String typeName(int type) {
    return type >= 0 && type < NAMES.length ? NAMES[type] : "TYPE_" + type;
  }

  /** Offset to add to local milliseconds to get them as UTC ones. */
  public static long getTimeZoneOffset() {
    return -TimeZone.getDefault().getRawOffset();
  }

  public int getType() {
    return type;
  }

  /** The type the value slot was declared with (0 for a free-standing Variant). */
  public int getSetType() {
    return setType;
  }

  // an object held in serialized form (setObject(byte[], int)) rather than as itself
  private boolean isSerialized() {
    return type == OBJECT && !setAsObject && objVal instanceof byte[];
  }

  /** The type of the value as it is held; byte arrays and serialized objects report BYTE_ARRAY. */
  public int getStoreType() {
    return isSerialized() ? BYTE_ARRAY : type;
  }

  public boolean isNull() {
    return type == UNASSIGNED_NULL || type == ASSIGNED_NULL;
  }

  public boolean isAssignedNull() {
    return type == ASSIGNED_NULL;
  }

  public boolean isUnassignedNull() {
    return type == UNASSIGNED_NULL;
  }

  public boolean isSetAsObject() {
    return setAsObject;
  }

  private void set(int newType, long l, double d, Object o) {
    type = newType;
    longVal = l;
    doubleVal = d;
    objVal = o;
    nanos = 0;
    arrayLength = 0;
    setAsObject = false;
  }

  public void setNull(int nullType) {
    set(nullType == UNASSIGNED_NULL ? UNASSIGNED_NULL : ASSIGNED_NULL, 0, 0, null);
  }

  public void setAssignedNull() {
    setNull(ASSIGNED_NULL);
  }

  public void setUnassignedNull() {
    setNull(UNASSIGNED_NULL);
  }

  public void setByte(byte v) {
    set(BYTE, v, 0, null);
  }

  public void setShort(short v) {
    set(SHORT, v, 0, null);
  }

  public void setInt(int v) {
    set(INT, v, 0, null);
  }

  public void setLong(long v) {
    set(LONG, v, 0, null);
  }

  public void setFloat(float v) {
    set(FLOAT, 0, v, null);
  }

  public void setDouble(double v) {
    set(DOUBLE, 0, v, null);
  }

  public void setBoolean(boolean v) {
    set(BOOLEAN, v ? 1 : 0, 0, null);
  }

  public void setBigDecimal(BigDecimal v) {
    if (v == null) {
      setAssignedNull();
    }
    else {
      set(BIGDECIMAL, 0, 0, v);
    }
  }

  public void setString(String v) {
    if (v == null) {
      setAssignedNull();
    }
    else {
      set(STRING, 0, 0, v);
    }
  }

  public void setDate(long millis) {
    set(DATE, millis, 0, null);
  }

  public void setDate(Date v) {
    if (v == null) {
      setAssignedNull();
    }
    else {
      setDate(v.getTime());
    }
  }

  public void setTime(long millis) {
    set(TIME, millis, 0, null);
  }

  public void setTime(Time v) {
    if (v == null) {
      setAssignedNull();
    }
    else {
      setTime(v.getTime());
    }
  }

  public void setTimestamp(long millis) {
    set(TIMESTAMP, millis, 0, null);
    nanos = (int) Math.floorMod(millis, 1000L) * 1000000;
  }

  /** nanos may be the whole nanosecond field or only the part below one millisecond. */
  public void setTimestamp(long millis, int nanos) {
    setTimestamp(millis);
    this.nanos += nanos % 1000000;
  }

  public void setTimestamp(Timestamp v) {
    if (v == null) {
      setAssignedNull();
    }
    else {
      setTimestamp(v.getTime(), v.getNanos());
    }
  }

  public void setInputStream(InputStream v) {
    if (v == null) {
      setAssignedNull();
    }
    else {
      set(INPUTSTREAM, 0, 0, v);
    }
  }

  public void setByteArray(byte[] v, int length) {
    if (v == null) {
      setAssignedNull();
      return;
    }
    set(BYTE_ARRAY, 0, 0, v);
    arrayLength = length;
  }

  public void setObject(Object v) {
    if (v == null) {
      setAssignedNull();
      return;
    }
    set(OBJECT, 0, 0, v);
    setAsObject = true;
  }

  /** Holds an object in its serialized form; getObject reads it back. */
  public void setObject(byte[] serialized, int length) {
    set(OBJECT, 0, 0, serialized);
    arrayLength = length;
  }

  public void setVariant(Variant v) {
    type = v.type;
    longVal = v.longVal;
    nanos = v.nanos;
    doubleVal = v.doubleVal;
    objVal = v.objVal;
    arrayLength = v.arrayLength;
    setAsObject = v.setAsObject;
  }

  /** Sets value, converted from its text form to type. */
  public void setFromString(int type, String value) {
    if (value == null) {
      setAssignedNull();
      return;
    }
    Variant text = new Variant();
    text.setString(value);
    setAs(type, text);
  }

  /** Sets value, converted from a Java object to type. */
  public void setAsObject(Object value, int type) {
    if (value == null) {
      setAssignedNull();
      return;
    }
    Variant source = new Variant();
    if (value instanceof Variant) {
      source.setVariant((Variant) value);
    }
    else if (value instanceof String) {
      source.setString((String) value);
    }
    else if (value instanceof BigDecimal) {
      source.setBigDecimal((BigDecimal) value);
    }
    else if (value instanceof Double || value instanceof Float) {
      source.setDouble(((Number) value).doubleValue());
    }
    else if (value instanceof Number) {
      source.setLong(((Number) value).longValue());
    }
    else if (value instanceof Boolean) {
      source.setBoolean(((Boolean) value).booleanValue());
    }
    else if (value instanceof Timestamp) {
      source.setTimestamp((Timestamp) value);
    }
    else if (value instanceof Time) {
      source.setTime((Time) value);
    }
    else if (value instanceof java.util.Date) {
      source.setDate(((java.util.Date) value).getTime());
    }
    else if (value instanceof InputStream) {
      source.setInputStream((InputStream) value);
    }
    else if (value instanceof byte[]) {
      source.setByteArray((byte[]) value, ((byte[]) value).length);
    }
    else {
      source.setObject(value);
    }
    setAs(type, source);
  }

  public void setAsDate(Variant v) {
    setAs(DATE, v);
  }

  public void setAsTime(Variant v) {
    setAs(TIME, v);
  }

  public void setAsTimestamp(Variant v) {
    setAs(TIMESTAMP, v);
  }

  // converts the value of v into newType and holds it here
  void setAs(int newType, Variant v) {
    if (v.isNull()) {
      setNull(v.type);
      return;
    }
    switch (newType) {
      case BYTE: setByte((byte) v.getAsLong()); break;
      case SHORT: setShort((short) v.getAsLong()); break;
      case INT: setInt((int) v.getAsLong()); break;
      case LONG: setLong(v.getAsLong()); break;
      case FLOAT: setFloat((float) v.getAsDouble()); break;
      case DOUBLE: setDouble(v.getAsDouble()); break;
      case BIGDECIMAL: setBigDecimal(v.getAsBigDecimal()); break;
      case BOOLEAN: setBoolean(v.getAsBoolean()); break;
      case DATE:
        if (v.type == STRING) {
          setDate(Date.valueOf(v.getString().trim()));
        }
        else {
          setDate(v.getAsLong());
        }
        break;
      case TIME:
        if (v.type == STRING) {
          setTime(Time.valueOf(v.getString().trim()));
        }
        else {
          setTime(v.getAsLong());
        }
        break;
      case TIMESTAMP:
        if (v.type == STRING) {
          setTimestamp(Timestamp.valueOf(v.getString().trim()));
        }
        else if (v.type == TIMESTAMP) {
          setVariant(v);
        }
        else {
          setTimestamp(v.getAsLong());
        }
        break;
      case STRING: setString(v.getString()); break;
      case INPUTSTREAM: setInputStream(v.getInputStream()); break;
      case BYTE_ARRAY:
        byte[] bytes = v.getByteArray();
        setByteArray(bytes, v.type == BYTE_ARRAY ? v.arrayLength : bytes.length);
        break;
      case OBJECT: setObject(v.getObject()); break;
      default: setVariant(v);
    }
  }

  private DataSetException cannotConvert(int toType) {
    return new DataSetException(DataSetException.CANNOT_CONVERT,
        "Cannot convert " + typeName(type) + " to " + typeName(toType));
  }

  public long getAsLong() {
    switch (type) {
      case UNASSIGNED_NULL: case ASSIGNED_NULL: return 0;
      case BYTE: case SHORT: case INT: case LONG: case BOOLEAN:
      case DATE: case TIME: case TIMESTAMP: return longVal;
      case FLOAT: case DOUBLE: return (long) doubleVal;
      case BIGDECIMAL: return ((BigDecimal) objVal).longValue();
      case STRING: return new BigDecimal(((String) objVal).trim()).longValue();
      case OBJECT:
        if (getObject() instanceof Number) {
          return ((Number) getObject()).longValue();
        }
    }
    throw cannotConvert(LONG);
  }

  public double getAsDouble() {
    switch (type) {
      case FLOAT: case DOUBLE: return doubleVal;
      case BIGDECIMAL: return ((BigDecimal) objVal).doubleValue();
      case STRING: return Double.parseDouble(((String) objVal).trim());
      case TIMESTAMP: return getAsBigDecimal().doubleValue();
      case OBJECT:
        if (getObject() instanceof Number) {
          return ((Number) getObject()).doubleValue();
        }
    }
    return getAsLong();
  }

  public BigDecimal getAsBigDecimal() {
    switch (type) {
      case BIGDECIMAL: return (BigDecimal) objVal;
      case FLOAT: case DOUBLE: return new BigDecimal(Double.toString(doubleVal));
      case STRING: return new BigDecimal(((String) objVal).trim());
      case TIMESTAMP: return BigDecimal.valueOf(longVal).add(BigDecimal.valueOf(nanos % 1000000, 6));
      case OBJECT:
        if (getObject() instanceof Number) {
          return new BigDecimal(getObject().toString());
        }
    }
    return BigDecimal.valueOf(getAsLong());
  }

  public boolean getAsBoolean() {
    switch (type) {
      case STRING:
        String s = ((String) objVal).trim();
        return s.equalsIgnoreCase("true") || (!s.equalsIgnoreCase("false") && getAsDouble() != 0);
      case FLOAT: case DOUBLE: case BIGDECIMAL: return getAsDouble() != 0;
      case OBJECT:
        if (getObject() instanceof Boolean) {
          return ((Boolean) getObject()).booleanValue();
        }
    }
    return getAsLong() != 0;
  }

  public int getAsInt() {
    return (int) getAsLong();
  }

  public short getAsShort() {
    return (short) getAsLong();
  }

  public float getAsFloat() {
    return (float) getAsDouble();
  }

  public byte getByte() {
    return (byte) getAsLong();
  }

  public short getShort() {
    return getAsShort();
  }

  public int getInt() {
    return getAsInt();
  }

  public long getLong() {
    return getAsLong();
  }

  public float getFloat() {
    return getAsFloat();
  }

  public double getDouble() {
    return getAsDouble();
  }

  public boolean getBoolean() {
    return getAsBoolean();
  }

  public BigDecimal getBigDecimal() {
    return isNull() ? null : getAsBigDecimal();
  }

  public Date getDate() {
    if (isNull()) {
      return null;
    }
    return type == STRING ? Date.valueOf(getString().trim()) : new Date(getAsLong());
  }

  public Time getTime() {
    if (isNull()) {
      return null;
    }
    return type == STRING ? Time.valueOf(getString().trim()) : new Time(getAsLong());
  }

  public Timestamp getTimestamp() {
    if (isNull()) {
      return null;
    }
    if (type == STRING) {
      return Timestamp.valueOf(getString().trim());
    }
    Timestamp t = new Timestamp(getAsLong());
    if (type == TIMESTAMP) {
      t.setNanos(nanos);
    }
    return t;
  }

  public String getString() {
    switch (type) {
      case UNASSIGNED_NULL: case ASSIGNED_NULL: return null;
      case STRING: return (String) objVal;
      case BYTE: case SHORT: case INT: case LONG: return Long.toString(longVal);
      case FLOAT: return Float.toString((float) doubleVal);
      case DOUBLE: return Double.toString(doubleVal);
      case BIGDECIMAL: return objVal.toString();
      case BOOLEAN: return longVal != 0 ? "true" : "false";
      case DATE: return getDate().toString();
      case TIME: return getTime().toString();
      case TIMESTAMP: return getTimestamp().toString();
      case INPUTSTREAM: case BYTE_ARRAY: return new String(getByteArray(), 0, getArrayLength());
      default: return String.valueOf(getObject());
    }
  }

  public int getArrayLength() {
    return type == BYTE_ARRAY || isSerialized() ? arrayLength : getByteArray().length;
  }

  public byte[] getByteArray() {
    switch (type) {
      case UNASSIGNED_NULL: case ASSIGNED_NULL: return null;
      case BYTE_ARRAY: return (byte[]) objVal;
      case STRING: return ((String) objVal).getBytes();
      case OBJECT:
        if (isSerialized()) {
          return (byte[]) objVal;
        }
        break;
      case INPUTSTREAM:
        InputStream in = (InputStream) objVal;
        try {
          if (in.markSupported()) {
            in.mark(Integer.MAX_VALUE);
          }
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buf = new byte[4096];
          for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
          }
          if (in.markSupported()) {
            in.reset();
          }
          return out.toByteArray();
        }
        catch (IOException e) {
          DataSetException.IOException(e);
        }
    }
    throw cannotConvert(BYTE_ARRAY);
  }

  public InputStream getInputStream() {
    if (type == INPUTSTREAM) {
      return (InputStream) objVal;
    }
    if (isNull()) {
      return null;
    }
    byte[] bytes = getByteArray();
    return new ByteArrayInputStream(bytes, 0, getStoreType() == BYTE_ARRAY ? arrayLength : bytes.length);
  }

  /** The value as a Java object; an object held in serialized form is read back first. */
  public Object getObject() {
    switch (type) {
      case UNASSIGNED_NULL: case ASSIGNED_NULL: return null;
      case BYTE: return Byte.valueOf((byte) longVal);
      case SHORT: return Short.valueOf((short) longVal);
      case INT: return Integer.valueOf((int) longVal);
      case LONG: return Long.valueOf(longVal);
      case FLOAT: return Float.valueOf((float) doubleVal);
      case DOUBLE: return Double.valueOf(doubleVal);
      case BOOLEAN: return Boolean.valueOf(longVal != 0);
      case DATE: return getDate();
      case TIME: return getTime();
      case TIMESTAMP: return getTimestamp();
      case OBJECT:
        if (!setAsObject && objVal instanceof byte[]) {
          try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) objVal, 0, arrayLength));
            objVal = in.readObject();
            setAsObject = true;
          }
          catch (IOException e) {
            DataSetException.IOException(e);
          }
          catch (ClassNotFoundException e) {
            DataSetException.throwExceptionChain(e);
          }
        }
        return objVal;
      default: return objVal;
    }
  }

  private boolean isNumeric() {
    return (type >= BYTE && type <= DOUBLE) || type == BIGDECIMAL;
  }

  /** Stores this + addend into sum, in the wider of the two numeric types. */
  public void add(Variant addend, Variant sum) {
    int t = Math.max(type, addend.type);
    if (type == BIGDECIMAL || addend.type == BIGDECIMAL) {
      sum.setBigDecimal(getAsBigDecimal().add(addend.getAsBigDecimal()));
    }
    else if (t == FLOAT) {
      sum.setFloat((float) (getAsDouble() + addend.getAsDouble()));
    }
    else if (t == DOUBLE) {
      sum.setDouble(getAsDouble() + addend.getAsDouble());
    }
    else {
      long r = getAsLong() + addend.getAsLong();
      Variant v = new Variant();
      v.setLong(r);
      sum.setAs(t >= BYTE && t <= LONG ? t : LONG, v);
    }
  }

  /** Orders nulls first, numbers by value, dates by time, the rest by their text. */
  public int compareTo(Variant v) {
    if (isNull() || v.isNull()) {
      return (isNull() ? 0 : 1) - (v.isNull() ? 0 : 1);
    }
    if (isNumeric() && v.isNumeric()) {
      if (type == BIGDECIMAL || v.type == BIGDECIMAL) {
        return getAsBigDecimal().compareTo(v.getAsBigDecimal());
      }
      if (type >= FLOAT || v.type >= FLOAT) {
        return Double.compare(getAsDouble(), v.getAsDouble());
      }
      return Long.compare(getAsLong(), v.getAsLong());
    }
    if (type == v.type) {
      switch (type) {
        case BOOLEAN: case DATE: case TIME: return Long.compare(longVal, v.longVal);
        case TIMESTAMP: return getTimestamp().compareTo(v.getTimestamp());
        case STRING: return ((String) objVal).compareTo((String) v.objVal);
      }
    }
    if (isNumeric() && v.type == STRING) {
      return getAsBigDecimal().compareTo(v.getAsBigDecimal());
    }
    if (type == STRING && v.isNumeric()) {
      return -v.compareTo(this);
    }
    return String.valueOf(getString()).compareTo(String.valueOf(v.getString()));
  }

  public boolean equals(Object o) {
    if (!(o instanceof Variant)) {
      return false;
    }
    Variant v = (Variant) o;
    if (isNull() || v.isNull()) {
      return isNull() && v.isNull();
    }
    if (type != v.type && !(isNumeric() && v.isNumeric())) {
      return false;
    }
    if (type == OBJECT || type == INPUTSTREAM || type == BYTE_ARRAY) {
      return type == BYTE_ARRAY ? java.util.Arrays.equals(getByteArray(), v.getByteArray())
                                : getObject().equals(v.getObject());
    }
    return compareTo(v) == 0;
  }

  public int hashCode() {
    return isNull() ? 0 : isNumeric() ? Double.hashCode(getAsDouble()) : String.valueOf(getString()).hashCode();
  }

  /** The value as text; a null gives an empty string. */
  public String toString() {
    String s = getString();
    return s == null ? "" : s;
  }
}
