// Stand-in for the SwipeMenuListView library: adds the menu items of a row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
