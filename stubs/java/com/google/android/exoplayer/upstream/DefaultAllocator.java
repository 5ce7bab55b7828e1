// Stand-in for ExoPlayer 1.x (not served): an argument holder.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
