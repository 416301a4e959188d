package oracle.dbtools.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import oracle.dbtools.util.Service;

/**
 * A window showing the chart: a row per start token and a column per end token, each cell with
 * its symbols (dotted rules for Earley), and the cells the closure skipped with their cause.
 */
public class Visual {
    /** skipped[X][Y]: the symbol whose recorded span made the closure skip cell X..Y */
    public static Integer[][] skipped = null;
    /** pair(lastToken, start) of a recorded span -> the symbol that caused it */
    public static Map<Integer, Integer> causes = null;

    private List<LexerToken> tokens;
    private Parser parser;

    public Visual(List<LexerToken> tokens, Parser parser) {
        this.tokens = tokens;
        this.parser = parser;
        // Both tables are static, so building a Visual drops whatever was recorded for an earlier
        // chart; one row per start 0..n.
        skipped = new Integer[tokens.size() + 1][tokens.size() + 2];
        causes = new HashMap<Integer, Integer>();
    }

    public void draw(Matrix matrix) {
        int n = tokens.size();
        String[] header = new String[n + 2];
        header[0] = "from \\ to";
        // Ends run 0..n, so the header holds n + 2 labels. With 3 tokens these are the corner
        // label plus ends 0, 1, 2 and 3.
        for (int y = 0; y <= n; y++) // the end of a span, after its last token
            header[y + 1] = y + (y > 0 ? " " + tokens.get(y - 1).content : "");
        Object[][] rows = new Object[n + 1][n + 2];
        for (int x = 0; x <= n; x++) {
            // A row is labelled by its start and the token that starts there; start n has no
            // token.
            rows[x][0] = x + (x < n ? " " + tokens.get(x).content : "");
            // Only the upper triangle is filled because a span never ends before it starts; cells
            // left of the diagonal stay null.
            for (int y = x; y <= n; y++) {
                int[] cell = matrix.get(Service.pair(x, y));
                String text = cell == null ? "" : matrix.cellString(cell);
                // A skipped cell keeps its symbols after the cause, so both show.
                if (skipped[x][y] != null)
                    text = "skipped by " + parser.allSymbols[skipped[x][y]] + " " + text;
                rows[x][y + 1] = text;
            }
        }
        JTable table = new JTable(rows, header);
        // Without this, n + 2 columns are squeezed into the frame's width; with it they keep their
        // width and the scroll pane scrolls sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JFrame frame = new JFrame("Chart");
        // Closing the chart disposes only this window and leaves the JVM running.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(new JScrollPane(table));
        frame.setSize(1000, 600);
        frame.setVisible(true);
    }
}
