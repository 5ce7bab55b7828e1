/*
 * Artist row of the local database that also moves between components as a Parcelable and can ask
 * the music service to follow or unfollow it. Every field is a nullable wrapper, so missing values
 * stay null through the database and the parcel. save writes through DBHelper's artist table;
 * followToggle sends the opposite of the current state and updates following from the service's
 * reply; writeToParcel and the Parcel constructor must keep the same field order.
 */
package player.wikitroop.wikiseda.sql;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import player.wikitroop.wikiseda.account.backend.UserInfo;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.web.AsyncRequestObject;
import player.wikitroop.wikiseda.web.JSONParser;

/**
 * Entity mapped to table "ARTIST".
 */
public class Artist extends DbObject implements Parcelable {

    private Long id;
    private String name;
    private String file_name;
    private String url;
    private String avatar;
    private String poster;
    private Long albums;
    private Long tracks;
    private Long fans;
    /**
     * Null when unknown; followToggle treats null like false.
     */
    private Boolean following;

    public Artist(Long id, String name, String file_name, String url, String avatar, String poster,
            Long albums, Long tracks, Long fans, Boolean following) {
        this.id = id;
        this.name = name;
        this.file_name = file_name;
        this.url = url;
        this.avatar = avatar;
        this.poster = poster;
        this.albums = albums;
        this.tracks = tracks;
        this.fans = fans;
        this.following = following;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public Long getAlbums() {
        return albums;
    }

    public void setAlbums(Long albums) {
        this.albums = albums;
    }

    public Long getTracks() {
        return tracks;
    }

    public void setTracks(Long tracks) {
        this.tracks = tracks;
    }

    public Long getFans() {
        return fans;
    }

    public void setFans(Long fans) {
        this.fans = fans;
    }

    public Boolean getFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }

    @Override
    public void save() {
        // insertOrReplace overwrites any row with the same id instead of merging into it.
        DBHelper.getInstance().getArtistTable().insertOrReplace(this);
    }

    public void followToggle(Context context, final OnTaskCompleted<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(getServerId()));
        // Asks for the opposite state: true sends "0" (unfollow), false or null send "1" (follow).
        params.put("follow", Boolean.TRUE.equals(following) ? "0" : "1");
        // The username goes only when someone is logged in; otherwise the request is sent without
        // it.
        if (UserInfo.getName() != null)
            params.put("username", UserInfo.getName());

        new AsyncRequestObject("http://www.musicservice.example/dapp/follow", new OnTaskCompleted<JSONObject>() {
            @Override
            public void onTaskCompleted(JSONObject json) {
                String result = JSONParser.parseFollowRequest(json);
                // Only an all-digit reply changes the state: "0" means not following, any other
                // number means following. A null or non-numeric result, such as an error text,
                // leaves following as it was, and nothing is saved here.
                if (result != null && result.matches("\\d+"))
                    following = !result.equals("0");
                // The listener gets the raw result in every case, null included, and decides what
                // to show.
                listener.onTaskCompleted(result);
            }
        }).execute(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each boxed value with its type, so null Longs and Booleans survive; the
        // Parcel constructor must read the fields back in this same order.
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeString(this.file_name);
        dest.writeString(this.url);
        dest.writeString(this.avatar);
        dest.writeString(this.poster);
        dest.writeValue(this.albums);
        dest.writeValue(this.tracks);
        dest.writeValue(this.fans);
        dest.writeValue(this.following);
    }

    protected Artist(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.file_name = in.readString();
        this.url = in.readString();
        this.avatar = in.readString();
        this.poster = in.readString();
        this.albums = (Long) in.readValue(Long.class.getClassLoader());
        this.tracks = (Long) in.readValue(Long.class.getClassLoader());
        this.fans = (Long) in.readValue(Long.class.getClassLoader());
        this.following = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel source) {
            return new Artist(source);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
