/*
 * Hosts a KeyboardView in a non-focusable dialog window docked at the bottom of the screen, with
 * padding, colour and key shuffling taken from SecureInputMethodSettings. The view is built once
 * in the constructor. Callers then attach a listener and a layout through the setters, and show()
 * sizes the window to the layout height plus vertical padding before displaying it. A shared
 * KeyEvent.DispatcherState is reset whenever window focus changes.
 */
package com.norsavia.internal2;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;

import com.norsavia.secureinput.widget.KeyboardView;
import com.norsavia.secureinput.widget.SecureInputMethodSettings;

class SecureKeyboardDialog extends Dialog {

	private KeyboardView keyboardView;
	private final KeyEvent.DispatcherState dispatcherState;
	private static int sCounter = 87;
	private static final byte[] titleBytes = {
		93, -27, -54, -23, -38, -3, -6, 0,
		38, -25, -16, 11,  -8, 10
	};

	public SecureKeyboardDialog(Context context, int theme, KeyEvent.DispatcherState dispatcherState) {
		super(context, theme);
		
		this.dispatcherState = dispatcherState;
		initView(context);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Clears any key press still being tracked, so a key down seen before the focus change is
		// not paired with a later key up.
		dispatcherState.reset();
	}
	
	/**
	 * Gravity is compared for exact equality. Plain TOP or BOTTOM makes the size the height with
	 * full width; any other value, including a combined one such as BOTTOM with horizontal
	 * centring, makes the size the width with full height.
	 */
	public void applyWindowSize(int size){
		LayoutParams p = getWindow().getAttributes();
		if(p.gravity == Gravity.TOP || p.gravity == Gravity.BOTTOM){
			p.width = LayoutParams.MATCH_PARENT;
			p.height = size;
		}else {			
			p.width = size;
			p.height = LayoutParams.MATCH_PARENT;
		}
		getWindow().setAttributes(p);
	}

	
	private void initView(Context context) {
		LayoutParams p = getWindow().getAttributes();
		byte initializer = titleBytes[7];
		p.setTitle(decodeString(initializer, initializer - 1, titleBytes[7]).intern());
		p.gravity = Gravity.BOTTOM;
		p.width = LayoutParams.MATCH_PARENT;
		
		getWindow().setAttributes(p);
		// setFlags changes only the bits in the mask: not-focusable and layout-in-screen are set,
		// and dim-behind is cleared. Being not focusable keeps key input focus on the window
		// underneath.
		getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_DIM_BEHIND |
				LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		
		keyboardView = new KeyboardView(context, null);
		keyboardView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		keyboardView.setBackgroundColor(SecureInputMethodSettings.getKeyboardViewBgColor());
		// setPadding takes left, top, right and bottom in that order, so the horizontal key
		// padding becomes the top padding and the vertical key padding the bottom padding, which
		// getKeyboardHeight adds.
		keyboardView.setPadding(SecureInputMethodSettings.getLabelPadding(), 
								SecureInputMethodSettings.getKeyPaddingHorizontal(), 
								SecureInputMethodSettings.getLabelMargin(), 
								SecureInputMethodSettings.getKeyPaddingVertical());
		keyboardView.setShuffleKeys(SecureInputMethodSettings.isShuffleKeysEnabled());
		setContentView(keyboardView);
	}
	

	KeyboardView getKeyboardView() {
		return keyboardView;
	}
	
	public void setKeyboardLayout(KeyboardActionListener keyboardActionListener) {
		keyboardView.setKeyboardActionListener(keyboardActionListener);
	}
	
	/**
	 * With no layout set only the padding counts, so top 8 and bottom 8 give a height of 16.
	 */
	int getKeyboardHeight(){
		KeyboardLayoutHolder keys = keyboardView.getKeyboardLayout();
		return (keys != null ? keys.getHeight(): 0) + keyboardView.getPaddingTop() + keyboardView.getPaddingBottom();	
	}
	
	@Override
    public void show() {
		applyWindowSize(getKeyboardHeight());
		super.show();
	}
	
	public void setKeyboardModel(KeyboardLayoutHolder keyboard) {
	    keyboardView.setKeyboardLayout(keyboard);
	}

	/**
	 * Removing a window that is no longer attached throws IllegalArgumentException, so a late or
	 * repeated dismiss returns quietly.
	 */
	@Override
    public void dismiss() {
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			// ignored
		}
	}
	
	// Decodes an obfuscated string from titleBytes
	private static String decodeString(int initializer, int minus, int pos) {
		int c = minus + 4;
		int i = 0;
		byte[] data = titleBytes;
		int j = 11 - 3 * initializer;
		int token = 73 + 3 * pos;
		byte[] A = new byte[j];
		j--;
		int prev = 0;
		int shift = 0;
		boolean parity = true;
		if (data == null) {
			parity = false;
			prev = c;
			shift = token;
		}
		while (true) {
			if (parity) {
				c++;
				A[i] = (byte) token;
				if (i++ == j) {
					return new String(A, 0);
				}
				prev = token;
				shift = data[c];
				parity = false;
				continue;
			}

			token = prev - shift - 1;
			parity = true;
		}
	}
}
