package com.borland.datastore;

/*
Thread named "JdsShutdown" that releases the given BlockCache. With
restart set it hands the release to a second such thread and waits
for it at most five seconds.
*/
class ShutdownThread extends Thread {
    boolean restart;
    BlockCache server;

    public final void run() {
        if (server != null) {
            try {
                // With restart set, the release runs on a second thread. join(5000) returns after
                // five seconds even if that release is still running.
                if (restart) {
                    Thread associate = new ShutdownThread(server, false);
                    associate.start();
                    associate.join(5000);
                } else {
                    server.release();
                }
            } catch (Exception e) {}
        }
    }

    ShutdownThread(BlockCache server, boolean restart) {
        super("JdsShutdown");
        this.server = server;
        this.restart = restart;
    }
}
