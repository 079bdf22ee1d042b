/*
 * Stores a blob stream's bytes as rows of a block table keyed by an int block offset, each row
 * holding up to super.position bytes. FileStream objects opened on the stream sit in a singly
 * linked list headed by streams. writeBlob and selectBlob locate or append blocks for them, while
 * lock events arriving through onLock or revalidate save, restore or close their positions. When
 * the last stream is released, the view detaches from its owner and resets its position.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

import java.io.IOException;
import java.util.Vector;

/**
Table of fixed-size blocks that holds the data of a blob stream.
It keeps a chain of the FileStream instances opened on it and
writes and reads their data block by block.
*/

class StreamIndexView extends ColumnWriter {
    private static final int ALIGNMENT = 1;
    static final int DEFAULT_MODE = 1;
    private static final int FLAG_NONE = 0;
    /**
     * Head of the FileStream list, linked through next; linkStream pushes new streams at the
     * front.
     */
    private FileStream streams;
    RowLock owner3;
    /**
     * Offset of the block last selected; -1 makes selectBlob look the block up again.
     */
    int currentBlobId = -1;
    /**
     * Total stream length in bytes. A stream's position is segmentSize minus its remaining bytes,
     * and writeBlob can only extend it.
     */
    int segmentSize;

    final void setSegmentSize(int segmentSize) {
        this.segmentSize = segmentSize;
        rowSet.markDirty();
    }

    /**
     * Matches when the event's openCount equals rowSet's ownId, then fills the event with rowSet
     * and the stream of the event's connection, which may be null.
     */
    final boolean matches(Event signal) {
        if (rowSet != null && rowSet.ownId == signal.openCount) {
            signal.node = rowSet;
            signal.file = findStream(signal.connection);
            return true;
        }
        return false;
    }

    final FileStream findStream(DataStoreConnection source) {
        FileStream chain = streams;
        while (chain != null && chain.connection != source) {
            chain = chain.next;
        }
        return chain;
    }

    /**
     * Saves each selected stream's position as segmentSize minus available(). With input null
     * every stream is saved, otherwise only the caller's, and this view is added to input once and
     * only if something was saved.
     */
    final void collectStreams(DataStoreConnection caller, Vector input) {
        FileStream stream = streams;
        boolean operation = false;
        try {
            while (stream != null) {
                if (stream.connection == caller || input == null) {
                    stream.savedPosition = segmentSize - stream.available();
                    stream = stream.next;
                    operation = true;
                } else {
                    stream = stream.next;
                }

            }
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
        if (operation && input != null && !input.contains(this)) {
            input.addElement(this);
        }
    }

    /**
     * Reattaches to the owner and seeks every stream to its saved position, clamped to one before
     * rowSet.sequenceId. With sequenceId 100, a saved 150 seeks to 99 while a saved 40 seeks to
     * 40. currentBlobId is cleared so the next selectBlob searches again.
     */
    private final void repositionStreams() {
        try {
            if (super.owner != null) {
                super.owner.attach(lockSet, this);
                FileStream entry = streams;
                currentBlobId = -1;
                while (entry != null) {
                    if (entry.savedPosition > rowSet.sequenceId) {
                        entry.seek(rowSet.sequenceId - 1);
                    } else {
                        entry.seek(entry.savedPosition);
                    }
                    entry = entry.next;
                }
            }
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
    }

    /**
     * With an owner present, streams are restored if the lock table still shows the 8192 lock on
     * this table for rowSet's ownId; otherwise all of them are closed.
     */
    final void revalidate() {
        if (super.owner != null) {
            if (rowSet.manager.lockTable.holdsLock(
                    super.tableName, 8192, rowSet.ownId)) {
                repositionStreams();
            } else {
                closeStreams(null);
            }
        }
    }

    /**
     * Mode 2 saves every position, and mode 1 sets sequenceId to segmentSize and forwards the
     * event. Modes 3 and 4 act like revalidate but forward the event before restoring; other modes
     * are ignored.
     */
    void onLock(DataStoreConnection caller, int mode) {
        switch (mode) {
            case 2:
                collectStreams(caller, null);
                break;
            case 1:
                rowSet.sequenceId = segmentSize;
                rowSet.handleEvent(mode);
                break;
            case 3:
            case 4:
                if (rowSet.manager.lockTable.holdsLock(super.tableName, 8192,
                        rowSet.ownId)) {
                    rowSet.handleEvent(mode);
                    repositionStreams();
                } else {
                    closeStreams(null);
                }
                break;
            default:
        }
    }

    private final synchronized void resetPosition() {
        if (rowSet != null) {
            rowSet.sequenceId = segmentSize;
        }
        currentBlobId = -1;
        super.close(true);
    }

    /**
     * A null caller closes every stream; otherwise only that connection's streams are closed.
     */
    synchronized void closeStreams(DataStoreConnection caller) {
        FileStream st = streams;
        try {
            while (st != null) {
                if (caller == null || st.connection == caller) {
                    st.close();
                }
                st = st.next;
            }
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
    }

    /**
     * Only removing the last stream detaches from the owner, resets the position and clears
     * owner3.
     */
    final synchronized void releaseStream(DataStoreConnection caller, FileStream input) {
        unlinkStream(input);
        if (streams != null) {
            return;
        }
        if (super.owner != null) {
            super.owner.detach(caller, super.tableName);
        }
        resetPosition();
        owner3 = null;
    }

    /**
     * When obj is the head, prev and ptr are the same node, so the removed node's next is
     * rewritten before the head moves on. A stream not in the list is ignored.
     */
    private final void unlinkStream(FileStream obj) {
        FileStream ptr = streams;
        FileStream prev = streams;
        while (ptr != null) {
            if (ptr == obj) {
                prev.next = ptr.next;
                if (ptr == streams) {
                    streams = ptr.next;
                }
                return;
            } else {
                prev = ptr;
                ptr = ptr.next;
            }
        }
    }

    final void linkStream(FileStream current) {
        if (streams != null) {
            current.next = streams;
        }
        streams = current;
    }

    /**
     * Writes count bytes at the stream's position seqId, block by block. offset is the block index
     * seqId / super.position, so with 4000-byte blocks a seqId of 9000 starts in block 2 at byte
     * 1000. Existing blocks are filled in place with logging, and once seekBlock fails that block
     * and every later one are appended as new rows by writeChunk.
     */
    final synchronized void writeBlob(FileStream stream, byte[] source, int current, int count) throws IOException,
            DataSetException {
        if (!super.loaded) {
            ensureOpen();
        }
        int p;
        int end = current + count;
        boolean layout = false;
        int length = count;
        boolean positioned = true;
        int seqId = segmentSize - stream.remainingBytes();
        int offset = seqId / super.position;
        rowSet.beginModify();
        while (end > current) {
            // positioned is true only on the first pass, and layout stays true once any block has
            // been appended.
            if (!layout && stream.seekBlock(offset, seqId % super.position, positioned)) {
                rowSet.markModified();
                // p is the room left in the current page, capped at the bytes still to write.
                p = ((BlobStream) stream).pageLength - (stream.readPos - ((BlobStream) stream).pageStart);
                if (p > length) {
                    p = length;
                }
                if (((DataStoreCursor) rowSet).owner != null) {
                    LogCursor log = ((DataStoreCursor) rowSet).owner.table;
                    // Unless the write starts at the current end, the bytes already present are
                    // logged as cleared before the new bytes are logged. Under autoCommit each
                    // entry is followed by a file-write entry.
                    if (seqId != segmentSize) {
                        log.logClearBytes(rowSet.pageBuffer.block,
                                stream.readPos + 1, p);
                        if (log.autoCommit) {
                            log.logFileWrite(rowSet.ownId, seqId, segmentSize);
                        }
                    }
                    log.logSetBytes(rowSet.pageBuffer.block, stream.readPos + 1, p);
                    if (log.autoCommit) {
                        log.logFileWrite(rowSet.ownId, seqId, segmentSize);
                    }
                }
                // Page bytes start one past readPos, the same offset used in the log entries.
                System.arraycopy(source, current, stream.pageBuffer, stream.readPos + 1, p);
                stream.readPos += p;
                if (stream.readPos > stream.pageEnd) {
                    stream.pageEnd = stream.readPos;
                }
            } else {
                p = super.position > length ? length : super.position;
                // The modify bracket is closed around the insert and reopened after it.
                rowSet.reset();
                writeChunk(stream, offset, source, current, p);
                rowSet.beginModify();
                layout = true;
            }
            positioned = false;
            current += p;
            length -= p;
            offset++;
        }
        rowSet.reset();
        // A write inside existing data leaves segmentSize unchanged; only a write past the end
        // grows it.
        int newSize = seqId + count;
        if (newSize > segmentSize) {
            segmentSize = newSize;
        }
        if (layout) {
            stream.seek(newSize);
            if (stream.remainingBytes() != 0) {
                stream.seek(newSize);
                stream.remainingBytes();
            }
        }
    }

    /**
     * Inserts one block row keyed by offset, holding up to super.position bytes, and records
     * offset as the stream's page index.
     */
    private final void writeChunk(FileStream stream, int offset, byte[] source, int off, int length) {
        rowVariants[0].setInt(offset);
        lastBlock.writeVariants(rowVariants, 0, 1);
        lastBlock.appendBytes(source, off, length, super.position);
        rowSet.beginInsert(lastBlock, true);
        ((BlobStream) stream).pageIndex = offset;
    }

    final synchronized boolean selectBlob(FileStream input, int offset) {
        if (!super.loaded) {
            ensureOpen();
        }
        // The lookup is skipped only when the offset is the current block and the stream's
        // non-negative rowId matches the page buffer row. Any findInView result other than 513
        // returns false and leaves the stream untouched.
        if (offset != currentBlobId || rowSet.pageBuffer.rowId != ((BlobStream) input).rowId ||
                ((BlobStream) input).rowId < 0) {
            rowVariants[0].setInt(offset);
            firstBlock.writeVariants(rowVariants, 0, 1);
            if (rowSet.findInView(firstBlock) != 513) {
                return false;
            }
        }
        // Binds the block's data to the stream and records generation, row and offset, so a
        // repeated call for the same block avoids the lookup.
        firstBlock.writeBlob(1, input, offset);
        input.generation = rowSet.generation;
        ((BlobStream) input).rowId = rowSet.pageBuffer.rowId;
        ((BlobStream) input).pageIndex = offset;
        currentBlobId = offset;
        return true;
    }

    /**
     * allocates the key and data variants used for block lookups
     */
    void bindOwner(TableOwner owner) {
        // Slot 0 carries the block offset that writeChunk and selectBlob write as the key.
        rowVariants = new RowVariant[2];
        rowVariants[0] = new RowVariant(4);
        rowVariants[1] = new RowVariant();
    }

    /**
     * Builds the properties of a stream table: an int key column and
     * one data column that fills the rest of a block.
     */
    static final StreamProperties createProperties(TableOwner container, int sourceFlags, String name,
                                                   int protection, int persistence, int packing, int spare) {
        // Forces flag 8 on. The data column gets whatever the usable block size leaves after the
        // fixed-size columns before it, which here is only the int key.
        int flags = sourceFlags | 8;
        StreamProperties cfg = new StreamProperties(container, name, 8192,
                flags, protection, 0, null, -1, persistence, packing, null, 0L, 0);
        BlobCodec[] fields = new BlobCodec[2];
        fields[0] = new IntColumn();
        int dataLength = DataStore.usableBlockSize(container.getBlockSize(), true);
        int i = -1;
        while (++i < fields.length - 1) {
            dataLength -= fields[i].fixedSize();
        }
        BlockInfo block = new BlockInfo(dataLength);
        fields[1] = block;
        cfg.columns = fields;
        cfg.fixedColumnCount = 1;
        cfg.dataLength = dataLength;
        // blockSize is taken from spare, and the constructor uses it as the initial segmentSize.
        cfg.blockSize = spare;
        return cfg;
    }

    StreamIndexView(StreamProperties properties, ContextHolder target) {
        super(properties, target);
        segmentSize = properties.blockSize;
    }
}
