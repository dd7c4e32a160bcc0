/*
 * Computes decode sample sizes and scale factors for fitting an image into a target size, and caps
 * them by the largest bitmap the device can show. The cap comes from the OpenGL maximum texture
 * size, read once when the class loads, with 2048 as a floor. findSampleSize raises every sample
 * size until both decoded sides fit under that cap.
 */
package image.util;

import android.opengl.GLES10;

import app.image.target.BitmapReceiver;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public final class SampleSizeCalculator {
   private static ImageSize maxBitmapSize;

   /**
    * Uses integer division, and a ratio below 1 is clamped to 1. Example with source 4000x3000 and
    * target 1000x1000: FIT_INSIDE with powerOfTwo doubles from 1 while either half side exceeds
    * the target and stops at 2; without powerOfTwo it takes max(4, 3) = 4. CROP doubles only while
    * both halves exceed, which also gives 2, or takes min(4, 3) = 3. Any other scale type starts
    * from 1.
    */
   public static int calculateSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType scaleMode, boolean powerOfTwo) {
      int srcWidth = srcSize.getWidth();
      int srcHeight = srcSize.getHeight();
      int targetWidth = targetSize.getWidth();
      int targetHeight = targetSize.getHeight();
      if(scaleMode == ViewScaleType.FIT_INSIDE) {
         if(powerOfTwo) {
            int halfWidth = srcWidth / 2;
            int halfHeight = srcHeight / 2;

            int sampleSize;
            for(sampleSize = 1; halfWidth / sampleSize > targetWidth || halfHeight / sampleSize > targetHeight; sampleSize *= 2) {
               ;
            }

            return findSampleSize(srcWidth, srcHeight, sampleSize, powerOfTwo);
         } else {
            int sampleSize = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
            return findSampleSize(srcWidth, srcHeight, sampleSize >= 1 ? sampleSize : 1, powerOfTwo);
         }
      } else if(scaleMode == ViewScaleType.CROP) {
         if(powerOfTwo) {
            int halfWidth = srcWidth / 2;
            int halfHeight = srcHeight / 2;

            int sampleSize;
            for(sampleSize = 1; halfWidth / sampleSize > targetWidth && halfHeight / sampleSize > targetHeight; sampleSize *= 2) {
               ;
            }

            return findSampleSize(srcWidth, srcHeight, sampleSize, powerOfTwo);
         } else {
            int sampleSize = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
            return findSampleSize(srcWidth, srcHeight, sampleSize >= 1 ? sampleSize : 1, powerOfTwo);
         }
      } else {
         return findSampleSize(srcWidth, srcHeight, 1, powerOfTwo);
      }
   }

   public static float calculateScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType scaleMode, boolean allowUpscale) {
      int srcWidth = srcSize.getWidth();
      int srcHeight = srcSize.getHeight();
      int targetWidth = targetSize.getWidth();
      int targetHeight = targetSize.getHeight();
      float widthScale = (float)srcWidth / (float)targetWidth;
      float heightScale = (float)srcHeight / (float)targetHeight;
      // FIT_INSIDE matches the larger ratio and CROP the smaller, keeping the source aspect ratio.
      // For 4000x3000 into 1000x1000, FIT_INSIDE gives 1000x750 and returns 0.25, while CROP gives
      // 1333x1000 and returns about 0.333. Without upscaling, a result that is not smaller on both
      // sides returns 1.
      if(scaleMode == ViewScaleType.FIT_INSIDE && widthScale >= heightScale || scaleMode == ViewScaleType.CROP && widthScale < heightScale) {
         targetHeight = (int)((float)srcHeight / widthScale);
      } else {
         targetWidth = (int)((float)srcWidth / heightScale);
      }

      if(allowUpscale) {
         if(targetWidth != srcWidth && targetHeight != srcHeight) {
            return (float)targetWidth / (float)srcWidth;
         }
      } else if(targetWidth < srcWidth && targetHeight < srcHeight) {
         return (float)targetWidth / (float)srcWidth;
      }

      return 1.0F;
   }

   public static int calculateMaxSampleSize(ImageSize srcSize) {
      int srcWidth = srcSize.getWidth();
      int srcHeight = srcSize.getHeight();
      int maxWidth = maxBitmapSize.getWidth();
      int maxHeight = maxBitmapSize.getHeight();
      // Rounds up so the decoded image fits the cap: 5000x3000 against 2048 gives max(3, 2) = 3.
      int widthRatio = (int)Math.ceil((float)srcWidth / (float)maxWidth);
      int heightRatio = (int)Math.ceil((float)srcHeight / (float)maxHeight);
      return Math.max(widthRatio, heightRatio);
   }

   private static int findSampleSize(int width, int height, int sampleSize, boolean powerOfTwo) {
      int maxWidth = maxBitmapSize.getWidth();
      int maxHeight = maxBitmapSize.getHeight();

      // grow the sample size until the decoded bitmap fits into the maximum texture size
      while(width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
         // Doubling keeps a power-of-two start a power of two; otherwise the size grows by one.
         if(powerOfTwo) {
            sampleSize *= 2;
         } else {
            ++sampleSize;
         }
      }

      return sampleSize;
   }

   public static ImageSize getTargetSize(BitmapReceiver receiver, ImageSize defaultSize) {
      int maxWidth = receiver.getMaxWidth();
      int width = maxWidth;
      // Each side falls back to the default separately when the receiver reports zero or less.
      if(maxWidth <= 0) {
         width = defaultSize.getWidth();
      }

      int maxHeight = receiver.getMaxHeight();
      int height = maxHeight;
      if(maxHeight <= 0) {
         height = defaultSize.getHeight();
      }

      return new ImageSize(width, height);
   }

   static {
      int[] maxTextureSize = new int[1];
      // 3379 = GL_MAX_TEXTURE_SIZE
      GLES10.glGetIntegerv(3379, maxTextureSize, 0);
      // A query result below 2048, including zero, is raised to 2048, so the cap is never smaller
      // than 2048x2048.
      int maxSize = Math.max(maxTextureSize[0], 2048);
      maxBitmapSize = new ImageSize(maxSize, maxSize);
   }
}
