import javax.microedition.lcdui.Image;

/**
 * Stand-in for the online score board, which is not part of this game: a small board kept in
 * memory that ranks the scores submitted to it and shows them.
 */
public final class BoardView {
    // [0] tables, [1] entries per table, [2] cleared, [4] rank of the last submitted score
    static int[] sizes = {1, 10, 0, 0, 0};
    // [table][field][entry]; field 0 is the score
    static int[][][] cells = new int[1][5][10];
    Container content;

    static void reset() {
        sizes[4] = 0;
    }

    /**
     * Puts the first score into the table's ranking; its rank from 1, or 0 when it is not on the
     * board.
     */
    int compute(int table, int[] scores) {
        int[] board = cells[table][0];
        int rank = 0;
        while (rank < board.length && board[rank] >= scores[0]) {
            rank++;
        }
        if (rank == board.length || scores[0] <= 0) {
            return 0;
        }
        System.arraycopy(board, rank, board, rank + 1, board.length - rank - 1);
        board[rank] = scores[0];
        return rank + 1;
    }

    /**
     * Command 0 prepares the board, 1 submits (done at once, so false), 2 asks if it is there.
     */
    boolean handleKey(int command) {
        return command == 2;
    }

    void finish() {
        int[] board = cells[0][0];
        content = new Container();
        content.setGrid(1, board.length + 1, 1);
        content.setFonts(GameScreen.smallFont, GameScreen.largeFont, GameScreen.bodyFont);
        content.setCell(0, 1, Screen.getText(300), (Image[]) null, -1);
        for (int i = 0; i < board.length; i++) {
            content.setCell(i + 1, 1, (i + 1 == sizes[4] ? "> " : "") + (i + 1) + ". " + GameTimer.formatScore(board[i]),
                    (Image[]) null, -1);
        }
        content.setSize(Screen.getWidth(), Screen.getHeight() - Screen.getSoftkeyHeight());
        content.layout();
    }

    /**
     * Not 0 once a key closed the board.
     */
    int update(int dt) {
        return content != null && content.findCell(0) != null ? 1 : 0;
    }
}
