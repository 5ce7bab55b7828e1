/*
 * Base for stored entities that derives a server id from the local id and compares objects by
 * class and id.
 */
package player.wikitroop.wikiseda.sql;

public abstract class DbObject
{
    public enum TYPE
    {
     SONG,ALBUM,ARTIST,PLAYLIST, AD
    }
    public abstract void save();
    public abstract Long getId();

    public Long getServerId() {
        // Integer division: a local id of 123 gives a server id of 12; a null id fails when
        // unboxed.
        return getId()/10;
    }

    public static Long getServerId(Long id) {
        return id/10;
    }

    public Long getLastplayedtime() {
        return 0L;
    }

    public Long getTimestamp() {
        return 0L;
    }

    /**
     * Two objects are equal only when they have exactly the same runtime class and equal ids.
     */
    public boolean equals(Object in) {
        if(in != null && in.getClass().equals(this.getClass())) {
            return this.getId().equals(((DbObject) in).getId());
        } else {
            return false;
         }
    }

}
