/*
 * Turns the rows from reader.returnData() into a table of averages by time of day and opens it in
 * its own window with Ctrl+C copy and a Print menu. It first requires at least one detector
 * choice, then filters rows by the chosen days of the week and adds each detector column into
 * movement, approach and grand-total buckets. Rows that share a clock label are summed, and each
 * bucket is then divided by its row count and rounded. The rows are ordered by time, a Total row
 * follows, and columns with no data are hidden. It also writes ExcelReader.daysAnalyzed, and
 * printing writes ExcelReader.intersectionName.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Builds the averaged result table for the selected detectors and days and
 * shows it in a window.
 * 
 * 
 */
class ShowResultListener implements ActionListener {
	/**
	 * Source of the detector combos, day controls, display column names, cell renderer and print
	 * header and footer.
	 */
	final ExcelReader reader;

	/**
   *Constructor
   */
	ShowResultListener(ExcelReader reader) {
		this.reader = reader;
	}

	public void actionPerformed(ActionEvent evt) {
		boolean isDetSet = false;
		// Only the first 24 combos are checked, so detCmb must hold at least that many; the scan
		// stops at the first non-blank choice.
		for (int i = 0; i < 24; i++) {
			String det = (String) reader.detCmb[i].getSelectedItem();
			if (det != null && !"".equals(det.trim())) {
				isDetSet = true;
				break;
			}
		}
		if (!isDetSet) {
			JOptionPane.showMessageDialog(null,
					"Please select the Detectors on selected approaches",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Keys are clock labels such as "7:15 AM". Each value has 19 slots: 0 the label, 1 to 17
		// the bucket sums (later averages), 18 a date. counts holds, per bucket, how many rows
		// were added.
		Map<String, Object[]> finalData = new LinkedHashMap<String, Object[]>();
		Map<String, int[]> counts = new LinkedHashMap<String, int[]>();
		DefaultTableModel tableData = reader.returnData();
		if (tableData == null) {
			return;
		}

		DefaultTableModel model = new DefaultTableModel();
		for (int i = 0; i < reader.tableDispCols.length; i++) {
			model.addColumn(reader.tableDispCols[i]);
		}

		int colCount = tableData.getColumnCount();
		String nbThrough = "NBThrough";
		String nbLeft = "NBLeft";
		String nbRight = "NBRight";
		String wbThrough = "WBThrough";
		String wbLeft = "WBLeft";
		String wbRight = "WBRight";
		String ebThrough = "EBThrough";
		String ebLeft = "EBLeft";
		String ebRight = "EBRight";
		String sbThrough = "SBThrough";
		String sbLeft = "SBLeft";
		String sbRight = "SBRight";

		List days = new ArrayList();
		// checkDay false turns off the day filter. If no radio is selected, days stays empty while
		// checkDay stays true, so every row is skipped and only headers appear.
		boolean checkDay = true;

		// WeekDays
		if (reader.weekDaysRadio.isSelected()) {
			days.add(new Integer(Calendar.MONDAY));
			days.add(new Integer(Calendar.TUESDAY));
			days.add(new Integer(Calendar.WEDNESDAY));
			days.add(new Integer(Calendar.THURSDAY));
			days.add(new Integer(Calendar.FRIDAY));
			checkDay = true;
			ExcelReader.daysAnalyzed = reader.weekDaysRadio.getText();
		} else if (reader.weekEndRadio.isSelected()) {
			days.add(new Integer(Calendar.SATURDAY));
			days.add(new Integer(Calendar.SUNDAY));
			checkDay = true;
			ExcelReader.daysAnalyzed = reader.weekEndRadio.getText();
		} else if (reader.allDaysRadio.isSelected()) {
			checkDay = false;
			ExcelReader.daysAnalyzed = reader.allDaysRadio.getText();
		} else if (reader.selectDaysRadio.isSelected()) {
			int selDayCount = 0;
			// Built as each checked box's text plus ", ", so the string ends with a separator.
			// With all seven boxes checked, filtering is turned off below.
			ExcelReader.daysAnalyzed = "";
			if (reader.sundayChk.isSelected()) {
				days.add(new Integer(Calendar.SUNDAY));
				selDayCount++;
				ExcelReader.daysAnalyzed += reader.sundayChk.getText() + ", ";
			}
			if (reader.mondayChk.isSelected()) {
				days.add(new Integer(Calendar.MONDAY));
				selDayCount++;
				ExcelReader.daysAnalyzed += reader.mondayChk.getText() + ", ";
			}
			if (reader.tuesdayChk.isSelected()) {
				days.add(new Integer(Calendar.TUESDAY));
				selDayCount++;
				ExcelReader.daysAnalyzed += reader.tuesdayChk.getText() + ", ";
			}
			if (reader.wednesdayChk.isSelected()) {
				days.add(new Integer(Calendar.WEDNESDAY));
				selDayCount++;
				ExcelReader.daysAnalyzed += reader.wednesdayChk.getText() + ", ";
			}
			if (reader.thursdayChk.isSelected()) {
				days.add(new Integer(Calendar.THURSDAY));
				selDayCount++;
				ExcelReader.daysAnalyzed += reader.thursdayChk.getText() + ", ";
			}
			if (reader.fridayChk.isSelected()) {
				days.add(new Integer(Calendar.FRIDAY));
				selDayCount++;
				ExcelReader.daysAnalyzed += reader.fridayChk.getText() + ", ";
			}
			if (reader.saturdayChk.isSelected()) {
				days.add(new Integer(Calendar.SATURDAY));
				selDayCount++;
				ExcelReader.daysAnalyzed += reader.saturdayChk.getText() + ", ";
			}

			checkDay = selDayCount == 7 ? false : true;
		}

		List detFilledCols = new ArrayList();
		for (int i = 0; i < tableData.getRowCount(); i++) {
			// Buckets: 0 to 2 WB left, through and right, 3 WB total; 4 to 7 the same for EB; 8 to
			// 11 for SB; 12 to 15 for NB; 16 the sum of the four approach totals.
			double sums[] = new double[17];
			String times = null;
			String date = null;
			boolean skipRow = false;
			for (int j = 0; j < colCount; j++) {
				Object data = tableData.getValueAt(i, j);
				String colName = tableData.getColumnName(j);

				// The Date_Time column must hold a Date. A day outside the filter breaks out at
				// once, so later columns of that row are never parsed.
				if (colName.indexOf("Date_Time") > -1) {
					Date actdate = (Date) data;
					DateFormat format = DateFormat
							.getDateInstance(DateFormat.FULL);
					Calendar colCal = GregorianCalendar.getInstance();
					colCal.setTime(actdate);
					if (checkDay) {
						if (!days.contains(new Integer(colCal
								.get(Calendar.DAY_OF_WEEK)))) {
							skipRow = true;
							break;
						}
					}
					// Minutes are padded to two digits: 0 gives "00", 5 gives "05", 30 stays "30".
					// Calendar.HOUR runs 0 to 11, so 14:05 becomes "2:05 PM" and 12:15 becomes
					// "0:15 PM".
					int tempMin = colCal.get(Calendar.MINUTE);
					String strMin = String.valueOf(tempMin);
					if ("0".equalsIgnoreCase(strMin)) {
						strMin = strMin + "0";
					} else if (tempMin < 10) {
						strMin = "0" + strMin;
					}
					date = format.format(colCal.getTime());
					times = colCal.get(Calendar.HOUR) + ":" + strMin + " "
							+ (colCal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
				} else {
					// Every column other than Date_Time must parse as a double, even one that
					// matches no movement name; otherwise a NumberFormatException ends the action.
					Double dVal = Double.valueOf(String.valueOf(data));
					if (colName.indexOf(wbLeft) > -1) {
						sums[0] += dVal;
						sums[3] += dVal;
						// The recorded number is the bucket index plus one, which is the display
						// column where that bucket lands; it decides which columns stay visible.
						if (!detFilledCols.contains(new Integer(1))) {
							detFilledCols.add(new Integer(1));
						}

					} else if (colName.indexOf(wbThrough) > -1) {
						sums[1] += dVal;
						sums[3] += dVal;
						if (!detFilledCols.contains(new Integer(2))) {
							detFilledCols.add(new Integer(2));
						}

					} else if (colName.indexOf(wbRight) > -1) {
						sums[2] += dVal;
						sums[3] += dVal;
						if (!detFilledCols.contains(new Integer(3))) {
							detFilledCols.add(new Integer(3));
						}

					} else if (colName.indexOf(ebLeft) > -1) {
						sums[4] += dVal;
						sums[7] += dVal;
						if (!detFilledCols.contains(new Integer(5))) {
							detFilledCols.add(new Integer(5));
						}

					} else if (colName.indexOf(ebThrough) > -1) {
						sums[5] += dVal;
						sums[7] += dVal;
						if (!detFilledCols.contains(new Integer(6))) {
							detFilledCols.add(new Integer(6));
						}

					} else if (colName.indexOf(ebRight) > -1) {
						sums[6] += dVal;
						sums[7] += dVal;
						if (!detFilledCols.contains(new Integer(7))) {
							detFilledCols.add(new Integer(7));
						}

					} else if (colName.indexOf(sbLeft) > -1) {
						sums[8] += dVal;
						sums[11] += dVal;
						if (!detFilledCols.contains(new Integer(9))) {
							detFilledCols.add(new Integer(9));
						}

					} else if (colName.indexOf(sbThrough) > -1) {
						sums[9] += dVal;
						sums[11] += dVal;
						if (!detFilledCols.contains(new Integer(10))) {
							detFilledCols.add(new Integer(10));
						}

					} else if (colName.indexOf(sbRight) > -1) {
						sums[10] += dVal;
						sums[11] += dVal;
						if (!detFilledCols.contains(new Integer(11))) {
							detFilledCols.add(new Integer(11));
						}

					} else if (colName.indexOf(nbLeft) > -1) {
						sums[12] += dVal;
						sums[15] += dVal;
						if (!detFilledCols.contains(new Integer(13))) {
							detFilledCols.add(new Integer(13));
						}

					} else if (colName.indexOf(nbThrough) > -1) {
						sums[13] += dVal;
						sums[15] += dVal;
						if (!detFilledCols.contains(new Integer(14))) {
							detFilledCols.add(new Integer(14));
						}

					} else if (colName.indexOf(nbRight) > -1) {
						sums[14] += dVal;
						sums[15] += dVal;
						if (!detFilledCols.contains(new Integer(15))) {
							detFilledCols.add(new Integer(15));
						}

					}
				}
			}
			if (skipRow) {
				continue;
			}
			// sums[3], sums[7], sums[11] and sums[15] hold the per-approach sums and sums[16]
			// holds all four. Each sums[j] lands in display column j+1.
			sums[16] = sums[3] + sums[7] + sums[11] + sums[15];
			// The first row at a label creates its slots. Later rows at the same label add to
			// them.
			if (!finalData.containsKey(times)) {
				finalData.put(times, new Object[19]);
				counts.put(times, new int[sums.length]);
			}
			Object[] aRow = finalData.get(times);
			int[] aCounts = counts.get(times);
			aRow[0] = times;
			// Every bucket is added for every row, so all counts for a label equal its row count.
			// For example, three Monday 7:00 AM rows with WB left 10, 12 and 14 give a sum of 36
			// and a count of 3, averaged to 12 below.
			for (int j = 0; j < sums.length; j++) {
				if (aRow[j + 1] == null) {
					aRow[j + 1] = sums[j];
					aCounts[j] = 1;
				} else {
					aRow[j + 1] = (Double) aRow[j + 1] + sums[j];
					aCounts[j] += 1;
				}
			}
			// The date is overwritten by each row, so it keeps the date of the last row read at
			// that label.
			aRow[18] = date;

		}
		if (finalData.size() > 0) {
			long[] total = new long[19];
			Set<String> keys = finalData.keySet();
			Set<String> sortedSet = new LinkedHashSet<String>();
			String sMin = null;
			String tAMPM = "AM";
			// order the collected time keys chronologically
			for (int h = 0; h < 2; h++) {
				for (int j = 0; j < 12; j++) {

					for (int k = 0; k < 60; k += ExcelReader.interval) {
						sMin = String.valueOf(k);
						if ("0".equalsIgnoreCase(sMin)) {
							sMin = sMin + "0";
						} else if (k < 10) {
							sMin = "0" + sMin;
						}

						String aTime = j + ":" + sMin + " " + tAMPM;
						if (keys.contains(aTime)) {
							sortedSet.add(aTime);
						}
					}
				}
				tAMPM = "PM";
			}
			Object[] timeKeys = sortedSet.toArray();
			int rowCount = 0;
			for (rowCount = 0; rowCount < timeKeys.length; rowCount++) {
				int[] aCounts = counts.get(timeKeys[rowCount]);
				Object[] aRow = finalData.get(timeKeys[rowCount]);
				for (int i = 0; i < aCounts.length; i++) {

					// Each average is rounded on its own, and the Total is the sum of those
					// rounded averages. total[0] and total[18] stay 0; slot 0 becomes "Total" and
					// slot 18 shows 0.
					long rLong = Math.round((Double) aRow[i + 1] / aCounts[i]);
					aRow[i + 1] = rLong;
					total[i + 1] += rLong;
				}
				model.insertRow(rowCount, aRow);
			}
			Object[] totRow = new Object[19];
			for (int i = 0; i < total.length; i++) {
				totRow[i] = total[i];
			}
			totRow[0] = "Total";
			model.insertRow(rowCount, totRow);
		}

		// Column 0 (time) and column 17 (grand total) are always kept. An approach total column
		// (4, 8, 12, 16) is kept if any of its three movements had data. Index 18 is never added,
		// so if tableDispCols reaches it, that column is hidden.
		detFilledCols.add(new Integer(0));
		if (detFilledCols.contains(new Integer(1))
				|| detFilledCols.contains(new Integer(2))
				|| detFilledCols.contains(new Integer(3))) {
			detFilledCols.add(new Integer(4));
		}
		if (detFilledCols.contains(new Integer(5))
				|| detFilledCols.contains(new Integer(6))
				|| detFilledCols.contains(new Integer(7))) {
			detFilledCols.add(new Integer(8));
		}
		if (detFilledCols.contains(new Integer(9))
				|| detFilledCols.contains(new Integer(10))
				|| detFilledCols.contains(new Integer(11))) {
			detFilledCols.add(new Integer(12));
		}
		if (detFilledCols.contains(new Integer(13))
				|| detFilledCols.contains(new Integer(14))
				|| detFilledCols.contains(new Integer(15))) {
			detFilledCols.add(new Integer(16));
		}
		detFilledCols.add(new Integer(17));

		// The table is read-only, its columns get 80% of their default width, and every cell uses
		// one shared renderer. Printing always goes through HeaderFooterTablePrintable with the
		// reader's header and footer, so the formats passed in are ignored.
		final JTable table = new JTable(model.getDataVector(), new Vector(Arrays
				.asList(reader.tableDispCols))) {
			ExcelReader.CellRenderer renderer = reader.new CellRenderer();

			public boolean isCellEditable(int rowIndex, int mColIndex) {
				return false;
			}

			public void addColumn(TableColumn tableColumn) {
				tableColumn.setPreferredWidth(Math.round(0.8f * tableColumn
						.getPreferredWidth()));
				super.addColumn(tableColumn);
			}

			public TableCellRenderer getCellRenderer(int rowindex, int colIndex) {
				return renderer;
			}

			public Printable getPrintable(PrintMode printMode,
					MessageFormat header, MessageFormat footer) {
				return new HeaderFooterTablePrintable(this, printMode, reader
						.getHeader(), reader.getFooter());
			}

		};
		// With auto-resize off, the narrowed widths stay as they are and a horizontal scrollbar
		// appears when needed.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setCellSelectionEnabled(true);
		table.setColumnSelectionAllowed(true);
		table.getTableHeader().setReorderingAllowed(false);
		DefaultTableCellRenderer re = (DefaultTableCellRenderer) table
				.getTableHeader().getDefaultRenderer();
		re.setHorizontalAlignment(JLabel.CENTER);
		// Ctrl+C copies only a single unbroken rectangle: the number of selected rows must equal
		// their span, and the same for columns. Rows 2, 3 and 4 pass (3 rows, span 2), but rows 2
		// and 4 fail (2 rows, span 2). The text is tab-separated with a header line.
		table.registerKeyboardAction(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				JTable table2 = (JTable) e.getSource();
				StringBuffer strBuffer = new StringBuffer();
				int numcols = table2.getSelectedColumnCount();
				int numrows = table2.getSelectedRowCount();
				int[] rowsselected = table2.getSelectedRows();
				int[] colsselected = table2.getSelectedColumns();

				if (rowsselected.length == 0 || colsselected.length == 0
						|| !((numrows - 1 == rowsselected[rowsselected.length - 1]
						- rowsselected[0]
						&& numrows == rowsselected.length && (numcols - 1 == colsselected[colsselected.length - 1]
						- colsselected[0]) && numcols == colsselected.length)))
				{
					JOptionPane.showMessageDialog(null,
							"Invalid Copy Selection",
							"Invalid Copy Selection",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				for (int i = 0; i < numcols; i++)
				{
					// Columns are removed from the view, so view and model indices differ. The
					// header converts to the model index, while getValueAt takes view indices and
					// converts them itself.
					strBuffer.append(table2.getModel().getColumnName(
							table2.convertColumnIndexToModel(colsselected[i])));
					if (i < numcols - 1)
					{
						strBuffer.append("\t");
					}
				}
				strBuffer.append("\n");

				for (int i = 0; i < numrows; i++)
				{
					for (int j = 0; j < numcols; j++)
					{
						strBuffer.append(table2.getValueAt(rowsselected[i],
								colsselected[j]));
						if (j < numcols - 1)
						{
							strBuffer.append("\t");
						}
					}
					strBuffer.append("\n");
				}
				StringSelection stringSelection = new StringSelection(
						strBuffer.toString());
				Clipboard clipboard = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				clipboard.setContents(stringSelection, stringSelection);
			}
		}, "Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK,
				false), JComponent.WHEN_FOCUSED);

		// Hides each display column whose index was not recorded, looking it up by header name.
		// The model still keeps all of its data.
		for (int i = 0; i < reader.tableDispCols.length; i++) {
			if (!detFilledCols.contains(new Integer(i))) {
				table.removeColumn(table.getColumn(reader.tableDispCols[i]));
			}
		}
		JScrollPane scrollpane = new JScrollPane(table);
		final JFrame frame = new JFrame();
		frame.setTitle("Result");
		frame.getContentPane().add(scrollpane);
		// Closing disposes only this result window, not the application.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JMenuItem item = new JMenuItem("Print");
		JMenu menu = new JMenu("File");
		menu.add(item);
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		frame.setJMenuBar(bar);

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Cancelling the dialog returns null, which keeps the earlier
					// intersectionName, and printing still goes ahead. The name is set before
					// table.print builds its printable.
					String interName = JOptionPane.showInputDialog(null,
							"Intersect Name : ", "Enter Intersect Name",
							JOptionPane.INFORMATION_MESSAGE);
					if (interName != null)
						ExcelReader.intersectionName = interName;

					table.print(JTable.PrintMode.FIT_WIDTH, new MessageFormat(
							""), new MessageFormat(""));
				} catch (PrinterException ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, ex.getMessage(),
							"Print Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// pack sizes the window to the table's preferred size, which already includes the narrowed
		// columns.
		frame.pack();
		frame.setVisible(true);
	}
}
