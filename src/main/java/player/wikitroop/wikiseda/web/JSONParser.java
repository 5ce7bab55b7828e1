/*
 * Converts server JSON into the app's model objects: songs, albums, artists, ads, playlists, song
 * metadata, subtitles, reviews, follow replies and home-screen slides. Every id is multiplied by
 * 10 and the type ordinal is added, so the same server id maps to different local ids for
 * different kinds of object. parseDbObject dispatches on the "type" field to the single-object
 * parsers. parseAlbum, parsePlaylist and parseSlides reuse parseSong for their nested tracks.
 * Missing fields fall back to the org.json defaults of optString and optLong, and null input
 * generally yields null output.
 */
package player.wikitroop.wikiseda.web;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.memory.Review;
import player.wikitroop.wikiseda.memory.Slide;
import player.wikitroop.wikiseda.memory.SongMeta;
import player.wikitroop.wikiseda.memory.SongSubtitle;
import player.wikitroop.wikiseda.misc.Range;
import player.wikitroop.wikiseda.sql.Ad;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.Artist;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.sql.Playlist;
import player.wikitroop.wikiseda.sql.Song;

public class JSONParser {

    /**
     * Only static helpers are offered, so the constructor is private.
     */
    private JSONParser() {

    }

    /**
     * A null array gives a null list, not an empty one; elements that are not objects or have an
     * unknown type are skipped.
     */
    public static List<DbObject> parseDbObjects(JSONArray jsonArray, boolean alsoSave) {
        List<DbObject> list = new ArrayList<>();

        if (jsonArray == null)
            list = null;
        else
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject json = jsonArray.optJSONObject(i);
                DbObject object = parseDbObject(json);

                if (object != null)
                    list.add(object);
            }

        return list;
    }

    /**
     * Returns null when the JSON is null, has no "type" key, or names a type other than song,
     * album, artist or bannerAds.
     */
    public static DbObject parseDbObject(JSONObject json) {
        DbObject object = null;
        String type, tag = MyApplication.getTag();

        if (json != null && json.has("type")) {
            type = json.optString("type");

            switch (type) {
                case "song":
                    object = parseSong(json);
                    break;
                case "album":
                    object = parseAlbum(json);
                    break;
                case "artist":
                    object = parseArtist(json);
                    break;
                case "bannerAds":
                    object = parseAd(json);
                    break;
                default:
                    Log.e(tag, "json type is invalid");
            }
        }

        return object;
    }

    // ids are made unique across object types by appending the type ordinal as the last digit
    public static Song parseSong(JSONObject json) {
        // Whitespace in the page, mp3 and low-quality mp3 URLs is replaced with %20. The album id
        // is null when the key is absent, while a missing artist_id still gives 0 * 10 + the
        // artist ordinal.
        return (json == null) ? null :
                new Song(json.optLong("id") * 10L + DbObject.TYPE.SONG.ordinal(),
                        json.optString("songname"), json.optString("filename"),
                        json.optString("artist"), json.optString("url").replaceAll("\\s", "%20"),
                        json.optString("mp3").replaceAll("\\s", "%20"), json.optString("mp3_low").replaceAll("\\s", "%20"),
                        json.optString("poster"), json.optString("poster_600x600"),
                        json.optString("time"), json.optString("date"), json.optLong("popularity"),
                        json.optLong("ratecount"), (float)json.optDouble("rateaverage", 0.0), json.optLong("view"),
                        json.optLong("publish_date"), null, null, false,
                        json.optLong("artist_id") * 10L + DbObject.TYPE.ARTIST.ordinal(),
                        (json.has("album_id")) ? json.optLong("album_id") * 10L + DbObject.TYPE.ALBUM.ordinal() : null);
    }

    public static Album parseAlbum(JSONObject json) {
        // An empty JSON object is treated like null and gives no album.
        Album album = (json == null || json.length() == 0) ? null : new Album(json.optLong("id") * 10L + DbObject.TYPE.ALBUM.ordinal(),
                json.optString("album"),
                json.optString("filename"),
                json.optString("artist"),
                json.optString("poster"),
                json.optString("poster_600x600"),
                json.optString("date"),
                json.optLong("trackcount"),
                json.optLong("popularity"),
                json.optLong("ratecount"),
                json.optLong("view"),
                json.optLong("timestamp"),
                null,
                json.optLong("artist_id") * 10L + DbObject.TYPE.ARTIST.ordinal());

        if(album != null){
            JSONArray songsJs = json.optJSONArray("albumtracks");

            if(songsJs != null){
                List<Song> songs = new ArrayList<>();

                // Each element goes to parseSong unchecked, so an element that is not an object
                // adds a null song to the list.
                for(int i = 0; i < songsJs.length(); ++i){
                    JSONObject songJs = songsJs.optJSONObject(i);
                    songs.add(parseSong(songJs));
                }

                album.setAlbum_songs(songs);
            }
        }

        return album;
    }

    public static List<Playlist> parsePlaylist(JSONArray jsonArr){
        List<Playlist> playlists = new ArrayList<>();

        if(jsonArr == null)
            playlists = null;
        else{
            for(int i = 0; i < jsonArr.length(); ++i){
                JSONObject json = jsonArr.optJSONObject(i);

                if(json != null){
                    // The server time is in seconds and is stored in milliseconds, e.g. 1500
                    // becomes 1500000.
                    long timestamp = json.optLong("time") * 1000;
                    Playlist playlist = new Playlist(json.optLong("id") * 10L + DbObject.TYPE.PLAYLIST.ordinal(),
                            json.optString("groupname"), timestamp, null, false, false, true);

                    JSONArray songsJs = json.optJSONArray("tracks");

                    if(songsJs != null){
                        List<Song> songs = new ArrayList<>();

                        for(int j = 0; j < songsJs.length(); ++j) {
                            JSONObject songJs = songsJs.optJSONObject(j);
                            Song song = parseSong(songJs);

                            // Unlike in parseAlbum, tracks that are not objects are dropped here.
                            if(song != null)
                                songs.add(song);
                        }

                        playlist.setSongs(songs);
                    }

                    playlists.add(playlist);
                }
            }
        }

        return playlists;
    }

    public static Artist parseArtist(JSONObject json) {
        // following is true for any non-zero value, and 0 when the key is missing.
        return (json == null) ? null :
                new Artist(json.optLong("id") * 10L + DbObject.TYPE.ARTIST.ordinal(),
                        json.optString("artist"), json.optString("filename"),
                        json.optString("url").replaceAll("\\s", "%20"), json.optString("thumb"), json.optString("poster"),
                        json.optLong("albums"), json.optLong("tracks"), json.optLong("fans"),
                        json.optInt("following") != 0);
    }

    public static Ad parseAd(JSONObject json){
        return (json != null) ? new Ad(json.optLong("id") * 10L + DbObject.TYPE.AD.ordinal(), json.optString("banner"), json.optString("url")) : null;
    }

    public static SongMeta parseSongMeta(JSONObject json) {
        SongMeta meta;

        if (json == null)
            meta = null;
        else {
            JSONObject info = json.optJSONObject("info");
            JSONObject summary = json.optJSONObject("summary");
            // Both the "info" and "summary" objects must be present; otherwise no metadata is
            // produced, even if "lyric" exists.
            meta = (info == null || summary == null) ? null : new SongMeta(json.optString("lyric"), info.optLong("dlcount"), info.optLong("view"), info.optString("descrip"),
                    info.optString("tags"), summary.optString("size"), summary.optString("dateadded"),
                    summary.optString("format"), summary.optLong("permission"), summary.optInt("rate"));
        }

        return meta;
    }

    public static SongSubtitle parseSubtitle(JSONObject json) {
        SongSubtitle subtitle;

        if (json == null)
            subtitle = null;
        else {
            // LinkedHashMap keeps the entries in the order the server sent them.
            LinkedHashMap<Range<Long>, String> subtitles = new LinkedHashMap<>();
            // The subtitle array arrives as a JSON string inside the object, so it is parsed a
            // second time here.
            String srtstr = json.optString("lyricsrt");
            JSONArray srts = null;

            try {
                srts = new JSONArray(srtstr);
            } catch (JSONException e) {
                // A missing or malformed string leaves srts null, which still yields a
                // SongSubtitle with an empty map.
                e.printStackTrace();
            }

            if (srts != null) {
                for (int i = 0; i < srts.length(); ++i) {
                    JSONObject srt = srts.optJSONObject(i);

                    if(srt != null) {
                        // Times arrive as seconds, possibly fractional, and are cut to whole
                        // milliseconds, e.g. 12.5 becomes 12500.
                        long start = (long) (srt.optDouble("start") * 1000);
                        long end = (long) (srt.optDouble("end") * 1000);

                        try {
                            Range<Long> range = new Range<Long>(start, end);
                            String content = srt.optString("value");
                            subtitles.put(range, content);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            subtitle = new SongSubtitle(subtitles);
        }

        return subtitle;
    }

    public static String parseFollowRequest(JSONObject json){
        String s;

        if(json == null)
            s = null;
        else{
            String msg = json.optString("msg"), error = json.optString("error");

            // When msg equals "success" the "following" value is returned; for any other or
            // missing msg, the "error" text is returned, which is "" if absent.
            s = json.optString("following");

            if(TextUtils.isEmpty(msg) || !msg.equals("success"))
                s = error;
        }

        return s;
    }

    public static Review parseReview(JSONObject json){
        Review review = null;

        if(json != null)
            review = new Review(json.optString("username"), json.optString("cover"),
                    json.optString("text"), json.optString("time"), json.optInt("rate"));

        return review;
    }

    public static List<Slide> parseSlides(JSONArray jsonArr){
        List<Slide> slides = new ArrayList<>();

        // An empty array also gives null rather than an empty list.
        if(jsonArr == null || jsonArr.length() == 0)
            slides = null;
        else{
            for(int i = 0; i < jsonArr.length(); ++i){
                JSONObject json = jsonArr.optJSONObject(i);

                // The entry needs "type" and "poster" keys, while the slide image is read from
                // "poster_slide".
                if(json != null && json.has("type") && json.has("poster")){
                    Slide slide = new Slide(json.optString("poster_slide"), null);
                    String type = json.optString("type");

                    switch (type) {
                        case "songslide":
                            slide.setData(parseSong(json));
                            break;
                        case "albumslide":
                            slide.setData(parseAlbum(json));
                            break;
                        default:
                            Log.e(MyApplication.getTag(), "json type is invalid");
                            // continue skips slides.add, so slides of an unknown type never enter
                            // the list.
                            continue;
                    }

                    slides.add(slide);
                }
            }
        }

        return slides;
    }
}
