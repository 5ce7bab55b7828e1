package player.wikitroop.wikiseda.misc;

public class Constants {
    /** id of the single Playerlist row that holds the player's queue */
    public static final Long PLAYER_ID = 1L;
}
