package com.borland.datastore;

/**
 * Link from a DataHolder to the store it was opened from.
 */
class StoreLink {
}
