/*
 * Shows a two-button confirmation AlertDialog built from resource ids and reports the user's
 * choice to a ConfirmationDialogListener. Each button gets its own DialogButtonClickListener
 * tagged with a ButtonType; POSITIVE calls onDialogConfirm and NEGATIVE calls onDialogCancel.
 * Dismissing the dialog without pressing a button calls neither method, because only the button
 * listeners are set.
 */
package com.lanrenix.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationDialog {

	public interface ConfirmationDialogListener {	
		public void onDialogCancel(DialogInterface dialog);
		public void onDialogConfirm(DialogInterface dialog);
	}
	
	private static class DialogButtonClickListener implements DialogInterface.OnClickListener {
		
		/**
		 * Factory that creates one listener per button and binds it to that button's type and the
		 * shared ConfirmationDialogListener.
		 */
		public static DialogInterface.OnClickListener getInstance(ButtonType buttonType, ConfirmationDialogListener confirmationDialogListener) {
			DialogButtonClickListener result = new DialogButtonClickListener();
			result.mButtonType = buttonType;
			result.mConfirmationDialogListener = confirmationDialogListener;
			
			return result;
		}
		
		private ConfirmationDialogListener mConfirmationDialogListener;
		private ButtonType mButtonType;
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
            // With a null listener the click does nothing; show rejects a null listener, so this
            // only matters for other callers of getInstance.
            if(mConfirmationDialogListener != null) {
            	if(ButtonType.POSITIVE.equals(mButtonType)) {
            		mConfirmationDialogListener.onDialogConfirm(dialog);
            	}else if(ButtonType.NEGATIVE.equals(mButtonType)) {
                	mConfirmationDialogListener.onDialogCancel(dialog);
                }
            }
		}
		
	}
	
	private enum ButtonType {
		POSITIVE,
		NEGATIVE
	}
	
	public static void show(Context context, int dialogMessage, int buttonMessagePositive, int buttonMessageNegative, ConfirmationDialogListener confirmationDialogListener) { 
		// Fails fast with a NullPointerException instead of building a dialog that could not
		// report its result.
		if(context == null || confirmationDialogListener == null) {
			throw new NullPointerException("Invalid context and/or ConfirmationDialogListener");
		}
		
		AlertDialog.Builder builder = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// On Ice Cream Sandwich and later, wrapping the context applies the device-default
			// light dialog theme to this dialog only; older versions use the context's own theme.
			builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
		} else {
			builder = new AlertDialog.Builder(context);
		}
		
		builder.setMessage(dialogMessage);
		builder.setPositiveButton(buttonMessagePositive, DialogButtonClickListener.getInstance(ButtonType.POSITIVE, confirmationDialogListener));
		builder.setNegativeButton(buttonMessageNegative, DialogButtonClickListener.getInstance(ButtonType.NEGATIVE, confirmationDialogListener));

        // builder.show() creates the dialog's views, so the message TextView can only be found and
        // centered after this call.
        final AlertDialog alertDialog = builder.show();
        final TextView textView  = (TextView)alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
	}
	
}
