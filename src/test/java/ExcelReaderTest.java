/*
 * Tests the main window end to end as a user would: each test opens a new window, imports the CSV
 * into a temporary MDB through the import button and its file prompts, then picks approach counts,
 * detectors, dates and days. It then checks combo contents and enabled states, the rows stored in
 * Volume_Data, the averaged result table, the clipboard text, the printed pixels and the saved
 * configuration lines. The helpers build on each other: submitWeekdays calls open, importCsv and
 * chooseDetectorAndDates in that order, since the detector lists are only filled after an import.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.toedter.calendar.JDateChooser;
import io.github.spannm.jackcess.Database;
import io.github.spannm.jackcess.DatabaseBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the main window the way a user does, through its buttons, file choosers and dialogs, on
 * the CSV in src/test/resources: det1-det24 are the detectors 101-124, 7:00 and 7:15 rows on
 * Saturday 12/12/2026, Monday 12/14, Tuesday 12/15 and Wednesday 12/16.
 */
class ExcelReaderTest {
    /**
     * JUnit gives each test a new, empty directory, so the CSV copy, the MDB and the configuration
     * file start absent in every test.
     */
    @TempDir
    File dir;

    /**
     * Set by open; every helper reads it, so open must run before any of them.
     */
    private ExcelReader reader;

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @AfterEach
    void closeWindows() throws Exception {
        Ui.closeAll();
    }

    /**
     * Tests that restart the window call this again after closing the windows, replacing reader
     * with the new instance.
     */
    private ExcelReader open() throws Exception {
        reader = Ui.call(ExcelReader::new);
        return reader;
    }

    /** Imports the test CSV with Import CSV file into dir/site.mdb. */
    private File importCsv() throws Exception {
        File csv = new File(dir, "volumes.csv");
        // Files.copy without options throws FileAlreadyExistsException, so the copy is skipped
        // when a test imports a second time.
        if (!csv.exists()) {
            Files.copy(getClass().getResourceAsStream("/volumes.csv"), csv.toPath());
        }
        Ui.click(Ui.button(reader, "Import CSV file"));
        Ui.chooseFile("Select CSV file", csv);
        // The name has no extension; SaveFileListener appends .mdb, which is why site.mdb is the
        // file returned.
        Ui.chooseFile("Enter MDB file to import the data", new File(dir, "site"));
        Ui.idle();
        return new File(dir, "site.mdb");
    }

    private static int storedRows(File mdb) throws Exception {
        // The database is opened read-only, and try-with-resources closes it before the test goes
        // on.
        try (Database db = new DatabaseBuilder(mdb).withReadOnly(true).open()) {
            return db.getTable("Volume_Data").getRowCount();
        }
    }

    private JComboBox<?>[] approachCombos() throws Exception {
        // The approach count combos; the tests use indices 0, 4, 7 and 11 and expect items such as
        // "1", "2" and "3".
        return Ui.field(reader, "apprSelCmb");
    }

    private static List<Object> items(JComboBox<?> combo) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        return items;
    }

    private static Date day(int dayOfDecember) {
        // Months in GregorianCalendar count from zero, so the DECEMBER constant is used rather
        // than 12; the time is midnight.
        return new GregorianCalendar(2026, GregorianCalendar.DECEMBER, dayOfDecember).getTime();
    }

    /** Counts one Southbound left-turn detector, picks 101 for it and sets the dates. */
    private void chooseDetectorAndDates(Date start, Date end) throws Exception {
        JComboBox<?>[] approaches = approachCombos();
        // With a count of 1 on approach 0, Accept enables detector combo 5, the one whose data the
        // result table shows under SB Left.
        Ui.run(() -> approaches[0].setSelectedItem("1"));
        Ui.click(Ui.button(reader, "Accept"));
        Ui.idle();
        Ui.run(() -> reader.detCmb[5].setSelectedItem("101"));
        JDateChooser startChooser = Ui.field(reader, "startDtChr");
        JDateChooser endChooser = Ui.field(reader, "endDtChr");
        Ui.run(() -> {
            startChooser.setDate(start);
            endChooser.setDate(end);
        });
    }

    /** Imports, chooses detector 101 from 12/12 to 12/15 for the weekdays and submits. */
    private JTable submitWeekdays() throws Exception {
        open();
        importCsv();
        chooseDetectorAndDates(day(12), day(15));
        // Weekdays keeps only Monday to Friday rows, so the Saturday rows inside the date range
        // are dropped.
        Ui.run(() -> reader.weekDaysRadio.setSelected(true));
        Ui.click(Ui.button(reader, "Submit"));
        // ShowResultListener titles its frame Result and puts a single table in a scroll pane, so
        // the first JTable found is the result table.
        return Ui.all(Ui.frame("Result").getContentPane(), JTable.class).get(0);
    }

    private static List<Object> row(JTable table, int row) {
        List<Object> values = new ArrayList<Object>();
        for (int col = 0; col < table.getColumnCount(); col++) {
            // getValueAt is by view index, so columns the listener removed from the view are
            // skipped and values follow the visible order.
            values.add(table.getValueAt(row, col));
        }
        return values;
    }

    @Test
    void startShowsTheMainWindowWithItsChoicesDisabled() throws Exception {
        open();
        assertEquals("MarcNX Volume Reader", reader.getTitle());
        assertTrue(reader.isShowing());
        for (JComboBox<?> combo : approachCombos()) {
            assertFalse(combo.isEnabled());
        }
        assertEquals(24, reader.detCmb.length);
        for (JComboBox<?> combo : reader.detCmb) {
            assertFalse(combo.isEnabled());
        }
        for (String name : new String[]{"Accept", "Reset", "Submit"}) {
            assertFalse(Ui.button(reader, name).isEnabled(), name);
        }
        // The detector combos sit inside a JLabel; a positive icon width means its image was
        // loaded.
        JLabel road = (JLabel) reader.detCmb[0].getParent();
        assertTrue(road.getIcon().getIconWidth() > 0);
        int logos = 0;
        // Exactly one icon button shares a parent with Submit, and its image must be loaded too.
        for (Component c : Ui.button(reader, "Submit").getParent().getComponents()) {
            if (c instanceof JButton && ((JButton) c).getIcon() != null) {
                assertTrue(((JButton) c).getIcon().getIconWidth() > 0);
                logos++;
            }
        }
        assertEquals(1, logos);
    }

    @Test
    void selectDaysShowsTheDayBoxesAndOtherChoicesHideThem() throws Exception {
        open();
        JPanel daysPanel = Ui.field(reader, "daysPanel");
        // Select days is the starting choice, and the day-box panel is shown only while it is
        // selected.
        assertTrue(reader.selectDaysRadio.isSelected());
        assertTrue(daysPanel.isVisible());
        Ui.click(reader.weekDaysRadio);
        Ui.idle();
        assertFalse(daysPanel.isVisible());
        Ui.click(reader.selectDaysRadio);
        Ui.idle();
        assertTrue(daysPanel.isVisible());
    }

    @Test
    void importCsvStoresEachTimeOnceAndListsTheDetectors() throws Exception {
        open();
        Ui.click(Ui.button(reader, "Import CSV file"));
        // A cancelled CSV choice must leave the combos empty and write nothing to the directory,
        // as SaveFileListener returns before storing or importing.
        Ui.chooseFile("Select CSV file", null);
        Ui.idle();
        assertEquals(0, reader.detCmb[0].getItemCount());
        assertEquals(0, dir.list().length);

        File mdb = importCsv();
        // The CSV has 7:00 and 7:15 rows on four days, so eight timestamps; importing the same
        // file again still leaves eight, so repeated times are not stored twice.
        assertEquals(8, storedRows(mdb));
        List<Object> expected = new ArrayList<Object>();
        // Every detector combo lists a blank entry first, then 101 to 124 in order.
        expected.add("");
        for (int i = 101; i <= 124; i++) {
            expected.add(String.valueOf(i));
        }
        assertEquals(expected, items(reader.detCmb[0]));
        assertEquals(expected, items(reader.detCmb[23]));
        assertTrue(Ui.button(reader, "Accept").isEnabled());

        importCsv();
        assertEquals(8, storedRows(mdb));
    }

    @Test
    void openMdbFillsTheCombosOnlyFromAFileWithVolumeData() throws Exception {
        File empty = new File(dir, "empty.mdb");
        // Access_Template.mdb is read from the working directory; opening the copy leaves the
        // combos empty and Accept disabled.
        Files.copy(Paths.get("Access_Template.mdb"), empty.toPath());
        open();
        Ui.click(Ui.button(reader, "Open MDB file"));
        Ui.chooseFile("Select MDB file", empty);
        Ui.idle();
        assertEquals(0, reader.detCmb[0].getItemCount());
        assertFalse(Ui.button(reader, "Accept").isEnabled());

        // A CSV with only a short line stops with a message and leaves Volume_Data with no rows.
        File shortCsv = new File(dir, "short.csv");
        Files.write(shortCsv.toPath(), "\"SITE01\",\"Main\"\r\n".getBytes());
        Ui.click(Ui.button(reader, "Import CSV file"));
        Ui.chooseFile("Select CSV file", shortCsv);
        Ui.chooseFile("Enter MDB file to import the data", new File(dir, "short"));
        assertTrue(Ui.answer("Error", JOptionPane.OK_OPTION).startsWith("Import of " + shortCsv.getPath() + " stopped"));
        Ui.idle();
        // After the stopped import the combos hold only the blank entry, yet Accept becomes
        // enabled.
        assertEquals(Arrays.asList(""), items(reader.detCmb[0]));
        assertTrue(Ui.button(reader, "Accept").isEnabled());

        File mdb = importCsv();
        Ui.closeAll();
        open();
        Ui.click(Ui.button(reader, "Open MDB file"));
        Ui.chooseFile("Select MDB file", mdb);
        Ui.idle();
        // Reopening the filled MDB gives 25 items, the blank entry plus 24 detectors, with 124
        // last.
        assertEquals(25, reader.detCmb[7].getItemCount());
        assertEquals("124", reader.detCmb[7].getItemAt(24));
        assertTrue(Ui.button(reader, "Accept").isEnabled());
    }

    @Test
    void acceptEnablesTheDetectorCombosOfTheCountsAndResetUndoesIt() throws Exception {
        open();
        importCsv();
        JButton accept = (JButton) Ui.button(reader, "Accept");
        Ui.click(accept);
        // Accept with no approach count chosen must raise this error.
        assertEquals("Please select the number of Detectors", Ui.answer("Error", JOptionPane.OK_OPTION));

        JComboBox<?>[] approaches = approachCombos();
        Ui.run(() -> {
            approaches[0].setSelectedItem("2");
            approaches[4].setSelectedItem("3");
            approaches[7].setSelectedItem("1");
            approaches[11].setSelectedItem("1");
        });
        Ui.click(accept);
        Ui.idle();
        // Counts 2, 3, 1 and 1 on approaches 0, 4, 7 and 11 add up to seven enabled detector
        // combos, listed here by index; all others stay disabled.
        List<Integer> enabled = Arrays.asList(1, 2, 3, 4, 5, 8, 11);
        for (int i = 0; i < 24; i++) {
            assertEquals(enabled.contains(i), reader.detCmb[i].isEnabled(), "detector combo " + i);
        }
        assertTrue(Ui.button(reader, "Submit").isEnabled());
        assertTrue(Ui.button(reader, "Reset").isEnabled());
        // Accept also locks itself and the approach combos until Reset turns them back on.
        assertFalse(accept.isEnabled());
        assertFalse(approaches[0].isEnabled());

        Ui.click(Ui.button(reader, "Reset"));
        Ui.idle();
        for (int i = 0; i < 24; i++) {
            assertFalse(reader.detCmb[i].isEnabled());
        }
        assertFalse(Ui.button(reader, "Submit").isEnabled());
        assertTrue(accept.isEnabled());
        assertTrue(approaches[0].isEnabled());
    }

    @Test
    void aChosenDetectorLeavesTheOtherListsUntilDeselected() throws Exception {
        open();
        importCsv();
        // A detector chosen in one combo disappears from every other combo's list and stays in its
        // own; choosing the blank entry puts it back everywhere.
        Ui.run(() -> reader.detCmb[4].setSelectedItem("101"));
        assertFalse(items(reader.detCmb[5]).contains("101"));
        assertFalse(items(reader.detCmb[23]).contains("101"));
        assertTrue(items(reader.detCmb[4]).contains("101"));
        Ui.run(() -> reader.detCmb[4].setSelectedItem(""));
        assertTrue(items(reader.detCmb[5]).contains("101"));
        assertTrue(items(reader.detCmb[23]).contains("101"));
    }

    @Test
    void submitAveragesEachTimeSlotOverTheChosenDaysAndDates() throws Exception {
        JTable table = submitWeekdays();
        List<Object> headers = new ArrayList<Object>();
        for (int col = 0; col < table.getColumnCount(); col++) {
            headers.add(table.getColumnName(col));
        }
        // ShowResultListener removes unused columns from the view: SB Total stays because SB Left
        // had data, while the time and grand total columns always stay.
        assertEquals(Arrays.asList("Time", "SB Left", "SB Total", "Total"), headers);
        // Monday 11 and Tuesday 14 give 12.5; Saturday and Wednesday are left out.
        assertEquals(3, table.getRowCount());
        // Math.round rounds halves up, so 12.5 becomes 13; the Total row adds the rounded
        // averages, 13 + 21 = 34, and values are Long because the listener stores Math.round
        // results.
        assertEquals(Arrays.asList("7:00 AM", 13L, 13L, 13L), row(table, 0));
        assertEquals(Arrays.asList("7:15 AM", 21L, 21L, 21L), row(table, 1));
        assertEquals(Arrays.asList("Total", 34L, 34L, 34L), row(table, 2));
    }

    @Test
    void submitNeedsADetectorAndAStartDateAndCancelStopsAnOpenEndedSearch() throws Exception {
        open();
        importCsv();
        JComboBox<?>[] approaches = approachCombos();
        Ui.run(() -> approaches[0].setSelectedItem("1"));
        Ui.click(Ui.button(reader, "Accept"));
        Ui.click(Ui.button(reader, "Submit"));
        // Each Submit click here raises one error dialog, which is answered before the next step.
        assertEquals("Please select the Detectors on selected approaches", Ui.answer("Error", JOptionPane.OK_OPTION));

        Ui.run(() -> reader.detCmb[5].setSelectedItem("101"));
        Ui.click(Ui.button(reader, "Submit"));
        assertEquals("Please select the start date", Ui.answer("Error", JOptionPane.OK_OPTION));

        JDateChooser startChooser = Ui.field(reader, "startDtChr");
        Ui.run(() -> startChooser.setDate(day(12)));
        Ui.click(Ui.button(reader, "Submit"));
        // Cancelling the missing end date warning must stop the search, so no Result frame may be
        // showing afterwards.
        assertTrue(Ui.answer("Warning", JOptionPane.CANCEL_OPTION).startsWith("End date is not selected"));
        Ui.idle();
        for (Window w : Window.getWindows()) {
            assertFalse(w.isShowing() && w instanceof JFrame && "Result".equals(((JFrame) w).getTitle()));
        }
    }

    @Test
    void ctrlCCopiesARectangularSelectionWithItsHeader() throws Exception {
        JTable table = submitWeekdays();
        // The listener casts getSource to JTable, so the event must carry the table as its source.
        ActionEvent copy = new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "Copy");
        KeyStroke ctrlC = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        Ui.run(() -> {
            // Rows 0 to 1 and columns 0 to 1 are consecutive, so the copy passes the check and
            // gives a header line and two value lines, each ending in a newline.
            table.setRowSelectionInterval(0, 1);
            table.setColumnSelectionInterval(0, 1);
            table.getActionForKeyStroke(ctrlC).actionPerformed(copy);
        });
        assertEquals("Time\tSB Left\n7:00 AM\t13\n7:15 AM\t21\n",
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        Ui.run(() -> {
            // Rows 0 and 2 fail the check: numrows - 1 is 1 but the span 2 - 0 is 2, so the error
            // dialog appears.
            table.setRowSelectionInterval(0, 0);
            table.addRowSelectionInterval(2, 2);
        });
        // invokeLater returns at once, so the modal error dialog does not block this thread while
        // it waits to be answered.
        SwingUtilities.invokeLater(() -> table.getActionForKeyStroke(ctrlC).actionPerformed(copy));
        assertEquals("Invalid Copy Selection", Ui.answer("Invalid Copy Selection", JOptionPane.OK_OPTION));
    }

    private static BufferedImage printPage(Printable printable, PageFormat page, int index) throws Exception {
        // The image has the page's size and a white fill, so any non-white pixel was drawn by the
        // printable.
        BufferedImage image = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // Three rows scaled to the page width fit on one page, so index 0 must exist and index 1
        // must return NO_SUCH_PAGE.
        assertEquals(index == 0 ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE, printable.print(g, page, index));
        g.dispose();
        return image;
    }

    /** The rows of the image from y0 to y1 that hold anything but white. */
    private static List<Integer> inkedRows(BufferedImage image, int y0, int y1) {
        List<Integer> rows = new ArrayList<Integer>();
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The mask drops the alpha byte, so only the color is compared with white.
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    rows.add(y);
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    void printPutsTheHeaderLinesAboveAndTheFooterBelowTheTable() throws Exception {
        JTable table = submitWeekdays();
        PageFormat page = new PageFormat();
        // top and bottom bound the default page's imageable area, where the header starts and the
        // footer ends.
        int top = (int) page.getImageableY();
        int bottom = (int) (page.getImageableY() + page.getImageableHeight());
        ExcelReader.intersectionName = "";
        // The null header and footer are not used, because the table's getPrintable takes its
        // lines from reader.getHeader and getFooter.
        BufferedImage unnamed = printPage(table.getPrintable(JTable.PrintMode.FIT_WIDTH, null, null), page, 0);
        ExcelReader.intersectionName = "Main Street at First Avenue";
        Printable named = table.getPrintable(JTable.PrintMode.FIT_WIDTH, null, null);
        assertEquals(Arrays.asList("Intersect Name : Main Street at First Avenue", "Start Date : 12/12/26",
                "End Date : 12/15/26", "Days Analyzed : Weekdays"), Arrays.asList(reader.getHeader()));
        BufferedImage image = printPage(named, page, 0);
        printPage(named, page, 1);

        List<Integer> changed = new ArrayList<Integer>();
        // Comparing with the unnamed print isolates what the intersection name changes, which must
        // lie in the first 20 points below top.
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) != unnamed.getRGB(x, y)) {
                    changed.add(y);
                    break;
                }
            }
        }
        // The name is the first header line; the other lines, the table and the footer stay.
        assertFalse(changed.isEmpty());
        assertTrue(changed.get(0) >= top && changed.get(changed.size() - 1) < top + 20, changed.toString());
        // Fixed bands: the remaining header lines lie within 70 points of top, the table from 80,
        // the footer in the last 20, and a three-row table leaves the band from 300 to the footer
        // blank.
        assertFalse(inkedRows(image, top + 20, top + 70).isEmpty());
        assertFalse(inkedRows(image, top + 80, top + 200).isEmpty());
        assertFalse(inkedRows(image, bottom - 20, bottom).isEmpty());
        assertTrue(inkedRows(image, top + 300, bottom - 20).isEmpty());
    }

    @Test
    void saveConfigurationNeedsAnMdbAndLoadRestoresTheSelections() throws Exception {
        // mdbFileName is static and may keep a value from an earlier test, so it is cleared to
        // make Save Configuration fail first.
        ExcelReader.mdbFileName = null;
        open();
        Ui.click(Ui.button(reader, "Save Configuration"));
        assertTrue(Ui.answer("Error", JOptionPane.OK_OPTION).startsWith("MDB file is not selected"));

        File mdb = importCsv();
        JComboBox<?>[] approaches = approachCombos();
        Ui.run(() -> {
            approaches[0].setSelectedItem("2");
            approaches[11].setSelectedItem("1");
        });
        Ui.click(Ui.button(reader, "Accept"));
        Ui.run(() -> {
            reader.detCmb[4].setSelectedItem("101");
            reader.detCmb[5].setSelectedItem("102");
            reader.detCmb[11].setSelectedItem("103");
        });
        Ui.click(Ui.button(reader, "Save Configuration"));
        Ui.chooseFile("Enter Configuration file name", new File(dir, "site"));
        Ui.idle();
        File cfg = new File(dir, "site.cfg");
        assertEquals(Arrays.asList("MDB file : " + mdb.getPath(),
                "Approach Selections : 2#" + " #".repeat(10) + "1#",
                "Detector Selections : " + " #".repeat(4) + "101#102#" + " #".repeat(5) + "103#" + " #".repeat(12)),
                Files.readAllLines(cfg.toPath()));

        Ui.closeAll();
        open();
        Ui.click(Ui.button(reader, "Load Configuration"));
        Ui.chooseFile("Enter Configuration file name", cfg);
        Ui.idle();
        JComboBox<?>[] loaded = approachCombos();
        assertEquals("2", loaded[0].getSelectedItem());
        assertEquals("1", loaded[11].getSelectedItem());
        assertEquals("", loaded[4].getSelectedItem());
        assertEquals("101", reader.detCmb[4].getSelectedItem());
        assertEquals("102", reader.detCmb[5].getSelectedItem());
        assertEquals("103", reader.detCmb[11].getSelectedItem());
        // After loading, exactly the combos 4, 5 and 11 that hold detectors are enabled.
        for (int i = 0; i < 24; i++) {
            assertEquals(i == 4 || i == 5 || i == 11, reader.detCmb[i].isEnabled(), "detector combo " + i);
        }
        // Loading the configuration must leave the MDB's eight stored rows as they were.
        assertEquals(8, storedRows(mdb));
    }
}
