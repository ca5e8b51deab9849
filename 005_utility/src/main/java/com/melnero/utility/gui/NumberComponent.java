/*
 * Wraps a JTextField that holds an integer kept within min and max, both inclusive. When the field
 * loses focus, its text is parsed: an in-range value becomes the current number, while non-numeric
 * or out-of-range text brings a warning dialog, a focus request and a reset to min.
 */
package com.melnero.utility.gui;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class NumberComponent implements FocusListener
{
	private int min = 0;
	private int max = Integer.MAX_VALUE;
	private Component parent = null;
	private int num = max;
	private JTextField field = null;
	private String name = null;

	public NumberComponent(int min, int max, int def, String name, Component parent)
	{
		this.min = min;
		this.max = max;
		this.name = name;
		this.parent = parent;

		// Column count is the digit count of max, e.g. max 23 gives 2 columns.
		field = new JTextField(("" + max).length());
		field.addFocusListener(this);
		// A default outside the range shows the warning and sets num to min without writing any
		// text.
		setNumber(def);
	}

	public JTextField getTextField()
	{
		return field;
	}

	public void focusGained(FocusEvent e)
	{
	}

	public void focusLost(FocusEvent e)
	{
		String text = field.getText();
	
		try
		{
			int value = Integer.parseInt(text);
	
			if (isOkayNumber(value))
			{
				num = value;
	
				return;
			}
		}
		catch (NumberFormatException nfe)
		{
			JOptionPane.showMessageDialog(parent, "Only numbers are allowed", name, JOptionPane.WARNING_MESSAGE);
	
			field.requestFocus();
		}
	
		setNumber(min);
	}

	private boolean isOkayNumber(int n)
	{
		if ((n >= min) && (n <= max))
		{
			return true;
		}
	
		JOptionPane.showMessageDialog(parent, "Only numbers between " + min + " and " + max + " are allowed", name, JOptionPane.WARNING_MESSAGE);
	
		num = min;
	
		field.requestFocus();
	
		return false;
	}

	public void setNumber(int num)
	{
		if (isOkayNumber(num))
		{
			this.num = num;
	
			field.setText("" + num);
		}
	}

	public int getNumber()
	{
		return num;
	}
}
