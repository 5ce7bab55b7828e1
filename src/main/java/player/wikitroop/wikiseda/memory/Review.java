/*
 * Holds one song review plus its delivery status. Server reviews start as RECEIVED, while locally
 * written ones start as SENDING with a token that ties the send result back to the review.
 */
package player.wikitroop.wikiseda.memory;

/**
 * memory review class for song
 */
public class Review {
    private String username;
    private String cover;
    private String comment;
    private String time;
    /**
     * Stored as given; no range is enforced here.
     */
    private int rate;
    private STATUS status;
    /**
     * Stays 0 for reviews built with the receiving constructor.
     */
    private int sendingToken;

    public Review(String username, String cover, String comment, String time, int rate) {
        this.username = username;
        this.cover = cover;
        this.comment = comment;
        this.time = time;
        this.rate = rate;
        this.status = STATUS.RECEIVED;
    }

    public Review(String username, String cover, String comment, String time, int rate, int sendingToken) {
        this.username = username;
        this.cover = cover;
        this.comment = comment;
        this.time = time;
        this.rate = rate;
        this.status = STATUS.SENDING;
        this.sendingToken = sendingToken;
    }

    public String getUsername() {
        return username;
    }

    public String getCover() {
        return cover;
    }

    public String getComment() {
        return comment;
    }

    public String getTime() {
        return time;
    }

    public int getRate() {
        return rate;
    }

    public STATUS getStatus() {
        return status;
    }

    /**
     * The only mutable field, used to move a sent review to SENT or FAILED.
     */
    public void setStatus(STATUS status) {
        this.status = status;
    }

    public int getSendingToken() {
        return sendingToken;
    }

    public enum STATUS {
        SENDING,
        SENT,
        FAILED,
        RECEIVED
    }
}
