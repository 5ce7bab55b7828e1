/*
 * Callbacks for a tab's loading start and end, load failure or end of data, and item insertions,
 * updates, restarts and removals given by index and count.
 */
package player.wikitroop.wikiseda.misc;

public interface OnTabItemListener {
    void onLoadingStarted();

    void onLoadingFinished();

    void onNoMoreToLoad();

    void onItemsAdded(int index, int count);

    void onItemAdded(int index);

    void onItemsUpdated(int index, int count);

    void onItemUpdated(int index);

    void onItemsRestarted();

    void onItemRemoved(int index);

    void onFailedToLoad();
}
