package player.wikitroop.wikiseda;

import android.content.SearchRecentSuggestionsProvider;

/** Recent search queries that PlayerActivity saves and the search view suggests. */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions("player.wikitroop.wikiseda.searchsuggestion", DATABASE_MODE_QUERIES);
    }
}
