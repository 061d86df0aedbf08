/*
 * Turns throwables and the current thread's stack into text. It produces full printStackTrace
 * output with causes placed first, line-limited excerpts of a trace, and compact
 * "class#method#line" frame lists. The *Info methods join the arrays from their counterparts with
 * newlines, and generateFirstThreadCauseMessageInfo first walks to the innermost cause.
 */
package kd.fi.bcm.common.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
* 异常堆栈信息工具类
*/
public class ThrowableHelper {

    /**
     * 获取异常的堆栈信息
     *
     * @param exception
     * @return
     */
    public static String toString(Exception exception) {
        Throwable t = exception;
        return toString(t);
    }

    /**
     * 获取异常的堆栈信息
     *
     * @param t
     * @return
     */
    public static String toString(Throwable t) {
        if (null == t) {
            return null;
        }
        StringBuilder upper = new StringBuilder();
        //不需要堆栈的异常
        boolean isTransExcept = t instanceof BcmTransferException && (t.getStackTrace() == null || t.getStackTrace().length == 0);
        if (isTransExcept) {
            upper.append(t.getMessage()).append("\n");
        }
        // 存在cause时 将cause输出
        if (null != t.getCause() && null != t.getCause().getStackTrace() && t.getStackTrace() != null) {
            // The cause is rendered recursively and placed before the outer trace, so the deepest
            // cause's text comes first.
            upper.append(toString(t.getCause() )+"\n");
        }
        if(!isTransExcept) {
            try {
                // The catch is needed because StringWriter.close declares IOException; on failure,
                // whatever text was gathered so far is returned.
                try (StringWriter sW = new StringWriter();
                        PrintWriter writer = new PrintWriter(sW)) {
                    t.printStackTrace(writer);
                    upper.append(sW);
                }
            } catch (Exception e) {
            }
        }
        return upper.toString();
    }

    /**
     * 堆栈解析
     *
     * @param throwable
     * @param level
     * @return
     */
    public static String[] generatekernelMessage(Throwable throwable, int level) {

        String[] result = new String[0];
        if (throwable == null) {
            return result;
        } else {
            ArrayList<String> lines = new ArrayList<>();

            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.flush();
                LineNumberReader reader = new LineNumberReader(new StringReader(sw.toString()));
                String line = reader.readLine();
                boolean foundCased = false;

                while (line != null) {
                    // Lines before the first one containing "Caused By" or "Exception" are
                    // skipped, and every line from then on is kept, so a trace without such a line
                    // gives an empty array.
                    if (line.contains("Caused By") || line.contains("Exception") || foundCased) {
                        lines.add(line);
                        foundCased = true;
                    }

                    // The limit is checked only after a line is handled, so level 3 keeps three
                    // lines, while a level of zero or less still keeps at most one.
                    if (lines.size() >= level) {
                        break;
                    }

                    line = reader.readLine();
                }
            } catch (IOException ex) {
                lines.add(ex.toString());
            }

            return lines.toArray(result);
        }
    }

    public static String generatekernelMessageInfo(Throwable throwable, int level) {
        String[] msgs = generatekernelMessage(throwable, level);
        return String.join("\n", msgs);
    }

    public static String generateThreadStackTraceMessageInfo(int level) {
        String[] msgs = generateThreadStackTraceMessage(level);
        return String.join("\n", msgs);
    }

    public static String[] generateThreadStackTraceMessage(int level) {
        String[] result = new String[0];
        ArrayList<String> lines = new ArrayList<>();

        try {
            int index = 0;
            StringBuilder sb = new StringBuilder();
            // Frames come from Thread.getStackTrace, whose first entries are normally
            // getStackTrace and this method, and these count toward level. A negative level never
            // equals index, so every frame is listed.
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                if (index == level) {
                    break;
                }
                sb.append(stackTraceElement.getClassName());
                sb.append("#");
                sb.append(stackTraceElement.getMethodName());
                sb.append("#");
                sb.append(stackTraceElement.getLineNumber());
                lines.add(sb.toString());
                sb.setLength(0);
                index ++;
            }

        } catch (Exception ex) {
            lines.add(ex.toString());
        }
        return lines.toArray(result);
    }

    /**
     * generate first cause Thread error message
     *
     * @param throwable
     * @param level
     * @return
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable throwable, int level) {
        // A null throwable passes through unchanged and yields an empty string.
        while (throwable != null && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return generatekernelMessageInfo(throwable, level);
    }

    /**
     * 打印error
     * @param t
     * @return
     */
    public static String printError(Throwable t) {
        if (null == t) {
            return null;
        }
        StringBuilder upper = new StringBuilder();
        // 存在cause时 将cause输出
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(printError(t.getCause() )).append("\n");
        }
        StringWriter sW = new StringWriter();
        try (PrintWriter writer = new PrintWriter(sW)) {
            t.printStackTrace(writer);
            writer.flush();
        } catch (Exception e) {

        }
        return upper.append(sW.toString()).toString();
    }

    /**
     * 返回当前线程的执行线
     *
     * @return
     */
    public static String getThreadTrace() {
        StringBuilder traceInfo = new StringBuilder(10000);
        StackTraceElement[] lvStacks = Thread.currentThread().getStackTrace();
        int size = lvStacks.length;
        // Starting at 2 skips the first two frames, normally getStackTrace and getThreadTrace.
        // Each line gets a two-space indent, and the break after index 53 caps the output at 52
        // frames.
        for (int i = 2; i < size; i++) {
            traceInfo.append(i == 0 ? lvStacks[i].toString() : ("  " + lvStacks[i].toString()));
            if (i < size - 1) {
                traceInfo.append("\n");
            }

            if (i > 52) {
               break;
            }
        }
        return traceInfo.toString();
    }
}
