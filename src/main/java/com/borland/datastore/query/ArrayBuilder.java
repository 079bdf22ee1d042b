/*
 * Collects strings or booleans into growable arrays and copies them out trimmed to the number
 * added. Storage starts at 5 slots and doubles when full, e.g. the sixth add grows 5 to 10. Both
 * add methods advance the one shared count, so a builder should be filled with one kind only.
 */
package com.borland.datastore.query;

class ArrayBuilder {
    String[] strings;
    boolean[] flags;
    int count;
    final void add(String s) {
        if (strings == null) strings = new String[5];
        else if (strings.length == count) {
            String[] newArray = new String[count*2];
            System.arraycopy(strings,0,newArray,0,count);
            strings = newArray;
        }
        strings[count++] = s;
    }
    final String[] toStringArray() {
        String[] a = new String[count];
        // With nothing added, an empty array is returned.
        if (strings !=null)
            System.arraycopy(strings,0,a,0,count);
        return a;
    }
    final void add(boolean s) {
        if (flags == null) flags = new boolean[5];
        else if (flags.length == count) {
            boolean[] newArray = new boolean[count*2];
            System.arraycopy(flags,0,newArray,0,count);
            flags = newArray;
        }
        flags[count++] = s;
    }
    final boolean[] toBooleanArray() {
        boolean[] a = new boolean[count];
        if (flags !=null)
            System.arraycopy(flags,0,a,0,count);
        return a;
    }

    final int size() { return count; }

}
