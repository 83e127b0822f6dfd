/*
 * Writes a Bitmap into a directory as a PNG named snapshot_ plus the current time in milliseconds,
 * creating the directory if needed, and reports the absolute path or an empty string.
 */
package com.tencent.trro;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtil {

    /**
     * 保存截图到指定路径。
     *
     * @param filePath 保存路径
     * @param bitmap   截图 Bitmap
     * @return 保存成功返回文件路径，否则返回 ""
     */
    public static String saveSnapshot(String filePath, Bitmap bitmap) {
        if (filePath == null || filePath.isEmpty()) {
            Logger.error("PictureUtil", "createSnapShot: filePath is null or empty");
            return "";
        }

        if (bitmap == null) {
            Logger.error("PictureUtil", "createSnapShot: failed to get bitmap from TextureView");
            return "";
        }

        // Two snapshots in the same millisecond get the same name, and the later write replaces
        // the earlier file.
        String fileName = "snapshot_" + System.currentTimeMillis() + ".png";

        File dir = new File(filePath);
        File file = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            fos = new FileOutputStream(file);

            // PNG is lossless, so the quality value 100 is ignored by the encoder.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                Logger.info("PictureUtil", "createSnapShot: snapshot saved successfully to " + file.getAbsolutePath());
                return file.getAbsolutePath();
            } else {
                Logger.error("PictureUtil", "createSnapShot: failed to compress bitmap to file");
                return "";
            }
        } catch (IOException e) {
            Logger.error("PictureUtil", "createSnapShot: IOException - " + e.getMessage());
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Logger.error("PictureUtil", "createSnapShot: failed to close FileOutputStream");
            }

            // Once both checks pass the bitmap is recycled whether the write succeeds or fails, so
            // callers must not use it after this call.
            bitmap.recycle();
        }
    }
}
