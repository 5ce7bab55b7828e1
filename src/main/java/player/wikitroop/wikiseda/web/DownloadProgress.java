/*
 * Percent progress and cancel for one running download.
 */
package player.wikitroop.wikiseda.web;

public interface DownloadProgress
{
	public int getProgress();
	
	public boolean cancel(boolean cancelNotification);
}
