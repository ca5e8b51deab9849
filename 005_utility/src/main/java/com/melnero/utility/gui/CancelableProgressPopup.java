/*
 * Panel holding a message, a progress bar and a cancel button, meant to be shown as a popup while
 * other work runs. update() reads the provider's progress fraction and moves the bar. The button
 * only sets a flag, which another thread polls through isCanceled(); CancelableProgressTracker
 * uses it that way and does the actual stopping.
 */
package com.melnero.utility.gui;

import com.melnero.utility.media.ProgressProvider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class CancelableProgressPopup extends JPanel implements ActionListener{
	private static final long serialVersionUID = 1L;
	private static final String CANCEL="cancel";
	/**
	 * The bar's maximum: a progress fraction of 0.25 becomes 50 of 200.
	 */
	private static final int STEPS = 200;
	
	private final ProgressProvider provider;
	private final JLabel text;
	private final JProgressBar bar;
	private final JButton button;
	
	/**
	 * Volatile because the Swing event thread writes it and a polling thread reads it.
	 */
	private volatile boolean canceled=false;
	
	public CancelableProgressPopup(String aMessage, String aButton, ProgressProvider aProvider){
		provider=aProvider;
		text=new JLabel(aMessage);
        bar = new JProgressBar(0, STEPS);
        button = new JButton(aButton);
        button.addActionListener(this);
        button.setActionCommand(CANCEL);

        //show components
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints cText = new GridBagConstraints();
        cText.insets = new Insets(0, 0, 10, 0);
        cText.gridwidth=GridBagConstraints.REMAINDER;
        panel.add(text, cText);

        GridBagConstraints cBar = new GridBagConstraints();
        cBar.weightx=1.0;
        cBar.fill = GridBagConstraints.BOTH;
        cBar.gridwidth = 17;
        panel.add(bar, cBar);
        
        GridBagConstraints cButton = new GridBagConstraints();
        cButton.weightx=1.0;
        cButton.gridwidth = 13;
        panel.add(button, cButton);
       
        //add to this
        setLayout(new GridBagLayout());
        
        // The outer panel adds an 8-pixel margin inside the bevel border.
        GridBagConstraints cPanel = new GridBagConstraints();
        cPanel.insets=new Insets(8, 8, 8, 8);
        add(panel, cPanel);
        
        setBorder(BorderFactory.createRaisedBevelBorder());
        
	}
	public void actionPerformed(ActionEvent aEvt){
		// Only the action command set on the button counts; any other action is ignored.
		if(aEvt.getActionCommand().equals(CANCEL)){
			canceled=true;
		}
	}
	
	/**
	 * Does nothing while hidden. The fraction is truncated to an int step, so 0.999 gives 199.
	 */
	public void update(){
		if(isVisible()){
			int value=(int)(STEPS*provider.getProgress());
			bar.setValue(value);
		}
	}
	public boolean isCanceled(){
		return canceled;
	}
}
