/*
 * Solves, checks and generates 9x9 Sudoku puzzles from the command line, keeping the board and
 * per-cell candidate lists in static state that every method shares. main parses the flags. init
 * normalises the 81-character input and builds the unit index list. analyse applies deductions
 * (singles, hidden singles, naked and hidden pairs, box-line pairs) and then guesses recursively,
 * recording each step and each solution in the Trace. generate seeds a random board, solves it,
 * and removes givens while the solution stays unique. Results are printed as a plain grid, a
 * candidate grid or a compact string, or written to an HTML file.
 */
package sudoku3;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.concurrent.ThreadLocalRandom;



/**
 * All state is static, so only one puzzle can be worked on at a time, and each call sees the board
 * left by the previous one.
 */
public class Sudoku3 {
    /**
     * Board in row-major order, with cell i at row i/9 and column i%9; 0 marks an empty cell.
     */
    static int[] d = new int [81];
    /**
     * Candidate values per cell. updPossible rebuilds them from d and leaves filled cells empty;
     * the single and pair techniques then narrow them further.
     */
    static ArrayList<Integer>[] possible = new ArrayList[81];
    /**
     * 243 cell indices filled by init: 0-80 are the rows, 81-161 the columns top to bottom, and
     * 162-242 the boxes left to right and top to bottom. Unit k (0-26) starts at k*9, so unit 9 is
     * column 0 and unit 18 is the top-left box.
     */
    static ArrayList<Integer> candidates = new ArrayList<>();
    /**
     * Scratch lists, one per value, of the cells in the current unit that allow that value; index
     * 0 is unused because values run 1-9.
     */
    static ArrayList<Integer>[] used = new ArrayList[10];
    static long startTime;
    /**
     * Solutions found so far by analyse; the search stops once this exceeds one.
     */
    static int solNbr = 0;
    static String iniStr;
    static Trace trace = new Trace();
    /**
     * For each cell, the bits of the techniques that produced its steps: 1 single, 2 hidden
     * single, 3 naked pair removal, 4 hidden pair, 5 box-line removal, 10 guess.
     */
    static BitSet[] bit = new BitSet[81];
    
    static boolean verbose = false;
    /**
     * lvlmincnt and lvlmaxcnt are passed to trace.isInLvl when a generated puzzle is accepted.
     */
    static int lvlmincnt = 0;
	static int lvlmaxcnt = 99;
	static int cntGen  = 0;
	static boolean gen = false;
	static boolean sym = false;
    static boolean disp = false;
    static boolean html = false;
    static boolean lvlmin = false;
	static boolean lvlmax = false;
	static boolean solve = false;
	static boolean inp = false;
	static boolean chk = false;
	static boolean set = false;
	static boolean analyse = false;
	static boolean tip = false;
	static boolean hint = false;
	static boolean display = false;
	
    
    /**
     * Number of random seeding rounds in rndSet; each round can fill one cell in the top-left box
     * and its mirror in the bottom-right box.
     */
    static int genMin = 8;
    /**
     * A generated puzzle is accepted only with fewer givens than this; -gen <size> overrides it.
     */
    static int genMinSet = 30;

    static    String fnHTML = "disp.html";
    
    private static void print(String s) {
    	System.out.print(s);
    }
    private static void println(String s) {
    	System.out.println(s);
    }
    
    /**
     * Returns a bar followed by three characters for values val to val+2: the digit if it is a
     * candidate, else a space. display calls it with 1, 4 and 7 to draw a cell's candidates as
     * three lines of a 3x3 block.
     */
    private static StringBuffer getPoss(int i, int val) {
    	StringBuffer sb = new StringBuffer();
    	sb.append("|");
    	for (int v=val; v<val+3; v++) 
    		if (possible[i].contains(v)) sb.append(v+"");
    			else sb.append(" ");
    	return sb;
    }
    
    /**
     * Board as 81 characters with dots for empty cells.
     */
    private static String getD() {
    	StringBuffer sb = new StringBuffer();
    	for (int i=0; i<81; i++) sb.append(d[i]);
    	return sb.toString().replaceAll("0", ".");
    }
    
    /**
     * Candidates are recomputed from the board first, so the grid ignores any pair eliminations.
     * Each board row becomes three text lines, with the row number on the middle one; filled cells
     * show blank because their candidate list is empty.
     */
    private static void display() {
    	updPossible();
    	StringBuffer sb = new StringBuffer();
		sb.append("\t  a   b   c      d   e   f      g   h   i");
		String dash = "\t+---+---+---+  +---+---+---+  +---+---+---+\n\t";
    	for (int y=0; y<9; y++) {
    		if (y%3==0) sb.append("\n"+dash);
    		for (int i=y*9; i<y*9+9; i++) {
    			sb.append(getPoss(i, 1));
    			if (i%3==2) sb.append("|  ");
    		}
    		sb.append("\n    "+(1+y)+"\t");
    		for (int i=y*9; i<y*9+9; i++) {
    			sb.append(getPoss(i, 4));
    			if (i%3==2) sb.append("|  ");
    		}
    		sb.append("\n\t");
    		for (int i=y*9; i<y*9+9; i++) {
    			sb.append(getPoss(i, 7));
    			if (i%3==2) sb.append("|  ");
    		}
    		sb.append("\n");
    		sb.append(dash);
    	}
    	println(sb.toString());
    }
    
    /**
     * Time since startTime, with each field zero-padded. Each field string includes its separator,
     * so length<3 means a single digit. Example: 65432 ms gives sec=65, ms 432, seconds 05,
     * minutes 01, hours 00.
     */
    private static void printlnElapsed(String s) {
    	long mis=  (System.nanoTime()-startTime)/1000/1000;
	    int sec = (int) mis/1000;
	    String ms = mis%1000 + "";
	    // Two checks add up to two zeros, so 7 ms becomes 007.
	    if (ms.length()<3) ms = "0"+ms;
	    if (ms.length()<3) ms = "0"+ms;
	    String ss = sec%60 + ";";
	    if (ss.length()<3) ss = "0"+ss;
	    String mm = sec/60%60 + ":";
	    if (mm.length()<3) mm = "0"+mm;
	    String hh = sec/3600 + ":";
	    if (hh.length()<3) hh = "0"+hh;
    	print(hh+mm+ss+ms+"\t" + s+"\n");
    }
    
    /**
     * True if val is absent from the row of p; pos starts at the row's first cell, so p=40 gives
     * 36.
     */
    private static boolean validRow(int p, int val) {
    	int pos = p/9*9;
    	for (int i=0; i<9; i++) {
    		if (d[pos]==val) return false;
    		pos++;
    	}
    	return true;
    }				
    
    /**
     * True if val is absent from column p%9, stepping down 9 cells at a time.
     */
    private static boolean validCol(int p, int val) {
    	int pos = p%9;
    	for (int i=0; i<9; i++) {
    		if (d[pos]==val) return false;
    		pos+=9;
    	}
    	return true;
    }   				
    
    private static boolean validBox(int p, int val) {
    	// Top-left cell of p's box: p%9/3*3 is the box's first column and p/27*27 the first cell
    	// of its band. For p=40 this gives 3+27=30, so the box covers 30-32, 39-41 and 48-50.
    	int pos = p%9/3*3+p/27*27;
    	for (int x=0; x<3; x++)
    		for (int y=0; y<3; y++)
    			if (d[pos+x+y*9]==val)
    				return false;
    	return true;
    }
    
    /**
     * A cell that already holds val fails its own row check, so updPossible asks this only for
     * empty cells.
     */
    private static boolean canSet(int i, int val) {
    	return validRow(i, val) && validCol(i, val) && validBox(i, val);
    }

    /**
     * Logs a step for cell i together with the cells i1 and i2 that justify it (-1 when none), and
     * sets the technique bit.
     */
    private static void addMsg(int i, int i1, int i2, String msg, int bitIndex) {
    	trace.add(i, i1, i2, msg); 
		bit[i].set(bitIndex);
    }
    
    /**
     * Stops at the first duplicate; a board with no duplicate, including an empty one, returns the
     * ok message.
     */
    private static RetMsg chk() {
    	RetMsg retMsg = new RetMsg(0, "ok");
    	for (int i=0; i<81; i++) {
    		retMsg = chk(i);
    		if (retMsg.ret != 0) 
    			break;
    	}
		return retMsg;
    }
    
    /**
     * Compares cell i with its row, column and box peers and returns -2 naming both positions at
     * the first equal value; empty cells always pass.
     */
    private static RetMsg chk(int i) {
    	RetMsg retMsg = new RetMsg(0, "ok");
		if (d[i] > 0) {
			int y = i/9;
			for (int x=0; x<9; x++) 
				if (i != y*9+x && d[y*9+x]==d[i]) {
					String msg = "\t\tRow="+y+" chk Error, duplicate value "+d[i]+" @ "+trace.pos(i)+","+trace.pos(y*9+x);
					return new RetMsg(-2, msg);
				}

			int x = i%9;
			for (y=0; y<9; y++) 
				if (i != y*9+x && d[y*9+x]==d[i]) {
					String msg = "\t\tCol "+x+" chk Error, duplicate value "+d[i]+" @ "+trace.pos(i)+","+trace.pos(y*9+x);
					return new RetMsg(-2, msg);
				}
			
			// Box origin, computed as in validBox.
			int yt = i/27*27;
			int xt = i%9/3*3;
			int ibox = yt + xt;
			for (x=0; x<3; x++) {
				for (y=0; y<3; y++) {
					int ii = ibox+x+y*9;
					if (i != ii && d[ii]==d[i]) {
						String msg = "\t\tBox chk Error, duplicate value "+d[i]+" @ "+trace.pos(i)+","+trace.pos(ii);
						return new RetMsg(-2, msg);
						
					}
				}
			}
		}
		return retMsg;
    }

    /**
     * Used when a hidden single fixes the cell, so a later get(0) yields its value.
     */
    private static void isolateSingle(int i, int val) {
		possible[i].clear();
		possible[i].add(val);
    }
    
    /**
     * Removes v1 and v2 from every cell of the unit starting at cand except the pair i1, i2. It
     * logs one step per changed cell and returns true if anything was removed.
     */
    private static Boolean cleanTwin(int cand, int i1, int i2, int v1, int v2, String msg) {
		Boolean ret = false;
		for (int c=0; c<9; c++) {
    		String valList = "";
			int i = candidates.get(cand+c);
			if (i != i1 && i != i2) {
				// Walks backwards so that removals do not shift entries still to be read; valList
				// therefore lists the values in reverse order.
				for (int v=possible[i].size()-1; v>=0; v--) {
					int val = possible[i].get(v);
					if (val == v1 ||  val == v2) {
						valList += ","+val;
						// Boxing the value makes remove match by value rather than by index.
						possible[i].remove(new Integer(val));		
						ret = true;
					}
				}
			}
			// valList starts with a comma, so a length above 1 means at least one value was
			// removed.
			if (valList.length()>1) {
        		valList = valList.substring(1);
				addMsg(i, i1, i2,"remove "+valList+" at position "+trace.pos(i)+" \tdue to "+msg,3);
			}
    	}
		return ret;
    }
    
    /**
     * When i1 and i2 share a column (unit start 81+col*9) or a row (row*9), removes val from the
     * other cells of that line. Otherwise nothing changes and false is returned. Example: cells 3
     * and 21 are both in column 3, which gives cand 108.
     */
    private static Boolean clrRowCol(int i1, int i2, int val, String msg) {
    	Boolean ret = false;
		int cand = -2;
		if (i2%9 == i1%9) cand = 81+i2%9*9;
		else if (i2/9 == i1/9) cand = i2/9*9;
    	if (cand >= 0) {
    		for (int c=0; c<9; c++) {
    			int i = candidates.get(cand+c);
    			if (i != i1 && i != i2 && possible[i].contains(val)) {
					possible[i].remove(new Integer(val));		
					addMsg(i, i1, i2, "remove "+val+" at position "+trace.pos(i)+" \tdue to "+msg,5);
					ret = true;
    			}
    		}
    	}
    	return ret;
    }
    
    /**
     * For the box starting at cand, any value allowed in exactly two cells is passed to clrRowCol
     * with those cells. If the two cells lie in one row or column, the value is struck from the
     * rest of that line, because the box must place it in one of them. Groups of three cells are
     * not handled.
     */
    private static Boolean chkLockedBox(int cand) {
		Boolean ret = false;
		// used is shared between calls, so it must be emptied before each unit.
		for (int i=0; i<10; i++) used[i].clear();
		int i1, i = i1 = -1;
    	for (int c=0; c<9; c++) {
			i = candidates.get(cand+c);
			for (int v=0; v<possible[i].size(); v++) {
				int val = possible[i].get(v);
				used[val].add(i);
			}
    	}
    	for (int v=1; v<10; v++) {
    		if (used[v].size()==2) {
    			i = used[v].get(0);
    			i1 = used[v].get(1);
    			String msg = "locked "+v+" @ "+trace.pos(i)+","+trace.pos(i1);
    			if (clrRowCol(i, i1, v, msg)) ret = true;
    		}
		}
    	return ret;
    }
    
    /**
     * Looks for two values that, within this unit, occur in exactly the same two cells and nowhere
     * else, then strips every other candidate from those cells. The lowest value found in exactly
     * two cells fixes the pair of cells, and later values are matched only against it. used lists
     * cells in unit order, so comparing get(0) and get(1) in that order is enough.
     */
    private static Boolean chkhiddenTwin(int cand) {
		Boolean ret = false;
		for (int i=0; i<10; i++) used[i].clear();
		int i, i1, v0,v1,v2;
		i = i1 = -1;
		v1 = v2 = -1;
    	for (int c=0; c<9; c++) {
			i = candidates.get(cand+c);
			for (int v=0; v<possible[i].size(); v++) {
				int val = possible[i].get(v);
				used[val].add(i);
			}
    	}
    	for (int v=1; v<10; v++) {
    		if (used[v].size()==2) {
    			if (v1<0) {
	    			v1 = v;
	    			i = used[v1].get(0);
	    			i1 = used[v1].get(1);
    			} else {
	    			if (i==used[v].get(0) && i1==used[v].get(1)) {
	    				v2 = v;
	    				// Acts, logs and reports a change only if one of the cells still has
	    				// something to strip, which lets the retry loop in analyse end.
	    				if (possible[i].size()>2 || possible[i1].size()>2) {
	    	    			String msg = "";
	    					for (int j=0;j<possible[i].size(); j++) {
	    						v0 = possible[i].get(j);
	    						if (v0!=v2 && v0!=v1)
	    							msg += ","+v0;
	    					}
	    					if (msg.length()>1) {
	    						msg=msg.substring(1);
	    						msg= "remove "+msg+" at position "+trace.pos(i)+" \tdue to hidden twin ["+v1+","+v2+"] at positions "+
	    								trace.pos(i)+","+trace.pos(i1);
	    						addMsg(i, i, i1, msg, 4);
	    					}
	    	    			msg = "";
	    					for (int j=0;j<possible[i1].size(); j++) {
	    						v0 = possible[i1].get(j);
	    						if (v0!=v2 && v0!=v1) msg += ","+v0;
	    					}
	    					if (msg.length()>1) {
	    						msg=msg.substring(1);
	    						msg= "remove "+msg+" at position "+trace.pos(i1)+" \tdue to hidden twin ["+v1+","+v2+"] at positions "+
	    								trace.pos(i)+","+trace.pos(i1);
	    						addMsg(i1, i, i1, msg, 4);
	    					}					
	    					// Both cells are reduced to exactly the two values, v2 first.
	    					possible[i].clear();
	    					possible[i].add(v2);
	    					possible[i].add(v1);
	    					possible[i1].clear();
	    					possible[i1].add(v2);
	    					possible[i1].add(v1);
	    					ret = true;
	    				}
	    			}
    			} 			
    		}
		}
    	return ret;
    }
    
    /**
     * Naked pairs: the first cell with two candidates is kept in i2. Each later two-candidate cell
     * whose two values both appear in i2 triggers cleanTwin for the unit; otherwise that cell
     * replaces i2.
     */
    private static Boolean chkTwin(int cand) {
		Boolean ret = false;
		int i2 =-1;
    	for (int c=0; c<9; c++) {
			int i = candidates.get(cand+c);
    		if (possible[i].size()==2) {
    			if (i2<0) i2 = i;
    			else {
    				int v1 = possible[i].get(0);
    				int v2 = possible[i].get(1);
    				if (possible[i2].contains(v1) && possible[i2].contains(v2)) {
    		    		String dir = "col";
    		    		// The unit kind follows the ranges in candidates: below 81 is a row, above
    		    		// 161 a box, otherwise a column; for example, cand 90 is column 1.
    		    		if (cand<81) dir = "row";
    		    		if (cand>161) dir = "box";
    					String msg = "twin ["+v1+","+v2+"] at positions "+trace.pos(i)+","+trace.pos(i2)+" in "+dir;
    					if (cleanTwin(cand, i, i2, v1, v2, msg)) {
    						ret = true;
    					}
    				} else i2 = i;
    			}
    		}
    	}
		return ret;
    }
    
    /**
     * Counts, for each value, the cells of the unit that allow it and remembers the last such
     * cell. The lowest value allowed in only one cell is fixed there with isolateSingle, and that
     * cell index is returned in ret; -1 means none. At most one hidden single is found per unit
     * per call.
     */
    private static RetMsg chkHiddenSingles(int cand) {
    	RetMsg retMsg = new RetMsg(-1, "nothing found");
		int[] possDig = new int[10];
		int[] possNo = new int[10];
    	for (int c=0; c<9; c++) {
			int i = candidates.get(cand+c);
			for (int v=0; v<possible[i].size(); v++) {
				int val = possible[i].get(v);
				possDig[val]++;
				possNo[val]=i;
			}

    	}
    	for (int v=1; v<10; v++)
    		if (possDig[v]==1) {
    			int i = possNo[v];
    			// cand/81 is 0 for rows, 1 for columns and 2 for boxes.
    			int m = cand/81;
    			String msgTxt = "row "+trace.pos(i).charAt(1);
    			if (m==1) msgTxt = "column "+trace.pos(i).charAt(0);
    			else if (m==2) msgTxt = "box " + posBox(i);
				String msg = "hidden single ["+v+"] in "+msgTxt;
				retMsg = new RetMsg(i, msg);
				isolateSingle(i, v);
				return retMsg;
    		}
    	return retMsg;
    }
    
    /**
     * Rebuilds every candidate list from the board alone, discarding earlier eliminations; filled
     * cells end up with an empty list.
     */
    private static void updPossible() {
		for (int i=0; i<81; i++) {
			possible[i].clear();
			if (d[i]==0) {
				for (int val=1; val<10; val++)
					if (canSet(i, val)) {
						possible[i].add(val);
					}
			}
		}
    }
    
    
    /**
     * Collects each cell with exactly one candidate left that is not already in posList, and adds
     * its value to posValue at the same index; returns true if any cell was added.
     */
    private static Boolean SingleChk(ArrayList posList, ArrayList posValue) {
    	Boolean ret = false;
		for (int i=0; i<81; i++) 
			if (possible[i].size()==1 && posList.indexOf(i)<0) {
				String msg = "single ["+possible[i].get(0)+"] at position "+trace.pos(i);
				addMsg(i, -1, -1, msg, 1);
				posList.add(i);
				posValue.add(possible[i].get(0));
				ret = true;
			}
		return ret;
    }
 
    /**
     * Returns the empty cell with the fewest candidates (the first one on ties), or -2 when the
     * board is full. A cell with no candidates wins with size 0, which makes analyse's branch loop
     * run zero times and ends that path.
     */
    private static int getMinPos() {
    	int min = 999;
    	int pos = -2; 
		for (int i=0; i<81; i++) 
			if (d[i]<1 && possible[i].size()<min) {
				min=possible[i].size();
				pos=i;
			}
		return pos;
    }
    
    /**
     * Runs the hidden single search over all 27 units. The found cell's list has already been
     * reduced to the value, so get(0) reads it; cells already listed are skipped.
     */
    private static Boolean HiddenSinglChk(ArrayList posList, ArrayList posValue) {
    	Boolean ret = false;
		for (int c=0; c<27; c++) {
			RetMsg retMsg = chkHiddenSingles(c*9);
			if (retMsg.ret >= 0 && posList.indexOf(retMsg.ret)<0) {
				posList.add(retMsg.ret);
				posValue.add(possible[retMsg.ret].get(0));
				addMsg(retMsg.ret, -1, -1, retMsg.msg , 2);
				ret = true;
			}
		}
		return ret;
    }
    
    /**
     * Depth-first search. It places every deduced value and checks each placement, then records a
     * solution, recurses on the new board, or branches over the candidates of the emptiest cell.
     * Every value it writes is reset before returning, so the caller's board is unchanged.
     */
    private static void analyse(int lvl, Boolean oneStep) {
    	trace.clear();
    	// Once a second solution is known the puzzle is not unique, so any further search is
    	// skipped.
    	if (solNbr>1) return;
		ArrayList<Integer> posList = new ArrayList<>();
		ArrayList<Integer> posValue = new ArrayList<>();
		// Technique bits start fresh at each level.
		for (int i=0; i<81; i++)
			bit[i] = new BitSet();
		updPossible();

		boolean s = SingleChk(posList, posValue);
		boolean h = HiddenSinglChk(posList, posValue);
		
		// The elimination techniques run only when no single is available. Each repeats over its
		// units until a pass changes nothing, and then singles are searched again on the narrowed
		// lists.
		if (!h && !s) {
			Boolean retry = false;
			do {
				retry = false;
				for (int c=0; c<27; c++) 
					if (chkTwin(c*9)) retry = true;
			} while (retry);
			
			do {
				retry = false;
				for (int c=0; c<27; c++) 
					if (chkhiddenTwin(c*9)) retry = true;
			} while (retry);

			do {
				retry = false;
				// Units 18-26 are the boxes.
				for (int c=18; c<27; c++)
					if (chkLockedBox(c*9)) retry = true;
			} while (retry);
							
			SingleChk(posList, posValue);
	        HiddenSinglChk(posList, posValue);
		}

		StringBuffer sb = new StringBuffer();
		Boolean valid = true;
		Boolean haveSet = false;
		// Placing values one at a time and checking each catches conflicting deductions, such as
		// two cells of one row forced to the same value; the first conflict marks the branch
		// invalid.
		for (int i=0; i<posList.size(); i++) {
			int pos = posList.get(i);
			d[pos]=posValue.get(i);
			haveSet = true;
			if (chk(pos).ret != 0) {valid = false; break;}
			if (valid) trace.add(getSetPos(), lvl, pos, bit[posList.get(i)]);
		}
		if (valid) {		
			// A negative position means no empty cell is left, so the board is a solution.
			int minPos = getMinPos();
			if (minPos<0) 
				trace.addSolution(++solNbr,getBoard()); 
			else if (haveSet) analyse(lvl+1, oneStep); 
			else {
				// Candidates are copied first because the recursive call rebuilds the shared
				// possible lists.
				int pmax = possible[minPos].size();
				int tryPos[] = new int[10];
				for (int p=0; p<pmax; p++)
					tryPos[p]=possible[minPos].get(p);
				for (int p = 0; p<pmax; p++) {
					int k = tryPos[p];
					d[minPos]=k;
					String msg = "random "+(p+1)+"/"+pmax+" set ["+k+"] at position "+trace.pos(minPos);
					addMsg(minPos, -1, -1, msg, 10);
					trace.add(getSetPos(), lvl, minPos, bit[minPos]);
					// oneStep stops at the first guess, after clearing it from the board.
					if (oneStep) {d[minPos]=0; return;}
					analyse(lvl+1, oneStep);
					// Undoes the guess before the next candidate is tried.
					d[minPos]=0;
				} 
			}
		}
		// Clears every deduced cell, including any not yet written when a conflict stopped the
		// loop; those cells were empty anyway.
		for (int i=0; i<posList.size(); i++) 
			d[posList.get(i)] = 0;
    }
    
    /**
     * Loads the first 81 characters, reading digits as values and any other character as empty,
     * and gives each cell a fresh candidate list. Resetting solNbr here makes each load start a
     * new solution count.
     */
    private static void initBoard(String iniStr) {
		solNbr = 0;
		for (int i = 0; i<81; i++) {
			if (iniStr.charAt(i)>='0' && iniStr.charAt(i)<='9') 
				d[i]= iniStr.charAt(i)-'0';
			else d[i] = 0;
			possible[i] = new ArrayList<>();
		}	
    }

    /**
     * Must run before analyse or html, because it builds candidates and used. Spaces are removed
     * and dots become 0; fewer than 81 characters ends the program, and extra characters are
     * ignored. Returns the duplicate check of the loaded board.
     */
    private static RetMsg init(String ini) {
    	int b = 0;
    	// Cleared so that repeated calls, as in -test or generate, keep exactly 243 entries.
    	candidates.clear();
    	for (int y=0; y<9; y++)
    		for (int x=0; x<9; x++)
    			candidates.add(y*9+x);
    	for (int x=0; x<9; x++)
    		for (int y=0; y<9; y++)
    			candidates.add(y*9+x);
    	for (int yb=0; yb<3; yb++) {
    		for (int xb=0; xb<3; xb++) {
    			// Box origin: xb*3 columns to the right and yb*27 cells down, so yb=1, xb=2 gives
    			// 33.
    			int ibox = xb*3+yb*27;
    			for (int y=0; y<3; y++) 
    				for (int x=0; x<3; x++)
    					candidates.add(ibox+x+y*9);
    		}
    	}
		for (int i=0; i<10; i++) {
    		used[i] = new ArrayList<>();
		}			
    	iniStr = ini.trim().replace(" ", "").replace(".", "0");
		if (iniStr.length() < 81) {
			println("no valid number argument, need 81 digits, received length="+iniStr.length());
			System.exit(1);
		}
		initBoard(iniStr);
	     return chk();
    }
    
    /**
     * Number of filled cells on the board.
     */
    private static int getSetPos() {
    	int cnt = 0;
    	for (int i=0;i<81; i++) {
    		if (d[i]>0) cnt++;
    	}
    	return cnt;
    }
        
    /**
     * Filled count of a string that uses 0 for empty cells: 81 minus the number of zeros, so 50
     * zeros give 31. Dots are not counted as empty.
     */
    private static int getSetPos(String iniStr) {
    	return 81-(iniStr.length()-iniStr.replace("0", "").length());
    }
    
    private static String getBoard() {
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i<81; i++) 
    		if (d[i]==0) sb.append(".");
    		else sb.append(d[i]+"");
		return sb.toString();    	
    }

    /**
     * Header cell: labels above '@' (the column letters) get the row class, while digits (the row
     * numbers) get the col class.
     */
    private static void addtd(String data, StringBuffer sb) {
    	if (data.charAt(0)>'@')
    	 sb.append("<td class='row'>"+data+"</td>");
    	else 
       	 sb.append("<td class='col'>"+data+"</td>");
    }
    
    /**
     * Returns candidate i of cell p as a link carrying the cell and value as query parameters, or
     * a non-breaking space if i is not a candidate.
     */
    private static String getPos(int p, int i) {
    	if (possible[p].contains(i))
    		return "<a href='index.php?set="+p+"&amp;val="+i+"'>"+i+"</a>";
    	else return "&nbsp;";
    }
    
    /**
     * Hint cells are highlighted, with a separate class when only one candidate remains; other
     * cells alternate classes by the parity of idx, their index in candidates. Empty cells show an
     * input box under -inp, otherwise the nine candidate links on three lines. Filled cells are
     * gray where the loaded puzzle had 0, so placed values stand apart from givens.
     */
    private static void addTD(int i, int idx, StringBuffer sb) {
       	sb.append("\n<!-- cell "+i+" @ "+trace.pos(i)+" -->\n");
       	if (hint && trace.isHint(i)) {
       		if (possible[i].size()==1)
       			sb.append("<td class='inner4'>");
       		else 
       			sb.append("<td class='inner3'>");
       	} else if (idx%2==0)
    		sb.append("<td class='inner1'>");
    	else 
    		sb.append("<td class='inner2'>");
    	
    	if (d[i] == 0) {
        	if (inp) {
        		String style = "style='font-size:x-large; color:green; border:0px none; background-color:transparent;text-align: center;' id='"
        				+i+"' onkeyup='keyupFunction("+i+")' ";
        		sb.append("<input "+ style + " maxlength='1' size='1' type='text' name='lname'>");
        	} else {
        		sb.append(getPos(i, 1)+"&nbsp;"+getPos(i, 2)+"&nbsp;"+getPos(i, 3)+"<br>");
        		sb.append(getPos(i, 4)+"&nbsp;"+getPos(i, 5)+"&nbsp;"+getPos(i, 6)+"<br>");
        		sb.append(getPos(i, 7)+"&nbsp;"+getPos(i, 8)+"&nbsp;"+getPos(i, 9)+"<br>");
        	}
    	} else {
        	if (iniStr.charAt(i) == '0') sb.append("<div class='bigGray'>");
        	else sb.append("<div class='big'>");
    		sb.append(d[i]);
    		sb.append("</div>");		
    	} 
    	sb.append("</td>");
	}
	
    /**
     * Writes the whole page to fnHTML and returns an empty string, so the caller's println prints
     * only a blank line.
     */
    private static String html() {
		StringBuffer sb = new StringBuffer();
		sb.append("<style>\ntable {\n  border:0px solid black;\n  border-collapse: collapse;\n}\n");
		sb.append("a:link {\n text-decoration: none;\n}\n");
		sb.append("td {\n  padding: 0px;\n}\n");
		sb.append("div.big {\n  font-size:x-large;\n  font-weight: bold;\n  color:black;\n}\n");
		sb.append("div.bigGray {\n  font-size:x-large;\n  font-weight: bold;\n  color:gray;\n}\n");
		
		sb.append("td.row {\n  text-align:center;\n  border:0px;\n  color:darkblue;\n");
		sb.append("  width:40px;\n}\n");
		
		sb.append("td.col {\n  text-align:center;\n  border:0px;\n  color:darkblue;\n");
		sb.append("  width:20px;\n  height:40px;\n}\n");

		sb.append("td.inner1 {\n  background-color:#FEFEFE;\n  text-align:center;\n  border:1px solid black;\n");
		sb.append("  line-height: 0.9;\n  font-size:small;\n  font-family:'Courier New', Arial;\n  height:40px;\n  width:40px;\n}\n");
		
		sb.append("td.inner2 {\n  background-color:#F0F0F0;\n  text-align:center;\n  border:1px solid black;\n");
		sb.append("  line-height: 0.9;\n  font-size:small;\n  font-family:'Courier New', Arial;\n  height:40px;\n  width:40px;\n}\n");
		sb.append("td.inner3 {\n  background-color:PaleGoldenRod;\n  text-align:center;\n  border:1px solid black;\n");
		sb.append("  line-height: 0.9;\n  font-size:small;\n  font-family:'Courier New', Arial;\n  height:40px;\n  width:40px;\n}\n");
		sb.append("td.inner4 {\n  background-color:LightGoldenRodYellow;\n  text-align:center;\n  border:1px solid black;\n");
		sb.append("  line-height: 0.9;\n  font-size:small;\n  font-family:'Courier New', Arial;\n  height:40px;\n  width:40px;\n}\n");
		sb.append("</style>\n");
		// The script reloads the page with the typed value, its cell and the current board as
		// parameters.
		sb.append("\n<script>"+"function keyupFunction(id) {\n    var val = document.getElementById(id).value;\n    var n=val.length;\n"+
			    "    if (val>0) {\n        window.location = 'http://sudoku.example/body/sudoku/index.php?set='+id+'&val='+val+"+
				"'&ini="+getBoard()+"'\n    }\n}\n</script>\n\n");
		sb.append("<table>\n");
		sb.append("<tr><td>");
		sb.append("<table >\n");
		sb.append("<tr><td>");
		sb.append("</td></tr></table></td>\n");
		char c='a';
		int row = 1;
		for (int j=0; j<3; j++) {
			sb.append("<td>");
			sb.append("<table>\n<tr>");
			for (int i=0; i<3; i++) 
				addtd((c++)+"", sb);
			sb.append("</tr></table>\n");
		}
		sb.append("\n\n\n\n");
		// Cells are walked in box order from index 162: idx%27==0 opens a row of three boxes with
		// its three row labels, idx%9==0 opens a box table, and idx%3==0 starts a line of three
		// cells. This works because 162 is a multiple of 27.
		for (int idx=162; idx<candidates.size(); idx++) {
			int i=candidates.get(idx);

			if (idx%27 == 0) {
				sb.append("<tr>\n");
				sb.append("<td><table>");
				for (int j=0; j<3; j++) {
					sb.append("<tr>");
					addtd((row++)+"", sb);
					sb.append("</tr>");
				}
				sb.append("</table></td>");
			}
			
			if (idx%9 == 0) {
				sb.append("<td><table>\n");
			}

			if (idx%3==0) 	sb.append("<tr>\t");
			addTD(i, idx, sb);
			if (idx%3 == 2) sb.append("</tr>\n");
			if (idx%9 == 8) sb.append("</table></td>\n");
			if (idx%27==26) 	sb.append("</tr>\n");
		}
		sb.append("</table>");
		file_put_contents(fnHTML,sb.toString());
    	return "";
    }
    
    /**
     * Overwrites filename with data; an IOException is printed rather than passed on.
     */
    public static boolean file_put_contents(String filename, String data) {
        try {
        	 FileWriter fstream = new FileWriter(filename,false);
        	 BufferedWriter out = new BufferedWriter(fstream);
            out.write(data);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * With -html, refreshes the candidates and writes the file. Without -disp or -verbose, returns
     * the compact string. Otherwise it builds a grid with row numbers and column letters, marking
     * empty hint cells with '*', but returns that grid only under -disp.
     */
    private static String disp() {
		if (html) {
			updPossible();
			return Sudoku3.html();
		}
    	StringBuffer sb = new StringBuffer();
    	if (!disp && !verbose) return getBoard();
    	 
    	sb.append("    a b c   d e f   g h i \n");
    	sb.append("  +-------+-------+-------+\n1 | ");
    	
		for (int i = 0; i<81; i++) {
			if (d[i] == 0) {
				if (hint && trace.isHint(i)) sb.append("* ");
				else sb.append(". ");
			} else sb.append(d[i]+" ");
			if (i%3==2) sb.append("| ");
			// After every third row comes a separator line and then the next row number, 2+i/9
			// (for example, 4 after i=26); nothing follows the last cell.
			if (i%27 == 26) {
				sb.append("\n  +-------+-------+-------+\n");
				if (i<80) {
					sb.append(2+i/9);
					sb.append(" | ");
				}
			} else if (i%9==8) {
				sb.append("\n");
				sb.append(2+i/9);
				sb.append(" | ");				
			}
		}
		if (disp) return sb.toString();
    	else return "";
    }
    
    private static void usage() {
    	println("valid args are:");
    	println("<nbrs>         \t     9x9 = 81 digits 1..9 or 0/. for unused");
    	println("-solve         \t     try to solve a puzzle");
    	println("-gen           \t     to generate a puzzle");
    	println("-tip           \t     show tip for next position");
    	println("-hint          \t     highlight tip for next positions");
    	println("\nInput options:");
    	println("-gen <size>    \t     generate with less than <size> known positions");
    	println("-inp           \t     allow input in generated HTML output");
    	println("-set pos:val   \t     set val@pos and do a chk if pos is valid");
    	println("-lvlmin <nbr>  \t     generate sudoku wich needs at least nbr steps to solve");
    	println("-lvlmax <nbr>  \t     generate sudoku wich needs less nbr steps to solve");
    	println("-sym           \t     create symmetric puzzles");
    	println("-test          \t     solve 100 Sudokus for speed test (init + chk + solve + displ)");
    	println("\nOuput options:");
    	println("-chk           \t     check nbrs are valid");
    	println("-display       \t     show it detailed");
    	println("-disp          \t     show it");
    	println("-html <fn>     \t     create fn as HTML");
    	println("-verbose       \t     detailed report and solution hints");
    	System.exit(0);    	
    }
    
    /**
     * Random cell index from 0 to 80.
     */
    private static int getRnd() {
    	return ThreadLocalRandom.current().nextInt(0, 81);
    } 
    
    /**
     * Seeds an empty board. Each round picks a random cell of the top-left box and fills it if
     * empty, then always fills the cell mirrored through the centre, e.g. x=1, y=2 gives cell 19
     * and mirror 61. Up to maxTry random values are tried, and the last one is written even if it
     * clashes; the whole board is redrawn until chk finds no duplicate.
     */
    private static void rndSet(int howMany) {
    	int i, val, cnt = 0;
    	int maxTry = 10;

    	do {
			for (i=0; i<81; i++) d[i]=0;		       			    
			// iniStr follows the board, with dots for empty cells.
			iniStr = ".................................................................................";
			for (int r=0; r<howMany; r++) {
				int x = getRnd()%3; 
				int y = getRnd()%3;
				i = x+9*y;
				if (d[i]==0) {
					cnt=0;
					do {val = 1+getRnd()%9; cnt++; } 
						while (!canSet(i, val) && cnt<maxTry);
					d[i] = val;
					iniStr = iniStr.substring(0,i)+val+iniStr.substring(i+1);
				}
				i = (8-x)+(8-y)*9;
				cnt = 0;
				do {val = 1+getRnd()%9; cnt++; } 
					while (!canSet(i, val) && cnt<maxTry);
				d[i] = val;
				iniStr = iniStr.substring(0,i)+val+iniStr.substring(i+1);
			}
		} while (chk().ret != 0);
       		
    }
    
    /**
     * Empties a random non-empty cell of iniStr, which must hold at least one non-'0' character.
     * With -sym the cell mirrored through the centre is emptied too, e.g. 10 and 70.
     */
    private static void rndRemove() {
    	int x, y, i;
       	do { i=getRnd(); } 
       		while (iniStr.charAt(i) == '0');
		iniStr = iniStr.substring(0, i)+'0'+iniStr.substring(i+1);    			
		if (sym) {
			x = 8 - i%9; y = 8 - i/9;
			i = x + y*9;
			iniStr = iniStr.substring(0, i)+'0'+iniStr.substring(i+1);    			
		}    	
    }

    /**
     * First strips givens without any check until at most 50 remain. Then up to 24 further
     * removals follow, each kept only if analyse still finds exactly one solution. The loop ends
     * early once the puzzle is unique with fewer than genMinSet givens. Returns true when the
     * board holds fewer than genMinSet givens and analyse found at most one solution.
     */
    private static Boolean tryRemove(int genMinSet) {
		int cnt;
		do { rndRemove(); } while (getSetPos(iniStr)>50);
		// initBoard also resets solNbr.
		initBoard(iniStr);
		if (chk().ret != 0) return false;
		cnt = 0;
		int n = 0;
		do {
			String lastIni = iniStr;
			rndRemove();   
			initBoard(iniStr);
			// initBoard has just reset solNbr, so this analysis counts solutions for the current
			// attempt alone.
			analyse(0, false);
			if (solNbr!=1) iniStr = lastIni;
			n = getSetPos();
		} while ((++cnt)<24 && (solNbr!=1 || n>=genMinSet));
		if (solNbr<=1 && n < genMinSet) {
			if (verbose) println("solNbr="+solNbr+" minSet="+getSetPos()+" "+getBoard());
			return true;
		}
		return false;
    }
    
    /**
     * Summary line built from the trace counts; the line break is <br> for HTML output.
     */
    private static String stat() {
    	String br;
    	if (html) br = "<br>"; else br = "\n\t\t";
    	return "start="+(81-trace.getN())+"; "+trace.getCntList()+br;
    }
    
    /**
     * Repeats until a puzzle is accepted: seed randomly, then solve once to get a full grid.
     * Givens are removed from that grid by tryRemove, restarting from trace.getSolution() each
     * time it fails. The result is reloaded and analysed again with a fresh Trace, and accepted
     * only if valid and unique, with fewer than genMinSet givens, and passing trace.isInLvl for
     * lvlmincnt and lvlmaxcnt. Returns the puzzle with dots for empty cells.
     */
    private static String generate() {
    	boolean fnd = false;
		cntGen = 0;
		trace = new Trace();
		do {
			rndSet(genMin);
			if (init(iniStr).ret == 0) {
				solNbr = 0;
				analyse(0, false);
            	if (solNbr>0) {
            		do {
        				iniStr = trace.getSolution();
            		} while (!tryRemove(genMinSet));

            		// final analyse of selected
            		initBoard(iniStr);
        			int n = getSetPos();

        			if (n<genMinSet) { 
    					trace = new Trace();
            			analyse(0, false);
           				cntGen++;

            			if (chk().ret == 0 && solNbr==1 && trace.isInLvl(lvlmincnt, lvlmaxcnt)) {
       						fnd = true;
            			}
            		}
            	}
			}
		} while (!fnd);
		return iniStr.replace("0", ".");

    }
    

    /**
     * Label of the box from its top-left to its bottom-right corner: cell 40 (x=4, y=4) gives
     * columns d-f and rows 4-6, so d4-f6.
     */
    public static String posBox(int i) {
		int x = i%9;
		int y = i/9;
		int xS = x - x%3;
		int xE = xS + 2;
		int yS = y - y%3;
		int yE = yS + 2;
		char cS = (char) ('a' + xS);
		char cE = (char) ('a' + xE);
		
		return cS+""+(yS+1)+"-"+cE+""+(yE+1);
	
	}

    
    /**
     * Any argument longer than 80 characters is the puzzle; flags take the next argument as a
     * value when it does not start with '-'. After parsing, one mode runs: -chk, -gen, or the
     * default load with -hint, -tip and -solve, followed by the chosen output.
     */
    public static void main(String[] args) {
        startTime = System.nanoTime();
		String valPos = "0@0";
		String ini = "";
		if (args.length<1) usage();
        for (int i = 0; i<args.length; i++) {
                if (args[i].length()>80) {
                	ini = args[i].trim().replace(" ", "");
                } else {
                	if (args[i].contentEquals("-gen")) {
                		gen = true;
    					if (args.length>i+1 && args[i+1].charAt(0) != '-')
                			genMinSet = Integer.parseInt(args[++i]);
                    } else if (args[i].contentEquals("-verbose")) {
                    	verbose = true;
                    } else if (args[i].contentEquals("-solve")) {
                    	solve = true;
                    } else if (args[i].contentEquals("-sym")) {
                    	sym = true;
                    } else if (args[i].contentEquals("-tip")) {
                    	tip = true;
                    } else if (args[i].contentEquals("-hint")) {
                    	hint = true;
                    } else if (args[i].contentEquals("-disp")) {
                    	disp = true;
                    } else if (args[i].contentEquals("-html")) {
                    	html = true;
    					if (args.length>i+1 && args[i+1].charAt(0) != '-')
                			fnHTML = args[++i];
                    } else if (args[i].contentEquals("-inp")) {
                    	inp = true;
                    } else if (args[i].contentEquals("-chk")) {
                    	chk = true;
                    } else if (args[i].contentEquals("-set")) {
                    	set = true;
    					if (args.length>i+1 && args[i+1].charAt(0) != '-')
                			valPos = args[++i];
                    } else if (args[i].contentEquals("-lvlmin")) {
                    	lvlmin = true;
    					if (args.length>i+1 && args[i+1].charAt(0) != '-')
                			lvlmincnt = Integer.parseInt(args[++i]);
                    } else if (args[i].contentEquals("-lvlmax")) {
                    	lvlmax = true;
    					if (args.length>i+1 && args[i+1].charAt(0) != '-')
                			lvlmaxcnt = Integer.parseInt(args[++i]);
                    } else if (args[i].contentEquals("-display")) {
                    	display = true;
                    } else if (args[i].contentEquals("-test")) {
                        trace = new Trace();
                        // -test solves this fixed puzzle 100 times, prints the elapsed time and
                        // exits; init removes the spaces.
                        ini = "..5.6.1.. .3.8.............. ...2...83..7.4...........9. .....17..8.....2..29.......";
                        for (int t=0; t<100; t++) {
                        	init(ini);
                            analyse(0, false);
                        }
                        printlnElapsed("end of test"); 
						System.exit(0);
                    } else {
						println("unknown argument ='"+args[i]+"'\n\n");
						usage();
					}
                }
        }
        if (set) {
        	RetMsg retMsg = init(ini);
        	if (retMsg.ret == 0) {
        		// The argument is read as val@pos, so 5@40 puts 5 in cell 40; ini is then rebuilt
        		// from the board so that later loads include the value. A conflict clears chk, so
        		// check mode is skipped.
        		String[] tmp = valPos.split("@");	        		
        		if (tmp.length==2) {
        			int val = Integer.parseInt(tmp[0]);
        			int pos = Integer.parseInt(tmp[1]);
        			d[pos] = val;
        			ini = getBoard();
       			 	retMsg = chk(pos);
        			if (retMsg.ret!= 0) chk= false;
        		}
        	} else chk = false;
        }
        
        if (chk) { 
            init(ini);
            trace = new Trace();
            analyse(0, false);
            // Check mode reports a unique, multiple or missing solution from the trace, then
            // reloads the puzzle for display.
            if (trace.getSolNbr()==1) println("ok");
            else if (trace.getSolNbr()>1) println("not unique!");
            else println("no solution found!");
            init(ini);
        } else if (gen) {
        	ini = generate();
			printlnElapsed("Sudoku is generated\n\t\t"+stat()+ini);
        } else if (init(ini).ret == 0) {
            trace = new Trace();
        	if (hint) {
                // With oneStep, analyse still places deduced values but stops at the first guess.
                analyse(0, true);
                println(trace.getHintCount()+" hints prepared for display ");
        	}
        	if (tip) analyse(0, true);
            if (solve) {
                // solNbr is reset because analyse stops once it finds a second solution. initBoard
                // then loads the solution for display and clears solNbr, so the count is read back
                // from the trace.
                solNbr = 0;
                analyse(0, false);
                initBoard(trace.getSolution());
                solNbr = trace.getSolNbr();
				if (solNbr>1) printlnElapsed("not unique!\t");
				else if (solNbr<1) 	printlnElapsed("no solution!\t");
				else 
					printlnElapsed(trace.getSolution()+"\n\t\t"+stat());
            }
		} else printlnElapsed("Error!\n" + chk().msg);
      
   	    // Prints the grid, the compact string or the blank line left by the HTML writer.
   	    if (disp || html) println(disp());
    	if (display) display();
     	
        if (verbose || tip) {
			if (!tip) {
				println("no\tstep\tset\t\texplain");
				println("-----------------------------------------------------------");
			}
            print(trace.getList(tip));
        }

	}

}
