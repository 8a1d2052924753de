/*
 * Controls five overlay mask views, found by id under a root view, that cover parts of an editing
 * screen during a guide. A shared touch listener returns true, so every touch on a visible mask is
 * consumed and the area under it cannot be used. The constructor hides all five. The two show
 * methods raise the chosen masks to the front and attach the listener, and hideGuideMask hides
 * them all and detaches it. The root must contain all five ids, otherwise a later call on a
 * missing view throws.
 */
package com.duanqu.qupai.editor;

import android.view.MotionEvent;
import android.view.View;

import com.duanqu.qupai.recorder.R;

public class GuideDIYMaskMeditor {
    private View view;

    private final View mask_title;
    private final View mask_timeline;
    private final View mask_group;
    private final View mask_video;
    private final View mask_category;
    /**
     * Returning true consumes all events, so whatever the mask covers receives no touches.
     */
    private final View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    public GuideDIYMaskMeditor(View root) {
        view = root;
        mask_title = root.findViewById(R.id.guide_title);
        mask_timeline = root.findViewById(R.id.guide_timeline);
        mask_video = root.findViewById(R.id.guide_video);
        mask_group = root.findViewById(R.id.guide_group);
        mask_category = root.findViewById(R.id.guide_category);
        mask_title.setVisibility(View.GONE);
        mask_timeline.setVisibility(View.GONE);
        mask_group.setVisibility(View.GONE);
        mask_video.setVisibility(View.GONE);
        mask_category.setVisibility(View.GONE);
    }

    /**
     * This shows every mask except the timeline one, which leaves only the timeline area uncovered
     * and usable.
     */
    public void showGuideMaskTimeline() {
        mask_title.setVisibility(View.VISIBLE);
        // bringToFront puts each mask above its siblings, both in drawing and for touch dispatch.
        // Because this reorders children, the root's layout is requested at the end.
        mask_title.bringToFront();
        mask_title.setOnTouchListener(listener);
        mask_timeline.setVisibility(View.GONE);
        mask_group.setVisibility(View.VISIBLE);
        mask_group.bringToFront();
        mask_group.setOnTouchListener(listener);
        mask_video.setVisibility(View.VISIBLE);
        mask_video.bringToFront();
        mask_video.setOnTouchListener(listener);
        mask_category.setVisibility(View.VISIBLE);
        mask_category.bringToFront();
        mask_category.setOnTouchListener(listener);
        view.requestLayout();
    }


    public void showGuideMask() {
        mask_title.setVisibility(View.VISIBLE);
        mask_title.bringToFront();
        mask_title.setOnTouchListener(listener);
        mask_timeline.setVisibility(View.VISIBLE);
        mask_timeline.bringToFront();
        mask_timeline.setOnTouchListener(listener);
        mask_group.setVisibility(View.VISIBLE);
        mask_group.bringToFront();
        mask_group.setOnTouchListener(listener);
        mask_video.setVisibility(View.VISIBLE);
        mask_video.bringToFront();
        mask_video.setOnTouchListener(listener);
        mask_category.setVisibility(View.VISIBLE);
        mask_category.bringToFront();
        mask_category.setOnTouchListener(listener);
        view.requestLayout();
    }

    /**
     * The masks are hidden and their listener is removed, so no touch consumption remains, and
     * they can be shown again later.
     */
    public void hideGuideMask() {
        mask_title.setVisibility(View.GONE);
        mask_title.setOnTouchListener(null);
        mask_timeline.setVisibility(View.GONE);
        mask_timeline.setOnTouchListener(null);
        mask_group.setVisibility(View.GONE);
        mask_group.setOnTouchListener(null);
        mask_video.setVisibility(View.GONE);
        mask_video.setOnTouchListener(null);
        mask_category.setVisibility(View.GONE);
        mask_category.setOnTouchListener(null);
    }

}
