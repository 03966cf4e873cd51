/*
 * Keeps one PNG per key in the app's files directory: load gives null when the file is absent,
 * save overwrites it, and delete removes it. The angle helpers read the EXIF orientation from a
 * file path or a content Uri and map it to 0, 90, 180 or 270, falling back to 0 on read errors.
 * matrixPhotos rotates a bitmap by such an angle, and toRoundBitmap crops one to a centred circle.
 */
package com.seltedor.i_lock.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 使用者照片：存於 filesDir/&lt;key&gt;.png（管理員的 key 為 "0"，相機也寫在同一處）
 */
public class ImageUtil {

    private static File photoFile(Context context, String key) {
        // Load, save and delete all build the name here, so key "3" always means files/3.png.
        return new File(context.getFilesDir(), key + ".png");
    }

    /**
     * 讀取照片，沒有照片時回傳 null
     */
    public static Bitmap loadImage(Context context, String key) {
        File file = photoFile(context, key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public static void saveImage(Context context, Bitmap bitmap, String key) {
        try (FileOutputStream out = new FileOutputStream(photoFile(context, key))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // The failure is only printed; the caller gets no signal that the file was not
            // written.
            e.printStackTrace();
        }
    }

    public static void deleteImage(Context context, String key) {
        // The boolean result is ignored, so deleting a key that has no photo does nothing.
        photoFile(context, key).delete();
    }

    /**
     * 照片檔的 EXIF 旋轉角度
     */
    public static float pathGetAngle(String path) {
        try {
            return toDegrees(new ExifInterface(path));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * 相簿照片的 EXIF 旋轉角度
     */
    public static float uriGetAngle(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null, which yields 0 here instead of a failure.
            return in == null ? 0 : toDegrees(new ExifInterface(in));
        } catch (IOException e) {
            return 0;
        }
    }

    private static float toDegrees(ExifInterface exif) {
        // Only the three pure rotations map to an angle. Flipped or transposed values such as
        // ORIENTATION_FLIP_HORIZONTAL fall to default and give 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * 將照片轉正（依角度旋轉）
     */
    public static Bitmap matrixPhotos(Context context, Bitmap bitmap, String key, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // A 90 or 270 rotation swaps the sides, so a 400x300 bitmap comes back as 300x400.
        // Filtering is on, which smooths the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 裁成圓形（取中央的正方形）
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        // The shorter side sets the square. For 400x300 the size is 300 and the draw offsets are
        // (300-400)/2 = -50 and 0, so the middle 300x300 is kept.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as a mask, and SRC_IN then keeps bitmap pixels only where the
        // circle is opaque, so swapping these steps would lose the crop.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
