/*
 * Static helpers for Swing applications. It finds or creates a preferences folder under the user's
 * home and reads or writes property files there. It also builds common panel layouts, centers
 * windows, and shows file and directory choosers and option dialogs. playAudio hands a stream to a
 * background clip player.
 */
package com.melnero.utility.gui;

import com.melnero.utility.file.FileHelper;
import com.melnero.utility.file.ReadableProperties;
import com.melnero.utility.file.WriteableProperties;
import com.melnero.utility.media.MediaUtility;
import com.melnero.utility.media.UpdateHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioInputStream;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class CommonGuiMethods
{
	private static final String MELNERO_PREF_DIR=".melnero";
	
    /**
     * If user.home is unset, getUserHome gives "", so the path becomes the separator followed by
     * the folder name, at the filesystem root. The result of mkdirs is not checked.
     */
    public static String makeMelneroPrefFolder(){
    	File dir = new File(getUserHome()+File.separatorChar+MELNERO_PREF_DIR);
    	if(!dir.exists()){
    		dir.mkdirs();
    	}
    	return dir.getAbsolutePath();
    }
    
    /**
     * Returns null when the file does not exist yet, so callers must handle null.
     */
    public static Properties loadPreferences(String aFilename){
    	String folder=makeMelneroPrefFolder();
    	File file=new File(folder,aFilename);
    	if(!file.exists()){return null;}
    	ReadableProperties props=new ReadableProperties(file.getAbsolutePath(),'|');
    	return props.getProperties();
    }
    
    /**
     * Unlike loadPreferences, builds the object even when the file does not exist.
     */
    public static WriteableProperties loadWriteablePreferences(String aFilename){
    	String folder=makeMelneroPrefFolder();
    	File file=new File(folder,aFilename);
    	return new WriteableProperties(file.getAbsolutePath(),'|');
    }
    
    public static String getUserHome(){
    	String homeDir=System.getProperty("user.home");
    	return homeDir==null ? "" : homeDir;
    }
    
	public static JLabel getLabel(String text, int halign, Color color)
	{
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(halign);
		if(color != null)
		{
			label.setForeground(color);
		}
		return(label);
	}
	
	/**
	 * Class.getResource resolves a relative location against the class's package, and a leading
	 * '/' against the classpath root. A missing resource gives null, not an exception.
	 */
	public static Icon createIcon(Class clas, String location, String altText)
	{
		Icon icon = null;
		URL url = clas.getResource(location);
		if(url != null)
		{
			icon = new ImageIcon(url, altText);
		}
		return(icon);
	}

	/**
	 * Top-left corner that centers a box on the screen: a 1920x1080 screen and a 400x300 box give
	 * (760,390).
	 */
	public static Point getLocation(int width, int height)
	{
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension dim = kit.getScreenSize();
		Point point = new Point();
		point.x = dim.width/2 - width / 2;
		point.y = dim.height/2 - height / 2;
		return(point);
	}

	/**
	 * Centers over a visible parent with the same arithmetic; a null or hidden parent falls back
	 * to centering on the screen.
	 */
	public static Point getLocation(Component parent, int width, int height)
	{
		if(parent != null && parent.isVisible())
		{
			Point p=parent.getLocationOnScreen();
			p.translate(parent.getWidth()/2, parent.getHeight()/2);
			p.translate(-width/2, -height/2);
			return p;
		}
		else
		{
			return CommonGuiMethods.getLocation(width, height);
		}
	}

	public static void addBorder(JComponent comp, String borderText)
	{
		TitledBorder border = new TitledBorder(borderText);
		border.setTitleJustification(TitledBorder.CENTER);
		comp.setBorder(border);
	}
	
	public static JPanel putComponentsForFlowLayout(Component ... comps)
	{
		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout());
		for(Component comp : comps)
		{
			panel.add(comp);
		}
		return panel;
	}
	
	/**
	 * Example: horizontal, gap 5, two components give a 5-pixel border, a 5-pixel strut, the first
	 * component, a 5-pixel strut, the second, then a 5-pixel border. With compact, each component
	 * is wrapped in its own flow panel, so the BoxLayout sizes the wrapper and not the component.
	 */
	public static JPanel putComponentsForBoxLayout(boolean isHorizontal, int gap, boolean compact, Component ... comps)
	{
		JPanel panel=new JPanel();
		panel.setLayout(new BoxLayout(panel,(isHorizontal ? BoxLayout.LINE_AXIS : BoxLayout.PAGE_AXIS)));
		if(isHorizontal)
			{panel.setBorder(BorderFactory.createEmptyBorder(0, gap, 0, gap));}
		else
			{panel.setBorder(BorderFactory.createEmptyBorder(gap, 0, gap, 0));}
		
		for(Component comp : comps)
		{
			if(isHorizontal)
				{panel.add(Box.createRigidArea(new Dimension(gap,0)));}
			else
				{panel.add(Box.createRigidArea(new Dimension(0,gap)));}
			if(compact)
				{panel.add(putComponentsForFlowLayout(comp));}
			else
				{panel.add(comp);}
		}
		return panel;
	}

	
	/**
	 * Every button gets the same listener, which must tell them apart by event source or action
	 * command.
	 */
	public static JPanel putButtonsForFlowLayout(ActionListener actionListener, JButton ... buttons)
	{
		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout());
		for(JButton button : buttons)
		{
			button.addActionListener(actionListener);
			panel.add(button);
		}
		return panel;
	}
	
	/**
	 * On any failure the stack trace is printed and the current look and feel stays.
	 */
	public static void setSystemLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());		
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (InstantiationException e)
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} 
		catch (UnsupportedLookAndFeelException e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * The filter accepts directories and files whose extension is in the list, compared with
	 * equals, so case matters. If the chosen name lacks a listed extension, the first one is
	 * appended: "notes" with "txt","csv" becomes "notes.txt", and "notes.doc" becomes
	 * "notes.doc.txt". At least one extension must be given for that step.
	 */
	public static File chooseFile(Component parent, String currentDir, final String description, boolean toOpen, String ... extensions)
	{
		final ArrayList<String> extList=new ArrayList<String>(Arrays.asList(extensions));
		JFileChooser fc=new JFileChooser();
		if(currentDir!=null)
		{
			fc.setCurrentDirectory(new File(currentDir));
		}
		fc.setFileFilter(new FileFilter()
		{
			public boolean accept(File file)
			{
				if(file.isDirectory()) return true;
				String ext=FileHelper.getFileExtension(file);
				if(ext!=null && extList.contains(ext)) return true;
				return false;
			}
			public String getDescription(){return description;}
		});
		fc.setMultiSelectionEnabled(false);
		int val=(toOpen ? fc.showOpenDialog(parent) : fc.showSaveDialog(parent));
		if(val==JFileChooser.APPROVE_OPTION)
		{
			File file=fc.getSelectedFile();
			String ext=FileHelper.getFileExtension(file);
			if(ext==null || !extList.contains(ext))
			{
				file=new File(file.getParent(), file.getName()+"."+extensions[0]);
			}
			return file;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * toOpen picks the open or save dialog; either returns null on cancel.
	 */
	public static File chooseDirectory(Component parent, String currentDir, boolean toOpen, final String description)
	{
		JFileChooser fc=new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
		if(currentDir!=null)
		{
			fc.setCurrentDirectory(new File(currentDir));
		}
		fc.setFileFilter(new FileFilter()
		{
			public boolean accept(File file)
			{
				if(file.isDirectory()) return true;
				else return false;
			}
			public String getDescription(){return description;}
		});
		fc.setMultiSelectionEnabled(false);
		int val=(toOpen ? fc.showOpenDialog(parent) : fc.showSaveDialog(parent));
		if(val==JFileChooser.APPROVE_OPTION)
		{
			return fc.getSelectedFile();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Asks again while the answer is blank, returns null on cancel, and returns a non-blank answer
	 * untrimmed.
	 */
	public static String getInput(Component parent, String prompt, String def)
	{
		String inp;
		do
		{
			inp=JOptionPane.showInputDialog(parent, prompt, def);
			if(inp == null)
			{
				return null;
			}
		}
		while(inp.trim().equals(""));
		return(inp);
	}
	
	/**
	 * Returns null when the dialog is canceled or closed.
	 */
	public static String chooseFromList(Component parent, String message, String title, String[] list, String def)
	{
		Object choice = JOptionPane.showInputDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE, null, list, def);
		if(choice == null)
		{
			return(null);
		}
		else
		{
			return(choice.toString());
		}
	}
	
	/**
	 * The prompt is shown as both the message and the title.
	 */
	public static boolean getConfirmation(Component parent, String prompt)
	{
		int yesno=JOptionPane.showConfirmDialog(parent, prompt, prompt, JOptionPane.YES_NO_OPTION);
		return(yesno == JOptionPane.YES_OPTION);
	}

	public static boolean getConfirmation(Component parent, String prompt, String title)
	{
		int yesno=JOptionPane.showConfirmDialog(parent, prompt, title, JOptionPane.YES_NO_OPTION);
		return(yesno == JOptionPane.YES_OPTION);
	}

	public static void showErrorMessage(Component parent, String errorMessage, String title)
	{
		JOptionPane.showMessageDialog(parent, errorMessage, title, JOptionPane.ERROR_MESSAGE);
	}
	public static void showWarningMessage(Component parent, String message, String title)
	{
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
	}
	/**
	 * Returns the raw JOptionPane result, so a closed dialog gives CLOSED_OPTION and not
	 * NO_OPTION.
	 */
	public static int showConfirmationMessage(Component parent, String message, String title)
	{
		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION);
	}

	public static void showInformationMessage(Component parent, String message, String title)
	{
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/** plays the stream in a background clip player that reports to the given handler */
	public static void playAudio(UpdateHandler handler, Component parent, AudioInputStream stream, double volume, String message, String token)
	{
		MediaUtility.ClipPlayer cp=new MediaUtility.ClipPlayer(stream, handler, parent);
		cp.setToken(token);
		cp.setGain(volume);
		cp.start();
	}
	
	//labels and component arrays must have same and > 0 length
	public static JPanel createSmartGrid(float labelRatio, Component[] labels, Component[] comps)
	{
		if(labels==null || comps==null) return null;
		if(labels.length!=comps.length) return null;
		if(labels.length<=0) return null;
		JPanel p=new JPanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints labelCons=new GridBagConstraints();
		GridBagConstraints compCons=new GridBagConstraints();
		labelCons.weightx=labelRatio;
		labelCons.gridheight=1;
		labelCons.gridwidth=1;
		labelCons.fill=GridBagConstraints.NONE;
		labelCons.anchor=GridBagConstraints.EAST;
		labelCons.insets=new Insets(8,3,8,3);
		compCons.weightx=1.0-labelRatio;
		compCons.gridheight=1;
		compCons.gridwidth=GridBagConstraints.REMAINDER;
		compCons.anchor=GridBagConstraints.WEST;
		compCons.fill=GridBagConstraints.NONE;
		compCons.insets=new Insets(8,3,8,10);
		for(int i=0;i<labels.length;i++)
		{
			p.add(labels[i],labelCons);
			p.add(comps[i],compCons);			
		}
		return(p);
	}
	
	/**
	 * Components that are not JComponents are returned without a border.
	 */
	private static Component addBorderLine(Component comp)
	{
		if(comp instanceof JComponent)
		{
			JComponent jc=(JComponent)comp;
			jc.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		}
		return(comp);
	}

	/**
	 * Example: "MY_FIELD-name" becomes "my field name". Null or blank input gives "", and other
	 * input is not trimmed.
	 */
	public static String generateDisplayName(String value){
		String displayName="";
		if(value!=null && value.trim().length()>0){
			displayName=value.toLowerCase().replaceAll("[_-]"," ");
		}
		return displayName;
	}
}
