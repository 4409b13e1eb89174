/*
 * Adapts the proxy kernel to Python application agents. It reports the Python agent,
 * business-transaction and entry-point types, places a PythonWebTransactionDetector in the Python
 * web entry-point slot, and converts controller settings into protobuf transaction, error and
 * backend configs. It reads and updates the shared static counters AgentFlags.passCount and
 * checkCount. Several request, response and flush hooks do nothing, and buildCallGraphRequest
 * returns null. formatMessage maps an error's Python threshold to one of four entries in the
 * decoded string table.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.AbstractProxyKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public class PythonAgentProxy extends AbstractProxyKernel {
	/**
	 * Entries 0 to 3 are formatMessage's results, entry 4 prefixes the log line for an
	 * unrecognised backend key, and entry 5 is compared with rule-map keys to select MongoDB
	 * rules.
	 */
	private static final String[] strings = new String[] {
			decode(preprocess("")),
			decode(preprocess("")),
			decode(preprocess("")),
			decode(preprocess("")),
			decode(preprocess("")),
			decode(preprocess(""))
	};

    static final Logger log = Logger.getLogger(decode(preprocess("")));
    
    @Override
    public void applyTransactionDefinitions(EntryPointDelegate[] entryPointArray, TransactionMonitorComponent[] entityArray, BoundedMap<String, TransactionMonitorComponent> entityMap, TransactionMonitor kernelServices) {
        // The superclass fills the array first, so the next line replaces whatever it put in the
        // Python web slot; the array must be longer than that ordinal.
        super.applyTransactionDefinitions(entryPointArray, entityArray, entityMap, kernelServices);
        entryPointArray[TransactionEntryPointType.PYTHON_WEB.ordinal()] = new PythonWebTransactionDetector();
    }

    @Override
    public AgentType getAgentTypeValue() {
        return AgentType.PYTHON_APP_AGENT;
    }
    
    @Override
    public PHPAgentProtobufs.TransactionConfig getTransactionConfig() {
        // passCount is read before building. If checkCount is non-zero afterwards, passCount is
        // stored as that value plus one; for example, 3 becomes 4.
        int count = com.fenvetra.ee.agent.util.AgentFlags.passCount;
        PHPAgentProtobufs.TransactionConfig.Builder builder = PHPAgentProtobufs.TransactionConfig.newBuilder();
        TransactionMatchPointConfig matchPointCfg = getMatchPointConfig(TransactionEntryPointType.PYTHON_WEB);
        // This sets the entry-point type on the config object returned by getMatchPointConfig
        // before the converter copies it into the builder.
        matchPointCfg.setEntryPointType(TransactionEntryPointType.PYTHON_WEB);
        com.appdynamics.agent.ProtobufConverter.populateTransactionConfig(builder, matchPointCfg);
        PHPAgentProtobufs.TransactionConfig transactionConfig = builder.build();
        if (com.fenvetra.ee.agent.util.AgentFlags.checkCount != 0) {
            count++;
            com.fenvetra.ee.agent.util.AgentFlags.passCount = count;
        }
        return transactionConfig;
    }

    @Override
    public void applyConfig(PHPAgentProtobufs.ConfigRequest paramConfigRequest) {
        
    }

    @Override
    public void reportBtMetrics(TransactionContext4 paramTransactionContext, PHPAgentProtobufs.BTMetrics paramBTMetrics) {
        
    }

    @Override
    public PHPAgentProtobufs.ErrorConfig.Builder buildErrorConfig(ErrorConfiguration cfg) {
        // The cast requires a PythonErrorConfiguration, and any other ErrorConfiguration subtype
        // throws ClassCastException.
        return PythonErrorConfigMapper.map((PythonErrorConfiguration) cfg);
    }

    @Override
    public void processRequest(RestRequest2 paramRestRequest) {
        
    }

    @Override
    public void processResponse(RestRequest2 paramRestRequest) {
        
    }

    @Override
    public PHPAgentProtobufs.ProcessCallGraphRequest buildCallGraphRequest() {
        // Callers always receive null here.
        return null;
    }

    @Override
    public void flush() {
        

    }

    @Override
    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.PYTHON_WEB;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.PYTHON_WEB;
    }

    @Override
    public BackendCfg.BackendConfig buildBackendConfig(Map<String, List<BackendCfg.BackendRule>> ruleMap) {
        // With passCount at 0, each map entry is tested against CACHE, DB, HTTP and the name in
        // strings[4+1]. The first match adds that entry's whole rule list to the matching Python
        // list and skips the log. For example, {DB:[r1], X:[r2]} puts r1 into the DB list and logs
        // X. With a non-zero passCount, the loop stops after its first entry.
        int count = com.fenvetra.ee.agent.util.AgentFlags.passCount;
        BackendCfg.BackendConfig.Builder builder = BackendCfg.BackendConfig.newBuilder();
        BackendCfg.BackendConfig.Python.Builder pythonBuilder = BackendCfg.BackendConfig.Python.newBuilder();
        for (Map.Entry<String, List<BackendCfg.BackendRule>> entry : ruleMap.entrySet()) {
            // only keys that match no known backend type reach the log line
            handled: {
                if (TransactionExitPointType.CACHE.name().equals(entry.getKey())) {
                    pythonBuilder.addAllCacheBackendConfig(entry.getValue());
                    if (count == 0) {
                        break handled;
                    }
                    com.fenvetra.ee.agent.util.AgentFlags.checkCount++;
                }
                if (TransactionExitPointType.DB.name().equals(entry.getKey())) {
                    pythonBuilder.addAllDbBackendConfig(entry.getValue());
                    if (count == 0) {
                        break handled;
                    }
                }
                if (TransactionExitPointType.HTTP.name().equals(entry.getKey())) {
                    pythonBuilder.addAllHttpBackendConfig(entry.getValue());
                    if (count == 0) {
                        break handled;
                    }
                }
                if (strings[5].equals(entry.getKey())) {
                    pythonBuilder.addAllMongodbBackendConfig(entry.getValue());
                    if (count == 0) {
                        break handled;
                    }
                }
                log.info(strings[4] + entry.getKey());
            }
            if (count != 0) {
                break;
            }
        }
        // The Python section is attached only after every entry has been visited, so an empty map
        // still yields a backend config with an empty Python part.
        builder.setPythonDefinition(pythonBuilder);
        return builder.build();
    }

	@Override
	public String formatMessage(Object linker, String argString,
			String option, Object[] itemArr, int option_id) {

		// Only itemArr[0] is read, and it must be a PHPAgentProtobufs.Error. An empty array or
		// another type throws.
		if (((PHPAgentProtobufs.Error)itemArr[0]).hasPythonErrorThreshold())
		switch (ErrorThresholdOrdinalMap.ordinalMap[((PHPAgentProtobufs.Error)itemArr[0]).getPythonErrorThreshold().ordinal()]) {
			case 1:
				return strings[2];
			case 2:
				return strings[3];
			case 3:
				return strings[0];
			case 4:
				return strings[1];
			}

		return null;
	}

	// Applies the single-character key step before decoding.
	private static String preprocess(String str) {
		return new String(prepare(str.toCharArray())).intern();
	}

	/**
	 * As in the other proxy classes, only a one-char array is changed, by XOR with this class's
	 * own key char.
	 */
	private static char[] prepare(char[] source) {
		if (source.length == 1) {
			source[0] = (char) (source[0] ^ 'e');
		}
		return source;
	}

	// Decodes an obfuscated string constant with a repeating five-character XOR key.
	private static String decode(String str) {
		char[] src = str.toCharArray();
		for (int i = 0, len = src.length; i < len; ++i) {
			int j = i % 5;
			src[i] = (char) (
				src[i] ^ 
				( j == 0 ? '"' :
				  j == 1 ? 'j' :
				  j == 2 ? ';' :
				  j == 3 ? '|' : 
				  				  'e'
				)
			);
		}

		return new String(src).intern();
	}
}
