// Stand-in for the ViewAnimator library: animation callbacks.
package com.github.florent37.viewanimator;

public class AnimationListener {
    public interface Stop {
        void onStop();
    }
}
