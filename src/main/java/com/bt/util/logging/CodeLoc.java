package com.bt.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A class for determining the calling code location
 */
public class CodeLoc extends Exception {

    private PrintWriter pw;
    private StringWriter sw = new StringWriter();

    public static final String here(boolean showAll) {
        return new CodeLoc().loc(showAll);
    }

    private CodeLoc() {
        pw = new PrintWriter(sw);
    }

    /**
     * Get calling code location
     *
     * @param showAll
     *              true shows full calling stack 
     *              false only shows the last stack
     */
    public String loc(boolean showAll) {
        // The trace was captured when here() constructed this object, so it starts with this
        // class's own frames, followed by the callers.
        this.printStackTrace(pw);
        String wholeStackAsAString = sw.toString();
        int endIndex;

        //See if we have been called from complicated stack including Logging JPD (Workflow) or BPD (BPEL)
        int newException = wholeStackAsAString.lastIndexOf("com.bt.wlw.logging.");
        if (newException != -1) {
            // Back up to the ')' that ends the frame before the first .jpd frame, so the steps
            // below pick that .jpd frame as the caller.
            endIndex = wholeStackAsAString.indexOf(".jpd:", newException);
            if (endIndex != -1) {
                newException = wholeStackAsAString.substring(0,endIndex).lastIndexOf(')');
            }
        }

        //Check standard stack depending on class being used
        if (newException == -1) {
            // lastIndexOf finds the outermost frame of the logging package, which skips any nested
            // logging calls.
            newException = wholeStackAsAString.lastIndexOf("com.bt.oracle.logging.");
        }
        if (newException == -1) {
            newException = wholeStackAsAString.lastIndexOf("com.bt.siebel.logging.");
        }
        if (newException == -1) {
            newException = wholeStackAsAString.lastIndexOf("com.bt.dotnet.logging.");
        }
        if (newException == -1) {
            newException = wholeStackAsAString.lastIndexOf("com.bt.wli8.logging.");
        }
        if (newException == -1) {
            newException = wholeStackAsAString.lastIndexOf("com.bt.wls.logging.");
        }
        if (newException == -1) {
            // Always matches, since the trace names this class, so newException is never -1 below.
            newException = wholeStackAsAString.lastIndexOf("com.bt.util.logging.");
        }

        //Now work out calling class/method
        String last = wholeStackAsAString.substring(newException);
        newException = last.indexOf(")");
        last = last.substring(newException);

        //Find the next stack frame after the logging frame
        endIndex = last.indexOf("at ");
        String callingStack;
        // No frame follows, so fall back to the last frame of the whole trace.
        if (endIndex == -1) {
            endIndex = wholeStackAsAString.lastIndexOf("at ");
            callingStack = wholeStackAsAString.substring(endIndex + 3);
        } else {
            callingStack = last.substring(endIndex + 3);
        }

        // Only '\r' counts as a line end; without it the cut falls after a ')'. If there is no
        // ')', the result is empty.
        if (showAll) {
            endIndex = callingStack.lastIndexOf('\r');
            if (endIndex == -1) {
                endIndex = callingStack.lastIndexOf(")") + 1;
            }
        } else {
            endIndex = callingStack.indexOf('\r');
            if (endIndex == -1) {
                endIndex = callingStack.indexOf(")") + 1;
            }
        }

        callingStack = callingStack.substring(0, endIndex).trim();

        return callingStack;
    }
}
