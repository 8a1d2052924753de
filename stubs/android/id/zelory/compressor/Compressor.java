// Stand-in for the Compressor library (1.x Builder API): scales an image to fit the max size and writes it as JPEG at the quality into the destination directory.
package id.zelory.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Compressor {
    private final int maxWidth;
    private final int maxHeight;
    private final int quality;
    private final String destination;

    private Compressor(Builder b) {
        maxWidth = b.maxWidth;
        maxHeight = b.maxHeight;
        quality = b.quality;
        destination = b.destination;
    }

    public File compressToFile(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        int w = opts.outWidth;
        int h = opts.outHeight;
        float scale = Math.min(1f, Math.min((float) maxWidth / w, (float) maxHeight / h));
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (scale * opts.inSampleSize * 2 <= 1) {
            opts.inSampleSize *= 2;
        }
        // Unlike Compressor 1.x, which reads the EXIF orientation and rotates the bitmap upright,
        // this stub decodes without any rotation, so sideways photos stay sideways.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
        int width = Math.max(1, Math.round(w * scale));
        int height = Math.max(1, Math.round(h * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        File dir = new File(destination);
        dir.mkdirs();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File out = new File(dir, "compressed_" + (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
        try {
            FileOutputStream stream = new FileOutputStream(out);
            try {
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public static class Builder {
        private int maxWidth = 612;
        private int maxHeight = 816;
        private int quality = 80;
        private String destination;

        public Builder(Context context) {
            destination = context.getCacheDir().getPath() + File.separator + "images";
        }

        public Builder setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setDestinationDirectoryPath(String destination) {
            this.destination = destination;
            return this;
        }

        public Compressor build() {
            return new Compressor(this);
        }
    }
}
