/*
 * Lays children out in wrapped rows. One routine, layoutRows, does both jobs: during measure it
 * only computes the widest row and the total height, and during layout it also places each child.
 * onMeasure first measures each child against the full width, then sizes this view from the rows.
 * onLayout replays the same row breaks with the final width, so both passes see identical rows.
 */
package com.torbebex.buildings.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Places children left to right and wraps to a new row when the row width runs out.
 * Children carry LinearLayout.LayoutParams; their margins are kept.
 */
public class FlowLayout extends LinearLayout {

  /**
   * Written by every layoutRows call and read by onMeasure right after its dry run; it is
   * meaningless before the first measure.
   */
  private int totHeight;

   public FlowLayout(Context context, AttributeSet attrs) {
       super(context, attrs);
   }

   public FlowLayout(Context context) {
       super(context);
   }

   @Override
   protected void onLayout(boolean changed, int lelft, int top, int right, int bottom) {
       // Positions are relative to this view's left and top; its own padding is not added.
       layoutRows(right - lelft, true);
   }

   /**
    * Puts the children in rows no wider than width, PADDING apart, and lays them out there when
    * layout is true. Sets totHeight to the height of the rows and returns the widest row.
    */
   private int layoutRows(int width, boolean layout) {
       final int PADDING = 5;
       int len = this.getChildCount();

       int ypos = 0;
       
       int childwidthsum = 0;
       int childmaxheight = 0;
       int maxwidth = 0;

       // Example with width 100 and three children 40 wide: the first goes at x 0, the second at x
       // 45 (40 + 5 + 40 = 85 fits), and the third would reach 130, so it opens a new row at x 0.
       for (int i = 0; i < len; i++) {
           View child = this.getChildAt(i);
           LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
           // Sizes include margins, so rows break on the space a child really takes.
           int childh = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
           int childw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
           
           //simulate wrap_content on LinearLayout of a FlowLayout
           //if some width left after put current widget then put it on same line
           // otherwise put that widget on 1 line below
           if (i != 0 && ( (childwidthsum + PADDING + childw) <= width) ) {

               childwidthsum = childwidthsum + PADDING;
               childmaxheight = Math.max(childmaxheight, childh);
               
            } else {
                // A new row starts below the previous row's tallest child plus PADDING, at x 0.
                if (i != 0) {
                    // childmaxheight still holds the row just ended, because it is reset only on
                    // the next line.
                    ypos += childmaxheight + PADDING;
                }
                childmaxheight = childh;
                childwidthsum = 0;
            }
           if (layout) {
               // The child's box starts after its left and top margins and has exactly its
               // measured size.
               child.layout(childwidthsum + lp.leftMargin, ypos + lp.topMargin,
                       childwidthsum + lp.leftMargin + child.getMeasuredWidth(), ypos + lp.topMargin + child.getMeasuredHeight());
           }
           // The right margin is counted here, so the next child's PADDING comes after it.
           childwidthsum += childw;
           maxwidth = Math.max(maxwidth, childwidthsum);
       }
       // Rows above add up in ypos; the last row adds only its own tallest child.
       totHeight = ypos + childmaxheight;
       return maxwidth;
   }
       

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

     final int parentWidth= MeasureSpec.getSize(widthMeasureSpec);
     final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
     int len = this.getChildCount();
     
     for (int i = 0; i < len; i++) {
         View child = this.getChildAt(i);
         // Each child takes its own size within the full width, as if it were alone in a row.
         measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
     }
     // Without a width limit all children go in one row.
     int rowsWidth = layoutRows(widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : parentWidth, false);
     // With no width limit the view takes its widest row; otherwise it always takes the full
     // parent width. resolveSize fits the row height into the height spec.
     setMeasuredDimension(widthMode == MeasureSpec.UNSPECIFIED ? rowsWidth : parentWidth,
             resolveSize(totHeight, heightMeasureSpec));

 }
}
