/*
 * Tests ITO_Layout by sending Log4J events through it and matching the text it writes. There are
 * two routes. configure() builds the Properties a user's file would hold and captures the
 * ConsoleAppender's output in console. loggerWith() attaches a WriterAppender that writes into
 * written. Both routes use the logger named "ito", and reset() clears its appenders and level
 * after every test. The assertions read a fixed header: system code, four-digit message ID, level
 * digit, pager flag, email flag and object name, then the body.
 */
package com.jalvilor.dnv.log4ito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Category;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class ITO_LayoutTest {

    private static final String NL = Layout.LINE_SEP;
    /**
     * Expected start of the flattened stack trace: every line break, including the one inside the
     * exception message, appears as '~', and the first frame follows.
     */
    private static final String TRACE = "~java.lang.IllegalStateException: line1~line2~\tat ";

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final StringWriter written = new StringWriter();

    @After
    public void reset() {
        // The "ito" logger outlives each test, so without this the appenders added by earlier
        // tests would pile up and each event would be written several times.
        LogManager.resetConfiguration();
    }

    /** Configures Log4J as a user's properties file would: a ConsoleAppender with this layout and the given options. */
    private Logger configure(String... layoutOptions) {
        Properties config = new Properties();
        config.setProperty("log4j.rootLogger", "ALL, A");
        config.setProperty("log4j.appender.A", "org.apache.log4j.ConsoleAppender");
        config.setProperty("log4j.appender.A.layout", ITO_Layout.class.getName());
        // Options come in name/value pairs, so ("ObjectName", "MYOBJ") sets
        // log4j.appender.A.layout.ObjectName=MYOBJ. An odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < layoutOptions.length; i += 2) {
            config.setProperty("log4j.appender.A.layout." + layoutOptions[i], layoutOptions[i + 1]);
        }
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true)); // the ConsoleAppender takes System.out when configured
        try {
            PropertyConfigurator.configure(config);
        } finally {
            // Restoring in finally keeps later output on the real stdout even if configuring
            // throws, while the appender keeps the capturing stream.
            System.setOut(out);
        }
        return Logger.getLogger("ito");
    }

    /** A logger that writes through the given layout into {@link #written}. */
    private Logger loggerWith(Layout layout) {
        Logger logger = Logger.getLogger("ito");
        // ALL lets TRACE and DEBUG events reach the appender.
        logger.setLevel(Level.ALL);
        logger.addAppender(new WriterAppender(layout, written));
        return logger;
    }

    /**
     * Each distinct line string acts as a separate source location, so it should get its own
     * message ID.
     */
    private static LoggingEvent eventAt(Logger logger, String line) {
        return new LoggingEvent(Category.class.getName(), logger, 0L, Level.INFO, "m", null, null, null,
                new LocationInfo("F.java", "C", "m", line), null);
    }

    private static int lineOfNextStatement() {
        // Frame [1] is the caller, so the result is the line just after the call; the event must
        // be created on that very line.
        return new Throwable().getStackTrace()[1].getLineNumber() + 1;
    }

    /** The console holds one line: what matches beforeTrace, the stack trace (once), then the line separator. */
    private void assertOneLineWithTraceOnce(String beforeTrace) {
        String out = console.toString();
        // The output must be beforeTrace, then TRACE as literal text, then only characters other
        // than CR and LF, then exactly one separator, so everything sits on one line.
        assertTrue(out, out.matches(beforeTrace + "\\Q" + TRACE + "\\E[^\r\n]*" + NL));
        // Equal first and last positions mean the exception name, and so the trace, appears only
        // once.
        assertEquals(out, out.indexOf("IllegalStateException"), out.lastIndexOf("IllegalStateException"));
    }

    @Test
    public void configurationOptionsReachTheHeader() {
        // The expected pager and email flags follow the roles: GENERAL/MANAGER give "YM",
        // DIRECTOR/SR_DIRECTOR give "DS", and GROUP_1/GROUP_5 give "15".
        Logger logger = configure("ObjectName", "MYOBJ", "SystemCode", "ABC",
                "InfoPager", "GENERAL", "InfoEmail", "MANAGER", "WarnPager", "DIRECTOR", "WarnEmail", "SR_DIRECTOR",
                "ErrorPager", "GROUP_1", "ErrorEmail", "GROUP_5", "FatalPager", "GROUP_9", "FatalEmail", "GROUP_2");
        logger.info("i");
        logger.warn("w");
        logger.error("e");
        logger.fatal("f");
        String[] lines = console.toString().split(NL);
        assertEquals(4, lines.length);
        // After "ABC" and the ID come the INFO digit 1, the flags and "MYOBJ". The level is padded
        // to five characters, which explains "INFO " here and "ERROR" with no space.
        assertTrue(lines[0], lines[0].matches("ABC\\d{4}1YMMYOBJ INFO .*"));
        assertTrue(lines[1], lines[1].matches("ABC\\d{4}2DSMYOBJ WARN .*"));
        assertTrue(lines[2], lines[2].matches("ABC\\d{4}515MYOBJ ERROR.*"));
        assertTrue(lines[3], lines[3].matches("ABC\\d{4}592MYOBJ FATAL.*"));
    }

    @Test
    public void layoutMadeInCodeWritesLevelsAndOneIdPerLocation() {
        Logger logger = loggerWith(new ITO_Layout("OBJ", "SYS"));
        Level[] levels = { Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL };
        for (Level level : levels) {
            logger.log(level, "same location");
        }
        logger.info("other location");
        String[] lines = written.toString().split(NL);
        // The ID takes characters 3 to 6, right after the three-letter system code.
        String id = lines[0].substring(3, 7);
        assertTrue(id, id.matches("\\d{4}"));
        // DEBUG maps to 0, INFO to 1, WARN to 2, and ERROR and FATAL both to 5. With no roles set,
        // both flags are N.
        String[] itoLevels = { "0", "1", "2", "5", "5" };
        for (int i = 0; i < levels.length; i++) {
            assertTrue(lines[i], lines[i].startsWith("SYS" + id + itoLevels[i] + "NNOBJ "));
        }
        assertTrue(lines[5], lines[5].matches("SYS\\d{4}1NNOBJ .*"));
        // A different call site must get a different ID.
        assertFalse(lines[5], lines[5].startsWith("SYS" + id));
    }

    @Test
    public void defaultBodyGivesLevelMessageLocationAndDate() {
        Logger logger = loggerWith(new ITO_Layout("OBJ", "SYS"));
        // A fixed timestamp lets the expected date text be computed independently.
        long time = 1234567890123L;
        int line = lineOfNextStatement();
        logger.callAppenders(new LoggingEvent(Category.class.getName(), logger, time, Level.INFO, "hello", null));
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(time));
        // Default body: " LEVEL : message (File:method:line) [date] " followed by the separator.
        String expected = " INFO : hello (ITO_LayoutTest.java:defaultBodyGivesLevelMessageLocationAndDate:" + line + ") ["
                + date + "] " + NL;
        String out = written.toString();
        assertTrue(out, out.matches("SYS\\d{4}1NNOBJ\\Q" + expected + "\\E"));
        written.getBuffer().setLength(0);
        // A null message is expected to print as "null".
        logger.info(null);
        assertTrue(written.toString(), written.toString().contains(" INFO : null ("));
    }

    @Test
    public void conversionPatternGivesTheBody() {
        configure("ConversionPattern", "%-5p %c - %m%n").warn("careful");
        // With no options, the system code defaults to "***" and the object name to "OBJECTID";
        // the pattern replaces only the body.
        assertTrue(console.toString(), console.toString().matches("\\*\\*\\*\\d{4}2NNOBJECTID WARN  ito - careful" + NL));
    }

    @Test
    public void stackTraceStaysOnTheDefaultLineOnce() {
        configure().error("bad", new IllegalStateException("line1\nline2"));
        assertOneLineWithTraceOnce("\\*\\*\\*\\d{4}5NNOBJECTID ERROR: bad \\(.*\\] ");
    }

    @Test
    public void stackTraceGoesBeforeTheLineSeparatorOfThePattern() {
        configure("ConversionPattern", "%-5p %c - %m%n").error("bad", new IllegalStateException("line1\nline2"));
        // The trace must land before the pattern's %n, not after it.
        assertOneLineWithTraceOnce("\\*\\*\\*\\d{4}5NNOBJECTID ERROR ito - bad");
    }

    @Test
    public void rolesMatchIgnoringCaseAndBlanksAndOthersGiveN() {
        String[] roles = { "general", " Manager ", "DIRECTOR", "sr_director", "GROUP_1", "group_2", "Group_3",
                "GROUP_4", "GROUP_5", "GROUP_6", "GROUP_7", "GROUP_8", "GROUP_9", "", "   ", "BOSS", null };
        // flags.charAt(i) is the expected flag for roles[i]. Case and surrounding blanks are
        // ignored, so " Manager " gives M, while empty, blank, unknown and null roles give N.
        String flags = "YMDS123456789NNNN";
        for (int i = 0; i < roles.length; i++) {
            ITO_Layout layout = new ITO_Layout("O", "S");
            layout.setInfoPager(roles[i]);
            layout.setInfoEmail(roles[i]);
            written.getBuffer().setLength(0);
            Logger logger = loggerWith(layout);
            logger.info("m");
            // Removing the appender leaves the next iteration's layout as the only writer.
            logger.removeAllAppenders();
            char flag = flags.charAt(i);
            // With the one-letter code "S", characters 5 to 8 are the level digit, pager flag,
            // email flag and object name "O".
            assertEquals("role '" + roles[i] + "'", "1" + flag + flag + "O", written.toString().substring(5, 9));
        }
    }

    @Test
    public void levelOutsideTheFiveGivesZeroAndNoFlags() {
        ITO_Layout layout = new ITO_Layout("O", "S");
        layout.setInfoPager("GENERAL");
        layout.setInfoEmail("GENERAL");
        loggerWith(layout).trace("t");
        // TRACE is outside the five mapped levels, so it gets 0, and the configured roles are not
        // flagged.
        assertEquals("0NNO ", written.toString().substring(5, 10));
    }

    @Test
    public void layoutsOnSeveralThreadsShareOneIdPerLocation() throws Exception {
        final Logger logger = Logger.getLogger("ito");
        final int locations = 3000;
        final String[][] ids = new String[8][locations];
        final CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[ids.length];
        for (int t = 0; t < threads.length; t++) {
            final int thread = t;
            final ITO_Layout layout = new ITO_Layout("O", "S"); // each appender has its own layout
            threads[t] = new Thread() {
                public void run() {
                    try {
                        // The latch holds every thread until all have started, so their calls
                        // overlap as much as possible.
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (int i = 0; i < locations; i++) {
                        // format is called directly, without an appender; characters 1 to 4 are
                        // the ID after "S".
                        ids[thread][i] = layout.format(eventAt(logger, "race" + i)).substring(1, 5);
                    }
                }
            };
            threads[t].start();
        }
        start.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        Set<String> distinct = new HashSet<String>();
        for (int i = 0; i < locations; i++) {
            for (String[] seen : ids) {
                assertEquals("location race" + i, ids[0][i], seen[i]);
            }
            distinct.add(ids[0][i]);
        }
        // 3000 distinct IDs means no two locations share an ID.
        assertEquals(locations, distinct.size());
    }

    @Test
    public void messageIdsWrapFrom8998To1000() {
        Logger logger = loggerWith(new ITO_Layout("O", "S"));
        String id = "";
        for (int line = 0; !id.equals("8998"); line++) {
            // The guard stops the loop with a failure if ID 8998 has not appeared within 9000 new
            // locations.
            assertTrue("no ID 8998 after " + line + " new locations", line < 9000);
            written.getBuffer().setLength(0);
            logger.callAppenders(eventAt(logger, "wrap" + line));
            id = written.toString().substring(1, 5);
        }
        written.getBuffer().setLength(0);
        logger.callAppenders(eventAt(logger, "after wrap"));
        // The first new location after 8998 must get 1000.
        assertEquals("1000", written.toString().substring(1, 5));
    }
}
