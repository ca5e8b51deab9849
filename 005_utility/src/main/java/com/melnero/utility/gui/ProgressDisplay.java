/*
 * Runs as its own thread that shows a progress bar, optionally with a message or an image above
 * it, in a popup centred over a parent component. run polls every 100 ms, moving the popup when
 * the parent moves and hiding it while the parent is not showing. With a work thread set, run
 * starts it and waits until it terminates, the timeout passes or run is interrupted, then
 * interrupts it if still alive; without one it waits for done(). It then hides the popup and
 * reports the token and work thread to the update handler.
 */
package com.melnero.utility.gui;

import com.melnero.utility.log.Timing;
import com.melnero.utility.media.UpdateHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public class ProgressDisplay extends Thread
{
	private boolean knowsLength = false;
	private Image image = null;
	private String message = null;
	private boolean isDone = false;
	private PopupFactory factory = null;
	private Component parent = null;
	private int length = -1;
	private int val = -1;
	private Component comp = null;
	private Thread workThread = null;
	private long timeoutInMilli = 0;
	private UpdateHandler updateHandler = null;
	private String token = null;
	private Popup popup = null;
	private Point lastPosition = null;
	private JProgressBar bar = null;
	
	/**
	 * run starts the work thread itself, so the caller must not have started it; daemon status
	 * keeps the display from holding the JVM open.
	 */
	public static void trackThread(Thread work, Component parent, String message, long timeoutInMilli, UpdateHandler handler, String id)
	{
		ProgressDisplay pd = new ProgressDisplay(parent, false, message);
		
		pd.setWorkThread(work);
		pd.setDaemon(true);
		pd.setTimeoutInMilli(timeoutInMilli);
		pd.setUpdateHandler(handler, id);
		
		pd.start();
	}
	
	public ProgressDisplay(Component parent, boolean knowsLength)
	{
		this.parent = parent;
		this.knowsLength = knowsLength;
		factory = PopupFactory.getSharedInstance();
		
		init();
	}
	
	public ProgressDisplay(Component parent, boolean knowsLength, String message)
	{
		this.parent = parent;
		this.knowsLength = knowsLength;
		factory = PopupFactory.getSharedInstance();
		this.message = message;
		
		init();
	}
	
	public ProgressDisplay(Component parent, boolean knowsLength, Image image, String message)
	{
		this.parent = parent;
		this.knowsLength = knowsLength;
		factory = PopupFactory.getSharedInstance();
		this.image = image;
		this.message = message;
		
		init();
	}
	public void setWorkThread(Thread workThread)
	{
		this.workThread = workThread;
	}
	
	public void setTimeoutInMilli(long timeoutInMilli)
	{
		this.timeoutInMilli = timeoutInMilli;
	}
	
	public void setUpdateHandler(UpdateHandler updateHandler, String token)
	{
		this.updateHandler = updateHandler;
		this.token = token;
	}
	
	/**
	 * Switches the bar to determinate mode; e.g. setLength(4) followed by four setMessage calls
	 * fills it.
	 */
	public void setLength(int length)
	{
		this.length = length;
		knowsLength = true;
		
		if (bar != null)
		{
			bar.setIndeterminate(false);
			bar.setMaximum(length);
		}
		
		val = 0;
	}
	
	private Component getMessageDisplay()
	{
		bar = (JProgressBar)getDefaultDisplay();
		bar.setString(message);
		bar.setStringPainted(true);
		
		return bar;
	}
	
	private Component getDefaultDisplay()
	{
		bar = new JProgressBar();
		bar.setIndeterminate(!knowsLength);
		// With no positive length the bar keeps JProgressBar's default maximum of 100.
		if (knowsLength && (length > 0))
		{
			bar.setMaximum(length);
		}
		bar.setBorder(BorderFactory.createLineBorder(Color.black, 2));
		bar.setPreferredSize(new Dimension(150,25));
		
		return bar;
	}

	private Component getImageDisplay()
	{
		if (image == null)
		{
			return getDefaultDisplay();
		}
		
		ImageIcon icon = new ImageIcon(image);
		JPanel content = new JPanel(new BorderLayout());

		JButton b = new JButton();
		b.setDisabledIcon(icon);
		b.setIcon(icon);
		b.setEnabled(false);
		b.setBackground(Color.WHITE);
		b.setBorderPainted(false);

		content.add("Center", b);
		bar = new JProgressBar();
		bar.setIndeterminate(!knowsLength);
		if (knowsLength)
		{
			bar.setMaximum(length);
		}
		if (message != null)
		{
			bar.setString(message);
			bar.setStringPainted(true);
		}
		content.add("South", bar);
		content.setSize(new Dimension(400, 250));
		content.setPreferredSize(new Dimension(400, 250));
		content.setBackground(Color.WHITE);
		content.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));

		return content;
	}
	
	/**
	 * Picks the view by priority: image, then message, then plain bar; every path assigns bar,
	 * which setMessage relies on.
	 */
	private void init()
	{
		if (image != null)
		{
			comp = getImageDisplay();
		}
		else if (message != null)
		{
			comp = getMessageDisplay();
		}
		else
		{
			comp = getDefaultDisplay();
		}
	}
	private void updatePopup()
	{
		if (parent != null)
		{
			if (parent.isShowing())
			{
				// Centres the component over the parent: a parent at (100,100) sized 400x300 with
				// a 150x25 bar gives (300,250) minus (75,12), so (225,238).
				Point p = parent.getLocationOnScreen();

				p.translate(parent.getWidth()/2, parent.getHeight()/2);

				Dimension prefDim = comp.getPreferredSize();

				p.translate(-prefDim.width/2, -prefDim.height/2);

				if (popup == null)
				{
					popup = factory.getPopup(parent, comp, p.x, p.y);
					
					popup.show();
					lastPosition = p;
				}
				else if ((lastPosition == null) || (!lastPosition.equals(p)))
				{
					// A shown Popup cannot be moved, so a new position means hiding this one and
					// creating another at the new point.
					popup.hide();
					
					popup = factory.getPopup(parent, comp, p.x, p.y);
					
					popup.show();
					lastPosition = p;
				}
			}
			else if (popup != null)
			{
				// Clearing popup and lastPosition makes the next pass where the parent is showing
				// create a fresh popup.
				popup.hide();
				popup = null;
				lastPosition = null;
			}
		}
	}

	public void run()
	{
		updatePopup();
		Thread.State state = null;

		long start = Timing.startTime();
		
		if (workThread != null)
		{
			workThread.start();
			state = workThread.getState();
		}

		while (!isDone && ((workThread == null) || (state != Thread.State.TERMINATED)))
		{
			try
			{
				sleep(100);
				
				updatePopup();
				
				if (workThread != null)
				{
					state = workThread.getState();
				}
				else
				{
					// Skips the timeout check, so the timeout applies only when a work thread is
					// set.
					continue;
				}
				
				if ((timeoutInMilli > 0) && (Timing.ellapsedTime(start) >= timeoutInMilli))
				{
					break;
				}
			}
			catch (InterruptedException ie)
			{
				break;
			}
		}
		
		if ((workThread != null) && (state != Thread.State.TERMINATED))
		{
			// Reached after a timeout or an interrupt; this only requests the work thread to stop
			// and does not wait for it.
			workThread.interrupt();
		}
		
		isDone = true;
		
		if (popup != null)
		{
			popup.hide();
		}
		
		if ((updateHandler != null) && (token != null))
		{
			updateHandler.update(token, workThread, null);
		}
	}
	
	public void setMessage(String message)
	{
		// Each call also advances the bar one step; before any setLength, val starts at -1, so the
		// first call sets 0.
		bar.setString(message);
		bar.setStringPainted(true);
		bar.setValue(++val);
	}

	public void done()
	{
		// Seen by the polling loop in run on its next pass, roughly 100 ms later.
		isDone = true;
	}
}
