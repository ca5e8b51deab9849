/*
 * A panel for picking a date and time from a month list, a day list rebuilt for each month, a year
 * text field, and hour, minute and second spinners, plus a Now button. setTime stores a Calendar
 * and copies its fields into the widgets; getTime writes the widget values back into that same
 * Calendar and returns it. The hour, minute and second NumberComponents are set alongside the
 * spinners but never added to the panel, and getTime reads only the spinners.
 */
package com.melnero.utility.gui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class TimeSelectionComponent extends JPanel implements ItemListener, ActionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Index order matches Calendar.MONTH, where 0 is January.
	 */
	public static final String[] MONTHS_AB =
	{
		"Jan",
		"Feb",
		"Mar",
		"Apr",
		"May",
		"Jun",
		"Jul",
		"Aug",
		"Sep",
		"Oct",
		"Nov",
		"Dec"
	};
	/**
	 * February always has 29 entries; a lenient Calendar turns 29 February of a non-leap year into
	 * 1 March.
	 */
	public static final int[] MONTH_LENGTH =
	{
		31,
		29,
		31,
		30,
		31,
		30,
		31,
		31,
		30,
		31,
		30,
		31
	};
	private JComboBox monthBox = null;
	private JComboBox dayBox = null;
	private NumberComponent yearField = null;
	private NumberComponent hourField = null;
	private JSpinner hourSpinner = null;
	private SpinnerModel hourModel = null;
	private NumberComponent minuteField = null;
	private JSpinner minuteSpinner = null;
	private SpinnerModel minuteModel = null;
	private NumberComponent secondField = null;
	private JSpinner secondSpinner = null;
	private SpinnerModel secondModel = null;
	private JButton nowButton = null;
	private Calendar time = null;

	public TimeSelectionComponent()
	{
		createGui();
		// The day list stays empty until this first setTime fills it.
		setTime(new GregorianCalendar());
	}

	private void createGui()
	{
		this.setLayout(new GridLayout(1, 1));
		Box box = Box.createHorizontalBox();
		monthBox = new JComboBox(MONTHS_AB);
		monthBox.addItemListener(this);
		dayBox = new JComboBox();
		Calendar c = new GregorianCalendar();
		// Years are limited to 1990 through the current year.
		yearField = new NumberComponent(1990, c.get(Calendar.YEAR), c.get(Calendar.YEAR), "Year", this);
		hourField = new NumberComponent(0, 23, c.get(Calendar.HOUR_OF_DAY), "Hour", this);
		hourModel = new SpinnerNumberModel(c.get(Calendar.HOUR_OF_DAY), 0, 23, 1);
		hourSpinner = new JSpinner(hourModel);
		minuteField = new NumberComponent(0, 59, c.get(Calendar.MINUTE), "Minute", this);
		minuteModel = new SpinnerNumberModel(c.get(Calendar.MINUTE), 0, 59, 1);
		minuteSpinner = new JSpinner(minuteModel);
		secondField = new NumberComponent(0, 59, c.get(Calendar.SECOND), "Second", this);
		secondModel = new SpinnerNumberModel(c.get(Calendar.SECOND), 0, 59, 1);
		secondSpinner = new JSpinner(secondModel);
		nowButton = new JButton("Now");
		nowButton.addActionListener(this);

		box.add(monthBox);
		box.add(Box.createHorizontalGlue());
		box.add(dayBox);
		box.add(Box.createHorizontalGlue());
		box.add(yearField.getTextField());
		box.add(Box.createHorizontalGlue());
		box.add(Box.createHorizontalStrut(10));
		box.add(Box.createHorizontalGlue());
		box.add(hourSpinner);
		box.add(Box.createHorizontalGlue());
		box.add(new JLabel(":"));
		box.add(Box.createHorizontalGlue());
		box.add(minuteSpinner);
		box.add(Box.createHorizontalGlue());
		box.add(new JLabel(":"));
		box.add(Box.createHorizontalGlue());
		box.add(secondSpinner);
		box.add(Box.createHorizontalGlue());
		box.add(Box.createHorizontalStrut(10));
		box.add(Box.createHorizontalGlue());
		box.add(nowButton);

		this.add(box);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Refreshes the widgets only; getTime later writes these values into the stored Calendar.
		updateTime(new GregorianCalendar());
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == monthBox)
		{
			// Rebuilding the list drops the chosen day; the first added entry, 1, becomes
			// selected.
			setMonth(monthBox.getSelectedIndex());
		}
	}

	private void setMonth(int month)
	{
		dayBox.removeAllItems();

		for (String d : getDayData(month))
		{
			dayBox.addItem(d);
		}
	}

	private String[] getDayData(int month)
	{
		// E.g. month 3 (April) gives 30 entries, "1" through "30".
		String[] data = new String[MONTH_LENGTH[month]];

		for (int i = 0; i < data.length; i++)
		{
			data[i] = "" + (i + 1);
		}

		return data;
	}

	private void updateTime(Calendar time)
	{
		if (time == null)
		{
			return;
		}

		int year = time.get(Calendar.YEAR);
		int month = time.get(Calendar.MONTH);
		int day = time.get(Calendar.DAY_OF_MONTH);
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		int second = time.get(Calendar.SECOND);

		// A year before 1990 or after the current one shows the warning dialog and sets the year
		// number to 1990 while the text stays as it was.
		yearField.setNumber(year);
		monthBox.setSelectedIndex(month);

		// No item event fires when the month was already selected, so fill the days here
		if (monthBox.getSelectedIndex() == month)
		{
			setMonth(month);
		}

		// Day of month is one-based, the list index zero-based.
		dayBox.setSelectedIndex(day - 1);
		hourField.setNumber(hour);
		minuteField.setNumber(minute);
		secondField.setNumber(second);
		hourSpinner.setValue(hour);
		minuteSpinner.setValue(minute);
		secondSpinner.setValue(second);
	}

	public void setTime(Calendar time)
	{
		// Keeps the caller's Calendar itself, which getTime later modifies.
		this.time = time;

		updateTime(time);
	}

	public void setTime(Date time)
	{
		// The new calendar uses the default time zone and locale, so fields are read in local
		// time.
		Calendar c = new GregorianCalendar();

		c.setTime(time);

		setTime(c);
	}

	/**
	 * Relies on setTime having stored a Calendar, which the constructor ensures.
	 */
	public Calendar getTime()
	{
		time.set(Calendar.YEAR, yearField.getNumber());
		time.set(Calendar.MONTH, monthBox.getSelectedIndex());
		time.set(Calendar.DAY_OF_MONTH, dayBox.getSelectedIndex() + 1);
		// Spinner values are Integer because each model was built from int values.
		time.set(Calendar.HOUR_OF_DAY, ((Integer)hourSpinner.getValue()).intValue());
		time.set(Calendar.MINUTE, ((Integer)minuteSpinner.getValue()).intValue());
		time.set(Calendar.SECOND, ((Integer)secondSpinner.getValue()).intValue());

		return time;
	}

	public Date getDate()
	{
		return getTime().getTime();
	}
}
