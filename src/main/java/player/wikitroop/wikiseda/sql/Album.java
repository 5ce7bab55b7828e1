/*
 * Album row from the ALBUM table together with its songs, which live in the song table keyed by
 * album id. Each scalar field maps one to one onto an AlbumDao column. The song list is not a
 * column: it is loaded on first request and cached in the object. save() writes the album row and
 * then, only if the song list was loaded or set, every song in it.
 */
package player.wikitroop.wikiseda.sql;

import java.util.List;

/**
 * Entity mapped to table "ALBUM".
 */
public class Album extends DbObject {

    private Long id;
    private String name;
    private String file_name;
    private String artist_name;
    private String poster;
    private String poster_big;
    private String date;
    private Long trackcount;
    private Long popularity;
    private Long rate_count;
    private Long view;
    private Long timestamp;
    private Long lastplayedtime;
    private Long artistId;

    /**
     * Null until getAlbum_songs queries it or setAlbum_songs assigns it; save() treats null as no
     * songs to write.
     */
    private List<Song> album_songs;

    public Album(Long id, String name, String file_name, String artist_name, String poster,
            String poster_big, String date, Long trackcount, Long popularity, Long rate_count,
            Long view, Long timestamp, Long lastplayedtime, Long artistId) {
        this.id = id;
        this.name = name;
        this.file_name = file_name;
        this.artist_name = artist_name;
        this.poster = poster;
        this.poster_big = poster_big;
        this.date = date;
        this.trackcount = trackcount;
        this.popularity = popularity;
        this.rate_count = rate_count;
        this.view = view;
        this.timestamp = timestamp;
        this.lastplayedtime = lastplayedtime;
        this.artistId = artistId;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getPoster_big() {
        return poster_big;
    }

    public void setPoster_big(String poster_big) {
        this.poster_big = poster_big;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Long getTrackcount() {
        return trackcount;
    }

    public void setTrackcount(Long trackcount) {
        this.trackcount = trackcount;
    }

    public Long getPopularity() {
        return popularity;
    }

    public void setPopularity(Long popularity) {
        this.popularity = popularity;
    }

    public Long getRate_count() {
        return rate_count;
    }

    public void setRate_count(Long rate_count) {
        this.rate_count = rate_count;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long view) {
        this.view = view;
    }

    /**
     * Timestamp and lastplayedtime override DbObject getters, so code typed to DbObject can read
     * them from an album.
     */
    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Long getLastplayedtime() {
        return lastplayedtime;
    }

    public void setLastplayedtime(Long lastplayedtime) {
        this.lastplayedtime = lastplayedtime;
    }

    public Long getArtistId() {
        return artistId;
    }

    public void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    /**
     * Picks poster_big when big is true and poster otherwise; either may be null.
     */
    public String getPoster(boolean big) {
        return big ? getPoster_big() : getPoster();
    }

    public List<Song> getAlbum_songs() {
        // The query runs once. Later calls return the cached list even if the song table has
        // changed since, until setAlbum_songs replaces it.
        if (album_songs == null)
            album_songs = DBHelper.getInstance().getSongTable().queryBuilder()
                    .where(SongDao.Properties.AlbumId.eq(id)).list();
        return album_songs;
    }

    public void setAlbum_songs(List<Song> album_songs) {
        this.album_songs = album_songs;
    }

    @Override
    public void save() {
        // The album row is written first, and its songs then go through Song.saveAll. An album
        // whose songs were never loaded or set leaves the existing song rows as they are.
        DBHelper.getInstance().getAlbumTable().insertOrReplace(this);
        if (album_songs != null)
            Song.saveAll(album_songs);
    }
}
