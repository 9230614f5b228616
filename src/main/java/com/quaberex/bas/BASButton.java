/*
 * Builds a button with white text whose background switches between two GradientDrawables of one
 * colour: a darkened copy while pressed, the plain colour otherwise. Destroy drops that background
 * and any click listener.
 */
package com.quaberex.bas;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

// A button drawn as one solid shape (1 rounded rectangle, 2 oval) in one of five colours.
public class BASButton extends Button {
	private static final int[] COLOURS = { 0xFF2E7D32, 0xFF1565C0, 0xFFB71C1C, 0xFF6A1B9A, 0xFFBF360C };

	public BASButton(Context oContext, int iShape, int iColour) {
		super(oContext);
		// iColour counts from 1, so 1 picks index 0, 5 picks index 4, and 6 wraps back to 0; a
		// value of 0 or less gives a negative index and throws.
		int iArgb = COLOURS[(iColour - 1) % COLOURS.length];
		StateListDrawable oStates = new StateListDrawable();
		//Half as bright while pressed.
		oStates.addState(new int[] { android.R.attr.state_pressed }, Shape(iShape, 0xFF000000 | (iArgb >> 1) & 0x7F7F7F));
		// A StateListDrawable uses the first state set that matches, and the empty set matches
		// every state, so the pressed entry must stay ahead of it.
		oStates.addState(new int[0], Shape(iShape, iArgb));
		setBackground(oStates);
		setTextColor(Color.WHITE);
	}

	private static GradientDrawable Shape(int iShape, int iArgb) {
		GradientDrawable oShape = new GradientDrawable();
		oShape.setShape(iShape == 2 ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
		oShape.setCornerRadius(16);
		oShape.setColor(iArgb);
		return(oShape);
	}

	public void Destroy() {
		setBackground(null);
		setOnClickListener(null);
	}
}
