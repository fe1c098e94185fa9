package com.qualanor.airbuddy.airplay;

import android.os.AsyncTask;

public class ItemUpdateTask extends AsyncTask {
    final AirPlayManager owner;

    public ItemUpdateTask(AirPlayManager b) {
        this.owner = b;
    }

    /**
     * Only items[0] is processed, and an empty array throws. Holding owner.lock lets only one item
     * at a time be prepared and processed.
     */
    protected MediaItem processItems(MediaItem... items) {
        Integer result;
        synchronized (owner.lock) {
            MediaItem session = items[0];
            owner.prepareItem(session);
            result = session.status;
            // A nonzero status left by prepareItem skips processing and counts as a failure.
            if (result == 0) {
                try {
                    result = owner.processItem(session);
                } catch (Exception e) {
                    // Any exception from processItem is recorded as status -1.
                    result = -1;
                }
            }
            session.status = result;
            if (result != 0) {
                // A failed item with code 12 also deactivates the owner.
                if (session.code == 12)
                    owner.setActive(false);
                owner.onItemFailed();
            }
        }

        return items[0];

    }

    /**
     * Runs on the UI thread for both successful and failed items.
     */
    protected void publishItem(MediaItem item) {
        owner.onItemDone(item);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return processItems((MediaItem[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        publishItem((MediaItem) result);
    }

}
