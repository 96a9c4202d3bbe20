/*
 * Background loop for GameController. While a worker is registered it waits on the shared lock;
 * after each wake-up it processes the pending value and resets it to -1.
 */
package unnamed;

final class QueueWorker implements Runnable {
    public final void run() {
        while(null != GameController.getWorker()) {
            synchronized(GameController.getLock()) {
                try {
                    GameController.getLock().wait();
                    int value = GameController.pendingValue();
                    GameController.processPending(value);
                    GameController.setPending(-1);
                } catch(Exception ex) {
                }
            }
        }
    }
}
