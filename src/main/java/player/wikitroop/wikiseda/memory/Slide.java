/*
 * Pairs a poster string with the DbObject it shows; the poster is fixed at construction, while
 * setData can swap the data.
 */
package player.wikitroop.wikiseda.memory;

import player.wikitroop.wikiseda.sql.DbObject;

public class Slide {
    private String poster;
    private DbObject data;

    public Slide(String poster, DbObject data) {
        this.poster = poster;
        this.data = data;
    }

    public String getPoster() {
        return poster;
    }

    public DbObject getData() {
        return data;
    }

    public void setData(DbObject data) {
        this.data = data;
    }
}
