/*
 * Measures an image view so its size follows the drawable's intrinsic aspect ratio, optionally
 * capped by a fraction of a chosen ancestor's size. The constructor reads the adjust flags, the
 * ancestor id and the two ratios once from layout attributes into final fields. onMeasure then
 * takes the content width and height from the incoming specs minus padding and shrinks them to the
 * ancestor cap if one applies. It hands ImageView an exact spec for each adjusted side, or the
 * original specs when nothing can be adjusted.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that adjusts its width and/or height to the drawable's aspect ratio and can limit
 * its size to a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

   private final boolean adjustHeightToWidth;
   private final boolean adjustWidthToHeight;
   private final int ratioParentId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(final Context context, final AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // adjust_to is read as bit flags: 0x01 scales the height from the width, 0x02 scales the
      // width from the height, and a value of 3 sets both, which fits the drawable inside the
      // available box.
      this.adjustHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust_to, 0) & 0x01) == 0x01;
      this.adjustWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust_to, 0) & 0x02) == 0x02;
      // -1 means no ancestor id was given and turns off the size cap in onMeasure.
      this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratio_parent_id, -1);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1);
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);

      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      final int parentViewExtraW = this.getPaddingLeft() + this.getPaddingRight();
      // Content width is the spec size minus horizontal padding, e.g. a 300 px spec with 10 px
      // padding on each side gives 280.
      double w = MeasureSpec.getSize(widthMeasureSpec) - parentViewExtraW;

      final int parentViewExtraH = this.getPaddingTop() + this.getPaddingBottom();
      double h = MeasureSpec.getSize(heightMeasureSpec) - parentViewExtraH;

      // The ancestor walk is skipped when both ratios are 1.
      if (this.ratioParentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
         ViewParent vp = this.getParent();

         // The view root at the top is a ViewParent but no View, so the walk stops there.
         while (vp instanceof View) {
            View pView = (View) vp;

            if (pView != null && pView.getId() == this.ratioParentId) {
               ViewGroup.LayoutParams lp = pView.getLayoutParams();
               if (lp != null) {
                  // A positive layout size wins over the measured size, which for an ancestor
                  // still measuring its children comes from its previous pass. E.g. width 400 with
                  // widthRatio 0.5 and 20 px total padding gives a cap of 180.
                  double pw = (lp.width > 0) ? lp.width : pView.getMeasuredWidth();
                  pw *= this.widthRatio;

                  // remove this view's padding
                  pw -= parentViewExtraW;

                  double ph = (lp.height > 0) ? lp.height : pView.getMeasuredHeight();
                  ph *= this.heightRatio;

                  // remove this view's padding
                  ph -= parentViewExtraH;

                  // The cap can only shrink the size. A non-positive cap is ignored, e.g. a
                  // MATCH_PARENT ancestor whose measured width is still 0.
                  if (pw > 0 && w > pw) {
                     w = pw;
                  }

                  if (ph > 0 && h > ph) {
                     h = ph;
                  }
               }

               // Only the nearest ancestor with a matching id is used.
               break;
            }

            vp = pView.getParent();
         }
      }

      Drawable drawable = this.getDrawable();
      if (drawable != null) {
         if (this.adjustHeightToWidth && this.adjustWidthToHeight) {
            double dw = (double) drawable.getIntrinsicWidth();
            double dh = (double) drawable.getIntrinsicHeight();
            if (dw > 0 && dh > 0) {
               // The smaller scale makes the drawable fit both sides: a 200x100 drawable in a
               // 300x300 box scales by min(1.5, 3) = 1.5 to 300x150. Padding is then added back,
               // and +0.5 rounds to the nearest pixel.
               double ratio = Math.min(Math.abs(w / dw), Math.abs(h / dh));
               dw *= ratio;
               dh *= ratio;

               super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw + 0.5) + parentViewExtraW, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec((int) (dh + 0.5) + parentViewExtraH, MeasureSpec.EXACTLY));
            }
            else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (this.adjustHeightToWidth) {
            double dw = (double) drawable.getIntrinsicWidth();
            if (dw > 0) {
               // Height follows width, e.g. a 200x100 drawable with w = 300 gives dh = 150. The
               // width spec is passed on unchanged, so an ancestor cap affects only this computed
               // height.
               double dh = (double) drawable.getIntrinsicHeight() * w / dw;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (dh + 0.5) + parentViewExtraH, MeasureSpec.EXACTLY));
            }
            else {
               // Drawables with no intrinsic width, such as a color drawable reporting -1, fall
               // back to normal measuring.
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (this.adjustWidthToHeight) {
            double dh = (double) drawable.getIntrinsicHeight();

            if (dh > 0) {
               double dw = (double) drawable.getIntrinsicWidth() * h / dh;
               super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw + 0.5) + parentViewExtraW, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
