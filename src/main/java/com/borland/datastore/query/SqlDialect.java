/*
 * Declares the identifier validation, alternative keyword tables and identifier quoting styles
 * that make up an SQL dialect.
 */
package com.borland.datastore.query;

public interface SqlDialect {
  boolean isValidIdentifier(String s);

  String[][] getAlternativeKeywords();

  int getQuotedIdentifierStyle();

  int getIdentifierStyle();
}
