/*
 * Swing desktop tool that loads interval traffic counts from CSV lines into an Access .mdb table
 * through the JDBC-ODBC bridge, then turns chosen detector columns into a table of average volumes
 * by time of day. Importing or opening a database sets the shared connection and TABLE_NAME, and
 * refreshUI then fills the 24 detector combos from the detector numbers in the table's first row.
 * The user picks lane counts in the 12 approach combos, Accept enables the matching detector
 * combos, and each detector chosen is withdrawn from the other combos' lists. returnData queries
 * the chosen volume columns between the picked dates, and the result listener groups the rows by
 * clock time, averages them and shows a printable, copyable table. Static fields (connection,
 * table name, detector-to-column map, interval, header strings) carry state between these steps,
 * and configuration files save and restore the database path and combo selections.
 */
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The frame is its own listener: itemStateChanged tracks detector combo selections and
 * stateChanged follows the Select Day(s) radio. Most state lives in static fields shared by the
 * nested classes and the file handlers.
 */
public class ExcelReader extends JFrame implements ItemListener , ChangeListener {
    private static String reportDate;
    private static String reportTime;

    private final static int ROW_LIMIT = 27000;
    private final static String CAMA = ",";
    private final static String SNGL_QT = "'";
    private final static String LEFT_BRACE = "(";
    private final static String RIGHT_BRACE = ")";
    private final static String AVG_FUNCT = "avg";
    private final static String BLANK = "";
    private final static String SPACE = " ";
    private final static String AM = "AM";
    private final static String PM = "PM";
    private final static String COLON = ":";
    /**
     * Minutes between time slots, 15 until an import runs. cacheRow overwrites it from every CSV
     * line, so the last line read sets the step that the result listener uses to order slots. Keys
     * that fall off that grid never reach the result table.
     */
    static int interval = 15;
    /**
     * Template copied when an import targets a database that does not exist yet; OutPutFileFilter
     * also hides any file with this name from the choosers.
     */
    private final static String ACCESS_TEMPLATE_NAME = "Access_Template.mdb";

    /**
     * CSV path that Load Configuration imports whenever it is non-empty, instead of just opening a
     * database.
     */
    static String intersectionFileName;
    /**
     * Database last opened, imported or named in a loaded configuration; Save Configuration
     * refuses to run while it is null or empty.
     */
    static String mdbFileName;

    /**
     * Prefixes of configuration lines. Each line is one prefix followed by its value, and loading
     * finds the prefix with indexOf anywhere in the line.
     */
    private final static String CONFIG_CSV_FILE_CONST = "CSV file : ";
    private final static String CONFIG_MDB_FILE_CONST = "MDB file : ";
    private final static String configFileExtention = ".cfg";
    private final static String CONFIG_APPROACH_SELECTION_CONST = "Approach Selections : ";
    private final static String CONFIG_DETECTOR_SELECTION_CONST = "Detector Selections : ";
    private final static String CONFIG_STATUS_CONST = "Show Status : ";
    static boolean showStatus = false;

    static {
        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    /**
     * The 24 detector combos, index-aligned with tableSqlCols: whatever detCmb[i] holds is queried
     * under the alias tableSqlCols[i].
     */
    JComboBox detCmb [] = new JComboBox[24];
    /**
     * Lane-count combos in a 4 x 3 grid: 0-3 on the top row, 4-7 in the middle, 8-11 on the
     * bottom, each row running left to right under the direction labels. Their values decide which
     * detector combos setDetCmbsBasedOnApproachSels enables.
     */
    private JComboBox apprSelCmb [] = new JComboBox[12];
    private JComboBox statusCmb;

    private JButton acceptBtn;
    private JButton resetBtn;
    private JButton submitBtn;

    /**
     * daysGroup keeps exactly one of these selected, and the result listener turns that choice
     * into the list of weekdays to keep.
     */
    JRadioButton weekDaysRadio = new JRadioButton("Weekdays");
    JRadioButton weekEndRadio = new JRadioButton("Weekends");
    JRadioButton allDaysRadio = new JRadioButton("All");
    JRadioButton selectDaysRadio = new JRadioButton("Select Day(s)");

    /**
     * Read only while selectDaysRadio is selected. Checked days are appended to daysAnalyzed in
     * Sunday-to-Saturday order.
     */
    JCheckBox sundayChk = new JCheckBox("Sunday");
    JCheckBox mondayChk = new JCheckBox("Monday");
    JCheckBox tuesdayChk = new JCheckBox("Tuesday");
    JCheckBox wednesdayChk = new JCheckBox("Wednesday");
    JCheckBox thursdayChk = new JCheckBox("Thursday");
    JCheckBox fridayChk = new JCheckBox("Friday");
    JCheckBox saturdayChk = new JCheckBox("Saturday");
    private JPanel daysPanel;


    /**
     * returnData requires the start date. The end date may be empty, in which case the query runs
     * to the end of the data.
     */
    private JDateChooser startDtChr;
    private JDateChooser endDtChr;
    /**
     * Header values printed by getHeader: intersectionName comes from the Print prompt, startDate
     * and endDate from returnData, and daysAnalyzed from the result listener.
     */
    static String intersectionName = "";
    private static String startDate = "";
    private static String endDate = "Not Selected";
    static String daysAnalyzed = "";
    /**
     * One connection for the whole program. createConnection closes and replaces it, and the Exit
     * button and window closing close it.
     */
    private static Connection con = null;

    /**
     * Filled by getDetNums: the detector number read from column detN of the first row maps to
     * column volN. returnData looks up each selected detector here to name the column it queries.
     */
    private static Map<String, String> detToColMap = new HashMap<String, String>();

    /**
     * Query aliases, one per detector combo in the same order. The result listener assigns a
     * column to a movement by substring, so numbered lanes fold into their movement: NBLeft1
     * contains NBLeft and adds into the same sum.
     */
    private String tableSqlCols[] = {"NBRight", "NBThrough", "NBThrough1", "NBThrough2",
                                       "NBLeft", "NBLeft1", "WBLeft", "WBLeft1", "WBThrough",
                                       "WBThrough1", "WBThrough2", "WBRight", "EBRight", "EBThrough",
                                       "EBThrough1", "EBThrough2", "EBLeft", "EBLeft1", "SBLeft",
                                       "SBLeft1", "SBThrough", "SBThrough1", "SBThrough2", "SBRight"};

        /**
         * Headers of the 19 result columns, in the order the result listener fills its row arrays.
         * Index 0 is the time key, 1-16 are four groups of three movements plus a group total, 17
         * is the grand total and 18 the date.
         */
        String tableDispCols[] = {"Time", "EB Left", "EB Thru", "EB Right", "EB Total",
                                        "WB Left", "WB Thru", "WB Right", "WB Total",
                                        "NB Left", "NB Thru", "NB Right", "NB Total",
                                        "SB Left", "SB Thru", "SB Right", "SB Total",
                                        "Total", "Date"};

    /**
     * Table that every query and insert uses. It starts as the default name, createTableName
     * resets it to that name, and TreeDialog can set it to a chosen table.
     */
    static String TABLE_NAME = getDefaultTableName();
    boolean shouldInsertData = true;
    private static JFrame statusFrm = null;
    private JTextArea tx;
    /**
     * Used both to pad minutes and to compare them; minute 0 becomes "00" by appending this value.
     */
    static String ZERO = "0";

    /**
     * Builds every component, sizes the frame to their preferred sizes and shows it centered. The
     * frame cannot be resized because the panels are laid out at fixed pixel positions.
     */
    ExcelReader() {
        super("MarcNX Volume Reader");
        init();
        pack();
        setLocationRelativeTo(null);
        setResizable(false);
        setVisible(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * Swallows any exception from readFile, so handleSaveFile still reaches refreshUI with
     * whatever rows were inserted.
     */
    private void callReadFile(String fileName) {
        try {
            readFile(fileName);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public static void main(String[] args) {
        new ExcelReader();
    }

    /**
     * Builds the window: the approach grid and file buttons across the top, and below them the
     * road image carrying the 24 detector combos and the date and day selection panel at absolute
     * positions. The listeners set up here drive the rest of the program.
     */
    private void init() {

        // Options per row: the top row allows 1-2 lanes, the middle row 1-3 and the bottom row
        // only 1. The leading blank marks the approach as unused.
        for (int i = 0; i < 4; i++) {
            apprSelCmb[i] = new JComboBox(new String[]{BLANK, "1", "2"});
        }
        for (int i = 4; i < 8; i++) {
            apprSelCmb[i] = new JComboBox(new String[]{BLANK, "1", "2", "3"});
        }
        for (int i = 8; i < 12; i++) {
            apprSelCmb[i] = new JComboBox(new String[]{BLANK, "1"});
        }

        // Approach combos stay disabled until refreshUI runs after a database is opened or
        // imported.
        setApprSelCmbEnabled(false);

        // Three rows of four combos, 80 pixels apart from x = 90, so each sits under its direction
        // label.
        setDetCmbLocation(apprSelCmb, 90, 40, 40, 0, 3, 80, true);
        setDetCmbLocation(apprSelCmb, 90, 70, 40, 4, 7, 80, true);
        setDetCmbLocation(apprSelCmb, 90, 100, 40, 8, 11, 80, true);

        // Null layout: every child is placed by setBounds, and pack uses the preferred size for
        // this panel.
        JPanel selectorPanel = new JPanel(null);
        selectorPanel.setBorder(new TitledBorder(BLANK));
        selectorPanel.setPreferredSize(new Dimension(510, 130));

        for (int i = 0; i < 12; i++) {
            selectorPanel.add(apprSelCmb[i]);
        }

        JLabel southLbl = new JLabel("Southbound", JLabel.CENTER);
        southLbl.setBounds(70, 10, 80, 30);
        JLabel northLbl = new JLabel("Northbound", JLabel.CENTER);
        northLbl.setBounds(150, 10, 80, 30);
        JLabel westLbl = new JLabel("Westbound", JLabel.CENTER);
        westLbl.setBounds(230, 10, 80, 30);
        JLabel eastLbl = new JLabel("Eastbound", JLabel.CENTER);
        eastLbl.setBounds(310, 10, 80, 30);
        JLabel leftLbl = new JLabel("Left Turn", JLabel.CENTER);
        leftLbl.setBounds(15, 40, 50, 30);
        JLabel throughLbl = new JLabel("Through", JLabel.CENTER);
        throughLbl.setBounds(15, 70, 50, 30);
        JLabel rightLbl = new JLabel("Right Turn", JLabel.CENTER);
        rightLbl.setBounds(15, 100, 50, 30);

        selectorPanel.add(southLbl);
        selectorPanel.add(northLbl);
        selectorPanel.add(westLbl);
        selectorPanel.add(eastLbl);
        selectorPanel.add(leftLbl);
        selectorPanel.add(throughLbl);
        selectorPanel.add(rightLbl);

        acceptBtn = new JButton("Accept");
        resetBtn = new JButton("Reset");
        acceptBtn.setEnabled(false);
        resetBtn.setEnabled(false);
        acceptBtn.setBounds(400, 70, 100, 25);
        resetBtn.setBounds(400, 100, 100, 25);
        selectorPanel.add(acceptBtn);
        selectorPanel.add(resetBtn);

        JPanel buttonPanel = new JPanel(null);
        buttonPanel.setPreferredSize(new Dimension(300, 130));

        JButton importBtn = new JButton("Import CSV file");
        // The import flow runs in SaveFileListener, which receives this frame.
        importBtn.addActionListener(new SaveFileListener(this));

        JButton openBtn = new JButton("Open MDB file");
        openBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showStatus = false;
                String fileName = getFileFromUser("Select MDB file", ".mdb");

                // A cancelled chooser returns null, and then nothing changes. Otherwise the path
                // is kept for Save Configuration before the file is opened.
                if (fileName != null && !"".equals(fileName)) {
                    mdbFileName = fileName;
                    handleOpenMDBFile(fileName);
                }
            }
        });
        JButton exitBtn = new JButton("Exit");
        exitBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeConnection();
                System.exit(0);
            }
        });
        JButton saveCfgBtn = new JButton("Save Configuration");
        saveCfgBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Saving needs a database path, because it is the first line written.
                if (mdbFileName == null || "".equals(mdbFileName)) {
                    JOptionPane.showMessageDialog(null, "MDB file is not selected, so please import a CSV file or open a MDB file", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String fileName = getSaveFileFromUser("Enter Configuration file name", ".cfg");
                if (fileName != null && !"".equals(fileName)) {
                    // Adds the extension when it was typed without one: "site" becomes "site.cfg".
                    if (!fileName.endsWith(configFileExtention)) {
                        fileName += configFileExtention;
                    }

                    File saveFile = new File(fileName);
                    // An existing file is deleted first because RandomAccessFile in rw mode writes
                    // over the start of a file without truncating it. A shorter configuration
                    // would otherwise keep the tail of the old file.
                    if (saveFile.exists()) {
                        System.out.println("Cnfig File Already exists");
                        saveFile.delete();
                    }

                    try {
                        // Lines end in CRLF, which RandomAccessFile.readLine accepts on load.
                        // writeBytes keeps only the low byte of each character.
                        String newLine = "\r\n";
                        RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
                        raf.writeBytes(CONFIG_MDB_FILE_CONST + ((mdbFileName == null || "".equals(mdbFileName)) ? BLANK : mdbFileName) + newLine);
                        // Each combo value is followed by '#', and a blank is written as a space
                        // so no field is empty. Top-row selections of 2, blank, 1, blank give "2#
                        // #1# #" at the start.
                        raf.writeBytes(CONFIG_APPROACH_SELECTION_CONST + getCmboBoxSelections(apprSelCmb, 0, 12) + newLine);
                        raf.writeBytes(CONFIG_DETECTOR_SELECTION_CONST + getCmboBoxSelections(detCmb, 0, 24) + newLine);
                        raf.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        JButton loadCfgBtn = new JButton("Load Configuration");
        loadCfgBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String fileName = getFileFromUser("Enter Configuration file name", ".cfg");
                if (fileName != null && !"".equals(fileName)) {
                    try {
                        RandomAccessFile raf = new RandomAccessFile(fileName, "r");
                        String line;
                        // Each line is checked against the prefixes in order and the first match
                        // wins; unmatched lines are ignored.
                        while ((line = raf.readLine()) != null) {
                            final String finalLine = line;
                            if (finalLine.indexOf(CONFIG_MDB_FILE_CONST) > -1) {
                                mdbFileName = finalLine.substring(CONFIG_MDB_FILE_CONST.length());
                            } else if (finalLine.indexOf(CONFIG_STATUS_CONST) > -1) {
                                // Any nonzero integer turns status on; a non-number reads as 0
                                // through getIntValue.
                                showStatus = getIntValue(finalLine.substring(CONFIG_STATUS_CONST.length())) != 0;
                            } else if (finalLine.indexOf(CONFIG_APPROACH_SELECTION_CONST) > -1) {
                                // Approach values are applied at once, so they are in place before
                                // the queued detector step below enables detector combos from
                                // them.
                                setCmboBoxSelections(finalLine.substring(CONFIG_APPROACH_SELECTION_CONST.length()), apprSelCmb);
                            } else if (finalLine.indexOf(CONFIG_DETECTOR_SELECTION_CONST) > -1) {
                                // Queued to the event thread so it runs after this handler
                                // returns, which is after handleSaveFile or handleOpenMDBFile
                                // below has called refreshUI. refreshUI empties and refills every
                                // detector combo and would otherwise wipe these selections. The
                                // queued step then enables the detector combos for the restored
                                // approaches.
                                SwingUtilities.invokeLater(
                                        new Runnable() {
                                            public void run() {
                                                setCmboBoxSelections(finalLine.substring(CONFIG_DETECTOR_SELECTION_CONST.length()), detCmb);
                                                setDetCmbsBasedOnApproachSels();
                                            }
                                        }
                                );
                            }
                        }
                        raf.close();
                        System.out.println(mdbFileName);
                        // A held CSV path takes precedence: it is imported into the configured
                        // database, or into one the user names, and the plain open below is
                        // skipped.
                        if (intersectionFileName != null && !"".equals(intersectionFileName)) {
                            System.out.println("intersection file is : " + intersectionFileName);

                            if (mdbFileName == null || "".equals(mdbFileName)) {
                                String mdbFile = getSaveFileFromUser("Enter MDB file to import the data", ".mdb");
                                if (mdbFile == null || "".equals(mdbFile)) {
                                    return;
                                }
                                // "counts" becomes "counts.mdb".
                                if (!mdbFile.endsWith(".mdb")) {
                                    mdbFile += ".mdb";
                                }
                                mdbFileName = mdbFile;
                            }
                            handleSaveFile(intersectionFileName, mdbFileName);
                            return;
                        }
                        // Without a CSV path, the configured database is opened just as the Open
                        // MDB file button would open it.
                        if (mdbFileName != null && !"".equals(mdbFileName)) {
                            handleOpenMDBFile(mdbFileName);
                        }
                    }
                    catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        JButton helpBtn = new JButton("Help");
        helpBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                try {
                    // Hands the document name to the Windows command shell, whose start command
                    // opens it from the working directory with its associated program.
                    Runtime.getRuntime().exec("cmd.exe /C start MarcNX_Volume_Reader_Help.doc");
                }
                catch (Exception e) {
                    JOptionPane.showMessageDialog(null,"Error opening help file:\n" + e.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });

        importBtn.setBounds(20, 10, 130, 25);
        openBtn.setBounds(160, 10, 130, 25);
        saveCfgBtn.setBounds(20, 40, 130, 25);
        loadCfgBtn.setBounds(160, 40, 130, 25);
        helpBtn.setBounds(20, 100, 130, 25);
        exitBtn.setBounds(160, 100, 130, 25);

        buttonPanel.add(importBtn);
        buttonPanel.add(openBtn);
        buttonPanel.add(saveCfgBtn);
        buttonPanel.add(loadCfgBtn);
        buttonPanel.add(helpBtn);
        buttonPanel.add(exitBtn);

        JPanel topPanel = new JPanel(new BorderLayout());

        topPanel.add(selectorPanel, BorderLayout.WEST);
        topPanel.add(buttonPanel, BorderLayout.EAST);

        // Detector combos start empty and refreshUI fills them once a database is available. The
        // frame listens to each combo so that a chosen detector is withdrawn from the others.
        for (int i = 0; i < 24; i++) {
            detCmb[i] = new JComboBox();
            detCmb[i].addItemListener(this);
        }
        // A top row of six left to right, a left column and a right column of six stepping down,
        // and a bottom row of six, arranged around the road image.
        setDetCmbLocation(detCmb, 90, 30, 50, 0, 5, 65, true);
        setDetCmbLocation(detCmb, 10, 250, 50, 6, 11, 45, false);
        setDetCmbLocation(detCmb, 750, 75, 50, 12, 17, 45, false);
        setDetCmbLocation(detCmb, 355, 525, 50, 18, 23, 65, true);

        // The road image is a JLabel, which has no layout manager, so the combos and selection
        // panel added to it stay at their setBounds positions. The image is loaded from the class
        // path.
        ImageIcon imageIcon = new ImageIcon(ClassLoader.getSystemResource("Road.gif"));
        JLabel roadLabel = new JLabel(imageIcon);

        for (int i = 0; i < 24; i++) {
            roadLabel.add(detCmb[i]);
        }

        roadLabel.setFocusTraversalPolicy(new MyFocusTraversalPolicy());

        JLabel startLbl = new JLabel("Start Date:");
        startLbl.setBounds(15, 15, 80, 30);
        JLabel endLbl = new JLabel("End Date:");
        endLbl.setBounds(15, 45, 80, 30);

        startDtChr = new JDateChooser();
        startDtChr.setDateFormatString("MM/dd/yyyy");
        startDtChr.setFont(new Font("Verdana", Font.PLAIN, 10));
        startDtChr.setBounds(100, 20, 120, 20);

        endDtChr = new JDateChooser();
        endDtChr.setDateFormatString("MM/dd/yyyy");
        endDtChr.setFont(new Font("Verdana", Font.PLAIN, 10));
        endDtChr.setBounds(100, 50, 120, 20);

        submitBtn = new JButton("Submit");
        submitBtn.setBounds(300, 260, 80, 25);
        submitBtn.setEnabled(false);

        final JPanel selectPanel = new JPanel(null);
        selectPanel.setBounds(200, 140, 400, 300);
        selectPanel.setBorder(new TitledBorder("Select"));

        selectPanel.add(startDtChr);
        selectPanel.add(endDtChr);
        selectPanel.add(startLbl);
        selectPanel.add(endLbl);

        // The typed date fields are disabled, so dates can only be entered through the choosers'
        // calendar buttons.
        startDtChr.getDateEditor().setEnabled(false);
        endDtChr.getDateEditor().setEnabled(false);

        startDtChr.setForeground(Color.RED);

        JPanel dayPanel = new JPanel(null);
        dayPanel.setBounds(5, 75, 150, 140);
        dayPanel.setBorder(new TitledBorder("Day to Analyze"));

        ButtonGroup daysGroup = new ButtonGroup();
        daysGroup.add(weekDaysRadio);
        daysGroup.add(weekEndRadio);
        daysGroup.add(allDaysRadio);
        daysGroup.add(selectDaysRadio);

        weekDaysRadio.setBounds(5, 15, 100, 25);
        weekEndRadio.setBounds(5, 40, 100, 25);
        allDaysRadio.setBounds(5, 70, 100, 25);
        selectDaysRadio.setBounds(5, 100, 100, 25);

        dayPanel.add(weekDaysRadio);
        dayPanel.add(weekEndRadio);
        dayPanel.add(allDaysRadio);
        dayPanel.add(selectDaysRadio);

        // Visible only while Select Day(s) is the chosen radio; stateChanged toggles it.
        daysPanel = new JPanel(null);
        daysPanel.setBounds(160, 75, 130, 220);
        daysPanel.setBorder(new TitledBorder("Select Day(s)"));

        sundayChk.setBounds(5, 15, 100, 25);
        mondayChk.setBounds(5, 40, 100, 25);
        tuesdayChk.setBounds(5, 70, 100, 25);
        wednesdayChk.setBounds(5, 100, 100, 25);
        thursdayChk.setBounds(5, 130, 100, 25);
        fridayChk.setBounds(5, 160, 100, 25);
        saturdayChk.setBounds(5, 190, 100, 25);

        daysPanel.add(sundayChk);
        daysPanel.add(mondayChk);
        daysPanel.add(tuesdayChk);
        daysPanel.add(wednesdayChk);
        daysPanel.add(thursdayChk);
        daysPanel.add(fridayChk);
        daysPanel.add(saturdayChk);

        ImageIcon atacImage = new ImageIcon(ClassLoader.getSystemResource("ATAC_small.JPG"));
        JButton atacBtn = new JButton(atacImage);
        ActionListener atacBtnListner = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                boolean execException = false;
                try {
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://traffic-center.example/");
                }
                catch (Exception ex1) {
                    execException = true;
                }
                // The launch is retried only when the first exec throws; if the retry also fails,
                // an error dialog reports it.
                if (execException) {
                    try {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://traffic-center.example/");
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null,"Error launching browser:\n" + e.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        };
        atacBtn.setBorderPainted(false);
        atacBtn.setFocusPainted(false);

        atacBtn.setRolloverEnabled(false);
        atacBtn.setOpaque(true);
        atacBtn.setMargin(new Insets(0, 0, 0, 0));
        atacBtn.setFocusable(false);

        atacBtn.addActionListener(atacBtnListner);

        atacBtn.setBounds(5, 255, 100, 42);
        atacBtn.setBorder(null);
        atacBtn.setRequestFocusEnabled(false);

        selectPanel.add(dayPanel);
        selectPanel.add(daysPanel);
        selectPanel.add(submitBtn);
        selectPanel.add(atacBtn);

        roadLabel.add(selectPanel);

        getContentPane().add(topPanel, BorderLayout.NORTH);
        getContentPane().add(roadLabel, BorderLayout.CENTER);

        // All detector combos stay disabled until Accept enables those matching the chosen
        // approaches.
        setDetCmbEnabled(false);
        addAcceptResetBtnListeners();

        // The listener is attached before the radio is selected, so the selection fires
        // stateChanged and shows the day panel from the start.
        selectDaysRadio.addChangeListener(this);
        selectDaysRadio.setSelected(true);
        
        // Closing the window closes the connection, and EXIT_ON_CLOSE then ends the program.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeConnection();
                System.out.println("CONNECTION is Closed");
            }
        });

        // Queued to the event thread, so the initial focus request is made there rather than
        // during construction.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    helpBtn.grabFocus();
                }
            }
        );

    }

    /**
     * Covers indices from min inclusive to max exclusive and puts '#' after every field, the last
     * one included. Null and blank selections become a single space so the tokenizer still sees a
     * field on load.
     */
    private String getCmboBoxSelections(JComboBox[] combos, int min, int max) {
        String selection = "";
        String separator = "#";
        for (int i = min; i < max; i++) {
            selection += ((combos[i].getSelectedItem() != null && !"".equals(combos[i].getSelectedItem())) ? combos[i].getSelectedItem() : SPACE) + separator;
        }
        return selection;
    }

    /**
     * Tokens go to combos 0, 1, 2 and so on in order, and trim turns a saved space back into the
     * blank entry. A value missing from a non-editable combo's list leaves its selection
     * unchanged, and more tokens than combos throws ArrayIndexOutOfBoundsException. Selecting a
     * detector fires itemStateChanged, so restored detectors are withdrawn from the other combos
     * just as if they were picked by hand.
     */
    private void setCmboBoxSelections(String selections, JComboBox[] combos) {
        StringTokenizer st = new StringTokenizer(selections, "#");
        int index = 0;
        while (st.hasMoreTokens()) {
            String sel = st.nextToken().trim();
            combos[index++].setSelectedItem(sel);
        }
    }


    /**
     * Imports CSVFileName into mdbFileName. A missing MDB is first copied from Access_Template.mdb
     * in the working directory; if that copy fails, no partial file is left and nothing else
     * happens. Both branches below end with TABLE_NAME set to the default name. A read error ends
     * the import with a message.
     */
    final void handleSaveFile(String CSVFileName, String mdbFileName) {
        File mdbFile = new File(mdbFileName);

        FileChannel in = null;  // Channel for reading from source file
        FileChannel out = null; // Channel for writing to dest file
        boolean tableExists = false;


        // New database: the template is copied byte for byte into the chosen path, so the import
        // starts from the template's contents.
        if (!mdbFile.exists()) {
            try {
                File templateFile =  new File(ACCESS_TEMPLATE_NAME);
                in = new FileInputStream(templateFile ).getChannel();
                out = new FileOutputStream(mdbFile).getChannel();
                in.transferTo(0, in.size(), out);
                in.close();
                out.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                // Closes what was opened and removes the partial copy.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                mdbFile.delete();
                return;
            }
        } else {
            // An existing file is assumed to hold the data table already; refreshTableName checks
            // this after connecting.
            tableExists = true;
        }

        // createConnection has already shown the error.
        if (!createConnection(mdbFileName)) {
            return;
        }

        if (tableExists) {
            // createTable in readFile still creates the table if its probe query fails.
            if (!refreshTableName(true)) {
                createTableName();
            }
        } else {
            createTableName();
        }
        // Imports every CSV line, skipping timestamps that are already stored; refreshUI then
        // reloads the detector numbers from the table's first row.
        callReadFile(CSVFileName);

        refreshUI();
    }


    /**
     * Opens an existing database for analysis only. If the default data table is missing, it
     * returns without a message and without refreshing the combos.
     */
    private void handleOpenMDBFile(String mdbFileName) {
        if (!createConnection(mdbFileName)) {
            return;
        }
        // check that the data table exists.
        if (!refreshTableName(false)) {
            return;
        }
        refreshUI();
    }

    /**
     * Puts the window into approach selection: detector combos are refilled from the database and
     * disabled, Accept and the approach combos are enabled, and Reset and Submit are disabled.
     */
    private void refreshUI() {
        String detectorNumbers[] = getDetNums();
        updateDetCmb(detectorNumbers);
        acceptBtn.setEnabled(true);
        setApprSelCmbEnabled(true);
        setDetCmbEnabled(false);
        resetBtn.setEnabled(false);
        submitBtn.setEnabled(false);
    }


    /**
     * The item listener is off while a combo is refilled, so the old selection is not handed back
     * to combos already refilled. The first item added to an emptied combo is the blank entry, and
     * it becomes the selection. Null entries, from a table with no rows, are skipped.
     */
    private void updateDetCmb(String detNums[]) {
        for (int i = 0; i < 24; i++) {
            detCmb[i].removeItemListener(this);
            detCmb[i].removeAllItems();
            for (int j = 0; j < detNums.length; j++) {
                if (detNums[j] != null) {
                    detCmb[i].addItem(detNums[j].trim());
                }
            }
            detCmb[i].addItemListener(this);
        }
    }

    /**
     * Called for every state change of the Select Day(s) radio, including arming and rollover, so
     * the day panel simply follows whether the radio is selected.
     */
    public void stateChanged(ChangeEvent e) {
        if (selectDaysRadio.isSelected()) {
            daysPanel.setVisible(true);
        } else {
            daysPanel.setVisible(false);
        }
    }

    /**
     * Wires Accept and Reset, builds the listener that turns query rows into the averaged result
     * table, and attaches a ShowResultListener to Submit. Accept and Reset move the window between
     * approach selection and detector selection.
     */
    private void addAcceptResetBtnListeners() {

        ActionListener acceptBtnListner = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {

                // Accept needs at least one approach with a lane count; otherwise nothing is
                // enabled.
                boolean isAnySelected = false;
                for (int i = 0; i < 12; i++) {
                    String selectedItem = (String) apprSelCmb[i].getSelectedItem();
                    if (selectedItem != null && !"".equals(selectedItem.trim())) {
                        isAnySelected = true;
                        break;
                    }
                }
                if (!isAnySelected) {
                    JOptionPane.showMessageDialog(null, "Please select the number of Detectors", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                setDetCmbsBasedOnApproachSels();
            }
        };

        // Returns to approach selection. Detector selections are kept, so the next Accept shows
        // them again.
        ActionListener resetBtnListner = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                setDetCmbEnabled(false);
                acceptBtn.setEnabled(true);
                resetBtn.setEnabled(false);
                setApprSelCmbEnabled(true);
                submitBtn.setEnabled(false);
            }
        };


        acceptBtn.addActionListener(acceptBtnListner);
        resetBtn.addActionListener(resetBtnListner);

        // Builds the result: it filters rows by day of week, folds lane columns into movement
        // sums, averages each clock-time slot over the days kept, and shows the table in its own
        // frame with copy and print.
        ActionListener actionListener = new ActionListener() {

             public void actionPerformed(ActionEvent ev){
                boolean isAnySelected = false;
                for(int i = 0; i < 24; i++){
                    String selectedItem = (String)detCmb[i].getSelectedItem();
                    if(selectedItem != null && !"".equals(selectedItem.trim())){
                        isAnySelected = true;
                        break;
                    }
                }
                if(!isAnySelected){
                    JOptionPane.showMessageDialog(null, "Please select the Detectors on selected approaches", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Both maps are keyed by a clock-time string such as "8:15 AM". The first holds
                // the running row for that slot, the second how many rows were added into each
                // sum.
                Map <String, Object[]> queryDataTimeMap = new LinkedHashMap<String, Object[]>();
                Map <String, int[]> queryDataTimeCountMap = new LinkedHashMap<String, int[]>();

                // returnData returns null after its own dialog or after a failed query, and then
                // the handler stops.
                DefaultTableModel dtm = returnData();
                if(dtm == null) {return; }

                DefaultTableModel dispDataTbl = new DefaultTableModel();

                for(int i = 0; i < tableDispCols.length; i++){
                    dispDataTbl.addColumn(tableDispCols[i]);
                }

                int columnCount = dtm.getColumnCount();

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


                // Days to keep, as Calendar weekday constants; when skipDays is false every row
                // passes.
                List selectedDayList = new ArrayList();
                boolean skipDays = true;
                if(weekDaysRadio.isSelected()){
                    selectedDayList.add(new Integer(Calendar.MONDAY));
                    selectedDayList.add(new Integer(Calendar.TUESDAY));
                    selectedDayList.add(new Integer(Calendar.WEDNESDAY));
                    selectedDayList.add(new Integer(Calendar.THURSDAY));
                    selectedDayList.add(new Integer(Calendar.FRIDAY));
                    skipDays = true;
                    daysAnalyzed = weekDaysRadio.getText();
                }else if(weekEndRadio.isSelected()){
                    selectedDayList.add(new Integer(Calendar.SATURDAY));
                    selectedDayList.add(new Integer(Calendar.SUNDAY));
                    skipDays = true;
                    daysAnalyzed = weekEndRadio.getText();
                }else if(allDaysRadio.isSelected()){
                    skipDays = false;
                    daysAnalyzed = allDaysRadio.getText();
                }else if(selectDaysRadio.isSelected()){
                    // Each checked box adds its weekday and its label to daysAnalyzed; Monday and
                    // Friday give "Monday, Friday, " with the trailing separator kept. With no box
                    // checked, skipDays stays true and the empty list drops every row.
                    int selectedItemCount = 0;
                    daysAnalyzed = BLANK;
                    if(sundayChk.isSelected()){
                        selectedDayList.add(new Integer(Calendar.SUNDAY));
                        selectedItemCount++;
                        daysAnalyzed += (sundayChk.getText() + CAMA + SPACE);
                    }
                    if(mondayChk.isSelected()){
                        selectedDayList.add(new Integer(Calendar.MONDAY));
                        selectedItemCount++;
                        daysAnalyzed += (mondayChk.getText() + CAMA + SPACE);
                    }
                    if(tuesdayChk.isSelected()){
                        selectedDayList.add(new Integer(Calendar.TUESDAY));
                        selectedItemCount++;
                        daysAnalyzed += (tuesdayChk.getText() + CAMA + SPACE);
                    }
                    if(wednesdayChk.isSelected()){
                        selectedDayList.add(new Integer(Calendar.WEDNESDAY));
                        selectedItemCount++;
                        daysAnalyzed += (wednesdayChk.getText() + CAMA + SPACE);
                    }
                    if(thursdayChk.isSelected()){
                        selectedDayList.add(new Integer(Calendar.THURSDAY));
                        selectedItemCount++;
                        daysAnalyzed += (thursdayChk.getText() + CAMA + SPACE);
                    }
                    if(fridayChk.isSelected()){
                        selectedDayList.add(new Integer(Calendar.FRIDAY));
                        selectedItemCount++;
                        daysAnalyzed += (fridayChk.getText() + CAMA + SPACE);
                    }
                    if(saturdayChk.isSelected()){
                        selectedDayList.add(new Integer(Calendar.SATURDAY));
                        selectedItemCount++;
                        daysAnalyzed += (saturdayChk.getText() + CAMA + SPACE);
                    }

                    // All seven days checked behaves like All.
                    skipDays = (selectedItemCount == 7) ? false : true;
                }


                // Display column indices that received data, each added once.
                List colsToShow = new ArrayList();
                for (int row = 0; row < dtm.getRowCount(); row++) {
                    int i = 0;
                    // Sums for one row: 0-2, 4-6, 8-10 and 12-14 are three movements each, 3, 7,
                    // 11 and 15 are their group totals, and 16 is the grand total. sums[i] ends up
                    // in display column i + 1.
                    double sums[] = new double[17];

                    String time = null;
                    String queryDateTime = null;

                    boolean skipRow = false;
                    for (int col = 0; col < columnCount; col++) {
                        Object objValue = dtm.getValueAt(row, col);
                        String colName = dtm.getColumnName(col);

                        // The Date_Time column decides both the day filter and the slot key; a row
                        // from a day not kept is dropped before any of its sums is used.
                        if(colName.indexOf("Date_Time") > -1){
                            Date date = (Date)objValue;

                            DateFormat dateFmt = DateFormat.getDateInstance(DateFormat.FULL);
                            Calendar calendar = GregorianCalendar.getInstance();
                            calendar.setTime(date);
                            if(skipDays && !selectedDayList.contains(new Integer(calendar.get(Calendar.DAY_OF_WEEK)))){
                                skipRow = true;
                                break;
                            }
                            // Minutes are padded to two digits: 0 becomes "00", 5 becomes "05", 30
                            // stays "30". With the 12-hour HOUR field, 13:05 gives "1:05 PM" and
                            // midnight gives "0:00 AM", the same form the ordering loop below
                            // builds.
                            String mmStr = String.valueOf(calendar.get(Calendar.MINUTE));
                            if(ZERO.equalsIgnoreCase(mmStr)){
                                mmStr +=  ZERO;
                            }else if(calendar.get(Calendar.MINUTE) < 10){
                                mmStr = ZERO + mmStr;
                            }
                            // Full date in the default locale, kept for the Date column.
                            queryDateTime = dateFmt.format(calendar.getTime());
                            time = calendar.get(Calendar.HOUR) + COLON + mmStr + SPACE + ((calendar.get(Calendar.AM_PM) == 0) ? AM : PM);
                        }else{
                            double dataVal = Double.valueOf(String.valueOf(objValue)).doubleValue();
                            // Matched by substring on the alias, in this order. Each match adds to
                            // one movement sum and its group total, and records the display column
                            // that sum feeds.
                            if(colName.indexOf(wbLeft) > -1){
                                sums[0] += dataVal;
                                sums[3] += dataVal;
                                if(!colsToShow.contains(new Integer(1))){
                                    colsToShow.add(new Integer(1));
                                }
                            }else if(colName.indexOf(wbThrough) > -1){
                                sums[1] += dataVal;
                                sums[3] += dataVal;
                                if(!colsToShow.contains(new Integer(2))){
                                    colsToShow.add(new Integer(2));
                                }
                            }else if(colName.indexOf(wbRight) > -1){
                                sums[2] += dataVal;
                                sums[3] += dataVal;
                                if(!colsToShow.contains(new Integer(3))){
                                    colsToShow.add(new Integer(3));
                                }
                            }else if(colName.indexOf(ebLeft) > -1){
                                sums[4] += dataVal;
                                sums[7] += dataVal;
                                if(!colsToShow.contains(new Integer(5))){
                                    colsToShow.add(new Integer(5));
                                }
                            }else if(colName.indexOf(ebThrough) > -1){
                                sums[5] += dataVal;
                                sums[7] += dataVal;
                                if(!colsToShow.contains(new Integer(6))){
                                    colsToShow.add(new Integer(6));
                                }
                            }else if(colName.indexOf(ebRight) > -1){
                                sums[6] += dataVal;
                                sums[7] += dataVal;
                                if(!colsToShow.contains(new Integer(7))){
                                    colsToShow.add(new Integer(7));
                                }
                            }else if(colName.indexOf(sbLeft) > -1){
                                sums[8] += dataVal;
                                sums[11] += dataVal;
                                if(!colsToShow.contains(new Integer(9))){
                                    colsToShow.add(new Integer(9));
                                }
                            }else if(colName.indexOf(sbThrough) > -1){
                                sums[9] += dataVal;
                                sums[11] += dataVal;
                                if(!colsToShow.contains(new Integer(10))){
                                    colsToShow.add(new Integer(10));
                                }
                            }else if(colName.indexOf(sbRight) > -1){
                                sums[10] += dataVal;
                                sums[11] += dataVal;
                                if(!colsToShow.contains(new Integer(11))){
                                    colsToShow.add(new Integer(11));
                                }
                            }else if(colName.indexOf(nbLeft) > -1){
                                sums[12] += dataVal;
                                sums[15] += dataVal;
                                if(!colsToShow.contains(new Integer(13))){
                                    colsToShow.add(new Integer(13));
                                }
                            }else if(colName.indexOf(nbThrough) > -1){
                                sums[13] += dataVal;
                                sums[15] += dataVal;
                                if(!colsToShow.contains(new Integer(14))){
                                    colsToShow.add(new Integer(14));
                                }
                            }else if(colName.indexOf(nbRight) > -1){
                                sums[14] += dataVal;
                                sums[15] += dataVal;
                                if(!colsToShow.contains(new Integer(15))){
                                    colsToShow.add(new Integer(15));
                                }
                            }
                        }
                    }
                    if(skipRow){
                        continue;
                    }
                    // The grand total is the four group totals added together.
                    sums[16] = sums[3] + sums[7] + sums[11] + sums[15];
                    Object dataVect [] = null;
                    int queryDataCount[] = null;
                    // The first row for a time slot creates its running array of 19 cells and its
                    // counters; later rows for the same time on other days add into them.
                    if(!queryDataTimeMap.containsKey(time)){
                        dataVect = new Object[19];
                        queryDataTimeMap.put(time, dataVect);
                        queryDataCount = new int[sums.length];
                        queryDataTimeCountMap.put(time, queryDataCount);
                    }else{
                        dataVect = queryDataTimeMap.get(time);
                        queryDataCount = queryDataTimeCountMap.get(time);
                    }
                    dataVect[0] = time;
                    // Each of the 17 sums is added to cell i + 1 and counted, so every counter of
                    // a slot equals the number of kept rows with that clock time.
                    for(i = 0; i < sums.length; i++){
                        if(dataVect[i+1] == null){
                            dataVect[i+1] = sums[i];
                            queryDataCount[i]++;
                        }else{
                            dataVect[i+1] = (Double) dataVect[i+1] + sums[i];
                            queryDataCount[i]++;
                        }
                    }
                    // The last cell is overwritten on every row, so it holds the date of the last
                    // kept row for the slot.
                    dataVect[dataVect.length - 1] = queryDateTime;
                }

                // With no kept rows, there are neither slot rows nor a total row, but the frame is
                // still shown with its headers.
                if(queryDataTimeMap.size() > 0){
                    long totRow[] = new long[19];
                    Set dataTimeSet = queryDataTimeMap.keySet();
                    // Map keys come in arrival order; this set collects them in clock order
                    // instead.
                    Set dateTimeTreeSet = new LinkedHashSet();

                    // collect the time slots present in the data in chronological order
                    String ampm = AM;
                    int hrIndex = 0;
                    // Walks AM then PM, hours 0-11, and minutes 0 to 59 in steps of interval,
                    // building keys like "0:00 AM" and keeping those that occur. With an interval
                    // of 15 that makes 96 candidate keys, so a stored key like "8:05 AM" is never
                    // generated and never displayed.
                    for(int i = 0; i < 2; i++){
                        for(int hour = 0; hour < 12; hour++){
                            for(int minute = 0; minute < 60; minute += interval){
                                String minutesStr = String.valueOf(minute);

                                if(ZERO.equalsIgnoreCase(minutesStr)){
                                    minutesStr = minutesStr + ZERO;
                                }else if(minute < 10){
                                    minutesStr = ZERO  + minutesStr;
                                }
                                String keyStr = String.valueOf(hour) + COLON + minutesStr + SPACE + ampm;
                                if(dataTimeSet.contains(keyStr)){
                                    dateTimeTreeSet.add(keyStr);
                                }
                            }
                        }
                        ampm = PM;
                    }
                    Object dispRows[] = dateTimeTreeSet.toArray();
                    int row = 0;
                    for(row = 0; row < dispRows.length; row++){
                        // Each cell becomes its rounded average. An 8:00 AM slot seen on three
                        // days with totals 100, 110 and 121 holds 331, and 331 / 3 = 110.33 rounds
                        // to 110. The rounded averages are also added into the total row.
                        int rowCount[] = queryDataTimeCountMap.get(dispRows[row]);
                        Object dataVect [] = queryDataTimeMap.get(dispRows[row]);
                        for(int i = 0; i < rowCount.length; i++){
                            long roundDouble = Math.round((Double) dataVect[i+1] / rowCount[i]);
                            dataVect[i+1] = roundDouble;
                            totRow[i+1] += roundDouble;
                        }
                        dispDataTbl.insertRow(row, dataVect);
                    }
                    // Total row: cell 0 holds the label, cells 1-17 sum the rounded slot averages,
                    // and cell 18 stays at 0.
                    Object totRowObj[] = new Object[19];
                    for(int i = 0; i < totRow.length; i++){
                        totRowObj[i] = totRow[i];
                    }
                    totRowObj[0] = "Total";
                    dispDataTbl.insertRow(row, totRowObj);
                }

                // Time and the grand total are always shown; each group total is shown only when
                // one of its three movements received data.
                colsToShow.add(new Integer(0));
                if(colsToShow.contains(new Integer(1)) || colsToShow.contains(new Integer(2)) || colsToShow.contains(new Integer(3))){
                    colsToShow.add(new Integer(4));
                }
                if(colsToShow.contains(new Integer(5)) || colsToShow.contains(new Integer(6)) || colsToShow.contains(new Integer(7))){
                    colsToShow.add(new Integer(8));
                }
                if(colsToShow.contains(new Integer(9)) || colsToShow.contains(new Integer(10)) || colsToShow.contains(new Integer(11))){
                    colsToShow.add(new Integer(12));
                }
                if(colsToShow.contains(new Integer(13)) || colsToShow.contains(new Integer(14)) || colsToShow.contains(new Integer(15))){
                    colsToShow.add(new Integer(16));
                }
                colsToShow.add(new Integer(17));

                // Built from the model's row vectors and a new header vector. Cells are read-only
                // and all of them use one centering renderer.
                final JTable table = new JTable(dispDataTbl.getDataVector(), new Vector(Arrays.asList(tableDispCols))){
                    CellRenderer cr = new CellRenderer();
                    public boolean isCellEditable(int rowIndex, int vColIndex) {
                        return false;
                    }

                    // Called once per column as the table builds its columns from the model, so
                    // every column starts at 80% of the default width.
                    public void addColumn(TableColumn aColumn) { //use this to change column widths initially.
                        aColumn.setPreferredWidth(Math.round(aColumn.getPreferredWidth() * 0.8f));
                        super.addColumn(aColumn);
                    }

                    public TableCellRenderer getCellRenderer(int row, int column) {
                        return cr;
                    }

                    // Printing ignores the formats passed in and uses HeaderFooterTablePrintable
                    // with the lines from getHeader and getFooter.
                    public Printable getPrintable(PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat){
                        return new HeaderFooterTablePrintable(this, printMode, getHeader(), getFooter());
                    }
                };

                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                table.setCellSelectionEnabled(true);
                table.setColumnSelectionAllowed(true);
                table.getTableHeader().setReorderingAllowed(false);
                ((DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(JLabel.CENTER);

                ActionListener copyListener = new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        JTable table = (JTable)ev.getSource();
                        StringBuffer sbf = new StringBuffer();
                        // Check to ensure we have selected only a contiguous block of
                        // cells
                        int selCols = table.getSelectedColumnCount();
                        int selRows = table.getSelectedRowCount();
                        int[] rows = table.getSelectedRows();
                        int[] cols = table.getSelectedColumns();
                        // Rejects an empty selection and any that is not one rectangle. Rows
                        // {2,3,5} give a count of 3 but a span of 5 - 2 = 3 instead of 2.
                        if (rows.length == 0 || cols.length == 0 || (selRows-1) != (rows[rows.length-1] - rows[0]) ||
                            selRows != rows.length || (selCols-1) != (cols[cols.length-1] - cols[0]) ||
                            selCols != cols.length) {
                            JOptionPane.showMessageDialog(null, "Invalid Copy Selection", "Invalid Copy Selection", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        // The clipboard text is a line of the selected column names followed by
                        // one line per selected row, with cells separated by tabs.
                        for (int j1 = 0; j1 < selCols; j1++) {
                            sbf.append(table.getModel().getColumnName(table.convertColumnIndexToModel(cols[j1])));
                            if(j1 < (selCols -1) ){
                                sbf.append("\t");
                            }
                        }
                        sbf.append("\n");
                        for (int i = 0; i < selRows; i++) {
                            for (int j = 0; j < selCols; j++) {
                                // Values are read through view indices, so removed columns are
                                // never copied.
                                sbf.append(table.getValueAt(rows[i], cols[j]));
                                if(j < (selCols-1)){
                                    sbf.append("\t");
                                }
                            }
                            sbf.append("\n");
                        }
                        StringSelection stsel  = new StringSelection(sbf.toString());
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);
                    }
                };
                KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);
                // Identifying the copy KeyStroke user can modify this
                // to copy on some other Key combination.
                table.registerKeyboardAction(copyListener, "Copy", copy, JComponent.WHEN_FOCUSED);


                // Columns not in colsToShow are removed from the view only, and the model keeps
                // all 19. Date, index 18, is never added, so it is always removed.
                for(int i = 0; i < tableDispCols.length; i++){
                    if(!colsToShow.contains(new Integer(i))){
                        table.removeColumn(table.getColumn(tableDispCols[i]));
                    }
                }

                JScrollPane jScrollPane = new JScrollPane(table);
                // Each run opens a new result frame, and closing it disposes only that frame.
                final JFrame frm = new JFrame();
                frm.setTitle("Result");
                frm.getContentPane().add(jScrollPane);
                frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                JMenuItem printItem = new JMenuItem("Print");
                JMenu menu = new JMenu("File");
                menu.add(printItem);
                JMenuBar menuBar = new JMenuBar();
                menuBar.add(menu);
                frm.setJMenuBar(menuBar);

                printItem.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent evntI) {
                            try {
                                // Cancel returns null and keeps the previous name. getHeader reads
                                // the name when the page header is printed.
                                String intersectNewName = JOptionPane.showInputDialog(null, "Intersect Name : ", "Enter Intersect Name", JOptionPane.INFORMATION_MESSAGE);
                                if(intersectNewName != null){
                                    intersectionName = intersectNewName;
                                }
                                table.print(JTable.PrintMode.FIT_WIDTH, new MessageFormat(BLANK), new MessageFormat(BLANK));
                            } catch (PrinterException e) {
                                e.printStackTrace();
                                JOptionPane.showMessageDialog(null, e.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                );


                frm.pack();
                frm.setVisible(true);
            }
        };
        // Submit is handled by a ShowResultListener that is given this frame.
        submitBtn.addActionListener(new ShowResultListener(this));

    }

    /**
     * Enables the detector combos for each approach with a lane count and disables the group of a
     * blank approach. Grid column one (0, 4, 8) drives detector combos 4-5, 1-3 and 0, whose
     * aliases start NB. Column two (1, 5, 9) drives 18-19, 20-22 and 23 (SB), column three (2, 6,
     * 10) drives 16-17, 13-15 and 12 (EB), and column four (3, 7, 11) drives 6-7, 8-10 and 11
     * (WB). The window then switches to detector selection.
     */
    private void setDetCmbsBasedOnApproachSels(){
        int detectorIndex = -1;
        String detectorCount = (String)apprSelCmb[0].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            // A lane count of 1 enables detCmb[5] alone, and 2 enables 4 and 5.
            if("1".equals(detectorCount)){
                detCmb[5].setEnabled(true);
            }else if("2".equals(detectorCount)){
                detCmb[4].setEnabled(true);
                detCmb[5].setEnabled(true);
            }
            // detectorIndex keeps the combo of the first non-blank approach in the order checked
            // here, for the focus move at the end.
            if(detectorIndex < 0) {
                detectorIndex = 5;
            }
        }else{
            detCmb[4].setEnabled(false);
            detCmb[5].setEnabled(false);
        }

        detectorCount = (String)apprSelCmb[4].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            if("1".equals(detectorCount)){
                detCmb[1].setEnabled(true);
            }else if("2".equals(detectorCount)){
                detCmb[1].setEnabled(true);
                detCmb[2].setEnabled(true);
            }else if("3".equals(detectorCount)){
                detCmb[1].setEnabled(true);
                detCmb[2].setEnabled(true);
                detCmb[3].setEnabled(true);
            }
            if(detectorIndex < 0) {
                detectorIndex = 1;
            }
        }else{
            detCmb[1].setEnabled(false);
            detCmb[2].setEnabled(false);
            detCmb[3].setEnabled(false);
        }
        detectorCount = (String)apprSelCmb[8].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            detCmb[0].setEnabled(true);
            if(detectorIndex < 0) {
                detectorIndex = 0;
            }
        }else{
            detCmb[0].setEnabled(false);
        }

        detectorCount = (String)apprSelCmb[1].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            if("1".equals(detectorCount)){
                detCmb[18].setEnabled(true);
            }else if("2".equals(detectorCount)){
                detCmb[18].setEnabled(true);
                detCmb[19].setEnabled(true);
            }
            if(detectorIndex < 0) {
                detectorIndex = 18;
            }
        }else{
            detCmb[18].setEnabled(false);
            detCmb[19].setEnabled(false);
        }
        detectorCount = (String)apprSelCmb[5].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            if("1".equals(detectorCount)){
                detCmb[20].setEnabled(true);
            }else if("2".equals(detectorCount)){
                detCmb[20].setEnabled(true);
                detCmb[21].setEnabled(true);
            }else if("3".equals(detectorCount)){
                detCmb[20].setEnabled(true);
                detCmb[21].setEnabled(true);
                detCmb[22].setEnabled(true);
            }
            if(detectorIndex < 0) {
                detectorIndex = 20;
            }
        }else{
            detCmb[20].setEnabled(false);
            detCmb[21].setEnabled(false);
            detCmb[22].setEnabled(false);
        }

        detectorCount = (String)apprSelCmb[9].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            detCmb[23].setEnabled(true);
            if(detectorIndex < 0) {
                detectorIndex = 23;
            }
        }else{
            detCmb[23].setEnabled(false);
        }
        detectorCount = (String)apprSelCmb[2].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            if("1".equals(detectorCount)){
                detCmb[17].setEnabled(true);
            }else if("2".equals(detectorCount)){
                detCmb[16].setEnabled(true);
                detCmb[17].setEnabled(true);
            }
            if(detectorIndex < 0) {
                detectorIndex = 16;
            }
        }else{
            detCmb[16].setEnabled(false);
            detCmb[17].setEnabled(false);
        }

        detectorCount = (String)apprSelCmb[6].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            if("1".equals(detectorCount)){
                detCmb[13].setEnabled(true);
            }else if("2".equals(detectorCount)){
                detCmb[13].setEnabled(true);
                detCmb[14].setEnabled(true);
            }else if("3".equals(detectorCount)){
                detCmb[13].setEnabled(true);
                detCmb[14].setEnabled(true);
                detCmb[15].setEnabled(true);
            }
            if(detectorIndex < 0) {
                detectorIndex = 13;
            }
        }else{
            detCmb[13].setEnabled(false);
            detCmb[14].setEnabled(false);
            detCmb[15].setEnabled(false);
        }
        detectorCount = (String)apprSelCmb[10].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            detCmb[12].setEnabled(true);
            if(detectorIndex < 0) {
                detectorIndex = 12;
            }
        }else{
            detCmb[12].setEnabled(false);
        }
        detectorCount = (String)apprSelCmb[3].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            if("1".equals(detectorCount)){
                detCmb[6].setEnabled(true);
            }else if("2".equals(detectorCount)){
                detCmb[6].setEnabled(true);
                detCmb[7].setEnabled(true);
            }
            if(detectorIndex < 0) {
                detectorIndex = 6;
            }
        }else{
            detCmb[6].setEnabled(false);
            detCmb[7].setEnabled(false);
        }
        detectorCount = (String)apprSelCmb[7].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            if("1".equals(detectorCount)){
                detCmb[8].setEnabled(true);
            }else if("2".equals(detectorCount)){
                detCmb[8].setEnabled(true);
                detCmb[9].setEnabled(true);
            }else if("3".equals(detectorCount)){
                detCmb[8].setEnabled(true);
                detCmb[9].setEnabled(true);
                detCmb[10].setEnabled(true);
            }
            if(detectorIndex < 0) {
                detectorIndex = 8;
            }
        }else{
            detCmb[8].setEnabled(false);
            detCmb[9].setEnabled(false);
            detCmb[10].setEnabled(false);
        }
        detectorCount = (String)apprSelCmb[11].getSelectedItem();
        if(detectorCount != null && !"".equals(detectorCount.trim())){
            detCmb[11].setEnabled(true);
            if(detectorIndex < 0) {
                detectorIndex = 11;
            }
        }else{
            detCmb[11].setEnabled(false);
        }

        // Detector selection state: approaches are locked, Reset and Submit are available, and
        // Accept is off.
        acceptBtn.setEnabled(false);
        resetBtn.setEnabled(true);
        setApprSelCmbEnabled(false);
        submitBtn.setEnabled(true);

        // Set focus to a combo box of the first selected approach
        if(detectorIndex >= 0) {
            detCmb[detectorIndex].grabFocus();
        }
    }


    /**
     * Four lines printed above the result table. They are read at print time, so they show the
     * latest name, dates and days.
     */
    final String[] getHeader(){

        return new String[]{"Intersect Name : " + intersectionName, "Start Date : " + startDate, "End Date : " + endDate, "Days Analyzed : " + daysAnalyzed};
    }

    final String[] getFooter(){
        return new String[]{"Note: Time is referenced to interval start time"};
    }


    private void setDetCmbEnabled(boolean flag){
        for(int i = 0; i < 24; i++){
            detCmb[i].setEnabled(flag);
        }
    }

    private void setApprSelCmbEnabled(boolean flag){
        for(int i = 0; i < 12; i++){
            apprSelCmb[i].setEnabled(flag);
        }
    }


    /**
     * A JComboBox reports a change as DESELECTED for the old item and then SELECTED for the new
     * one. The old detector goes back into the other lists and the new one is withdrawn from them.
     */
    public void itemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateDetSelectionList((JComboBox) evt.getSource(), (String) evt.getItem(), false);
        } else if (evt.getStateChange() == ItemEvent.DESELECTED) {
            updateDetSelectionList((JComboBox) evt.getSource(), (String) evt.getItem(), true);
        }
    }

    /**
     * Places combos min to max inclusive, each 25 pixels high, stepping x or y by increment.
     * x = 90 with a step of 80 for combos 0-3 gives x = 90, 170, 250, 330.
     */
    private void setDetCmbLocation(JComboBox combos[], int x, int y, int width, int min, int max, int increment, boolean incrX){
        for(int i = min; i <= max; i++){
            combos[i].setBounds(x, y, width, 25);
            if(incrX){
                x += increment;
            }else{
                y += increment;
            }
        }
    }
    /**
     * Focus order for the detector combos: Tab moves from detCmb[i] to i + 1 and wraps from 23 to
     * 0, and Shift-Tab goes the other way. Any other component leads to combo 0 going forward or
     * combo 23 going backward.
     */
    class MyFocusTraversalPolicy extends FocusTraversalPolicy{
        public Component getComponentAfter(Container container, Component component){
            for(int i = 0; i < 23; i++){
                if(component.equals(detCmb[i])){
                    return detCmb[i+1];
                }
            }
            return detCmb[0];
        }
        public Component getComponentBefore(Container container, Component component){
            for(int i = 23; i > 0; i--){
                if(component.equals(detCmb[i])){
                    return detCmb[i-1];
                }
            }
            return detCmb[23];
        }
        public Component getDefaultComponent(Container container){
            return detCmb[0];
        }

        public Component getLastComponent(Container container){
            return detCmb[23];
        }

        public Component getFirstComponent(Container container){
            return detCmb[0];
        }

    }

    /**
     * Adds selectedItem to, or removes it from, every detector combo except its source. Blank and
     * null are ignored, so the blank entry stays in all lists, and adding checks the model first
     * so a returned detector is never listed twice. Picking "7" in combo 3 removes "7" from the
     * other 23; changing combo 3 to "9" then puts "7" back and removes "9".
     */
    private void updateDetSelectionList(JComboBox excludeDetCmb, String selectedItem, boolean addFlag) {
        for (int i = 0; i < 24; i++) {
            if (detCmb[i] == excludeDetCmb) {
                continue;
            }
            if (selectedItem == null || "".equals(selectedItem)) {
                continue;
            }
            if (addFlag) {
                if (((DefaultComboBoxModel) detCmb[i].getModel()).getIndexOf(selectedItem) < 0) {
                    detCmb[i].addItem(selectedItem);
                }
            } else {
                detCmb[i].removeItem(selectedItem);
            }

        }
    }

    /**
     * Reads only the first row of the table. Its det1-det24 values become the combo entries after
     * a leading blank, and each is mapped to the vol column with the same number: det7 holding 31
     * maps "31" to vol7. An empty table or a SQL error leaves entries 1-24 null.
     */
    private String[] getDetNums() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT det1, det2, det3, det4, det5, det6,       \t \t  det7, det8, det9, det10, det11, det12,    \t      det13, det14, det15, det16, det17, det18, \t      det19, det20, det21, det22, det23, det24   FROM "
                + TABLE_NAME + "                          ");

        ResultSet resultSet = null;
        Statement stmt;
        String[] detTab = new String[25];
        detTab[0] = "";
        try {
            stmt = con.createStatement();
            stmt.setMaxRows(1);
            stmt.execute(sql.toString());
            resultSet = stmt.getResultSet();
            if (resultSet.next()) {
                for(int i = 1; i < 25; i++){
                    String detNum = resultSet.getString("det" + i);
                    detTab[i] = detNum;
                    detToColMap.put(detNum, "vol" + i);
                }
            }

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }

        return detTab;
    }


    /**
     * Closes the previous connection first. On failure, the error is shown and false returned.
     */
    private boolean createConnection(String mdbFileName){
        try {
            closeConnection();
            // Connects through the JDBC-ODBC bridge with an ODBC connection string that names the
            // file; the path is trimmed of surrounding spaces first.
            String dbURL = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=";
            dbURL += mdbFileName.trim() + ";DriverID=22;READONLY=true}";
            // Load the driver to allows creation of ODBC data sources.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            // Get a connection
            con = DriverManager.getConnection(dbURL, "", "");
            return true;
        } catch (Exception except) {

            except.printStackTrace();
            JOptionPane.showMessageDialog(null, "Cannot open " + mdbFileName + "\n" + except.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

    }

    private void closeConnection() {
        if (con != null) {
            try {
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Scans the catalog for a table whose name matches the default name, ignoring case. A metadata
     * error is printed and counts as not found.
     */
    private boolean refreshTableName(boolean create){
        boolean tabExists = false;

        try {
            ResultSet rs = con.getMetaData().getTables(null, null, "%", new String[]{"TABLE"});
            String tabName = "";
            while(rs.next()){
                tabName = rs.getString(3);
                if(getDefaultTableName().equalsIgnoreCase(tabName)){
                    tabExists = true;
                    break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tabExists;
    }


    private void createTableName(){
        TABLE_NAME = getDefaultTableName();
    }

    /**
     * Name of the data table that every query uses unless TreeDialog picks another.
     */
    private static String getDefaultTableName(){
        return "Volume_Data";
    }


    /**
     * Makes sure the table exists, waits a second, then inserts the CSV line by line through
     * cacheRow. Any exception, such as a line too short to parse, stops the import with a dialog,
     * and rows inserted before it stay.
     */
    private void readFile(String fileName) throws SQLException {
        try {
            createTable();
            Thread.sleep(1000);
            RandomAccessFile raf = new RandomAccessFile(fileName, "r");
            long count = 0L;
            String line;
            while((line = raf.readLine()) != null){
                cacheRow(count, line);
            }
            raf.close();
        } catch (Exception except) {
            except.printStackTrace();
            JOptionPane.showMessageDialog(null, "Import of " + fileName + " stopped: " + except, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds and runs the SELECT for the chosen detectors and returns the rows as a table model
     * whose columns are Date_Time and the aliases. It returns null when no start date is chosen,
     * when the prompt about a missing end date is cancelled, or when the query fails.
     */
    final DefaultTableModel returnData() {
        Date fromDt = startDtChr.getDate();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        // Access reads #...# literals month first, whatever the locale.
        DateFormat sqlDf = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

        if(fromDt == null)
        {
            JOptionPane.showMessageDialog(null, "Please select the start date", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // The WHERE clause is built apart and appended after FROM once the column list is
        // complete.
        StringBuffer detectorQryTabBuff = new StringBuffer(BLANK);

        detectorQryTabBuff.append(" WHERE ");
        // Only the date part is formatted, so the start day counts from midnight.
        detectorQryTabBuff.append(" ((" + TABLE_NAME + ".Date_Time)>=#" + sqlDf.format(fromDt) + "#) ");
        // startDate and endDate feed the printed header. endDate is "Not Selected" when no end
        // date is chosen.
        startDate = df.format(fromDt);

        Date toDt = endDtChr.getDate();

        if(toDt == null){
            if(JOptionPane.showConfirmDialog(null, "End date is not selected, so do you want to search from " + df.format(fromDt) + " to the end of data",
                                    "Warning", JOptionPane.OK_CANCEL_OPTION) ==  JOptionPane.CANCEL_OPTION) {
                return null;
            }
            endDate = "Not Selected";
        } else {
            detectorQryTabBuff.append(" AND ");
            // The end bound is 23:45 on the end date, and rows stamped later that day fall outside
            // it.
            detectorQryTabBuff.append(" ((" + TABLE_NAME + ".Date_Time" + ")<=#" + sqlDf.format(toDt) + " 23:45:0#) ");
            endDate = df.format(toDt);
        }

        // Maps each chosen detector to its alias, plus Date_Time to itself; its values become the
        // columns of the returned model.
        Map<String, String> colsMap = new HashMap<String, String>();
        String asStr = " AS ";
        StringBuffer queryColBuff = new StringBuffer();
        queryColBuff.append("SELECT Date_Time ");
        colsMap.put("Date_Time", "Date_Time");
        boolean commaSep = true;

        // Each non-blank detector adds ",volN AS alias" after Date_Time: detector 31 in combo 0
        // adds ",vol7 AS NBRight".
        String detName = (String) detCmb[0].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[0];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[0]);
            commaSep = true;
        }
        detName = (String) detCmb[1].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[1];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[1]);
            commaSep = true;
        }
        detName = (String) detCmb[2].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[2];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[2]);
            commaSep = true;
        }
        detName = (String) detCmb[3].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[3];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[3]);
            commaSep = true;
        }
        detName = (String) detCmb[4].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[4];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[4]);
            commaSep = true;
        }
        detName = (String) detCmb[5].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[5];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[5]);
            commaSep = true;
        }
        detName = (String) detCmb[6].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[6];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[6]);
            commaSep = true;
        }

        detName = (String) detCmb[7].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[7];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[7]);
            commaSep = true;
        }
        detName = (String) detCmb[8].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[8];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[8]);
            commaSep = true;
        }
        detName = (String) detCmb[9].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[9];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[9]);
            commaSep = true;
        }
        detName = (String) detCmb[10].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[10];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[10]);
            commaSep = true;
        }
        detName = (String) detCmb[11].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[11];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[11]);
            commaSep = true;
        }
        detName = (String) detCmb[12].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[12];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[12]);
            commaSep = true;
        }
        detName = (String) detCmb[13].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[13];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[13]);
            commaSep = true;
        }
        detName = (String) detCmb[14].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[14];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[14]);
            commaSep = true;
        }
        detName = (String) detCmb[15].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[15];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[15]);
            commaSep = true;
        }

        detName = (String) detCmb[16].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[16];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[16]);
            commaSep = true;
        }
        detName = (String) detCmb[17].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[17];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[17]);
            commaSep = true;
        }
        detName = (String) detCmb[18].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[18];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[18]);
            commaSep = true;
        }
        detName = (String) detCmb[19].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[19];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[19]);
            commaSep = true;
        }

        detName = (String) detCmb[20].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[20];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[20]);
            commaSep = true;
        }
        detName = (String) detCmb[21].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[21];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[21]);
            commaSep = true;
        }
        detName = (String) detCmb[22].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[22];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[22]);
            commaSep = true;
        }
        detName = (String) detCmb[23].getSelectedItem();
        if (detName != null && !"".equals(detName.trim())) {
            String columnName = detToColMap.get(detName) + asStr + tableSqlCols[23];
            if (commaSep) {
                queryColBuff.append(CAMA + columnName);
            } else {
                queryColBuff.append(columnName);
            }
            colsMap.put(detName, tableSqlCols[23]);
            commaSep = true;
        }

        // FROM and WHERE follow the column list, and rows come back ordered by Date_Time, so slots
        // fill in time order.
        queryColBuff.append(" FROM ");
        queryColBuff.append(" " + TABLE_NAME + " ");
        queryColBuff.append(" " + detectorQryTabBuff + " ");



        queryColBuff.append(" ORDER BY Date_Time");
        ResultSet resultSet = null;
        Statement stmt = null;
        DefaultTableModel dtm = new DefaultTableModel();
        // Values come in HashMap order, so the columns have no fixed order; the result listener
        // finds them by name.
        Object cols[] = colsMap.values().toArray();
        for (int i = 0; i < cols.length; i++) {
            dtm.addColumn(cols[i]);
        }
        try {
            stmt = con.createStatement();
            stmt.execute(queryColBuff.toString());
            resultSet = stmt.getResultSet();
            // Each value is read by its alias name.
            while (resultSet.next()) {
                Object objArr[] = new Object[cols.length];
                for (int i = 0; i < objArr.length; i++) {
                    objArr[i] = resultSet.getObject((String) cols[i]);
                }
                dtm.addRow(objArr);
            }
        } catch (SQLException sqlExcep) {
            sqlExcep.printStackTrace();
            return null;
        }

        return dtm;
    }

    /**
     * Probes the table with a one-row select. Any SQL error counts as a missing table and triggers
     * CREATE on the same statement.
     */
    private void createTable() throws SQLException {

        boolean tableAlreadyExists = false;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT det1 FROM " + TABLE_NAME);
        ResultSet resultSet = null;
        Statement stmt = null;

        try {
            stmt = con.createStatement();
            stmt.setMaxRows(1);
            stmt.execute(sql.toString());
            resultSet = stmt.getResultSet();
            resultSet.next();
            tableAlreadyExists = true;
            System.out.println(TABLE_NAME + " ALREDY EXISTS");
        } catch (SQLException sqlExcep) {
            sqlExcep.printStackTrace();
            tableAlreadyExists = false;
        }



        if (!tableAlreadyExists) {
            try {
                sql = new StringBuffer();
                // The column order Date_Time, det1-12, vol1-12, det13-24, vol13-24 is what the
                // positional inserts rely on.
                sql.append("CREATE table ").append(TABLE_NAME).append(" (");
                sql.append("Date_Time date, ");
                sql.append("det1 integer, ");
                sql.append("det2 integer, ");
                sql.append("det3 integer, ");
                sql.append("det4 integer, ");
                sql.append("det5 integer, ");
                sql.append("det6 integer, ");
                sql.append("det7 integer, ");
                sql.append("det8 integer, ");
                sql.append("det9 integer, ");
                sql.append("det10 integer, ");
                sql.append("det11 integer, ");
                sql.append("det12 integer, ");

                sql.append("vol1 integer, ");
                sql.append("vol2 integer, ");
                sql.append("vol3 integer, ");
                sql.append("vol4 integer, ");
                sql.append("vol5 integer, ");
                sql.append("vol6 integer, ");
                sql.append("vol7 integer, ");
                sql.append("vol8 integer, ");
                sql.append("vol9 integer, ");
                sql.append("vol10 integer, ");
                sql.append("vol11 integer, ");
                sql.append("vol12 integer, ");

                sql.append("det13 integer, ");
                sql.append("det14 integer, ");
                sql.append("det15 integer, ");
                sql.append("det16 integer, ");
                sql.append("det17 integer, ");
                sql.append("det18 integer, ");
                sql.append("det19 integer, ");
                sql.append("det20 integer, ");
                sql.append("det21 integer, ");
                sql.append("det22 integer, ");
                sql.append("det23 integer, ");
                sql.append("det24 integer, ");


                sql.append("vol13 integer, ");
                sql.append("vol14 integer, ");
                sql.append("vol15 integer, ");
                sql.append("vol16 integer, ");
                sql.append("vol17 integer, ");
                sql.append("vol18 integer, ");
                sql.append("vol19 integer, ");
                sql.append("vol20 integer, ");
                sql.append("vol21 integer, ");
                sql.append("vol22 integer, ");
                sql.append("vol23 integer, ");
                sql.append("vol24 integer)");

                stmt.execute(sql.toString());
            } catch (SQLException sqlExcep) {
                sqlExcep.printStackTrace();
                System.out.println("TABLE IS NOT CREATED");
            }
        }

    }



    /**
     * value must list every column in table order, because the INSERT names no columns.
     */
    private void insertIntoDatabase(String value) throws SQLException {

        Statement stmt = null;
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT into " + TABLE_NAME + " values(" + value + ")");

        try {
            stmt = con.createStatement();
            stmt.execute(sql.toString());
        } catch (SQLException sqlExcep) {
            sqlExcep.printStackTrace();
        } finally{
            stmt.close();
        }
    }

    /**
     * The date is bound as parameter 1, and value, which starts with a comma, supplies the other
     * 48 columns: "?" + ",5,0,..." gives 49 values.
     */
    private void insertIntoDatabase(String dateData, String value) throws SQLException {

        PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT into " + TABLE_NAME + " values(?" + value + ")");

        try {
            stmt = con.prepareStatement(sql.toString());
            stmt.setString(1, dateData);
            stmt.execute();
        } catch (SQLException sqlExcep) {
            sqlExcep.printStackTrace();
        } finally{
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Parses one CSV line into a date and 48 integers and inserts them unless that timestamp is
     * already stored. StringTokenizer treats consecutive commas as one separator, so an empty
     * field shifts all later positions.
     */
    private void cacheRow(long count, String line){
        if(line == null || "".equals(line)){
            System.out.println("Invalid CSV Data line");
            return;
        }
        StringTokenizer st = new StringTokenizer(line, ",");
        // A line made only of commas has no tokens and is skipped.
        if(st.countTokens() < 1){
            return;
        }
        StringBuffer rowBuff = new StringBuffer();
        st.nextToken();
        st.nextToken();
        st.nextToken();
        // Counts the fields after the first three. Up to 64 of them, six more are skipped; above
        // 64 the excess is skipped as well, so from 64 fields on, the block read ends two fields
        // before the line end. With 67 fields, 9 are skipped, 56 are read and 2 are left. Fewer
        // than 62 makes nextToken throw.
        int tokenCount = st.countTokens();
        int indx = 6;
        if(tokenCount > 64){
            indx += (tokenCount - 64);
        }
        for(int i = 0; i < indx; i++){
            st.nextToken();
        }

        // The date is kept as text with its quotes removed and is bound as a string in the insert.
        String dateData = removeQuotes(st.nextToken());
        st.nextToken();
        // Every line resets the shared interval.
        interval = getIntValue(removeQuotes(st.nextToken()));
        st.nextToken();
        st.nextToken();
        // Four blocks of 12 counts, each separated by one skipped field, go to det1-12, vol1-12,
        // det13-24 and vol13-24 in table order. Each value is written with a leading comma.
        for(int i = 0; i < 12; i++){
            rowBuff.append(CAMA + getIntValue(removeQuotes(st.nextToken())));
        }
        st.nextToken();
        for(int i = 0; i < 12; i++){
            rowBuff.append(CAMA + getIntValue(removeQuotes(st.nextToken())));
        }
        st.nextToken();
        for(int i = 0; i < 12; i++){
            rowBuff.append(CAMA + getIntValue(removeQuotes(st.nextToken())));
        }
        st.nextToken();
        for(int i = 0; i < 12; i++){
            rowBuff.append(CAMA + getIntValue(removeQuotes(st.nextToken())));
        }

        try {
            // A timestamp that is already stored is skipped, so importing the same file twice adds
            // nothing.
            if(!isDateAlreadyExists(dateData)){
                insertIntoDatabase(dateData, rowBuff.toString());
            }
        } catch (Exception except) {
            except.printStackTrace();
        }
    }

    /**
     * True when any row has this Date_Time; the date string is bound as a parameter. A SQL error
     * is printed and counts as not found.
     */
    private boolean isDateAlreadyExists(String date){
       boolean dateAlreadyExists = false;

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT det1 FROM " + TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(" ((" + TABLE_NAME + ".Date_Time)=?) ");

        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(sql.toString());
            stmt.setMaxRows(1);
            stmt.setString(1, date);
            stmt.execute();
            resultSet = stmt.getResultSet();
            if (resultSet.next()) {
                dateAlreadyExists = true;
            }
        } catch (SQLException sqlExcep) {
            sqlExcep.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqlExcep) {
                sqlExcep.printStackTrace();
            }
        }
        return dateAlreadyExists;
    }

    /**
     * Non-numeric text, including an empty string, becomes 0.
     */
    private int getIntValue(String value){
        int val = 0;
        try{
            val = Integer.parseInt(value);
        }catch(NumberFormatException excep){
            // not a number, use 0
        }
       return val;
    }

    /**
     * Returns the first run of characters between quote marks: "\"12\"" gives "12", an unquoted 12
     * stays "12", and a field made only of quotes gives an empty string.
     */
    private String removeQuotes(String input){
        String value = "";
        StringTokenizer tk = new StringTokenizer(input, "\"");
        if(tk.hasMoreTokens()){
            value = tk.nextToken();
        }

        return value;
    }

    /**
     * Opens in the working directory and returns the chosen path, or null when the dialog is
     * cancelled.
     */
    static String getFileFromUser(String title, String extens) {
        String filePath = null;
        final JFileChooser fc = new JFileChooser(".");
        fc.setFileFilter(new OutPutFileFilter(extens));
        fc.setDialogTitle(title);
        int returnVal = fc.showOpenDialog(null);   // fc is a JFileChooser object
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            filePath = fc.getSelectedFile().getPath();
        }
        return filePath;
    }

    /**
     * Works like getFileFromUser but with a save dialog. The extension is not added here; callers
     * append it.
     */
    static String getSaveFileFromUser(String title, String extens) {
        String filePath = null;
        final JFileChooser fc = new JFileChooser(".");
        fc.setFileFilter(new OutPutFileFilter(extens));
        fc.setDialogTitle(title);
        int returnVal = fc.showSaveDialog(null);   // fc is a JFileChooser object
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            filePath = fc.getSelectedFile().getPath();
        }
        return filePath;
    }


    /**
     * Shows only names that end with the extension, and never the template database.
     */
    static class OutPutFileFilter extends FileFilter {
        private String fileExtention;

        OutPutFileFilter(String extens) {
            this.fileExtention = extens;
        }

        public boolean accept(File f) {
            return (f.getName().endsWith(fileExtention)) && !ACCESS_TEMPLATE_NAME.equalsIgnoreCase(f.getName());
        }

        public String getDescription() {
            return "*" + fileExtention;
        }
    }

    /**
     * Centers every cell; the table returns this one instance for all of its cells.
     */
    class CellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
        private static final long serialVersionUID = -6849794470754667710L;
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(CENTER);
            return this;
        }
    }


    /**
     * Chooser of table names under a fixed root. OK or closing the window sets TABLE_NAME to the
     * selected entry and disposes the dialog. With nothing selected an error is shown and the
     * dialog stays; selecting the root keeps it open without a message.
     */
    private class TreeDialog extends JDialog {
        private String rootStr = "Select a Table Name";
        public TreeDialog(Frame frmRef, String title, boolean modal, Object[] objArr) throws HeadlessException {
            super(frmRef, title, modal);


            DefaultMutableTreeNode rootTreeNode = new DefaultMutableTreeNode(rootStr);
            for(int i = 0; i < objArr.length; i++){
                final DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(objArr[i]);
                rootTreeNode.add(childNode);
            }
            DefaultTreeModel treeModel = new DefaultTreeModel(rootTreeNode);
            final JTree tree = new JTree(treeModel);
            JScrollPane jScrollPane = new JScrollPane(tree);
            final JButton button = new JButton("Ok");
            button.setPreferredSize(new Dimension(60, 25));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evtI) {
                    handleClose(tree.getLastSelectedPathComponent());
                }
            });
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            panel.add(button);

            getContentPane().add(jScrollPane, BorderLayout.NORTH);
            getContentPane().add(panel, BorderLayout.SOUTH);

            // Closing is routed through handleClose, so the dialog cannot close without a table
            // name.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            pack();
            setAlwaysOnTop(true);
            setLocationRelativeTo(null);

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    handleClose(tree.getLastSelectedPathComponent());
                }
            });

            // When modal, this call blocks until handleClose disposes the dialog.
            setVisible(true);
        }

        private void handleClose(Object objSel) {
            if(objSel == null || "".equalsIgnoreCase(objSel.toString()))
            {
                JOptionPane.showMessageDialog(this, "Please select a Table Name", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if(!rootStr.equalsIgnoreCase(objSel.toString())) {
                TABLE_NAME = objSel.toString();
                this.dispose();
            }
        }
    }
}
