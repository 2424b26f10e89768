/*
 * Stand-in for the JDBC-ODBC bridge with the Microsoft Access ODBC driver behind it, both gone from
 * Java. It takes the DBQ= file of a jdbc:odbc: URL, ignores the other keys, and hands the work on
 * to UCanAccess, which reads and writes the .mdb file in pure Java. Two things that Access takes
 * and UCanAccess refuses are turned into UCanAccess's form on the way: date literals with a
 * two-digit year, and date text bound with setString. All else passes as it is.
 */
package sun.jdbc.odbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcOdbcDriver implements Driver {
    private final static String URL_PREFIX = "jdbc:odbc:";
    private final static Pattern DBQ = Pattern.compile("DBQ=([^;]*)", Pattern.CASE_INSENSITIVE);
    /** #12/14/26# or #12/20/26 23:45:0#: month/day/ before the year, a space or # after it. */
    private final static Pattern SHORT_YEAR_LITERAL = Pattern.compile("#(\\d{1,2}/\\d{1,2}/)(\\d{2})(?=[ #])");
    /** M/d/yyyy H:mm with optional seconds and AM/PM, as Access reads date text. */
    private final static Pattern DATE_TEXT = Pattern.compile(
            "(\\d{1,2})/(\\d{1,2})/(\\d{4}) (\\d{1,2}):(\\d{2})(?::(\\d{1,2}))?(?: ?([AaPp])[Mm])?");

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher dbq = DBQ.matcher(url);
        if (!dbq.find()) {
            throw new SQLException("No DBQ= file in " + url);
        }
        return (Connection) wrap(DriverManager.getConnection("jdbc:ucanaccess://" + dbq.group(1).trim()), Connection.class);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Access reads a two-digit year 00-29 as 20xx and 30-99 as 19xx.
     */
    static String widenDateLiterals(String sql) {
        Matcher m = SHORT_YEAR_LITERAL.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int year = Integer.parseInt(m.group(2));
            m.appendReplacement(out, "#" + m.group(1) + (year < 30 ? 2000 + year : 1900 + year));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Returns the timestamp that Access reads from date text, or null for other text.
     */
    static Timestamp parseDateText(String text) {
        Matcher m = DATE_TEXT.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        int hour = Integer.parseInt(m.group(4));
        if (m.group(7) != null) {
            hour = hour % 12 + ("Pp".indexOf(m.group(7)) >= 0 ? 12 : 0);
        }
        return Timestamp.valueOf(LocalDateTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), hour, Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6))));
    }

    /**
     * Hands every call on to target. SQL text passed to the connection or a statement has its date
     * literals widened, date text given to setString is bound as a timestamp, and the statements
     * handed back are wrapped the same way.
     */
    private static Object wrap(final Object target, Class<?> type) {
        return Proxy.newProxyInstance(JdbcOdbcDriver.class.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (args != null && args.length > 0 && args[0] instanceof String
                        && (name.equals("execute") || name.equals("prepareStatement"))) {
                    args[0] = widenDateLiterals((String) args[0]);
                }
                Timestamp date = (name.equals("setString") && args[1] != null) ? parseDateText((String) args[1]) : null;
                if (date != null) {
                    ((PreparedStatement) target).setTimestamp((Integer) args[0], date);
                    return null;
                }
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof Statement) {
                    return wrap(result, method.getReturnType());
                }
                return result;
            }
        });
    }
}
