import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Prints a table with its header lines at the top and its footer lines at the bottom of every
 * page, one string a line. The column header row repeats on each page. FIT_WIDTH scales the table
 * down to the page width; NORMAL keeps its size and carries the columns that do not fit over to
 * further pages, row pages first.
 */
class HeaderFooterTablePrintable implements Printable {
    private final static int GAP = 8;

    private final JTable table;
    private final JTable.PrintMode printMode;
    private final String[] header;
    private final String[] footer;

    HeaderFooterTablePrintable(JTable table, JTable.PrintMode printMode, String[] header, String[] footer) {
        this.table = table;
        this.printMode = printMode;
        this.header = header;
        this.footer = footer;
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setFont(table.getFont());
        g2.setColor(Color.BLACK);
        FontMetrics fm = g2.getFontMetrics();
        int lineHeight = fm.getHeight();
        int headerHeight = header.length * lineHeight + GAP;
        int footerHeight = footer.length * lineHeight + GAP;

        JTableHeader tableHeader = table.getTableHeader();
        int tableHeaderHeight = (tableHeader == null) ? 0 : tableHeader.getHeight();
        TableColumnModel colModel = table.getColumnModel();
        double scale = 1.0;
        if (printMode == JTable.PrintMode.FIT_WIDTH && colModel.getTotalColumnWidth() > pageFormat.getImageableWidth()) {
            scale = pageFormat.getImageableWidth() / colModel.getTotalColumnWidth();
        }

        int rowHeights[] = new int[table.getRowCount()];
        for (int i = 0; i < rowHeights.length; i++) {
            rowHeights[i] = table.getRowHeight(i);
        }
        int colWidths[] = new int[colModel.getColumnCount()];
        for (int i = 0; i < colWidths.length; i++) {
            colWidths[i] = colModel.getColumn(i).getWidth();
        }
        List<int[]> rowPages = getRuns(rowHeights, (pageFormat.getImageableHeight() - headerHeight - footerHeight) / scale - tableHeaderHeight);
        List<int[]> colPages = getRuns(colWidths, pageFormat.getImageableWidth() / scale);
        if (pageIndex >= rowPages.size() * colPages.size()) {
            g2.dispose();
            return NO_SUCH_PAGE;
        }
        int rows[] = rowPages.get(pageIndex / colPages.size());
        int cols[] = colPages.get(pageIndex % colPages.size());

        float x = (float) pageFormat.getImageableX();
        float y = (float) pageFormat.getImageableY() + fm.getAscent();
        for (int i = 0; i < header.length; i++) {
            g2.drawString(header[i], x, y + i * lineHeight);
        }
        y = (float) (pageFormat.getImageableY() + pageFormat.getImageableHeight()) - footer.length * lineHeight + fm.getAscent();
        for (int i = 0; i < footer.length; i++) {
            g2.drawString(footer[i], x, y + i * lineHeight);
        }

        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY() + headerHeight);
        g2.scale(scale, scale);
        if (tableHeader != null) {
            Graphics2D headerGraphics = (Graphics2D) g2.create();
            headerGraphics.clipRect(0, 0, cols[1] - cols[0], tableHeaderHeight);
            headerGraphics.translate(-cols[0], 0);
            tableHeader.print(headerGraphics);
            headerGraphics.dispose();
        }
        g2.translate(0, tableHeaderHeight);
        g2.clipRect(0, 0, cols[1] - cols[0], rows[1] - rows[0]);
        g2.translate(-cols[0], -rows[0]);
        table.print(g2);
        g2.dispose();
        return PAGE_EXISTS;
    }

    /**
     * Cuts items of the given sizes into runs that fit in extent, each run holding one item at
     * least. A run is its start and end offset. No items give one empty run.
     */
    private static List<int[]> getRuns(int sizes[], double extent) {
        List<int[]> runs = new ArrayList<int[]>();
        int start = 0;
        int end = 0;
        for (int i = 0; i < sizes.length; i++) {
            if (end > start && end + sizes[i] - start > extent) {
                runs.add(new int[]{start, end});
                start = end;
            }
            end += sizes[i];
        }
        runs.add(new int[]{start, end});
        return runs;
    }
}
