/*
 * Row tying a song to a player by their ids, with an index and a shuffleindex; getSong turns
 * songId into the Song itself.
 */
package player.wikitroop.wikiseda.sql;

/**
 * Entity mapped to table "PLAYER_SONG".
 */
public class PlayerSong {

    private Long id;
    /**
     * Uses Integer rather than int, so a row can leave index or shuffleindex unset.
     */
    private Integer index;
    private Integer shuffleindex;
    private Long playerId;
    private Long songId;

    public PlayerSong(Long id, Integer index, Integer shuffleindex, Long playerId, Long songId) {
        this.id = id;
        this.index = index;
        this.shuffleindex = shuffleindex;
        this.playerId = playerId;
        this.songId = songId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getShuffleindex() {
        return shuffleindex;
    }

    public void setShuffleindex(Integer shuffleindex) {
        this.shuffleindex = shuffleindex;
    }

    public Long getPlayerId() {
        return playerId;
    }

    public void setPlayerId(Long playerId) {
        this.playerId = playerId;
    }

    public Long getSongId() {
        return songId;
    }

    public void setSongId(Long songId) {
        this.songId = songId;
    }

    /**
     * Looks the song up by primary key through the song table on every call, with nothing cached,
     * so the result reflects the database at that moment.
     */
    public Song getSong() {
        return DBHelper.getInstance().getSongTable().load(songId);
    }
}
