/*
 * Records how a sudoku is solved, in two layers. Each deduction is logged with add(pos, ref1,
 * ref2, msg) into parallel lists, where ref1 and ref2 name the cell positions it depended on.
 * getMsgForPos follows those references through getMyIdx to gather the chain of messages behind
 * one placed cell. The four-argument add(n, lvl, pos, bit) then stores that chain as step n in
 * 82-slot arrays, together with its level and technique flags, which the counting and reporting
 * methods read back.
 */
package sudoku3;

import java.util.ArrayList;
import java.util.BitSet;

public class Trace {
    //transkript
    String msg[] = new String[82];
    /**
     * Arrays indexed by step number n; a null msg slot means no step was stored there, which is
     * how the counters skip unused slots.
     */
    String ini[] = new String[82];
    BitSet bitset[] = new BitSet[82];
    Integer msgLvl[] = new Integer[82];
    Integer msgPos[] = new Integer[82];

    /**
     * Parallel lists kept equal in length by add and clear; entry j is one logged deduction at
     * position msgPosUsed[j], depending on positions msgRef1[j] and msgRef2[j], where -1 marks a
     * missing reference.
     */
    ArrayList<String> msgList = new ArrayList<>();
    ArrayList<Integer> msgPosUsed = new ArrayList<>();
    ArrayList<Integer> msgRef1 = new ArrayList<>();
    ArrayList<Integer> msgRef2 = new ArrayList<>();
    /**
     * Visited marks that getMyIdx only sets, so callers reset them before each traversal.
     */
    ArrayList<Boolean> msgLvlUsed = new ArrayList<>();//used in list

    String solution = ".................................................................................";
    /**
     * Holds the dotted grid string until addSolution replaces it along with the number.
     */
    int solNbr = 0;

    public Trace() {
    }

    /*
    adds all messages
     */
    public void add(int pos, int ref1, int ref2, String msg) {
        msgList.add(msg);
        msgPosUsed.add(pos);
        msgRef1.add(ref1);
        msgRef2.add(ref2);
        msgLvlUsed.add(false);
    }

    public void clear() {
        msgList.clear();
        msgPosUsed.clear();
        msgRef1.clear();
        msgRef2.clear();
        msgLvlUsed.clear();
    }

    /*
    adds sucessively pos, lvl, msg and text 
     */
    public void add(int n, int lvl, int pos, BitSet bit) {

        // The explanation is built from the log as it stands at this call, so the deductions for
        // pos must be logged before this is called.
        msg[n] = getMsgForPos(pos);
        msgPos[n] = pos;
        msgLvl[n] = lvl;
        // Cloned so later changes the caller makes to its BitSet do not alter the stored flags.
        bitset[n] = (BitSet) bit.clone();
    }

    //number of steps
    public int getN() {
        int n = 0;
        for (int i = 0; i < 82; i++) {
            if (msg[i] != null) {
                n++;
            }
        }
        return n;
    }

    //true if is hint if lvl=0
    public Boolean isHint(int pos) {
        for (int i = 0; i < 82; i++) {
            // Level 0 marks a given cell; the null check skips empty slots before unboxing.
            if (msgLvl[i] != null && msgLvl[i] == 0 && msgPos[i] == pos) {
                return true;
            }
        }
        return false;
    }

    //return number of hints of that moment
    public int getHintCount() {
        int cnt = 0;
        for (int i = 0; i < 82; i++) {
            if (msgLvl[i] != null && msgLvl[i] == 0) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * With tip true, returns only the trimmed message of the lowest filled step; otherwise
     * concatenates every step as index, tab, level and message.
     */
    public String getList(Boolean tip) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 82; i++) {
            if (msg[i] != null) {
                sb.append(i + "\t" + msgLvl[i] + ": " + msg[i]);
                if (tip) {
                    return msg[i].trim();//only first step
                }
            }
        }
        return sb.toString();
    }

    /**
     * Renders six flags as '1' or '.', in the order bits 1 to 5 then 10; for example, bits 1 and
     * 10 set give "1....1" followed by a tab.
     */
    private String getBit(int i) {
        StringBuffer sb = new StringBuffer();
        if (bitset[i].get(1)) {
            sb.append("1");
        } else {
            sb.append(".");
        }
        if (bitset[i].get(2)) {
            sb.append("1");
        } else {
            sb.append(".");
        }
        if (bitset[i].get(3)) {
            sb.append("1");
        } else {
            sb.append(".");
        }
        if (bitset[i].get(4)) {
            sb.append("1");
        } else {
            sb.append(".");
        }
        if (bitset[i].get(5)) {
            sb.append("1");
        } else {
            sb.append(".");
        }
        if (bitset[i].get(10)) {
            sb.append("1");
        } else {
            sb.append(".");
        }
        sb.append("\t");
        return sb.toString();
    }

    /*
    get position in list
     */
    public void getMyIdx(int pos) {
        // Negative positions, such as a -1 reference, end the recursion here.
        if (pos < 0) {
            return;
        }

        // Marks every entry logged at pos, then recurses into each reference whose first logged
        // entry is still unmarked; that mark check stops positions that refer to each other from
        // recursing forever. For example, an entry at 20 with refs 3 and -1 follows 3 only if its
        // first entry is unmarked, while -1 is never found as a position.
        for (int i = 0; i < msgPosUsed.size(); i++) {
            if (msgPosUsed.get(i) == pos) {
                int ref1 = msgRef1.get(i);
                int ref2 = msgRef2.get(i);
                msgLvlUsed.set(i, true);
                int n = msgPosUsed.indexOf(ref1);
                if (n >= 0 && !msgLvlUsed.get(n)) {
                    getMyIdx(ref1);
                }
                n = msgPosUsed.indexOf(ref2);
                if (n >= 0 && !msgLvlUsed.get(n)) {
                    getMyIdx(ref2);
                }
            }
        }
    }

    /**
     * Maps index 0..80 row by row to a column letter and a row digit; for example, 10 gives x=1
     * and y=2, so "b2".
     */
    public static String pos(int idx) {//0..80 a1-i9 line by line
        int x = idx % 9;
        int y = 1 + idx / 9;
        char c = (char) ('a' + x);
        return c + "" + y + "";
    }

    public String getMsgForPos(int pos) {
        StringBuffer sb = new StringBuffer();
        int max = msgList.size();
        //set all markers to false
        for (int j = 0; j < max; j++) {
            msgLvlUsed.set(j, false);
        }

        getMyIdx(pos);// get all references, needs msgPosUsed and returns update to msgLvlUsed

        for (int j = 0; j < max; j++) {
            if (msgLvlUsed.get(j)) {
                //only first condition, put new line
                if (pos == msgPosUsed.get(j) && msgRef1.get(j) == -1) {
                    sb.append("\t" + "set " + Sudoku3.d[pos] + " @ " + pos(pos) + "\t" + msgList.get(j) + "\n");
                } else {
                    sb.append("\t\t\t" + msgList.get(j) + "\n\t");
                }
            }
        }

        return sb.toString();
    }

    public String getShortList(boolean tip) {//tip= last step
        StringBuffer sb = new StringBuffer();
        int max = msgList.size();
        if (max < 1) {
            return "";
        }
        // Takes the position of the most recently logged deduction; without tip, the result is
        // empty.
        int pos = msgPosUsed.get(max - 1);

        if (tip) {
            for (int j = 0; j < max; j++) {
                msgLvlUsed.set(j, false);
            }
            getMyIdx(pos);
            for (int j = 0; j < max; j++) {//loop only used steps
                if (msgLvlUsed.get(j)) {
                    sb.append(msgList.get(j) + "\n");
                }
            }
        }
        return sb.toString();
    }

    public String getCntList() {
        int cntPos = 0;
        int cntPosH = 0;
        int cntRnd = 0;
        int cntTwin = 0;
        int cntTwinH = 0;
        int cntLck = 0;
        for (int i = 0; i < 82; i++) {
            if (msg[i] != null) {
                // Bit meanings follow the labels in the result: 1 single, 2 hidden single, 3 twin,
                // 4 hidden twin, 5 locked, 10 random.
                if (bitset[i].get(1)) {
                    cntPos++;
                }
                if (bitset[i].get(2)) {
                    cntPosH++;
                }
                if (bitset[i].get(3)) {
                    cntTwin++;
                }
                if (bitset[i].get(4)) {
                    cntTwinH++;
                }
                if (bitset[i].get(5)) {
                    cntLck++;
                }
                if (bitset[i].get(10)) {
                    cntRnd++;
                }

            }
        }
        return "single=" + cntPos + "; hidden single=" + cntPosH + "; random=" + cntRnd + "\n\t\ttwin=" + cntTwin + "; hidden Twin=" + cntTwinH + "; locked=" + cntLck + "; lvl=" + getLvl();

    }

    public int getLvl() {
        // Returns the level of the highest filled step, scanning down to index 1, or 0 if none is
        // found.
        for (int i = 81; i > 0; i--) {
            if (msgLvl[i] != null) {
                return msgLvl[i];
            }
        }
        return 0;
    }

    public boolean isInLvl(int mincnt, int maxcnt) {
        int n = getLvl();
        // Inclusive range test; for example, level 3 passes for 2..3.
        return n >= mincnt && n <= maxcnt;
    }

    public void addSolution(int solNbr, String solution) {
        this.solNbr = solNbr;
        this.solution = solution;
    }

    public String getSolution() {
        return solution;
    }

    public int getSolNbr() {
        return solNbr;
    }

}
