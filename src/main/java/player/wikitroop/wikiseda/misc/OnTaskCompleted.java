/*
 * Single callback that receives a finished task's result, typed by T.
 */
package player.wikitroop.wikiseda.misc;

public interface OnTaskCompleted<T> {
    void onTaskCompleted(T result);
}
