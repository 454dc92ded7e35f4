/*
 * Board cell: an ImageView carrying a face index (number) and its board index (position). Both are
 * read from layout attributes and reassigned by FaceMatchActivity.setTable.
 */
package com.bratavan.android.facematch;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

public class Square extends ImageView {
	 
		/**
		 * Index into the faces list; two squares with equal numbers form a pair.
		 */
		private int number;
		private int position;

	    public Square(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        
	        // The number and the position both default to 0.
	        TypedArray a =
	            context.obtainStyledAttributes(attrs,
	                                           R.styleable.Square);
	        setNumber(a.getInt(
	            R.styleable.Square_number, 0));
	        
	        setPosition(a.getInt(
	            R.styleable.Square_position, 0));
	        
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        /* Altura mínima: un cuarto del ancho de la pantalla */
	        int width = wm.getDefaultDisplay().getWidth() / 4;
	        
	        // A quarter of the screen width, the same size the contact photos are scaled to.
	        setMinimumHeight(width);
	        
	        // Releases the typed array after both attributes are read.
	        a.recycle();
	    }

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public int getNumber() {
			return number;
		}

		public void setNumber(int number) {
			this.number = number;
		}
		
}
