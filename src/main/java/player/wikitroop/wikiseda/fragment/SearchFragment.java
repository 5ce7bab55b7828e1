/*
 * Before TabFragment sets itself up, creates a search tab in MemoryReference, starts its query and
 * records the tab's tag under "tab_id" in the arguments.
 */
package player.wikitroop.wikiseda.fragment;

import android.os.Bundle;

import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.Tab;

/** Search results: a list of the service's items for the query in "query_extra". */
public class SearchFragment extends TabFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments survive fragment recreation, so this check stops a recreated fragment from
        // making a second tab. super.onCreate runs last so the tag is already in the arguments.
        if (!args.containsKey("tab_id")) {
            MemoryReference memRef = MemoryReference.getInstance();
            String tabTag = memRef.addTab(new Tab(getString(R.string.title_tab_search),
                    "http://www.musicportal.example/dapp/getnewcases", null, null, null, "query", null));
            memRef.getTabByTag(tabTag).searchQuery(args.getString("query_extra"));
            args.putString("tab_id", tabTag);
        }
        super.onCreate(savedInstanceState);
    }
}
