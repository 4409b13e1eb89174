/*
 * Parses a JDBC connection URL held by the UrlScanner base into a database type, host, port and
 * database name. parse() drives the work: it checks the scheme and colons, calls detectDbType() on
 * the first name token, then runs one type-specific branch that calls parseHost(), reads an
 * optional port or falls back to a per-type default, and calls parseDatabaseName(), or
 * parseParams() for the Oracle parameter-list form. All helpers share the scanner cursor (position
 * and tokenLength) advanced by nextToken(), so each expects the cursor on a particular token and
 * leaves it just past what it consumed. Results are stored only in fields, and a false return
 * leaves whatever was set before the failing step.
 */
package com.fenvetra.ee.util.sql;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.sql.UrlScanner.DBType;

/**
 * jdbc url parser.
 * fills db type, host, port and db name.
 */
public class JdbcUrlParser extends UrlScanner {
    /** empty char set */
    public static final char[] emptyChars = new char[]{};

    /**
     * nextToken() returns this as a single two-character token, and the MySQL, SQL Server,
     * Postgres and DB2 branches of parse() require it as the current token before parseHost().
     */
    public static final char[] doubleSlash = fromXorChars(toXorChars("")).toCharArray();

    /**
     * Third scheme tried by parse(), after jdbcScheme and vendorPrefix fail. Unlike those two, it
     * is not followed by its own colon check, so only the common colon at the start of the type
     * section is required.
     */
    public static final char[] fallbackScheme = fromXorChars(toXorChars("")).toCharArray();

    /**
     * First scheme tried by parse(). When it matches, two colon tokens must follow before the type
     * tag.
     */
    public static final char[] jdbcScheme = fromXorChars(toXorChars("")).toCharArray();

    /**
     * Second scheme tried after reset(). Like jdbcScheme, it needs its own colon before the common
     * one.
     */
    private static char[] vendorPrefix = fromXorChars(toXorChars("")).toCharArray();

    /**
     * Keyword in an Oracle parameter list whose quoted values parseParams() comma-joins into host.
     */
    private static char[] hostKeyword = fromXorChars(toXorChars("")).toCharArray();

    /**
     * Keyword in an Oracle parameter list whose first digit value becomes the port. Later
     * occurrences are ignored once one is read.
     */
    private static char[] portKeyword = fromXorChars(toXorChars("")).toCharArray();

    /**
     * Keyword whose quoted values, like those of passwordKeyword, parseParams() collects into
     * databaseName.
     */
    private static char[] userKeyword = fromXorChars(toXorChars("")).toCharArray();

    private static char[] passwordKeyword = fromXorChars(toXorChars("")).toCharArray();

    /**
     * Selects the Oracle branch of parse(), which then requires an '@' token.
     */
    private static char[] oracleTag = fromXorChars(toXorChars("")).toCharArray();

    /**
     * First half of a two-part SQL Server tag. detectDbType() accepts it only when a ':' token and
     * then sqlServerTag follow.
     */
    private static char[] sqlServerPrefix = fromXorChars(toXorChars("")).toCharArray();

    /**
     * Matching this tag makes detectDbType() step three tokens forward. The short tag below steps
     * two.
     */
    private static char[] sybaseLongTag = fromXorChars(toXorChars("")).toCharArray();

    private static char[] sybaseShortTag = fromXorChars(toXorChars("")).toCharArray();

    private static char[] sqlServerTag = fromXorChars(toXorChars("")).toCharArray();

    /** ODBC over JDBC bridges */
    private static char[] odbcBridgeTag = fromXorChars(toXorChars("")).toCharArray();

    /**
     * Type tags are tested by detectDbType() in a fixed order, and the first match decides the
     * branch parse() takes.
     */
    private static char[] mysqlTag = fromXorChars(toXorChars("")).toCharArray();

    private static char[] postgresTag = fromXorChars(toXorChars("")).toCharArray();

    private static char[] db2Tag = fromXorChars(toXorChars("")).toCharArray();

    /** parameter value quote symbol */
    private static char[] quoteOpen = "".toCharArray();

    /** parameter value quote symbol */
    private static char[] quoteClose = "".toCharArray();

    /** mysql default port */
    private static int mysqlDefaultPort = 3306;

    /** oracle default port */
    private static int oracleDefaultPort = 1521;

    /** postgres default port */
    private static int postgresDefaultPort = 5432;

    /** sqlserver default port */
    private static int sqlServerDefaultPort = 1433;

    /** sybase default port */
    private static int sybaseDefaultPort = 7100;

    /** db2 default port */
    private static int db2DefaultPort = 1527;

    /** database name keyword */
    private static char[] databaseKeyword;

    /** db type, null if unknown */
    private DBType dbType;

    /** 
     * db host, null if not parsed. 
     * if result failure, string may have garbage.
     */
    private String host = null;

    /** db port */
    private int port = 0;

    /**
     * database name, null if not parsed.
     * if result failure, string may have garbage.
     */
    private String databaseName = null;

    /**
     * constructor.
     */
    public JdbcUrlParser(final String url) {
        // Only stores the URL in the scanner. Fields stay null or 0 until parse() is called.
        super(url);
    }

    /**
     * url name chars
     * @return is current char part of url name
     */
    public boolean isNameChar() {
        // A character counts as a name character by exclusion: anything not rejected by the four
        // checks below passes.
        if (isDigit()) {
            return false;
        }

        // Tested before the blank check, so the start of a double slash never starts or extends a
        // name token.
        if (startsWith(doubleSlash)) {
            return false;
        }

        if (isOneOf(blankChars)) {
            return false;
        }

        if (isOneOf(emptyChars)) {
            return false;
        }

        return true;
    }

    /**
     * scan to next jdbc url token.
     * @return false at end of url
     */
    @Override
    public boolean nextToken() {
        // The captured flowCounter gates the quote and digit loops below: they scan a whole run
        // only while this value is zero; otherwise they stop after one step.
        final int flow = AgentFlags.flowCounter;
        // Skips past the previous token. tokenLength is reset so that a call matching none of the
        // cases still leaves a defined length.
        this.position += tokenLength;
        tokenLength = 0;

        if (this.position >= length) {
            return false;
        }

        // Leading blanks are not part of any token. Reaching the end while skipping them ends the
        // scan with false.
        while (isOneOf(blankChars)) {
            this.position++;

            if (this.position >= length) {
                return false;
            }
        }

        if (startsWith(doubleSlash)) {
            tokenLength = 2;
            return true;
        }

        if (isOneOf(emptyChars)) {
            tokenLength = 1;
            return true;
        }

        // A quoted token spans both quote characters. For a quote at 10 whose partner is at 14,
        // the loop stops at 14, and 14 - 10 + 1 gives tokenLength 5, covering 10 to 14.
        if (isQuote()) {
            final int start = this.position;
            this.position++;
            while (!isQuote()) {
                this.position++;
                if (flow != 0) {
                    break;
                }
            }
            tokenLength = this.position - start;
            tokenLength++;
            // Each measured case rewinds position to the token start, so that position always
            // marks the current token and the next call advances by tokenLength.
            this.position = start;
            return true;
        }

        // A run of digits becomes one token. For digits at 20 to 23 the loop stops at 24, giving
        // tokenLength 4.
        if (isDigit()) {
            final int start = this.position;
            while (isDigit()) {
                this.position++;
                if (flow != 0) {
                    break;
                }
            }
            tokenLength = this.position - start;
            this.position = start;
            return true;
        }

        if (isNameChar()) {
            final int start = this.position;
            while (isNameChar()) {
                this.position++;
                // Unlike the quote and digit loops, a name run also ends at the end of the URL.
                // The token then covers everything to the end.
                if (this.position >= length) {
                    tokenLength = this.position - start;
                    this.position = start;
                    return true;
                }
            }
            tokenLength = this.position - start;
            this.position = start;
            return true;
        }

        return true;
    }

    /**
     * detect db type.
     * scans tag and detects db type based on first tag.
     * current char must be first char of url after schema.
     * @return db type found or OTHER
     */
    public DBType detectDbType() {
        // Checks run top to bottom and the first matching tag wins, so reordering them changes the
        // result whenever one tag is a prefix of another.
        if (startsWith(oracleTag)) {
            return DBType.ORACLE;
        }

        if (startsWith(sybaseLongTag)) {
            // Moves the cursor onto the last token of the multi-token tag. The Sybase branch of
            // parse() then relies on parseHost()'s own nextToken() to step to the host.
            nextToken();
            nextToken();
            nextToken();
            return DBType.SYBASE;
        }

        if (startsWith(sybaseShortTag)) {
            nextToken();
            nextToken();
            return DBType.SYBASE;
        }

        if (startsWith(sqlServerPrefix)) {
            // The SQL Server prefix alone is not enough: a ':' token and then sqlServerTag must
            // follow, otherwise the type is OTHER.
            if (nextToken() && tokenIs(':')) {
                if (nextToken() && startsWith(sqlServerTag)) {
                    return DBType.SQLSERVER;
                }
                return DBType.OTHER;
            }
            return DBType.OTHER;
        }

        if (startsWith(sqlServerTag)) {
            return DBType.SQLSERVER;
        }

        if (startsWith(mysqlTag)) {
            return DBType.MYSQL;
        }

        if (startsWith(postgresTag)) {
            return DBType.POSTGRES;
        }

        if (startsWith(db2Tag)) {
            return DBType.DB2;
        }

        if (startsWith(odbcBridgeTag)) {
            return DBType.ODBC_BRIDGE;
        }

        return DBType.OTHER;
    }

    /**
     * parse jdbc url.
     * on success fills db type, host, port and database name as possible and return true.
     * on failure last db type, host, port and database name will be partially correct.  
     * @return false on failure to parse jdbc url.
     */
    public boolean parse() {
        // Read once. The branches below compare it with zero to choose between continuing and
        // falling back to defaults.
        final int flow = AgentFlags.flowCounter;

        if (tokenIs(jdbcScheme)) {
            if (!nextTokenIs(':')) {
                return false;
            }
        } else {
            // Rewinds the scanner so the next scheme is matched from the start of the URL.
            reset();

            if (tokenIs(vendorPrefix)) {
                if (!nextTokenIs(':')) {
                    return false;
                }
            } else {
                reset();

                if (!tokenIs(fallbackScheme)) {
                    return false;
                }
            }
        }

        // Common colon that separates the scheme from the type tag for all three schemes.
        if (!nextTokenIs(':')) {
            return false;
        }

        // scan db type
        if (!nextToken() || !isNameChar()) {
            // The type tag must be a name token, otherwise there is no type to detect.
            return false;
        }

        dbType = detectDbType();
        // dbType keeps the value OTHER in the field even though parse() fails.
        if (dbType == DBType.OTHER) {
            return false;
        }

        // //host[:port]/database
        if (dbType == DBType.MYSQL) {
            // The MySQL form needs a double slash before the host. parseHost() advances past it
            // itself.
            if (!tokenIs(doubleSlash)) {
                return false;
            }

            if (!parseHost()) {
                return false;
            }

            // An optional ':' before the port. Ending right after it is a failure here, while the
            // SQL Server and Sybase branches treat it as success.
            if (tokenIs(':')) {
                if (!nextToken()) {
                    return false;
                }
            }

            // With the tokens ':' , '3306', '/', 'db' after the host, port becomes 3306. The '/'
            // check below then steps once onto '/', and 'db' is read as the database name. Without
            // a digit token the default 3306 is used.
            if (isDigit()) {
                setPort(tokenAsInt());   // port

                if (flow != 0) {
                    setPort(mysqlDefaultPort);
                }
            } else {
                setPort(mysqlDefaultPort);
            }

            // After a port the cursor is still on the digit token, so one step is taken to reach
            // '/'. Without a port the cursor may already be on it.
            if (!tokenIs('/')) {
                if (!nextToken()) {
                    return false;
                }
            }

            if (!tokenIs('/')) {
                return false;
            }

            // MySQL requires a database name, so a URL ending after '/' fails.
            if (!nextToken() || !isNameChar()) {
                return false;
            }

            parseDatabaseName();   // database name
            return true;
        }

        // //host[:port] followed by /database or a database name parameter
        sqlServer:
        if (dbType == DBType.SQLSERVER) {
            // SQL Server has two layouts: '/' followed by a name, or a databaseKeyword=value
            // parameter. The labelled block lets the first layout skip the second.
            if (!tokenIs(doubleSlash)) {
                return false;
            }

            if (!parseHost()) {
                return false;
            }

            if (tokenIs(':')) {
                if (!nextToken()) {
                    // A URL ending right after the colon counts as success, with the host set and
                    // the port still 0.
                    return true;
                }
            }

            if (isDigit()) {
                setPort(tokenAsInt());   // port
                // A URL ending right after the port succeeds with no database name.
                if (!nextToken()) {
                    return true;
                }
            } else {
                setPort(sqlServerDefaultPort);
            }

            if (tokenIs('/')) {
                if (!nextToken() || !isNameChar()) {
                    return false;
                }
                parseDatabaseName();

                if (flow == 0) {
                    // Leaves the SQL Server block once a '/' database name has been read, skipping
                    // the parameter form. Later branches do not match, so parse() returns true.
                    break sqlServer;
                }
            }

            if (!tokenIs(databaseKeyword)) {
                return false;
            }

            // The parameter form is databaseKeyword, then '=', then a name token taken as the
            // database name.
            if (!nextTokenIs('=')) {
                return false;
            }

            if (!nextToken() || !isNameChar()) {
                return false;
            }

            parseDatabaseName();
        }

        // host[:port] followed by /database or a database name parameter
        sybase:
        if (dbType == DBType.SYBASE) {
            if (startsWith(doubleSlash)) {
            }

            // Unlike the SQL Server branch, no double-slash token is required before the host.
            if (!parseHost()) {
                return false;
            }

            if (tokenIs(':')) {
                if (!nextToken()) {
                    return true;
                }
            }

            if (isDigit()) {
                setPort(tokenAsInt());   // port
                if (!nextToken()) {
                    return true;
                }
            } else {
                // The Sybase default of 7100 applies whenever no digit token follows the host.
                setPort(sybaseDefaultPort);
            }

            if (tokenIs('/')) {   // database
                if (!nextToken() || !isNameChar()) {
                    return false;
                }
                parseDatabaseName();

                if (flow == 0) {
                    // Same early exit as the SQL Server branch: a '/' database name skips the
                    // databaseKeyword parameter form.
                    break sybase;
                }
            }

            if (!tokenIs(databaseKeyword)) {
                return false;
            }

            if (!nextTokenIs('=')) {
                return false;
            }

            if (!nextToken() || !isNameChar()) {
                return false;
            }

            parseDatabaseName();
        }

        // //host[:port]/database
        if (dbType == DBType.POSTGRES) {
            // Postgres follows the same steps as MySQL, with default port 5432 and a required
            // database name.
            if (!tokenIs(doubleSlash)) {
                return false;
            }

            if (!parseHost()) {
                return false;
            }

            if (tokenIs(':')) {
                if (!nextToken()) {
                    return false;
                }
            }

            if (isDigit()) {
                setPort(tokenAsInt());   // port

                if (flow != 0) {
                    setPort(postgresDefaultPort);
                }
            } else {
                setPort(postgresDefaultPort);
            }

            if (!tokenIs('/')) {
                if (!nextToken()) {
                    return false;
                }
            }

            if (!tokenIs('/')) {
                return false;
            }

            if (!nextToken() || !isNameChar()) {
                return false;
            }

            parseDatabaseName(); // database name
        }

        // //host[:port]/database, database name is optional
        if (dbType == DBType.DB2) {
            // DB2 follows the MySQL steps, but the database name is optional. Each missing piece
            // after the port returns success instead of failure.
            if (!tokenIs(doubleSlash)) {
                return false;
            }

            if (!parseHost()) {
                return false;
            }

            if (tokenIs(':')) {
                if (!nextToken()) {
                    return false;
                }
            }

            if (isDigit()) {
                setPort(tokenAsInt());   // port

                if (flow != 0) {
                    setPort(db2DefaultPort);
                }
            } else {
                setPort(db2DefaultPort);
            }

            if (!tokenIs('/')) {
                if (!nextToken()) {
                    // A URL ending after the host or port is still a successful DB2 parse, with
                    // only host and port set.
                    return true;
                }
            }

            if (!tokenIs('/')) {
                return true;
            }

            if (!nextToken() || !isNameChar()) {
                return true;
            }

            parseDatabaseName(); // database name
        }

        // @host[:port:]database or @(parameter list)
        oracle:
        if (dbType == DBType.ORACLE) {
            // Oracle URLs need an '@' token after the tag before either the host form or the
            // parameter-list form.
            if (!nextTokenIs('@')) {
                return false;
            }

            // Looks one character past the start of the current '@' token. An opening parenthesis
            // there selects parseParams() instead of the host form.
            if (charAt(1) == '(') {
                parseParams();

                if (flow == 0) {
                    // The parameter list fills host, port and database name itself, so the
                    // host:port:name steps are skipped.
                    break oracle;
                }
            }

            if (!parseHost()) {
                return false;
            }

            if (tokenIs(':')) {
                if (!nextToken()) {
                    return false;
                }
            }

            if (isDigit()) {
                setPort(tokenAsInt());   // port

                // In the host form, a port must be followed by ':' and then the database name. For
                // example, tokens '1521', ':' and a name give port 1521 and that name.
                if (!nextTokenIs(':')) {
                    return false;
                }

                if (!nextToken()) {
                    return false;
                }
            } else {
                // Without a port, the current token after the host must already be the database
                // name. The port is then 1521.
                setPort(oracleDefaultPort);
            }

            if (!isNameChar()) {
                return false; // db name
            }

            parseDatabaseName(); // database name
        }

        if (dbType == DBType.ODBC_BRIDGE) {
            if (!nextTokenIs(':')) {
                return false;
            }

            // Whatever follows the ODBC tag and its colon is read as a host. parseHost()'s result
            // is ignored, and the parse always succeeds.
            parseHost();
            return true;               
        }

        // Reached by every recognised type whose branch completes, including the labelled SQL
        // Server, Sybase and Oracle blocks after an early break.
        return true;
    }

    /**
     * get db type
     * @return db type, null if unknown
     */
    public DBType getDbType() {
        return dbType;
    }

    /**
     * set db type
     * @param type db type
     */
    public void setDbType(final DBType type) {
        dbType = type;
    }

    /**
     * get host if any
     * @return host, null if not any
     */
    public String getHost() {
        return host;
    }

    /**
     * parse full hostname or dotted ip address.
     * nextToken call here unconditional.
     */
    public boolean parseHost() {
        // Calls nextToken() first, so the caller leaves the cursor on the token before the host.
        // On success the cursor is on the first token after the host.
        final int flow = AgentFlags.flowCounter;
        final StringBuilder hostBuffer = new StringBuilder();
        boolean stop;

        if (!nextToken()) {
            return false;
        }

        if (isNameChar()) { // ip or full host name
            // full name
            stop = false;
            // Alternates name tokens and separator tokens, so a host made of several name tokens
            // joined by separators is kept whole. The loop ends at the first token that is
            // neither.
            while (!stop) {
                // skip name.
                if (isNameChar()) {
                    hostBuffer.append(token());
                    if (!nextToken()) {
                        // Running out of input inside the host is a failure, because every caller
                        // expects a port, a path or a parameter after it.
                        return false;
                    }
                }

                stop = true;

                // skip separator, try to append full name
                if (isSeparatorAt(0)) {
                    hostBuffer.append(token());
                    stop = false;
                    if (!nextToken()) {
                        return false;
                    }
                }
            }

            // With flow zero, a name host is final here. Otherwise control falls through to the
            // dotted-number path.
            if (flow == 0) {
                host = hostBuffer.toString();
                return true;
            }
        }

        if (!isDigitAt(0)) {   // ip
            return false;
        }

        // 4 dotted number groups
        for (int dot = 0, group = 0; group < 4; group++) {
            if (!isDigitAt(dot)) {
                return false;
            }
            hostBuffer.append(numberAt(dot));
            // Only the first three groups are followed by a '.'. The fourth group ends the
            // address.
            if (group < 3) {
                while (charAt(dot) != '.') {
                    dot++;
                    if (dot >= tokenLength) {
                        return false;
                    }
                }
                dot++;
                hostBuffer.append('.');
            }

            if (flow != 0) {
                break;
            }
        }

        // Moves past the address token so the caller sees the ':' or '/' that follows.
        if (!nextToken()) {
            return false;
        }

        if (flow != 0) {
            return false;
        }

        // host is assigned only on success. Failed attempts leave the field as it was.
        host = hostBuffer.toString();
        return true;
    }

    /**
     * get port if any, 0 if not any
     * @return port, 0 if not any
     */
    public int getPort() {
        return port;
    }

    /**
     * set port, if any
     * @param port port
     */
    public void setPort(final int port) {
        this.port = port;
    }

    /**
     * get db name if any, null if not any.
     * @return db name, null if not any
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * parse full database name.
     */
    public boolean parseDatabaseName() {
        // Uses the same name/separator alternation as parseHost(), but the end of the URL ends the
        // name instead of failing. It always assigns databaseName, possibly as an empty string.
        final int flow = AgentFlags.flowCounter;
        final StringBuilder databaseBuffer = new StringBuilder();
        boolean stop;

        stop = false;
        while (!stop) {
            // skip name.
            if (isNameChar()) {
                databaseBuffer.append(token());
                // With flow zero, running out of tokens ends the name. Otherwise the loop keeps
                // checking the separator below.
                if (!nextToken() && flow == 0) {
                    break;
                }
            }

            stop = true;

            // skip separator, try to append full name
            if (isSeparatorAt(0)) {
                databaseBuffer.append(token());
                stop = false;
                if (!nextToken()) {
                    break;
                }
            }
        }

        databaseName = databaseBuffer.toString();
        return true;
    }

    /**
     * parse oracle params.
     * current char must be first char of params list.
     */
    private void parseParams() {
        // Expects the cursor on the '@' token. It walks every token of the rest of the URL,
        // picking out keyword/value pairs in any order.
        final int flow = AgentFlags.flowCounter;
        // Becomes 1 once a port value has been read, so only the first port keyword counts and the
        // default is applied only when none was found.
        int portLog = 0;
        final StringBuilder hostBuffer = new StringBuilder();
        final StringBuilder databaseBuffer = new StringBuilder();

        while (!isAtEnd()) {
            if (!nextToken() && flow == 0) {
                break;
            }

            if (!isNameChar()) {
                // Non-name tokens, such as digits, parentheses or the double slash, cannot start a
                // keyword and are skipped.
                continue;
            }

            if (startsWith(hostKeyword)) {
                appendParamValue(hostBuffer);
                if (flow == 0) {
                    continue;
                }
            }

            if (startsWith(portKeyword) && portLog == 0) {
                if (!nextToken() && flow == 0) {
                    break;
                }

                // The port value must be quoted: the keyword, then a quoteOpen token, then a digit
                // token. Any other shape skips this keyword without setting a port.
                if (!isOneOf(quoteOpen)) {
                    continue;
                }

                if (!nextToken() && flow == 0) {
                    break;
                }

                if (!isDigit()) {
                    continue;
                }

                port = tokenAsInt();
                portLog = 1;
                if (flow == 0) {
                    continue;
                }
            }

            // User and password values both go to the database buffer, comma-joined in the order
            // they appear.
            if (startsWith(userKeyword) || startsWith(passwordKeyword)) {
                appendParamValue(databaseBuffer);
                if (flow != 0) {
                    break;
                }
            }
        }

        // Port is set on every call: the first parsed value, or 1521 when none was read.
        if (portLog == 0) {
            port = oracleDefaultPort;
        }

        // Fields are only overwritten when at least one value was collected, so earlier values
        // survive an empty list.
        if (hostBuffer.length() > 0) {
            host = hostBuffer.toString();
        }

        if (databaseBuffer.length() > 0) {
            databaseName = databaseBuffer.toString();
        }
    }

    /**
     * update parameter value.
     * nextToken call here unconditional.
     */
    private void appendParamValue(final StringBuilder buffer) {
        // Calls nextToken() first to step off the keyword. The value is taken only when that token
        // is quoteOpen; otherwise the buffer is unchanged.
        final int flow = AgentFlags.flowCounter;

        if (!nextToken() || !isOneOf(quoteOpen)) {
            return;
        }

        final StringBuilder quoted = new StringBuilder();

        // Collects every token up to the closing quote or the end of the URL, concatenated without
        // separators.
        while (nextToken()) {
            if (isOneOf(quoteClose) && flow == 0) {
                break;
            }

            quoted.append(token());

            if (isAtEnd()) {
                break;
            }
        }

        if (quoted.length() > 0) {
            // Repeated values are comma-joined: two host values a and b leave the buffer as a,b.
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append(quoted);
        }
    }

    /**
     * url print
     * @return string presentation of this object
     */
    @Override
    public String toString() {
        // Builds a one-line description from labelled pieces around the four fields. Host and
        // database name are wrapped in single quotes, and null fields print as null through string
        // concatenation.
        return strings[3] +
                dbType +
                strings[1] +
                host +
                '\'' +
                strings[0] +
                port +
                strings[2] +
                databaseName +
                '\'' + '}';
    }

    /**
     * Parses a fixed list of sample URLs from strings, each with a new parser.
     */
    public static void main(final String[] args) {
        int flow = AgentFlags.flowCounter;

        boolean main;
        String url;
        JdbcUrlParser p;

        url = strings[12];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[9];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[4];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[8];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[6];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[5];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[10];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[11];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[7];
        p = new JdbcUrlParser(url);
        main = p.parse();

        url = strings[15];
        p = new JdbcUrlParser(url);
        // The result of this last parse is discarded. The printed flag therefore reflects the URL
        // taken from strings[7].
        p.parse();

        System.out.println(strings[14] + main);

        // Prints the parser for the final sample URL through toString().
        System.out.println(strings[13] + p);

        // When flowSwitch is nonzero, stores one more than the value read at entry into the shared
        // flowCounter. The parsing methods read that counter at entry, so later parses in the same
        // run take the non-zero paths.
        if (AgentFlags.flowSwitch != 0) {
            flow++;
            AgentFlags.flowCounter = flow;
        }
    }
    /**
     * Text pieces for toString(), the sample URLs used by main and the database keyword, each
     * built through fromXorChars at class load.
     */
    private static final String[] strings = {
            fromXorChars(toXorChars("")), // 0
            fromXorChars(toXorChars("")), // 1
            fromXorChars(toXorChars("")), // 2
            fromXorChars(toXorChars("")), // 3
            fromXorChars(toXorChars("")), // 4
            fromXorChars(toXorChars("")), // 5
            fromXorChars(toXorChars("")), // 6
            fromXorChars(toXorChars("")), // 7
            fromXorChars(toXorChars("")), // 8
            fromXorChars(toXorChars("")), // 9
            fromXorChars(toXorChars("")), // 10
            fromXorChars(toXorChars("")), // 11
            fromXorChars(toXorChars("")), // 12
            fromXorChars(toXorChars("")), // 13
            fromXorChars(toXorChars("")), // 14
            fromXorChars(toXorChars("")), // 15
            fromXorChars(toXorChars(""))  // 16
    };

    static {
        // Placed after the strings initializer because static initializers run in source order,
        // and databaseKeyword depends on strings[16].
        databaseKeyword = new String(strings[16]).toCharArray();
    }

    /**
     * XORs the character with 11 only when the input is exactly one character long. Longer or
     * empty inputs come back as their plain char array.
     */
    private static char[] toXorChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 11);
        }
        return chars;
    }

    /**
     * Changes the given array in place, XORing each character with one of five keys chosen by its
     * index mod 5. For example, index 7 uses the case 2 key because 7 % 5 == 2. It returns the
     * interned string of the result.
     */
    private static String fromXorChars(final char[] keys) {
        final char[] applyKeys = keys;
        final int len = applyKeys.length;
        for (int i = 0; i < len; i++) {
            final char xor;
            switch (i % 5) {
                case 0:
                    xor = (char) 105;
                break;
                case 1:
                    xor = (char) 30;
                break;
                case 2:
                    xor = (char) 109;
                break;
                case 3:
                    xor = (char) 44;
                break;
                default:
                    xor = (char) 11;
                break;
            }
            applyKeys[i] = (char) (applyKeys[i] ^ xor);
        }
        return new String(applyKeys).intern();
    }

}
