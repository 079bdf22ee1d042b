package com.borland.datastore;

/**
Linked list node that pairs a cached page with its data.
*/
class StorageNode {
    /**
     * Nodes form a singly linked list through next, and null ends it.
     */
    StorageNode next;
    CachedStore page;
    byte[] data;
    LockRequest buffer;
    int usedCount;
    int flags;
    int key;
}
