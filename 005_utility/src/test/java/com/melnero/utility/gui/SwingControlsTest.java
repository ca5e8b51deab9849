package com.melnero.utility.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Real windows: runs under Xvfb (xvfb-run) where there is no display. */
class SwingControlsTest {

  /**
   * Depth-first search for the first JOptionPane anywhere in the component tree, or null if there
   * is none.
   */
  private static JOptionPane findPane(Container aParent) {
    for (Component c : aParent.getComponents()) {
      JOptionPane pane = c instanceof JOptionPane ? (JOptionPane) c
          : c instanceof Container ? findPane((Container) c) : null;
      if (pane != null) {
        return pane;
      }
    }
    return null;
  }

  /** Waits for the dialog the control opens, answers it, and returns its message. */
  private static String answerDialog(Object aAnswer) throws Exception {
    // Polls every 50 ms for up to 30 s, because the dialog appears asynchronously on the event
    // thread.
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      for (Window w : Window.getWindows()) {
        JOptionPane pane = w instanceof JDialog && w.isShowing() ? findPane((JDialog) w) : null;
        if (pane != null) {
          // Setting the value on the event thread makes the modal dialog return this answer and
          // close.
          SwingUtilities.invokeLater(() -> pane.setValue(aAnswer));
          return String.valueOf(pane.getMessage());
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog");
  }

  private static void typeAndLeave(NumberComponent aField, String aText) throws Exception {
    SwingUtilities.invokeAndWait(() -> aField.getTextField().setText(aText));
    // invokeLater, not invokeAndWait: focusLost may open a modal dialog that blocks the event
    // thread until answerDialog responds, so waiting here would deadlock.
    SwingUtilities.invokeLater(() -> aField.focusLost(null));
  }

  @Test
  void numberFieldRefusesNonNumbersWithADialog() throws Exception {
    AtomicReference<NumberComponent> ref = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> ref.set(new NumberComponent(1, 100, 50, "Count", null)));
    NumberComponent field = ref.get();

    typeAndLeave(field, "abc");
    assertEquals("Only numbers are allowed", answerDialog(JOptionPane.OK_OPTION));
    // An empty task queued after the dialog closes runs only once the handler has finished
    // resetting the field.
    SwingUtilities.invokeAndWait(() -> { });
    // A non-number resets the field to the minimum of 1, not to the initial 50.
    assertEquals(1, field.getNumber());
    assertEquals("1", field.getTextField().getText());

    typeAndLeave(field, "500");
    assertEquals("Only numbers between 1 and 100 are allowed", answerDialog(JOptionPane.OK_OPTION));
    // The out-of-range entry is answered first, and 70 is then accepted with no dialog.
    typeAndLeave(field, "70");
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(70, field.getNumber());

    AtomicReference<Boolean> yes = new AtomicReference<>();
    // getConfirmation blocks until it is answered, so it runs via invokeLater and stores its
    // result for the check below.
    SwingUtilities.invokeLater(() -> yes.set(CommonGuiMethods.getConfirmation(null, "Delete?", "Confirm")));
    assertEquals("Delete?", answerDialog(JOptionPane.YES_OPTION));
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue(yes.get());
  }

  @Test
  void timeSelectionAndXmlFormatting() throws Exception {
    Calendar when = new GregorianCalendar();
    when.set(Calendar.MONTH, Calendar.FEBRUARY);
    when.set(Calendar.DAY_OF_MONTH, 28);
    when.set(Calendar.HOUR_OF_DAY, 17);
    AtomicReference<Calendar> got = new AtomicReference<>();
    AtomicReference<Date> shown = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      TimeSelectionComponent picker = new TimeSelectionComponent();
      shown.set(picker.getDate());
      picker.setTime((Calendar) when.clone());
      got.set(picker.getTime());
    });
    // Compared in whole seconds, so sub-second parts play no role in the check.
    assertEquals(when.getTimeInMillis() / 1000, got.get().getTimeInMillis() / 1000);
    // a new picker shows the current time
    assertTrue(Math.abs(shown.get().getTime() - System.currentTimeMillis()) < 10000);

    // The output always starts with a UTF-8 declaration, whitespace between elements is dropped,
    // and each nesting level is indented four spaces.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a x=\"1\">\n    <b>t</b>\n    <c/>\n</a>",
        XMLUtility.formatXml("<a x=\"1\"><b>t</b>  <c/></a>"));
    // Single-quoted attributes come out double-quoted, with the inner quote escaped as &quot;.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a x=\"&lt;&amp;&quot;\">1 &lt; 2 &amp; 3</a>",
        XMLUtility.formatXml("<a x='&lt;&amp;\"'>1 &lt; 2 &amp; 3</a>"));
    // A declared ISO-8859-1 encoding is replaced by UTF-8, and the text is kept.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>caf\u00e9</a>",
        XMLUtility.formatXml("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>"));
    // Input that is not well-formed comes back unchanged.
    assertEquals("<a", XMLUtility.formatXml("<a"));
    XMLUtility styled = new XMLUtility(true);
    String text = styled.format("<a><b/></a>");
    // The styled document holds exactly the formatted text.
    assertEquals(text.length(), styled.getStyledDocument().getLength());
  }
}
