// Stand-in for TuSDK: the camera-and-crop component; with no image given it finishes with none.
package org.lasque.tusdk.impl.components;

import android.app.Activity;

import org.lasque.tusdk.modules.components.TuSdkComponent;

public class TuAvatarComponent extends TuSdkComponent {
    private final Option camera = new Option();
    private final Option cut = new Option();

    public TuAvatarComponent(Activity activity, TuSdkComponentDelegate delegate) {
        super(activity, delegate);
    }

    public TuAvatarComponent componentOption() {
        return this;
    }

    public Option cameraOption() {
        return camera;
    }

    public Option editTurnAndCutOption() {
        return cut;
    }
}
