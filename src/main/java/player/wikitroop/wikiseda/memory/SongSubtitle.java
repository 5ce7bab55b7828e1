package player.wikitroop.wikiseda.memory;

import java.util.LinkedHashMap;

import player.wikitroop.wikiseda.misc.Range;

/**
 * Holds a subtitle as an insertion-ordered map from time ranges to text, with id -1 until setId
 * assigns one.
 */
public class SongSubtitle {
    /**
     * LinkedHashMap keeps the lines in the order they were added when iterating.
     */
    private LinkedHashMap<Range<Long>, String> mSubtitle;
    private long id;

    public SongSubtitle(LinkedHashMap<Range<Long>, String> subtitle) {
        this.mSubtitle = subtitle;
        id = -1;
    }

    public LinkedHashMap<Range<Long>, String> getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(LinkedHashMap<Range<Long>, String> subtitle) {
        this.mSubtitle = subtitle;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
