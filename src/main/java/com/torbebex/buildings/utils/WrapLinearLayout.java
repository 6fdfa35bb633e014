package com.torbebex.buildings.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Places children left to right and wraps to a new row when the row width runs out.
 */
public class WrapLinearLayout extends LinearLayout {

  private int numOfRows;
  private int totHeight;

   public WrapLinearLayout(Context context, AttributeSet attrs) {
       super(context, attrs);
   }

   public WrapLinearLayout(Context context) {
       super(context);
   }

   @Override
   protected void onLayout(boolean b, int lelft, int top, int right, int bottom) {
	   
	   Log.e(getClass().getSimpleName(), "------- onLayout");
       // super lays the children out first; each one is then moved to its row position.
       super.onLayout(b, lelft, top, right, bottom);
       final int PADDING = 5;
       int len = this.getChildCount();
       final int width = right - lelft;

       int ypos = 0;
       
       int childwidthsum = 0;
       int childmaxheight = 0;

       for (int i = 0; i < len; i++) {
           View child = this.getChildAt(i);
           int childh = child.getMeasuredHeight();
           int childw = child.getMeasuredWidth();
           
           //simulate wrap_content on LinearLayout of a FlowLayout
           //if some width left after put current widget then put it on same line
           // otherwise put that widget on 1 line below
           if (ypos != 0 && ( (childwidthsum + childw) < width) ) {

               // ypos is 0 only before the first child, so the first child always starts a row in
               // the else branch.
               child.layout(childwidthsum + PADDING , ypos + PADDING,
            		   childwidthsum + childw  + PADDING, ypos+childh + PADDING);
               childmaxheight = Math.max(childmaxheight, childh);
               childwidthsum = childwidthsum +childw + PADDING;
               
            } else {
                // A new row starts below the previous row's tallest child plus PADDING, at x 0;
                // the first child ends up with top 10 (ypos 5 plus PADDING).
                ypos += childmaxheight + PADDING;
                child.layout(0, ypos  + PADDING, childw, ypos + childh + PADDING);
                childmaxheight = childh;
                childwidthsum = childw;
            }
           numOfRows++;
       }
       totHeight = ypos;
   }
       

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

     super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     final int PADDING = 5;
     final int parentWidth= MeasureSpec.getSize(widthMeasureSpec);
     final int parentHeight= MeasureSpec.getSize(heightMeasureSpec);
     final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
     final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
     Log.e(getClass().getSimpleName(), "------- onMeasure:"+parentWidth+":"+parentHeight);
     int len = this.getChildCount();
     Log.e(getClass().getSimpleName(), "------- onMeasure:getChildCount:"+len);
     
     int curWidth = 0;
     int curHeight = 0;
     int rows = 1;

     
     for (int i = 0; i < len; i++) {
         View child = this.getChildAt(i);
         LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
         // Forces wrap_content on every child, overriding sizes set in XML.
         lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
         lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
         child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), widthMode),MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), heightMode));
         if (curHeight == 0) {
             curHeight = child.getMeasuredHeight(); 
         }
         curWidth += child.getMeasuredWidth();
         // When the running width passes parentWidth, this child starts the next row.
         if (curWidth > parentWidth) {
             curWidth = child.getMeasuredWidth();
             curHeight += child.getMeasuredHeight() + PADDING;
             rows++;
         }
     }
     // Reports twice the estimated height, e.g. two 40 px rows give 40 + 40 + 5 = 85 and a
     // measured height of 170.
     setMeasuredDimension(parentWidth, (int)curHeight*2);

 }
}
