/*
 * Pulls a correlation key out of the tail of an incoming CQL frame and installs it as the
 * correlation header of the active transaction. On method begin, the third parameter yields a
 * buffer-like object through a reflective field read. Two of that object's integer fields serve as
 * a lower bound (limit) and an end position (pos). The code then walks backward from pos - 6: it
 * expects a marker int, then four bytes lower a length, then that many bytes of key text. Each
 * read goes through reflection, using per-thread argument arrays and a reusable byte buffer, so
 * each call does not allocate new ones. Any failed check logs at debug level and stops without
 * side effects, and the method always returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Reads the correlation key stored at the end of an incoming CQL remoting frame
 * and hands it to the transaction monitor.
 */
public class CqlIncomingCorrelationInterceptor extends AbstractInterceptor {

	private static final int interceptorId;
	private static final String name;
	private static final String description;

    private static final Logger log;
    private static final Class<?>[] intParamTypes;
    private static final Class<?>[] readParamTypes;
    private static final int initialBufferSize = 1024;
    private static final int minStringLength = 20;
    private static final int maxStringLength = 1024;
    private static final long correlationTimeoutMillis = 30000L;
    private static final ThreadLocal<Object[]> intArgs;
    private static final ThreadLocal<Object[]> readArgs;
    private static final ThreadLocal<byte[]> byteBuffers;

    private static final String[] strings;

    static {
        // Every string is built by the two-step XOR in toXorChars and fromXorChars; field names,
        // method names, the charset and log text are all read from this array by index.
        String[] strs = new String[19];
        description = fromXorChars(toXorChars(""));
        name = fromXorChars(toXorChars(""));
        strs[0] = fromXorChars(toXorChars(""));
        strs[1] = fromXorChars(toXorChars(""));
        strs[2] = fromXorChars(toXorChars(""));
        strs[3] = fromXorChars(toXorChars(""));
        strs[4] = fromXorChars(toXorChars(""));
        strs[5] = fromXorChars(toXorChars(""));
        strs[6] = fromXorChars(toXorChars(""));
        strs[7] = fromXorChars(toXorChars(""));
        strs[8] = fromXorChars(toXorChars(""));
        strs[9] = fromXorChars(toXorChars(""));
        strs[10] = fromXorChars(toXorChars(""));
        strs[11] = fromXorChars(toXorChars(""));
        strs[12] = fromXorChars(toXorChars(""));
        strs[13] = fromXorChars(toXorChars(""));
        strs[14] = fromXorChars(toXorChars(""));
        strs[15] = fromXorChars(toXorChars(""));
        strs[16] = fromXorChars(toXorChars(""));
        strs[17] = fromXorChars(toXorChars(""));
        strs[18] = fromXorChars(toXorChars(""));
        strings = strs;

        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingIncomingCorrelationInterceptor.ordinal();
        // The logger name comes from the same two-step transform.
        log = Logger.getLogger(fromXorChars(toXorChars("")));
        intParamTypes = new Class<?>[] { Integer.TYPE };
        // This matches a four-argument read: the start offset, the destination array, the offset
        // in that array and the byte count.
        readParamTypes = new Class<?>[] { Integer.TYPE, byte[].class, Integer.TYPE, Integer.TYPE };
        intArgs = new IntArgsThreadLocal();
        readArgs = new ReadArgsThreadLocal();
        byteBuffers = new ByteBufferThreadLocal();
    }

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public Object onMethodBeginTracked(Object incomingCtx, String className, String methodName, Object[] params, int metaFrameIndex) {
        boolean bDumpStackOnError = false;
        // Fewer than three params would throw an ArrayIndexOutOfBoundsException here, which is not
        // caught. A null result means the field was missing or could not be read, and that case is
        // already logged.
        Object correlationData = getCorrelationData(params[2]);
        if (correlationData == null)
            return null;

        try {
            // Both fields are unboxed, so each must hold an Integer; a null value would throw a
            // NullPointerException, which is not caught.
            int limit = (Integer) ReflectionUtil.getFieldValue(correlationData, strings[10]);
            int pos = (Integer) ReflectionUtil.getFieldValue(correlationData, strings[7]);
            // Worked example with pos = 100 and limit = 10: the marker is read at 94, the length
            // at 90, and a length of 40 puts the key at 50 to 89, ending right where the length
            // field starts.
            int skip = (pos - 6);
            if (skip <= limit) {
                log.debug(strings[12]);
                return null;
            }

            int skipBytes = readInt(correlationData, skip);
            // readInt returns Integer.MIN_VALUE when the reflective call fails, so a failed read
            // never matches the marker.
            if (skipBytes == 0xbeefface) {
                // marker found; continue processing
                log.debug(strings[9]);
            } else {
                log.debug(strings[5]);
                return null;
            }
            skip -= 4;
            if (skip <= limit) {
                log.debug(strings[8]);
                return null;
            }

            skipBytes = readInt(correlationData, skip);
            // Both bounds are exclusive, so only lengths 21 to 1023 pass; a failed read
            // (Integer.MIN_VALUE) is rejected here too.
            if (skipBytes <= minStringLength || skipBytes >= maxStringLength) {
                if (log.isDebugEnabled()) {
                    log.debug(strings[4]+ skipBytes);
                }
                return null;
            }
            if (log.isDebugEnabled()) {
                log.debug(strings[14] + skipBytes);
			}
            skip -= skipBytes;
            if (skip <= limit) {
                log.debug(strings[13]);
                return null;
            }

            // A null result covers both a failed reflective read and a charset the JVM does not
            // support.
            String encodedKey = readString(correlationData, skip, skipBytes);
            if (encodedKey == null) {
                log.debug(strings[6]);
                return null;
            }
            if (log.isDebugEnabled()) {
                log.debug(strings[11] + encodedKey);
            }
            TransactionMonitor kernel = TransactionMonitorAgentService.getTransactionMonitor();
            // The header is set before the active transaction is fetched, so the transaction that
            // gets timeouts enabled is the one current after the header is applied.
            kernel.setCorrelationHeader(encodedKey);
            TransactionContext4 context = kernel.getActiveTransaction();
            context.setTimeoutEnabled(true);
		} catch (ReflectionException ex) {
            // Suppressed exceptions are not logged at all; others are logged as an error, followed
            // by the stack trace at debug level.
            if (!ex.isSuppressed()) {
                log.error(strings[2] + ex);
                bDumpStackOnError = true;
            }
            if (bDumpStackOnError) {
                log.debug(strings[3], ex);
            }
        }

		return null;
	}
	
	@Override
	public void onMethodEndTracked(Object incomingCtx, Object returnObject, String className, String methodName, Object[] params, Throwable thrown, Object stateObject, int metaFrameIndex) {
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// This must stay true, because onMethodBeginTracked reads params[2].
		return true;
	}


	@Override
	public boolean shouldCallOnMethodEnd() {
		// With this false, the empty onMethodEndTracked is not meant to run.
		return false;
	}

    private Object getCorrelationData(Object staticCqlClient) {
        Object correlationData = null;
        try {
            correlationData = ReflectionUtil.getField(staticCqlClient, strings[18]);
            if (correlationData == null) {
                log.debug(strings[17]);
            }
        } catch (ReflectionException ex) {
            if (!ex.isSuppressed()) {
                log.error(strings[2] + ex);
                log.debug(strings[3], ex);
            }
        }
        return correlationData;
    }

    private String readString(Object correlationData, int skip, int strLen) {
        String encodedKey = null;
        try {
            Object args[] = readArgs.get();

            // The buffer may be longer than strLen, but only the first strLen bytes are filled and
            // decoded.
            byte theBytes[] = ensureBuffer(strLen);
            args[0] = skip;
            args[1] = theBytes;
            args[2] = 0;
            args[3] = strLen;
            ReflectionUtil.invokeMethod(correlationData, strings[1], readParamTypes, args);
            // The charset name is strings[0]; an UnsupportedEncodingException is dropped silently
            // and null is returned.
            encodedKey = new String(theBytes, 0, strLen, strings[0]);
        } catch (ReflectionException ex) {
            if (!ex.isSuppressed()) {
                log.error(strings[2] + ex);
                log.debug(strings[3], ex);
            }
        } catch (UnsupportedEncodingException ignore) {
        }
        return encodedKey;
    }

    private byte[] ensureBuffer(int minSize)
    {
        byte[] byteBuffer = byteBuffers.get();

        if (byteBuffer.length < minSize)
        {
            // Growth at least doubles the buffer; for example, a length of 512 with minSize 700
            // gives max(700, 1024) = 1024.
            byteBuffer = new byte[Math.max(minSize, byteBuffer.length * 2)];
            // The larger buffer replaces the thread's cached one, so later calls on this thread
            // reuse it.
            byteBuffers.set(byteBuffer);
        }
        // The whole buffer is zeroed, not just the first minSize bytes, so no bytes from an
        // earlier key remain in it.
        Arrays.fill(byteBuffer, (byte) 0);
        return byteBuffer;
    }

    private static int readInt(Object correlationData, int skip)
    {
        // This sentinel is returned whenever the reflective call fails.
        int result = Integer.MIN_VALUE;
        Object[] intArgsArr = intArgs.get();

        intArgsArr[0] = skip;
        try {
            result = (Integer) ReflectionUtil.invokeMethod(correlationData, strings[15], intParamTypes, intArgsArr);
        } catch (ReflectionException ex) {
            if (!ex.isSuppressed()) {
                log.error(strings[16] + ex);
                log.debug(strings[3], ex);
            }
        }

        return result;
    }

    // Decoding of the obfuscated string constants
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();
        // Only one-character strings get this extra XOR with 0x73 before fromXorChars runs; longer
        // strings pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x73;
        }
        return chars;
    }

    private static String fromXorChars(char[] chars)
    {
        for (int idx = 0; idx < chars.length; idx++) {
            int key;
            // As in the other CQL classes, the key cycles by index modulo 5, but with this class's
            // own five values.
            switch (idx % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        return new String(chars).intern();
    }

}
