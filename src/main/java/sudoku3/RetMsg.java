/*
 * Pairs an integer solver result code with a message string.
 */
package sudoku3;

public class RetMsg {
    //solver return
    int ret;
    String msg;

    public RetMsg(int ret, String msg) {
        this.ret = ret;
        this.msg = msg;
    }

}
