package com.bratavan.android.facematch;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

public class Square extends ImageView {
	 
		private int number;
		private int position;

	    public Square(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        
	        // Index 1 is read as the number and index 0 as the position, both defaulting to 0.
	        TypedArray a =
	            context.obtainStyledAttributes(attrs,
	                                           R.styleable.Square);
	        int aux;
	        aux = a.getInt(
	            1, 0);
	        setNumber(aux);
	        
	        aux = a.getInt(
	            0, 0);
	        setPosition(aux);
	        
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        /* Altura mínima: un cuarto del ancho de la pantalla */
	        int width = wm.getDefaultDisplay().getWidth() / 4;
	        
	        // A quarter of the screen width, the same size the contact photos are scaled to.
	        setMinimumHeight(width);
	        
	        a.recycle();
	    }

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		/**
		 * Face index 0 to 9 into the activity's faces list. Two cells share each value.
		 */
		public int getNumber() {
			return number;
		}

		public void setNumber(int number) {
			this.number = number;
		}
		
}
