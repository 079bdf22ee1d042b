package com.borland.product;

/**
 * Holds the properties recorded for a given productId.
 */
public class Product extends PropertyBag {

  private int id;

  public int getId() {
    return this.id;
  }

  /**
   * The id is fixed here, and stores index products by it.
   */
  public Product(int id) {
    this.id = id;
  }
}
