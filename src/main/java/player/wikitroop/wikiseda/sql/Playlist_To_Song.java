/*
 * Holds one link tying a playlist to a song by id, one row of PLAYLIST_TO_SONG. It reaches the
 * database through DBHelper.getInstance(): getSong loads the song by songId, save inserts this
 * link and delete removes it.
 */
package player.wikitroop.wikiseda.sql;

/**
 * Entity mapped to table "PLAYLIST_TO_SONG".
 */
public class Playlist_To_Song {

    private Long id;
    /**
     * Primitive longs, so a link made with the empty constructor holds 0 for both ids until set.
     */
    private long playlistId;
    private long songId;

    public Playlist_To_Song() {
    }

    public Playlist_To_Song(Long id, long playlistId, long songId) {
        this.id = id;
        this.playlistId = playlistId;
        this.songId = songId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public Long getSongId() {
        return songId;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public void setPlaylist(Playlist playlist) {
        playlistId = playlist.getId();
    }

    public Song getSong() {
        return DBHelper.getInstance().getSongTable().load(songId);
    }

    public void setSong(Song song) {
        songId = song.getId();
    }

    public void save() {
        DBHelper.getInstance().getPSRelTable().insert(this);
    }

    public void delete() {
        DBHelper.getInstance().getPSRelTable().delete(this);
    }
}
