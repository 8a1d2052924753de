// Stand-in for TuSDK: the camera-and-crop component; it finishes with the newest picture in the device's picture storage, or none.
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
