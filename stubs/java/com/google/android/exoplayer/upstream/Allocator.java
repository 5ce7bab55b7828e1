// Stand-in for ExoPlayer 1.x (not served): an argument type.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
