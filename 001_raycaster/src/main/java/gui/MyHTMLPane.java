/*
 * Non-editable, transparent HTML pane with a preferred size of 400 by 80 that opens clicked links
 * in the system browser when the platform's Desktop supports it.
 */
package gui;

import java.awt.Desktop;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Read-only HTML text for message dialogs; a clicked link opens in the browser.
 */
@SuppressWarnings("serial")
public class MyHTMLPane extends JEditorPane {

	public MyHTMLPane() {
		setContentType("text/html");
		setEditable(false);
		setOpaque(false);
		setPreferredSize(new Dimension(400, 80));
		addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only ACTIVATED events count, not entering or leaving a link; failures to browse
				// are printed, not shown.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}
}
