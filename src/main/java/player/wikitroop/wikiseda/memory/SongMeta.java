/*
 * Song metadata that can be passed between Android components as a Parcelable. Text getters
 * substitute a localized placeholder when a value is null or empty, so the UI always gets a
 * string, while setters and the parcel keep the raw value, including null. writeToParcel and the
 * Parcel constructor must read and write the same fields in the same order, or the fields read
 * back will be shifted.
 */
package player.wikitroop.wikiseda.memory;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;

/**
 * memory song metadata class
 */
public class SongMeta implements Parcelable {

    /**
     * Required by Parcelable; Android calls it to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SongMeta> CREATOR = new Parcelable.Creator<SongMeta>() {
        @Override
        public SongMeta createFromParcel(Parcel source) {
            return new SongMeta(source);
        }

        @Override
        public SongMeta[] newArray(int size) {
            return new SongMeta[size];
        }
    };
    private int rating;
    private long id;
    private String lyric;
    private Long downloadCount;
    private Long view;
    private String description;
    private String tags;
    private String size;
    private String dateAdded;
    private String format;
    private Long permission;
    private String comment;
    private String name;
    private String artistName;
    private String poster;

    /**
     * Sets id to -1 until setId gives it a real id, and comment to an empty string. name,
     * artistName and poster stay null until they are set.
     */
    public SongMeta(String lyric, Long downloadCount, Long views, String description, String tags, String size, String dateAdded, String format, Long permission, int rating) {
        this.id = -1;
        this.lyric = lyric;
        this.downloadCount = downloadCount;
        this.view = views;
        this.description = description;
        this.tags = tags;
        this.size = size;
        this.dateAdded = dateAdded;
        this.format = format;
        this.permission = permission;
        this.rating = rating;
        this.comment = "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLyric() {
        return lyric;
    }

    public void setLyric(String lyric) {
        this.lyric = lyric;
    }

    public Long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(Long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long views) {
        this.view = views;
    }

    public String getDescription() {
        // Shows the lbl_empty_metadata string instead of a null or empty description; the same
        // rule applies to tags, size, date, format, name and artist name.
        return TextUtils.isEmpty(description) ? MyApplication.getSharedContext().getString(R.string.lbl_empty_metadata) : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTags() {
        return TextUtils.isEmpty(tags) ? MyApplication.getSharedContext().getString(R.string.lbl_empty_metadata) : tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getSize() {
        return TextUtils.isEmpty(size) ? MyApplication.getSharedContext().getString(R.string.lbl_empty_metadata) : size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDateAdded() {
        return TextUtils.isEmpty(dateAdded) ? MyApplication.getSharedContext().getString(R.string.lbl_empty_metadata) : dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getFormat() {
        return TextUtils.isEmpty(format) ? MyApplication.getSharedContext().getString(R.string.lbl_empty_metadata) : format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Long getPermission() {
        return permission;
    }

    public void setPermission(Long permission) {
        this.permission = permission;
    }

    public String getName() {
        return TextUtils.isEmpty(name) ? MyApplication.getSharedContext().getString(R.string.lbl_empty_metadata) : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtistName() {
        return TextUtils.isEmpty(artistName) ? MyApplication.getSharedContext().getString(R.string.lbl_empty_metadata) : artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getPoster() {
        // Unlike the text getters, this returns null or empty unchanged.
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.lyric);
        // Long fields use writeValue so that null survives the round trip; writeLong would need a
        // non-null value.
        dest.writeValue(this.downloadCount);
        dest.writeValue(this.view);
        dest.writeString(this.description);
        dest.writeString(this.tags);
        dest.writeString(this.size);
        dest.writeString(this.dateAdded);
        dest.writeString(this.format);
        dest.writeValue(this.permission);
        dest.writeString(this.name);
        dest.writeString(this.artistName);
        // The poster and the three fields before it are written even though the constructor does
        // not set them, so a null value comes back as null.
        dest.writeString(this.poster);
        dest.writeInt(this.rating);
        dest.writeString(this.comment);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
     * both methods in the same position.
     */
    protected SongMeta(Parcel in) {
        this.id = in.readLong();
        this.lyric = in.readString();
        // The cast is valid because writeValue stored a Long or null.
        this.downloadCount = (Long) in.readValue(Long.class.getClassLoader());
        this.view = (Long) in.readValue(Long.class.getClassLoader());
        this.description = in.readString();
        this.tags = in.readString();
        this.size = in.readString();
        this.dateAdded = in.readString();
        this.format = in.readString();
        this.permission = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.artistName = in.readString();
        this.poster = in.readString();
        this.rating = in.readInt();
        // Read last because it was written last; a parcel with an empty comment keeps it empty
        // rather than null.
        this.comment = in.readString();
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
