/*
 * Draws its image clipped to a circle, on a white background, ringed by a slightly larger white
 * circle. init sets up the antialiasing paint and draw filter. onSizeChanged drops the cached clip
 * path, so the next onDraw rebuilds it for the new size.
 */
package com.ixlevio.merchant.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView2 extends ImageView {  
        public PaintFlagsDrawFilter mPaintFlagsDrawFilter;  
        Paint paint;
        Path path;
        public CircleImageView2(Context context, AttributeSet attrs,  
                        int defStyle) {  
                super(context, attrs, defStyle);  
                init();  
        }  
  
        public CircleImageView2(Context context, AttributeSet attrs) {  
                super(context, attrs);  
                init();  
        }  
  
        public CircleImageView2(Context context) {  
                super(context);  
                init();  
        }  
  
        public void init() {  
        	mPaintFlagsDrawFilter = new PaintFlagsDrawFilter(0,  
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);  
        	paint = new Paint();
        	paint.setAntiAlias(true);
        	paint.setFilterBitmap(true);
        	paint.setColor(Color.WHITE);
        }  
  
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new size needs a new clip circle.
            path = null;
        }

        @Override
        protected void onDraw(Canvas cns) {  
            // Measured size shrunk by 3 pixels, so the 1.5-pixel outer ring stays inside the view.
            // For example, a 103x103 view gives w = h = 100: circle centre (50, 50), clip radius
            // 50, ring radius 51.5.
            float h =this.getMeasuredHeight()-3;
            float w =this.getMeasuredWidth()-3;
            if(path==null){
                path = new Path();
                // The radius is half the smaller side, so the clip circle fits non-square views.
                path.addCircle(w/2, h/2, (float) Math.min(w/2, h/2.0),Path.Direction.CCW);
                path.close();
            }
            // Drawn before the clip, so the ring shows as a 1.5-pixel edge around the clipped
            // image.
            cns.drawCircle(w/2, h/2, Math.min(w/2, h/2)+1.5f,paint);
            // Saving before clipping and restoring to this count afterwards keeps the clip from
            // affecting anything drawn after this view.
            final int saveCount = cns.getSaveCount();  
            cns.save();  
            cns.setDrawFilter(mPaintFlagsDrawFilter);  
            cns.clipPath(path);
            cns.setDrawFilter(mPaintFlagsDrawFilter);  
            //设置背景色，透明或你想要的颜色  
            cns.drawColor(Color.WHITE);  
            // The image is drawn inside the circular clip over the white fill.
            super.onDraw(cns);  
            cns.restoreToCount(saveCount);  
        }  
}
