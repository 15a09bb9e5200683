/*
 * Runs the sudoku command-line program in a fresh child JVM for each call and checks its merged
 * console text, its exit code and the HTML files it writes. Each test passes an 81-character board
 * and flags to run, which starts the child in the JUnit temporary directory and stores the exit
 * status in a field. Boards use '.' for empty cells, and index i is row i/9 and column i%9, named
 * as letter then row number, so index 1 is b1. The generated helper feeds a board from -gen output
 * back through -chk, so a generated puzzle must itself come out ok.
 */
package sudoku3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs sudoku3.Sudoku3.main in a child JVM for each call: its flags are static and it exits.
 */
class Sudoku3Test {
    // One solution, which takes guesses to find; g8 is the first guess.
    static final String PUZZLE = "8..........36......7..9.2...5...7.......457.....1...3...1....68..85...1..9....4..";
    static final String SOLUTION = "812753649943682175675491283154237896369845721287169534521974368438526917796318452";
    /**
     * With no givens the board has many solutions, so -solve reports "not unique!".
     */
    static final String EMPTY = ".".repeat(81);
    // Cell i1 has no candidate although no unit holds a duplicate.
    static final String NO_SOLUTION = "12345678.........9" + ".".repeat(63);

    /**
     * JUnit supplies a fresh directory that serves as the child's working directory, so files
     * written by -html can be read back through dir.resolve.
     */
    @TempDir
    Path dir;
    /**
     * Set by every run call and only ever holds the latest child's status, so a test must read it
     * after the run it checks.
     */
    int exitCode;

    String run(String... args) throws Exception {
        // The java binary under java.home and the test classpath give the child the same classes
        // that this test was compiled against.
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "sudoku3.Sudoku3"));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout, so error messages and exception traces show up in the text
        // the assertions search.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from stalling on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        exitCode = p.waitFor();
        return out;
    }

    static int givens(String board) {
        // Counts the non-dot cells: PUZZLE has 21, matching start=21 in the solve statistics.
        return board.replace(".", "").length();
    }

    @Test
    void solvePrintsSolutionAndStats() throws Exception {
        String out = run(PUZZLE, "-solve");
        // The counts add up to the whole board: 21 given + 17 single + 40 hidden single + 3 random
        // = 81.
        assertTrue(out.contains(SOLUTION + "\n\t\tstart=21; single=17; hidden single=40; random=3"
                + "\n\t\ttwin=0; hidden Twin=2; locked=1; lvl=28"), out);
    }

    @Test
    void solveReportsBoardsWithoutOneSolution() throws Exception {
        assertTrue(run(EMPTY, "-solve").contains("not unique!"));
        assertTrue(run(NO_SOLUTION, "-solve").contains("no solution!"));
        // "88" puts an 8 at both a1 (index 0) and b1 (index 1), which share row 1.
        String out = run("88" + PUZZLE.substring(2), "-solve");
        assertTrue(out.contains("Error!") && out.contains("duplicate value 8 @ a1,b1"), out);
    }

    @Test
    void chkFindsDuplicatesInColumnsAndBoxes() throws Exception {
        // a1 and a2 share column a and box a1-c3; the row test passes, so the column test reports.
        String out = run("8........8" + PUZZLE.substring(10), "-solve");
        // Index 9 is a2, directly below a1.
        assertTrue(out.contains("Col 0 chk Error, duplicate value 8 @ a1,a2"), out);
        // a1 and c3 share only the box.
        out = run("8" + PUZZLE.substring(1, 20) + "8" + PUZZLE.substring(21), "-solve");
        // Index 20 is row 20/9 = 2 and column 20%9 = 2, which is c3.
        assertTrue(out.contains("Box chk Error, duplicate value 8 @ a1,c3"), out);
    }

    @Test
    void chkTellsOkNotUniqueAndNoSolution() throws Exception {
        assertEquals("ok", run(PUZZLE, "-chk").trim());
        assertEquals("not unique!", run(EMPTY, "-chk").trim());
        assertEquals("no solution found!", run(NO_SOLUTION, "-chk").trim());
    }

    @Test
    void setPlacesValueAtCellIndex() throws Exception {
        // The value comes before '@' and the cell index after it; 1 at index 1 is the digit
        // SOLUTION has there, so the board stays solvable.
        assertEquals("ok", run(PUZZLE, "-set", "1@1", "-chk").trim());
        // b1 is index 1; a 6 there fits its units but leaves no solution.
        assertEquals("no solution found!", run(PUZZLE, "-set", "6@1", "-chk").trim());
        String out = run(PUZZLE, "-set", "8@1", "-chk");
        // An 8 at index 1 repeats the given 8 at a1 in the same row.
        assertTrue(out.contains("Error!") && out.contains("a1,b1"), out);
    }

    String generated(String out) throws Exception {
        String[] lines = out.trim().split("\n");
        // The generated board is taken to be the last output line.
        String board = lines[lines.length - 1].trim();
        assertEquals(81, board.length(), out);
        // Running -chk again confirms that the generated board has exactly one solution.
        assertEquals("ok", run(board, "-chk").trim());
        return board;
    }

    @Test
    void genMakesUniquePuzzleWithFewerGivens() throws Exception {
        String out = run("-gen", "30");
        assertTrue(out.contains("Sudoku is generated"), out);
        assertTrue(givens(generated(out)) < 30, out);
    }

    @Test
    void genSymMirrorsGivens() throws Exception {
        String board = generated(run("-gen", "30", "-sym"));
        // Symmetry pairs index i with 80 - i, for example a1 (0) with i9 (80), and both must be
        // empty or both given.
        for (int i = 0; i < 81; i++)
            assertEquals(board.charAt(i) == '.', board.charAt(80 - i) == '.', board);
    }

    static int lvl(String out) {
        // (?s) lets . cross newlines, and the greedy prefix picks the last "lvl=" in the output.
        return Integer.parseInt(out.replaceAll("(?s).*lvl=(\\d+).*", "$1"));
    }

    @Test
    void genHoldsLevelInBounds() throws Exception {
        String out = run("-gen", "30", "-lvlmin", "8");
        assertTrue(lvl(out) >= 8, out);
        out = run("-gen", "30", "-lvlmax", "4");
        assertTrue(lvl(out) <= 4, out);
        generated(out);
    }

    @Test
    void tipGivesFirstStepAndLeavesBoard() throws Exception {
        // g8 is index 7*9 + 6 = 69, the same cell that the HTML comment names.
        assertEquals("set 3 @ g8\trandom 1/2 set [3] at position g8", run(PUZZLE, "-tip").trim());
        assertTrue(run(PUZZLE, "-tip", "-solve").contains(SOLUTION));
        // A board with a duplicate gets the error, not a crash on the missing trace.
        String out = run("88" + PUZZLE.substring(2), "-tip");
        // The error path must still exit with status 0.
        assertTrue(out.contains("duplicate value 8 @ a1,b1") && !out.contains("Exception") && exitCode == 0, out);
    }

    @Test
    void hintMarksNextCellsAndLeavesBoard() throws Exception {
        String out = run(PUZZLE, "-hint", "-disp");
        assertTrue(out.contains("1 hints prepared for display"), out);
        // Row 8 shows '*' in g8.
        assertTrue(out.contains("8 | . . 8 | 5 . . | * 1 . | "), out);
        assertTrue(run(PUZZLE, "-hint", "-solve").contains(SOLUTION));
    }

    @Test
    void dispShowsBoard() throws Exception {
        String out = run(PUZZLE, "-disp");
        assertTrue(out.contains("    a b c   d e f   g h i \n  +-------+-------+-------+\n1 | 8 . . | . . . | . . . | \n"
                + "2 | . . 3 | 6 . . | . . . | \n3 | . 7 . | . 9 . | 2 . . | \n  +-------+-------+-------+\n4 | . 5 . |"), out);
        assertTrue(out.contains("9 | . 9 . | . . . | 4 . . | \n  +-------+-------+-------+\n"), out);
    }

    @Test
    void displayShowsCandidates() throws Exception {
        String out = run(PUZZLE, "-display");
        // Row 1: a1 is given; b1 may take 1, 2, 4 and 6, c1 2, 4, 5, 6 and 9.
        assertTrue(out.contains("\t|   |12 | 2 |  | 23|123|123|  |1 3|   |1 3|  \n"
                + "    1\t|   |4 6|456|  |4  | 5 |4  |  | 56|45 |456|  \n"
                + "\t|   |   |  9|  |7  |7  |   |  |  9|7 9|7 9|  \n"), out);
    }

    @Test
    void htmlWritesFileWithoutDisp() throws Exception {
        run(PUZZLE, "-html", "out.html");
        String html = Files.readString(dir.resolve("out.html"));
        assertTrue(html.contains("<div class='big'>8</div>"), html);
        assertTrue(html.contains("<a href='index.php?set=1&amp;val=1'>1</a>"), html);
        assertFalse(html.contains("<input"));
        run(PUZZLE, "-html", "hint.html", "-hint", "-inp");
        html = Files.readString(dir.resolve("hint.html"));
        assertTrue(html.contains("<!-- cell 69 @ g8 -->\n<td class='inner3'><input"), html);
        // With -inp, each of the 81 - 21 = 60 empty cells gets an input; the limit -1 keeps a
        // trailing empty piece, so the pieces minus one count the matches.
        assertEquals(81 - givens(PUZZLE), html.split("<input", -1).length - 1);
    }

    @Test
    void verboseListsSteps() throws Exception {
        String out = run(PUZZLE, "-solve", "-verbose");
        assertTrue(out.contains("no\tstep\tset\t\texplain\n"), out);
        // Step numbers continue after the 21 givens, so the first logged step is 22.
        assertTrue(out.contains("22\t0: \tset 9 @ g8\trandom 2/2 set [9] at position g8\n"), out);
        assertTrue(out.contains("24\t2: \tset 5 @ i6\thidden single [5] in row 6\n"), out);
        assertTrue(out.contains("due to hidden twin [3,8] at positions d3,f3"), out);
        assertTrue(out.contains("remove 3 at position d3 \tdue to locked 3 @ d4,d5"), out);
    }

    @Test
    void testTimesSolves() throws Exception {
        assertTrue(run("-test").contains("end of test"));
    }

    @Test
    void usageForNoOrUnknownArgument() throws Exception {
        assertTrue(run().startsWith("valid args are:"));
        String out = run(PUZZLE, "-foo");
        assertTrue(out.startsWith("unknown argument ='-foo'") && out.contains("-verbose"), out);
        // An unknown flag prints the usage text but still exits with 0.
        assertEquals(0, exitCode);
    }

    @Test
    void shortPuzzleIsRefused() throws Exception {
        // The trailing space is not counted: 80 digits plus a space is reported as length=80 and
        // refused with exit code 1.
        String out = run(PUZZLE.substring(1) + " ", "-solve");
        assertEquals("no valid number argument, need 81 digits, received length=80", out.trim());
        assertEquals(1, exitCode);
    }
}
