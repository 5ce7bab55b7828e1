/*
 * Abstract fragment base whose subclasses supply initialize and isInitialized. It calls initialize
 * once the activity is created and again on each resume when canInitialize allows. An init flag,
 * cleared before the activity-created call and set by subclasses, combines with isInitialized to
 * skip repeated work.
 */
package player.wikitroop.wikiseda.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import player.wikitroop.wikiseda.MyApplication;

/**
 * Base for fragments that initialize their content once their view exists and again on resume when allowed.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Nothing here sets this to true; subclasses do that through setInitFlag.
     */
    private boolean mInitialized = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initialize(View) clears the flag first, so this call always reaches initialize().
        initialize(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (canInitialize()) {
            initialize();
        }
    }

    public boolean getInitFlag() {
        return mInitialized;
    }

    public void setInitFlag(boolean initialized) {
        mInitialized = initialized;
    }

    protected void initialize(View view) {
        setInitFlag(false);
        initialize();
    }

    /**
     * Returns true only when a view exists and isInitialized and the flag are not both true. For
     * example, isInitialized true with the flag false still returns true.
     */
    protected boolean canInitialize() {
        if (isInitialized() && getInitFlag())
            Log.i(MyApplication.getTag(), "already initialized, returning!!!");
        else if (getView() == null)
            Log.e(MyApplication.getTag(), "init called without view being set!!!");
        else {
            Log.e(MyApplication.getTag(), "can initialize, proceeding.");
            return true;
        }
        return false;
    }

    public abstract void initialize();

    public abstract boolean isInitialized();
}
