/*
 * Shows a modal circular loading spinner through the static Show and Hide pair, which track one
 * dialog in a static field. Show first dismisses any tracked dialog and then opens one only for an
 * activity that is not finishing. Exceptions in either call are swallowed.
 */
package com.melvelix.libs.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import melvelix.com.mechcard.R;

public class CircleProgressDialog extends Dialog {

	private static CircleProgressDialog cdlg;
	public CircleProgressDialog(Activity context) {
		super(context, R.style.customDialog);
		setOwnerActivity(context);
	}


	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  CircleLoadingView view = new CircleLoadingView(getContext(), null);
	  // The colour is read through the owner activity set in the constructor, so the dialog must
	  // be built from an Activity.
	  view.setColor(getOwnerActivity().getResources().getColor(R.color.app_primary));
	  
	  setContentView(view);  
	  view.startLoading();
	  setCanceledOnTouchOutside(false);
	 }

	 public static void Show(Activity aty){
		 try{
			 Hide();
			 if(aty ==null || aty.isFinishing())
				 return ;
			 cdlg = new CircleProgressDialog(aty);
			 cdlg.show();
		 }catch(Exception ex){
			 
		 }
	 }
	 
	 public static void Hide(){
		 try{
			 if(cdlg!=null)
				 cdlg.dismiss();
			 cdlg =null;
		 }catch(Exception ex){
			 
		 }

	 }
}
