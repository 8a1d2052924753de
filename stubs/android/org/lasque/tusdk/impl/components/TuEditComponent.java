// Stand-in for TuSDK: the photo editor; it finishes with the image it was given, saved as a JPEG.
package org.lasque.tusdk.impl.components;

import android.app.Activity;
import android.graphics.Bitmap;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.modules.components.TuSdkComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TuEditComponent extends TuSdkComponent {
    /**
     * Only entry's outputCompress is read; the crop and filter options take settings but change
     * nothing, whereas TuSDK's editor lets the user crop and filter first.
     */
    private final Option cuter = new Option();
    private final Option entry = new Option();
    private final Option filter = new Option();
    private Bitmap image;

    public TuEditComponent(Activity activity, TuSdkComponentDelegate delegate) {
        super(activity, delegate);
    }

    public TuEditComponent componentOption() {
        return this;
    }

    public Option editCuterOption() {
        return cuter;
    }

    public Option editEntryOption() {
        return entry;
    }

    public Option editFilterOption() {
        return filter;
    }

    public TuEditComponent setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    @Override
    protected TuSdkResult.ImageSqlInfo output() throws IOException {
        if (image == null) {
            return null;
        }
        File file = new File(activity.getCacheDir(), "tusdk_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            image.compress(Bitmap.CompressFormat.JPEG, entry.outputCompress, out);
        } finally {
            out.close();
        }
        TuSdkResult.ImageSqlInfo info = new TuSdkResult.ImageSqlInfo();
        info.path = file.getPath();
        return info;
    }
}
