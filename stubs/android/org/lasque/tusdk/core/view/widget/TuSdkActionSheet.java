// Stand-in for TuSDK: an action sheet, a list of buttons with cancel last.
package org.lasque.tusdk.core.view.widget;

import java.util.ArrayList;
import java.util.List;

public class TuSdkActionSheet {
    public interface ActionSheetClickDelegate {
        void onActionSheetClicked(TuSdkActionSheet sheet, int index);
    }

    protected final List<String> buttons = new ArrayList<>();

    public int getCancelIndex() {
        return buttons.size() - 1;
    }

    public String getButtonTitle(int index) {
        return buttons.get(index);
    }
}
