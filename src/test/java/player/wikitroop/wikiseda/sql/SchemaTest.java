/*
 * Saves entities through the app's DAO layer under Robolectric and reads them back, checking
 * album-song links, a join query, playlist links and the player queue. Each test first drops
 * DBHelper's singleton. clearSession empties the DAO session's cache before loads, so loads read
 * stored rows instead of handing back the objects just saved.
 */
package player.wikitroop.wikiseda.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    @Before
    public void newDatabase() throws Exception {
        // Nulls the private static field by reflection, so the next getInstance call builds a new
        // helper instead of reusing the one from an earlier test.
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void clearSession() {
        ((DaoSession) DBHelper.getInstance().getSongTable().getSession()).clear();
    }

    /**
     * Only the id and album id vary; every other field is fixed, and the join query below expects
     * these songs to count as played.
     */
    private static Song song(long id, Long albumId) {
        return new Song(id, "Song " + id, null, "Artist", "url", "high", "low", "poster", "big", "3:00",
                "2017-01-01", 1L, 2L, 4.5f, 3L, 4L, null, 5L, false, 1000L, albumId);
    }

    private static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song s : songs)
            ids.add(s.getId());
        return ids;
    }

    @Test
    public void albumSongsArtistAndAd() {
        Album album = new Album(1001L, "Album", null, "Artist", "poster", "big", "2017-01-01", 2L, 5L, 6L, 7L, 8L,
                null, 1000L);
        // Two songs hang under album 1001; the third, saved on its own, belongs to no album.
        album.setAlbum_songs(Arrays.asList(song(2002L, 1001L), song(2012L, 1001L)));
        album.save();
        song(2022L, null).save();
        new Artist(1000L, "Artist", null, "url", "thumb", "poster", 1L, 2L, 3L, true).save();
        new Ad(null, "banner", "link").save();
        clearSession();

        Album loaded = DBHelper.getInstance().getAlbumTable().load(1001L);
        assertEquals("Artist", loaded.getArtist_name());
        assertEquals(Long.valueOf(8L), loaded.getTimestamp());
        assertEquals(Arrays.asList(2002L, 2012L), ids(loaded.getAlbum_songs()));
        assertEquals(4.5f, loaded.getAlbum_songs().get(0).getRating(), 0f);
        // Keeps albums that have a song with a last-played time. distinct is needed because both
        // songs of album 1001 match, which would otherwise list the album twice.
        QueryBuilder<Album> played = DBHelper.getInstance().getAlbumTable().queryBuilder().distinct();
        played.join(Song.class, SongDao.Properties.AlbumId).where(SongDao.Properties.Lastplayedtime.isNotNull());
        assertEquals(Arrays.asList(loaded), played.list());
        assertTrue(DBHelper.getInstance().getArtistTable().load(1000L).getFollowing());
        assertEquals("link", DBHelper.getInstance().getAdTable().loadAll().get(0).getUrl());
    }

    @Test
    public void playlistLinks() {
        Playlist playlist = new Playlist(null, "Mine", null, null, false, true, false);
        playlist.save();
        playlist.addSongToDB(song(3002L, null));
        playlist.addSongToDB(song(3012L, null));
        // Adds 3002 a second time; the check below expects it to be listed once.
        playlist.addSongToDB(song(3002L, null));
        clearSession();

        Playlist loaded = DBHelper.getInstance().getPlaylistTable().load(playlist.getId());
        assertEquals(Arrays.asList(3002L, 3012L), ids(loaded.getSongs()));
        Song song = DBHelper.getInstance().getSongTable().load(3012L);
        assertEquals((long) playlist.getId(), song.getPlaylistsLink().get(0).getPlaylistId());

        loaded.deleteSong(3002L);
        // Drops the cached song list so getSongs reads the links again after the delete.
        loaded.resetSongs();
        assertEquals(Arrays.asList(3012L), ids(loaded.getSongs()));
    }

    @Test
    public void playerSongs() {
        Playerlist player = new Playerlist(1L, 0, 0, -1L, false);
        DBHelper.getInstance().getPlayerTable().insertOrReplace(player);
        player.setSongs(Arrays.asList(song(4002L, null), song(4012L, null)));
        Song added = song(4022L, null);
        added.save();
        // Inserts at position 1, between the two songs set above, giving 4002, 4022, 4012.
        player.addSong(added, 1);
        clearSession();

        Playerlist loaded = DBHelper.getInstance().getPlayerTable().load(1L);
        assertEquals(Arrays.asList(4002L, 4022L, 4012L), ids(loaded.getSongs()));
        assertEquals(3, loaded.getPlayer_songs().size());
        assertEquals(3, loaded.getShuffledSongs().size());
        // Reloading after clearing the session shows that changeTo stored the new index, not just
        // set it on this object.
        loaded.changeTo(2);
        clearSession();
        assertEquals(Integer.valueOf(2), DBHelper.getInstance().getPlayerTable().load(1L).getPlayingindex());
    }
}
