/*
 * Converts images between Base64 text and Bitmaps, shrinks them either while decoding or after,
 * and totals the cloud storage recorded for stored images. Sampled decoding reads the bounds
 * first, picks a power-of-two sample size, then decodes the pixels.
 * resizeImageBiggerThanMaxAllowed instead redraws an already decoded bitmap through scaleBitmap
 * when its longer side is over the Constant limits. The space totals read every ImageDatabase and
 * PositionImageDatabase record and add up their cloud byte sizes, and the KB and MB variants are
 * built on that byte total.
 */
package com.jallemex.constructioncostmanager.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ImageHelper {
    /*
        BASE64 Wandler
     */

    public static Bitmap convert(String bs64url) throws IllegalArgumentException {
        // Drops everything up to the first comma, which removes a "data:image/png;base64," prefix.
        // With no comma, indexOf gives -1, so the whole string is decoded.
        String base64 = bs64url.substring(bs64url.indexOf(",") + 1);
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        // Base64.decode throws IllegalArgumentException on bad input. If the bytes are not a
        // decodable image, decodeByteArray returns null instead of throwing.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /*
        Convert a bitmap image into a String (BASE64)
     */
    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect and photos can produce long
        // strings.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /*
        Convert byte array into base64 string
     */
    public static String convert(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /*
        Resize image
     */
    public static Bitmap decodeSampledBitmapFromResource(byte[] originalImage, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, only outWidth and outHeight are filled in and no pixels are
        // allocated. The decode then returns null, which is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(originalImage, 0, originalImage.length, options);

        // Calculate inSampleSize
        options.inSampleSize = ImageHelper.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The flag must be reset before this second decode, or it would again return null with
        // only the bounds.
        return BitmapFactory.decodeByteArray(originalImage, 0, originalImage.length, options);
    }

    /*
        Largest power of two that keeps both half dimensions at or above the requested size
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Doubles the sample size while both halved sides stay at or above the request. For a
            // 4000x3000 image with 1000x1000 requested: 2000/1 and 1500/1 pass, so the size
            // becomes 2. Then 1500/2 = 750 fails, so the result is 2 and the decode is 2000x1500.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /*
        Reduces the longer side of the image to at most 1920 pixels, keeping the aspect ratio
     */
    public static Bitmap resizeImageBiggerThanMaxAllowed(Bitmap bitmap) {
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();

        int originalHeight = bitmap.getHeight();
        int originalWidth = bitmap.getWidth();

        int density = bitmap.getDensity();

        int MAX_HEIGHT = Constant.IMAGE_ALLOWED_MAX_HEIGHT;
        int MAX_WIDTH = Constant.IMAGE_ALLOWED_MAX_WIDTH;

        boolean rescale = false;
        // Square images count as landscape, so they are limited by MAX_WIDTH.
        boolean imagePortrait = isImagePortrait(bitmap);

        if(imagePortrait) {
            if (bitmapHeight > MAX_HEIGHT || originalHeight > MAX_HEIGHT) {
                // The width shrinks by the same factor as the height and is truncated. With a
                // limit of 2000, a 3000x4000 image becomes 1500x2000.
                bitmapWidth = (int) (originalWidth/((float)originalHeight/(float)MAX_HEIGHT));
                bitmapHeight = MAX_HEIGHT;
                rescale = true;
            }
        } else {
            if (bitmapWidth > MAX_WIDTH || originalWidth > MAX_WIDTH) {
                bitmapHeight = (int) (originalHeight/((float)originalWidth/(float)MAX_WIDTH));
                bitmapWidth = MAX_WIDTH;
                rescale = true;
            }
        }

        if (rescale) {
            // Only an oversized image gets a new bitmap. Otherwise the same instance is returned,
            // so callers should not assume they received a copy.
            return scaleBitmap(bitmap, bitmapWidth, bitmapHeight);
        } else {
            return bitmap;
        }

    }

    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        // create the target bitmap
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        // resize the bit map
        float ratioX = newWidth / (float) bitmapToScale.getWidth();
        float ratioY = newHeight / (float) bitmapToScale.getHeight();

        Matrix scaleMatrix = new Matrix();
        // Scaling from the origin maps the source's top-left corner onto the target's, so the
        // drawn image fills the whole newWidth x newHeight bitmap.
        scaleMatrix.setScale(ratioX, ratioY, 0, 0);

        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmapToScale, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    private static boolean isImagePortrait(Bitmap bitmap) {
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        if (bitmapHeight > bitmapWidth) {
            return true;
        } else {
            return false;
        }
    }

    public static long getUsedCloudSpaceInByte() {
        long usedSpace = 0;

        // Every record of both image tables is loaded into memory on each call, so the cost grows
        // with the number of stored images.
        List<ImageDatabase> images = ImageDatabase.listAll(ImageDatabase.class);
        for (int i = 0; i < images.size(); i++) {
            usedSpace = usedSpace + images.get(i).getSizeByteInCloud();
        }

        List<PositionImageDatabase> positionImages = PositionImageDatabase.listAll(PositionImageDatabase.class);
        for (int i = 0; i < positionImages.size(); i++) {
            usedSpace = usedSpace + positionImages.get(i).getSizeByteInCloud();
        }

        return usedSpace;
    }

    public static long getUsedCloudSpaceInKByte() {
        // Integer division truncates: 1,000,000 bytes gives 976 KB, and that in turn gives 0 MB.
        return getUsedCloudSpaceInByte() / 1024;
    }

    public static long getUsedCloudSpaceInMByte() {
        return getUsedCloudSpaceInKByte() / 1024;
    }

}
