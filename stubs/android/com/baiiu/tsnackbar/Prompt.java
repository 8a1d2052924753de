// Stand-in for the TSnackbar library: the kind of a snackbar, with its background colour.
package com.baiiu.tsnackbar;

public enum Prompt {
    SUCCESS(0xff4caf50);

    final int color;

    Prompt(int color) {
        this.color = color;
    }
}
