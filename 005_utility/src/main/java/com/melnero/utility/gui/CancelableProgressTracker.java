/*
 * Background thread that shows a CancelableProgressPopup centered over a parent component. It
 * starts the tracked thread if that thread is not alive, then refreshes the bar every 200 ms. It
 * stops when the user cancels, the tracked thread ends, or the tracked thread is marked
 * interrupted. On exit it hides the popup, interrupts the tracked thread if the user canceled, and
 * reports to an optional UpdateHandler with the given token.
 */
package com.melnero.utility.gui;

import com.melnero.utility.media.ProgressProvider;
import com.melnero.utility.media.UpdateHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.Popup;
import javax.swing.PopupFactory;

public class CancelableProgressTracker extends Thread{

	private final Component parent;
	private final Thread tracked;
	private final CancelableProgressPopup comp;
	
	private UpdateHandler updateHandler;
	private String token;

	/**
	 * Same as the other overload, but also reports completion to aHandler, passing aId back as the
	 * token.
	 */
	public static void trackThread(Thread aTracked, ProgressProvider aProgress, Component aParent, String aMessage, UpdateHandler aHandler, String aId){
		CancelableProgressTracker pt = new CancelableProgressTracker(aTracked, aParent, aMessage, aProgress);
		pt.setDaemon(true);
		pt.setUpdateHandler(aHandler, aId);
		pt.start();
	}

	public static void trackThread(Thread aTracked, ProgressProvider aProgress, Component aParent, String aMessage){
		CancelableProgressTracker pt = new CancelableProgressTracker(aTracked, aParent, aMessage, aProgress);
		pt.setDaemon(true);
		pt.start();
	}

	private CancelableProgressTracker(Thread aTracked, Component aParent, String aMessage, ProgressProvider aProgress){
		tracked=aTracked;
		parent=aParent;
		comp=new CancelableProgressPopup(aMessage,"Cancel",aProgress);
	}

	private void setUpdateHandler(UpdateHandler aHandler, String aToken){
		updateHandler=aHandler;
		token=aToken;
	}
	/**
	 * Centers the popup on the parent. Example: a parent at (100,100) sized 400x300 and a popup
	 * sized 200x80 give (100+200-100, 100+150-40) = (200,210). The parent must be showing on
	 * screen, or getLocationOnScreen throws.
	 */
	private Popup createPopup(){
		Point p=parent.getLocationOnScreen();
		p.translate(parent.getWidth()/2, parent.getHeight()/2);
		Dimension prefDim=comp.getPreferredSize();
		p.translate(-prefDim.width/2, -prefDim.height/2);
		Popup popup=PopupFactory.getSharedInstance().getPopup(parent, comp, p.x, p.y);
		popup.show();
		return popup;		
	}
	public void run(){
		Popup popup=null;
		try{
			popup=createPopup();
			// Lets callers pass an unstarted thread; it starts only after the popup is visible.
			if(!tracked.isAlive()) tracked.start();
			while(!comp.isCanceled() && tracked.isAlive() && !tracked.isInterrupted()){
				try{
					comp.update();
					sleep(200);
				}catch(InterruptedException e){
					// Returning still runs the finally block, so the popup is hidden and the
					// handler notified.
					return;
				}
			}
		}finally{
			if(popup!=null) popup.hide();
			// Cancel only sets the interrupt flag; the tracked thread must check for it itself to
			// stop.
			if(comp.isCanceled()) tracked.interrupt();
			// Called however the loop ended, with null as the last argument.
			if(updateHandler!=null) updateHandler.update(token, tracked, null);
		}
	}
}
