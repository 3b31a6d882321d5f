package com.dortaria.diffusion.tools.common;

import javax.swing.JLabel;

public class ToolsUtils {

	/**
	 * @return Set up the label for the use of delimiters.
	 */
	public static JLabel getDelimLabel() {
		// The delimiters are escaped, so the label shows &lt;FD&gt; and &lt;RD&gt; as literal
		// text.
		return new JLabel("<html>For Field Delimiters use <font color=red><b>&lt;FD&gt;</b></font><br>For Record Delimiters use <font color=red><b>&lt;RD&gt;</b><font></html>",JLabel.CENTER);
	}
}
