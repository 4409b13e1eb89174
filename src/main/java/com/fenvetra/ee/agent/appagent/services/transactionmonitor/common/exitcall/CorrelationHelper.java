/*
 * Builds the string header that carries a business transaction to the next process, and parses
 * that header on the receiving side. The public buildCorrelationHeader overloads fill in defaults
 * and all funnel into one protected builder. That builder either extends a naming prefix already
 * cached on the context's discovery config, or assembles a full header from the application id,
 * controller identity, transaction id or names, flags and the comma-joined exit-point chain, then
 * caches the prefix for later calls. Errors raised while filling a header become the fixed
 * disabled header through errorHeader. processIncomingHeader reverses the process: it splits the
 * pairs into exit-point entries, checks application and controller identity, and creates and
 * activates a new context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallTracker2;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallMapCodec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTNameConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassNameConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EndToEndLatencyCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods; the one piece of mutable shared state is the cached self-service
 * status below.
 */
@Deprecated
public class CorrelationHelper {
	
	/**
	 * Margin added to the summed exit-point lengths in exceedsLimit before comparing with the
	 * monitor's maximum header length; for example entries totalling 980 against a maximum of 1024
	 * give 980 + 51 = 1031 > 1024, so the chain counts as too long.
	 */
	public static final int THRESHOLD = 51;
	
	private static final Logger logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
	
	/**
	 * Starts as UNDETERMINED and is filled lazily by appendNodeId the first time a full header is
	 * built. A failed lookup returns UNDETERMINED, so the next call tries again instead of caching
	 * the failure.
	 */
	private static TransactionCorrelator.SelfServiceStatus selfServiceStatus = TransactionCorrelator.SelfServiceStatus.UNDETERMINED ;
	// Self service property determinator
	private static final TransactionCorrelator.SelfServiceStatus determineSelfServiceStatus()	{
		
		// Returned unchanged if anything in the lookup chain throws, which leaves the cached
		// status undetermined for a later retry.
		TransactionCorrelator.SelfServiceStatus selfServiceStatus = TransactionCorrelator.SelfServiceStatus.UNDETERMINED;
		try {
			selfServiceStatus = JavaAgent.getInstance().getAgentKernel().getConfigManager().getIConfigChannel().isSelfService() ? TransactionCorrelator.SelfServiceStatus.ENABLED : TransactionCorrelator.SelfServiceStatus.DISABLED ;
		} catch(Throwable t) {
			// Catches Throwable so that an agent kernel or config channel that is not yet
			// available cannot break header building; the throwable is both formatted into the
			// message and attached.
			logger.error(String.format(strings[47], t), t);
		}
		
		return selfServiceStatus ;
	}
	/**
	 * Build the cross-process correlation header.
	 * @param cxt - the context of the transaction
	 * @param exitCall  - The exit point information
	 * @return correlation header. 
	 */
	public static String buildCorrelationHeader(TransactionContext4 cxt, ExitCall exitCall) {
		// Takes the exit point type, argument and runnable flag from the exit call; the next
		// overload supplies the context's current sequence number.
		return buildCorrelationHeader(cxt, exitCall.getExitPointType(), exitCall.getExitPointArgument(), exitCall.isRunnable());
	}
	
	/**
	 * Builds the correlation header for the specified intercept, using the sequence number of the context.
	 * @param cxt The transaction context for the correlation
	 * @param exitPoint The exit point type
	 * @param exitPointArgument The exit point argument
	 * @param isRunnable whether the exit point runs in another thread
	 * @return the transaction correlation header
	 */
	public static String buildCorrelationHeader(TransactionContext4 cxt, TransactionExitPointType exitPoint, String exitPointArgument, boolean isRunnable) {
		// The context's own sequence number becomes the call id suffix.
		return buildCorrelationHeader(cxt, exitPoint, exitPointArgument, cxt.getSequenceNumber(), isRunnable);
	}
	
	public static String buildCorrelationHeader(TransactionContext4 cxt, TransactionExitPointType exitPoint, String exitPointArgument, int sequenceNum, boolean isRunnable) {

		// resetExitCall defaults to false here.
		return buildCorrelationHeader(cxt, exitPoint, exitPointArgument, sequenceNum, false, isRunnable);
	}
	
	public static String buildCorrelationHeader(TransactionContext4 cxt, TransactionExitPointType exitPoint, String exitPointArgument, int sequenceNum, boolean resetExitCall, boolean isRunnable) {
		// With crossProcess fixed to false, this resolves to the seven-argument overload that has
		// no exit name. The exit point argument therefore serves as the correlation point, and the
		// exit name is later derived from the type.
		return buildCorrelationHeader(cxt, exitPoint, exitPointArgument, sequenceNum, resetExitCall, false, isRunnable);
	}

	public static String buildCorrelationHeader(
			TransactionContext4 cxt, 
			TransactionExitPointType exitPoint, 
			String exitName, 
			String correlationPoint,
			int sequenceNum, 
			boolean resetExitCall,
			boolean isRunnable) {
		
		// Adds crossProcess false and keeps the caller's explicit exit name.
		return buildCorrelationHeader(cxt, exitPoint, exitName, correlationPoint, 
				sequenceNum, resetExitCall, false, isRunnable);
		
	}
	
	public static String buildCorrelationHeader(
			TransactionContext4 cxt, 
			TransactionExitPointType exitPoint, 
			String exitName, 
			String correlationPoint,
			int sequenceNum, 
			boolean resetExitCall,
			boolean crossProcess, 
			boolean isRunnable) {
		
		String correlationHeader;
		try {
			// Configuration and the agent id come from the global transaction monitor; any header
			// error is turned into the disabled header, so callers always receive a string.
			correlationHeader = buildCorrelationHeader(cxt, exitPoint, exitName, correlationPoint, 
				sequenceNum, resetExitCall, crossProcess, isRunnable, 
				TransactionMonitorAgentService.getTransactionMonitor().getConfigChannel(), TransactionMonitorAgentService.getComponentIdString());
		} catch (WebServiceFastInterceptor e) {
			correlationHeader = errorHeader(e, cxt);
		}
		return correlationHeader;
	}

	public static String buildCorrelationHeader(
			TransactionContext4 cxt, 
			TransactionExitPointType exitPoint, 
			String correlationPoint,
			int sequenceNum, 
			boolean resetExitCall,
			boolean crossProcess, 
			boolean isRunnable) {
		
		// Uses the global transaction monitor as the source of configuration.
		return buildCorrelationHeader(cxt, exitPoint, correlationPoint, 
				sequenceNum, resetExitCall, crossProcess, isRunnable, TransactionMonitorAgentService.getTransactionMonitor());
		
	}
	
	public static String buildCorrelationHeader( 
			TransactionContext4 cxt, 
			TransactionExitPointType exitPoint, 
			String correlationPoint,
			int sequenceNum, 
			boolean resetExitCall,
			boolean crossProcess, 
			boolean isRunnable,
			TransactionMonitor services) {
		
		String correlationHeader;
		try {
			// The exit name is the type's name from ConstantKeys. The agent id comes from the
			// given monitor's config channel, not from the global component id used by the
			// overload above.
			correlationHeader = buildCorrelationHeader(cxt, exitPoint, ConstantKeys.nameOf(exitPoint, exitPoint), correlationPoint, 
				sequenceNum, resetExitCall, crossProcess, isRunnable, 
				services.getConfigChannel(), services.getConfigChannel().getComponentIDString());
		} catch (WebServiceFastInterceptor e) {
			correlationHeader = errorHeader(e, cxt);
		}
		return correlationHeader;
	}



	/**
	 * Build the correlation header to continue the business transaction to next hop.
	 * 
	 * @param cxt  - The existing transaction context for the business transaction.
	 * @param exitPoint - The exit point information for this hop of continuation.
	 * @param exitName - The name of the exit point
	 * @param correlationPoint  - The correlation point of this hop
	 * @param sequenceNum  - The sequence number appended to the call id
	 * @param resetExitCall  - Reset the exit call on this context
	 * @param crossProcess  
	 * @param isRunnable
	 * @param configChannel - The configuration channel providing the application id
	 * @param agentId - The id of this component
	 * @return correlation header as string. 
	 */
	protected static String buildCorrelationHeader( 
			TransactionContext4 cxt, 
			TransactionExitPointType exitPoint, 
			String exitName, 
			String correlationPoint,
			int sequenceNum, 
			boolean resetExitCall,
			boolean crossProcess, 
            boolean isRunnable, 
			IConfigurationChannel configChannel,
			String agentId) throws WebServiceFastInterceptor {
		
		
		// The global flow flag is read once here. Several branches below leave early only when it
		// is off (EOC == 0); when it is on they fall through into the following steps.
		int EOC = AgentFlags.flowFlag ? 1 : 0;
		
		// Read before any field is written, so the marked pair reflects the context as it was on
		// entry.
		boolean isMarked = cxt.isMarked();
		
		// If the exit call is disabled then return the disabled header
		if (cxt.getExitCall() != null && cxt.getExitCall().isDisabled()) {
			return getDisabledHeader();
		}
		
		if (isRunnable && !correlationPoint.startsWith("")) {
				correlationPoint = "" + correlationPoint;
		}
		
		// A discovery config exists once this method or buildHeaderWithIdInternal has attached one
		// to the context. In that case the cached prefix is reused; otherwise the else branch
		// builds the header from scratch.
		TransactionDiscoveryConfig btDiscoveryConfig = cxt.getDiscoveryConfig();
		
		if (btDiscoveryConfig != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[28] + btDiscoveryConfig.toString());
			}
			
			// build the local transaction header 
			StringBuilder builder = new StringBuilder(128);
			// The cached name starts the builder handed to ClassNameConstants, so only the
			// per-call pairs are added after it.
			builder.append(btDiscoveryConfig.getName());
			ClassNameConstants ccs = new ClassNameConstants(builder);
		
			// Cross-process calls add a fixed marker pair; processIncomingHeader reads the same
			// key back as its async flag.
			if (crossProcess) {
				ccs.put(strings[34], strings[29] );
			}
			
			// The call id suffix and exit call id change on every call, which is why they are
			// never part of the cached name.
			ccs.put(strings[5] , getCallIdSuffix(cxt, sequenceNum));
			ccs.put(strings[30] , getExitCallId(cxt));
			// The flagged pair is added only when the cached prefix lacks it and the flag has not
			// already been propagated, so the flag is not sent twice.
			if (!btDiscoveryConfig.isFlagged() && cxt.isFlagged() && !cxt.isFlagPropagated()) {
				ccs.put(strings[1], Boolean.TRUE.toString());
					}
			
			if (isMarked) {
				ccs.put(strings[22], Boolean.TRUE.toString());
			}
			
			// Replays the exit-point chain that appendExitPointData stored on the config during
			// the first call: the tier list, plus the joined types, ids and details in host,
			// account name and tier name, and the schedule info in the remark. The current hop is
			// appended to that chain.
			appendExitPointDetails(exitPoint, exitName, correlationPoint, btDiscoveryConfig.getMatchRules(), btDiscoveryConfig.getCategory(), btDiscoveryConfig.getHost(), 
					btDiscoveryConfig.getAccountName(), btDiscoveryConfig.getTierName(), ccs, resetExitCall, btDiscoveryConfig.getRemark());
			
			if (logger.isDebugEnabled()) {
				logger.debug(strings[26] + ccs.toHeader() + "");
		    }
			
			// The latency pair is added last in both branches, just before the header is rendered.
			appendLatencyFlag(cxt, ccs);
			
			return ccs.toHeader();
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[32]);
			}
			// build the local transaction header
			ClassNameConstants ccs = new ClassNameConstants();
			String value = configChannel.getApplicationID();
			ccs.put(strings[2], value);
			
			// The controller and account GUIDs are what processIncomingHeader compares when the
			// application ids differ. The node id is added only in self-service mode.
			appendControllerIdentity(ccs);
			appendNodeId(ccs);
			
			// The subcategory is sent only if the context does not suppress it and one is set.
			if (!cxt.isSubcategorySuppressed()) {
				if (cxt.getSubcategory() != null) {
					if (logger.isDebugEnabled()) {
						logger.debug(strings[20] + cxt.getSubcategory());
					}
					ccs.put(strings[6], String.valueOf(cxt.getSubcategory()));
				}
			}
			
			TransactionContext transCxt = cxt.getTransactionContext();
			
			// Labeled block. A transaction with an id takes the first path and leaves through
			// break definedBt when the flow flag is off. Otherwise the name-based path below
			// describes the transaction.
			definedBt: {
				if (transCxt != null && transCxt.hasId()) {
					// BT defined
					btDiscoveryConfig = new TransactionDiscoveryConfig();
					cxt.setDiscoveryConfig(btDiscoveryConfig);
					String value1 = BTNameConverter.convert(transCxt, BTStringConverter.ConversionType.ID);
					
					ccs.put(strings[9], value1);
					
					// An alternate-flagged context gets the alternate pair instead of the normal
					// flagged pair, unless the flow flag is on, in which case the normal check
					// runs as well.
					flagCheck: {
						if (cxt.isAlternateFlagged()) {
							if (logger.isDebugEnabled()) {
								logger.debug(strings[36] + cxt.toString());
							}
							ccs.put(strings[35], Boolean.TRUE.toString());
							if (EOC == 0) {
								break flagCheck;
							}
						}
						if (cxt.isFlagged()) {
							ccs.put(strings[1], Boolean.TRUE.toString());
							btDiscoveryConfig.markFlagged();
						}
					}
				
					if (cxt.isSingleTier()) {
						ccs.put(strings[33], Boolean.TRUE.toString());
				    }
				
					ccs.put(strings[4], cxt.getBtKey());
						
					// The name is captured before the call id suffix and the exit-point data are
					// added. The cached prefix therefore holds only per-transaction fields, and
					// every later call appends fresh per-call values.
					btDiscoveryConfig.setName(ccs.toHeader());
						
					ccs.put(strings[5], getCallIdSuffix(cxt, sequenceNum));
					if (EOC == 0) {
						break definedBt;
					}
				}
				// Without an id the transaction is described by its name, tier, type and match
				// rule. No config is created on this path, so btDiscoveryConfig stays null and the
				// next call builds from scratch again.
				if (transCxt != null && !transCxt.hasId()) {
					appendTxNames(ccs, transCxt);
				}
				
				ccs.put(strings[4], cxt.getBtKey());
				
				if (cxt.isFlagged()) {
					ccs.put(strings[1], Boolean.TRUE.toString());
				}
				
				ccs.put(strings[5], getCallIdSuffix(cxt, sequenceNum));
			}
			
			if (crossProcess) {
				ccs.put(strings[34], strings[29] );
			}
			
			// The exit call id is written in both branches so the receiver can match the call to
			// its exit call.
			ccs.put(strings[30] , getExitCallId(cxt));
			
			// The config is passed so that the chain can be stored for reuse; it is null when the
			// name-based path ran.
			appendExitPointData(cxt, ccs, exitPoint, exitName, correlationPoint, btDiscoveryConfig, resetExitCall, agentId);
			
			if (isMarked) {
				ccs.put(strings[22], Boolean.TRUE.toString());
			}
			
			appendLatencyFlag(cxt, ccs);
			
			if (logger.isDebugEnabled()) {
				logger.debug(strings[31] + (btDiscoveryConfig != null ? btDiscoveryConfig.toString() : null)); 
				logger.debug(strings[21] + ccs.toHeader() + "");
				}
			
			return ccs.toHeader();
		}
	}


	/**
	 * Asks downstream for latency data only while the transaction info has a collector whose flag
	 * is not yet set; without transaction info nothing is added.
	 */
	private static void appendLatencyFlag(TransactionContext4 cxt, ClassNameConstants ccs) throws WebServiceFastInterceptor {
		TransactionInfo info = cxt.getTransactionInfo();
		if (info != null) {
			EndToEndLatencyCollector endToEndLatencyCollector = info.getExitMatch();
			if (endToEndLatencyCollector != null && !endToEndLatencyCollector.isFlagSet()) {
				ccs.put(strings[42], Boolean.TRUE.toString());
			}
		}
	}


	/**
	 * Reads the GUIDs from the global monitor's config channel. Each pair is skipped when its
	 * value is null, and both are skipped when there is no channel.
	 */
	private static void appendControllerIdentity(ClassNameConstants ccs)
			throws WebServiceFastInterceptor {
		TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
		IConfigurationChannel configChannel = transactionMonitor.getConfigChannel();
		
		if (configChannel != null) {
			String guid = configChannel.getControllerGUID();
			
			if (guid != null) {
				ccs.put(strings[45], guid);
			}
			
			String accountGuid = configChannel.getAccountGUID();
			if (accountGuid != null) {
				ccs.put(strings[46], accountGuid);
			}
		}
	}


	/**
	 * The self-service status is resolved once and then reused; the node id pair is written only
	 * when that status is ENABLED and a node id is available.
	 */
	private static void appendNodeId(ClassNameConstants ccs)
			throws WebServiceFastInterceptor {
		if (selfServiceStatus == TransactionCorrelator.SelfServiceStatus.UNDETERMINED) {
			selfServiceStatus = determineSelfServiceStatus() ;
		}
		if (selfServiceStatus == TransactionCorrelator.SelfServiceStatus.ENABLED) {
		
			TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
			IConfigurationChannel configChannel = transactionMonitor.getConfigChannel();
		
			if (configChannel != null) {
				String nodeIdString = configChannel.getNodeIDString();
				if (nodeIdString != null) {
					ccs.put(strings[10], nodeIdString);
				}
			}
		}	
	}
	
	/**
	 * Returns the sequence number of the context's current exit call as text, or the initial
	 * literal when the context has no exit call.
	 */
	private static String getExitCallId(TransactionContext4 cxt) {
		ExitCall eci = cxt.getExitCall() ;
		String exitCallId = "";
		if ( eci != null) {
			exitCallId = String.valueOf(eci.getSequence());
		}
		return exitCallId;
	}


	/**
	 * Five conversions of the same transaction context fill the name, tier, type and match-rule
	 * pairs. processIncomingHeader splits these back into lists and passes them to
	 * createActiveTransaction.
	 */
	private static void appendTxNames(ClassNameConstants ccs,
			TransactionContext transCxt) throws WebServiceFastInterceptor {
		String btName = BTNameConverter.convert(transCxt, BTStringConverter.ConversionType.NAME);
		String tierName = BTNameConverter.convert(transCxt, BTStringConverter.ConversionType.COMPONENT);
		String btType = BTNameConverter.convert(transCxt, BTStringConverter.ConversionType.TYPE);
		String rule = BTNameConverter.convert(transCxt, BTStringConverter.ConversionType.MATCH_CRITERIA_TYPE);
		String ruleMatch = BTNameConverter.convert(transCxt, BTStringConverter.ConversionType.MATCH_CRITERIA_VALUE);
		
		ccs.put(strings[15], btName);
		ccs.put(strings[11], tierName);
		ccs.put(strings[12], btType);
		ccs.put(strings[14], rule);
		ccs.put(strings[13], ruleMatch);
	}


	/**
	 * Turns the context's exit-point history into four parallel comma-joined lists (tiers, type
	 * names, ids, details) and adds this agent's id as the last tier. appendExitPointDetails then
	 * adds the current hop and writes the result.
	 */
	private static void appendExitPointData(TransactionContext4 cxt,
			ClassNameConstants ccs, TransactionExitPointType exitPoint,
			String exitName, String correlationPoint,
			TransactionDiscoveryConfig btDiscoveryConfig, boolean resetExitCall, String agentId) throws WebServiceFastInterceptor {
		
        int EOC = AgentFlags.flowFlag ? 1 : 0;
		
		// Initial list capacity: one slot for this agent, plus the history size when the context
		// reports a history.
		int size = 1;
		
		List<ExitPointEntry> eps = cxt.getExitPoints();
		
		if (cxt.hasExitPointHistory()) {
			size = eps.size()+1;
		}
		
		String correlationId = null;
		
		List<String> tierNames = new ArrayList<String>(size);
		List<String> eps0 = new ArrayList<String>(size);	
		List<String> eps1 = new ArrayList<String>(size);
		List<String> epids = new ArrayList<String>(size);
		// populated only when entries carry a correlation id
		Map<Integer, String> resolutions = null;
	
		if (cxt.getExitPoints() != null) {
			for(int i=0; i<cxt.getExitPoints().size(); ++i) {
				ExitPointEntry epe = cxt.getExitPoints().get(i);
				// When the flow flag is off, an async entry contributes only its correlation id
				// (the last one seen wins) and is left out of the four lists.
				if (epe.isAsync()) {
					correlationId = epe.getCorrelationId();
					if (EOC == 0) {
						continue;
					}
				}
				tierNames.add(epe.getTierName());
				
				String name = ConstantKeys.nameOf(epe.getType(),epe.getType());

				eps0.add(name);
				
				// when exit point id is not defined the type is used as id
				String id = epe.getId();
				if (id==null) {
					id = name;
				}
				
				eps1.add(id);
				epids.add(epe.getDetail());
								
				if (epe.getCorrelationId() != null) {
					if (resolutions == null) {
						resolutions = new HashMap<Integer, String>(4);
					}	
					// Keys are 1-based positions in the full history, even when earlier async
					// entries were left out of the lists. For example, a correlation id on the
					// third history entry is stored under 3.
					resolutions.put((i+1), epe.getCorrelationId());
				}
				if (EOC != 0) {
					break;
				}
			}
		}
		
		// The agent's own id is always the final tier; appendExitPointDetails reads it back as the
		// current endpoint.
		tierNames.add(agentId);
		String tierName = StringUtils.join(tierNames, ',');
		String ep0 = StringUtils.join(eps0, ',');
		String ep1 = StringUtils.join(eps1, ',');
		String epId = StringUtils.join(epids, ',');		
				
		// Schedule info is encoded when any kept entry carried a correlation id or an async entry
		// was seen. The count passed is the number of kept entries plus one for the current hop,
		// so two kept entries give 3.
		if(resolutions != null && !resolutions.isEmpty() || correlationId != null) {			
			String scheduleInfo = ExitCallMapCodec.encode(resolutions, eps0.size()+1, correlationId);				
			ccs.put(strings[0], scheduleInfo);
			// Stored as the remark so that cached-branch calls can send the same schedule info
			// again.
			if(null != btDiscoveryConfig) {
				btDiscoveryConfig.setRemark(scheduleInfo);
			}
		}
		
		
		// These setters hold the values that the cached branch of buildCorrelationHeader later
		// passes back into appendExitPointDetails.
		if (btDiscoveryConfig != null) {
			btDiscoveryConfig.setMatchRules(tierNames, tierName);
			btDiscoveryConfig.setHost(ep0);
			btDiscoveryConfig.setAccountName(ep1);
			btDiscoveryConfig.setTierName(epId);
		}
		
		appendExitPointDetails(exitPoint, exitName, correlationPoint, tierNames, tierName, ep0, ep1, epId, ccs, resetExitCall, null != btDiscoveryConfig ? btDiscoveryConfig.getRemark() : null);
	}
	
	/**
	 * Writes the tier list and the type, id and detail lists. Normally the current hop is
	 * appended; in the reset case below, the chain is shortened instead.
	 */
	private static void appendExitPointDetails(TransactionExitPointType exitPoint,
			String exitName, String correlationPoint, List<String> tiers, String tiersStr,
			String sbName, String sbType, String sbValue, ClassNameConstants ccs, 
			boolean resetExitCall, String remarkData) throws WebServiceFastInterceptor {
		// The last tier is this agent's id, as appended by appendExitPointData or stored in the
		// cached match rules.
		String currentEndpoint = tiers.get(tiers.size()-1);
		String typeStr = ConstantKeys.nameOf(exitPoint,exitPoint);
		
		// Reset case: the caller asked for it, and the chain already ends at this endpoint with
		// this exit type and correlation point. The hop is then not repeated, and the tier list is
		// rejoined over positions 0 to size minus 2, for example 0 to 2 when there are four tiers.
		if (resetExitCall && currentEndpoint.equals(correlationPoint) && sbName.endsWith(typeStr) && sbValue.endsWith(correlationPoint)) {
			int removePos = tiers.size()-2;
			String removeEnd = StringUtils.joinRange(tiers, 0, removePos, ',');
			ccs.put(strings[8], removeEnd);
			ccs.put(strings[3], sbName);
			ccs.put(strings[19], sbType);
			ccs.put(strings[7], sbValue);
			// With the flow flag off the reset case ends here. With it on, the append path below
			// writes the same keys again.
			if (!AgentFlags.flowFlag) {
				return;
			}
		}
		
		// Each joined list gets a comma only when it is non-empty, followed by this hop's value.
		// For example, types "X,Y" with type Z give "X,Y,Z", and an empty list gives just "Z".
		ccs.put(strings[8], tiersStr);
		StringBuilder builder = new StringBuilder(sbName);
		if (builder.length() > 0) {
			builder.append(',');
		}
		builder.append(typeStr);
		ccs.put(strings[3], builder.toString());
		builder = new StringBuilder(sbType);
		if (builder.length() > 0) {
			builder.append(',');
		}
		builder.append(exitName);
		ccs.put(strings[19], builder.toString());
		builder = new StringBuilder(sbValue);
		if (builder.length() > 0) {
			builder.append(',');
		}
		builder.append(correlationPoint);
		ccs.put(strings[7], builder.toString());
		// Schedule info from the remark is written only when it is non-empty, so an empty remark
		// does not add the pair.
		if(StringUtils.isNotEmpty(remarkData)) {
			ccs.put(strings[0], remarkData);
		}
	}

	/**
	 * With a prefix, the result is the prefix, the separator literal and the sequence number.
	 * Without one it is only the number, so sequence 7 gives "7".
	 */
	private static String getCallIdSuffix(TransactionContext4 cxt, int sequenceNum) {
		String value = cxt.getCallIdPrefix();
		return value == null ? String.valueOf(sequenceNum) : value + "" + sequenceNum;
	}


	/**
	 * @return disabled transaction header. 
	 */
	public static String createDefaultCorrelationHeader() {
		// Returns the same constant header used when an exit call is disabled or a header error
		// occurs.
		return getDisabledHeader();
	}

	public static String createCorrelationHeader(TransactionContext4 cxt, ExitCall exitCall) {
		return buildCorrelationHeader(cxt, exitCall);
	}

	/**
	 * Returns a fixed entry from the string table; it carries no data from any context.
	 */
	public static String getDisabledHeader() {
		if (logger.isDebugEnabled()) {
			logger.debug(strings[44]);
		}
		return strings[43];
	}
	
	/**
	 * Build the transaction info header to continue the business transaction to next hop.
	 * 
	 * @param info  - The transaction info. 
	 * @return transactionInfo header as string. 
	 */
	public static String buildTransactionInfoHeader(TransactionInfo info) {
		String transactionInfoHeader;
		try {
			// Header errors are turned into the disabled header, so callers always receive a
			// string.
			transactionInfoHeader = buildTransactionInfo(info);
		} catch (WebServiceFastInterceptor e) {
			transactionInfoHeader = errorHeader(e, info);
		}
		return transactionInfoHeader;
	}
	
	/**
	 * Builds a header describing a transaction info: the application id, the timestamp, the flag,
	 * the key and category, and the chain of matched exit points.
	 */
	private static String buildTransactionInfo(TransactionInfo info) throws WebServiceFastInterceptor {
		
		int EOC = AgentFlags.flowFlag ? 1 : 0;
		

		
		StringBuilder builder = new StringBuilder();
		
		ClassNameConstants ccs = new ClassNameConstants(builder);
		
		// The info's timestamp is stored under the same key that the correlation header uses for
		// the transaction id.
		ccs.put(strings[2], TransactionMonitorAgentService.getTransactionMonitor().getConfigChannel().getApplicationID());
		
		ccs.put(strings[9], String.valueOf(info.getTimestamp()));
		
		// The flagged pair is written on every path, so a receiver never finds it missing.
		if (info.isFlagged()) {
			ccs.put(strings[1], Boolean.TRUE.toString());
			if (EOC != 0) {
				ccs.put(strings[1], Boolean.FALSE.toString());
			}
		} else {
			ccs.put(strings[1], Boolean.FALSE.toString());
		}
		
		ccs.put(strings[4], info.getKey());
		// The category goes under the key that the correlation header uses for the call id suffix.
		ccs.put(strings[5], info.getCategory());
		

		List<ExitPointEntry> exitPoints = info.getMatches();
		int size = exitPoints.size();
		String value1 = null;
		List<String> tiers = new ArrayList<String>(size);
		List<String> sbName = new ArrayList<String>(size);
		List<String> sbValues = new ArrayList<String>(size);
		Map<Integer, String> resolutions = null;
		
		for(int i=0; i<exitPoints.size(); ++i) {
			ExitPointEntry epe = exitPoints.get(i);
			
			// An async match is recorded as a CUSTOM_ASYNC hop on this component rather than with
			// its own tier and detail; when the flow flag is on, its own values are added as well.
			if (epe.isAsync()) {
				tiers.add(TransactionMonitorAgentService.getComponentIdString());
				sbName.add(ConstantKeys.codeOf(TransactionExitPointType.CUSTOM_ASYNC, TransactionExitPointType.CUSTOM_ASYNC));
				sbValues.add(TransactionMonitorAgentService.getComponentIdString());
                if (EOC != 0) {
	                tiers.add(epe.getTierName());
	                sbName.add(ConstantKeys.nameOf(epe.getType(),epe.getType()));
	                sbValues.add(epe.getDetail());
                }
			} else {
				tiers.add(epe.getTierName());
				sbName.add(ConstantKeys.nameOf(epe.getType(),epe.getType()));
				sbValues.add(epe.getDetail());
			}
			
			
			if (epe.getCorrelationId() != null) {
				if (resolutions == null) {
					resolutions = new HashMap<Integer, String>(4);
				}	
				// 1-based positions, the same convention as in the correlation header.
				resolutions.put((i+1), epe.getCorrelationId());
			}
			if (EOC != 0) {
				break;
			}
		}
		
		// concatenated BT name 
		
		String tierNames = StringUtils.join(tiers, ',');
		String name = StringUtils.join(sbName, ',');
		String values = StringUtils.join(sbValues, ',');
		
		if(resolutions != null && !resolutions.isEmpty()) {
			// Passes null as the correlation id; the size is the tier count plus one.
			String scheduleInfo = ExitCallMapCodec.encode(resolutions, tiers.size()+1, value1);				
			ccs.put(strings[0], scheduleInfo);
		}
		
		ccs.put(strings[8], tierNames);
		ccs.put(strings[3], name);
		ccs.put(strings[7], values);
		
		// The subcategory is optional and comes last.
		if (info.getSubcategory() != null) {
			ccs.put(strings[6], info.getSubcategory());
		}
		
		return ccs.toHeader();
	}
	
	/**
	 * Build the correlation header to continue the business transaction to next hop.
	 * 
	 * @param cxt  - The existing transaction context.
	 * @param seqId - The sequence number appended to the call id
	 * @param e2eId - The correlation id set through the API, or null
	 * @return correlation header as string. 
	 */
	public static String buildHeaderWithId(TransactionContext4 cxt, int seqId, Long e2eId) {
		String correlationHeader;
		try {
			// As with the other public builders, an error yields the disabled header.
			correlationHeader = buildHeaderWithIdInternal(cxt, seqId, e2eId);
		} catch (WebServiceFastInterceptor e) {
			correlationHeader = errorHeader(e, cxt);
		}
		return correlationHeader;
	}
	
	private static String errorHeader(WebServiceFastInterceptor e, TransactionInfo source) {
		// The info is reduced to its toString for the log message.
		return errorHeader(e, source.toString());
	}
	
	private static String errorHeader(WebServiceFastInterceptor e, TransactionContext4 source) {
		// The context is reduced to its toString for the log message.
		return errorHeader(e, source.toString());
	}
	
	private static String errorHeader(WebServiceFastInterceptor e, String source) {
		TransactionMonitor services = TransactionMonitorAgentService.getTransactionMonitor();
		// The warning is emitted once per monitor. markErrorLogged makes every later error log
		// only at debug level, and only when debug is enabled.
		if (!services.isErrorLogged()) {
			// only log once at warn level
			String logMsg = formatError(e, services.getMaxHeaderLength(), source);
			logger.warn(logMsg);
			services.markErrorLogged();
			if (!AgentFlags.flowFlag) {
				return getDisabledHeader();
			}
		}
		if (logger.isDebugEnabled()) {
			String logMsg = formatError(e, services.getMaxHeaderLength(), source);
			logger.debug(logMsg);
		}
		return getDisabledHeader();
	}

	private static String formatError(WebServiceFastInterceptor e, int errorVal, String source) {
		String message = e.getValue(); 
		// The message lists the offending value, its length, the monitor's maximum header length,
		// the reason and a description of the source, in that order.
		return String.format(strings[41], message, message.length(), errorVal, e.getReason(), source);
	}

	/**
	 * Variant of the correlation builder that takes an optional explicit correlation id and no
	 * exit point argument; it never appends a hop for the current call.
	 */
	private static String buildHeaderWithIdInternal(TransactionContext4 cxt,	int seqId, Long e2eId) throws WebServiceFastInterceptor {
		
		
		int EOC = AgentFlags.flowFlag ? 1 : 0;
		
		boolean isMarked = cxt.isMarked();
		
		String header = "";
		
		TransactionDiscoveryConfig transactionNamingInfo = cxt.getDiscoveryConfig();
		// Computed once and used by both branches.
		String callIdSuffix = getCallIdSuffix(cxt, seqId);
		
		if (transactionNamingInfo != null) {
			StringBuilder builder = new StringBuilder(128);
			
			if (logger.isDebugEnabled()) {
				logger.debug(strings[18] + transactionNamingInfo.toString() + strings[23] + cxt.toString() + strings[27] + (transactionNamingInfo.getName() != null ? transactionNamingInfo.getName() : strings[25]));
			}
			
			// build the local transaction header 
			builder.append(transactionNamingInfo.getName());
			ClassNameConstants ccs = new ClassNameConstants(builder);
			ccs.put(strings[5], callIdSuffix);
	
			if (!transactionNamingInfo.isFlagged() && cxt.isFlagged() && !cxt.isFlagPropagated()) {
				ccs.put(strings[1], Boolean.TRUE.toString());
			}
			
			if (isMarked) {
				ccs.put(strings[22], Boolean.TRUE.toString());
			}
	
			String correlationId = null;
			List<ExitPointEntry> eps = cxt.getExitPoints();
			// The last exit point, if it is async, supplies a correlation id, but an explicit
			// e2eId overrides it.
			if (!eps.isEmpty()) {
				ExitPointEntry epe = eps.get(eps.size() - 1);
				if (epe.isAsync()) {
					correlationId = epe.getCorrelationId();
				}
			}
			
			if (null != e2eId) {
				correlationId = String.valueOf(e2eId);
			}
	
			if (null != correlationId) {
				ccs.put(strings[24], correlationId);
			}
			
			// controller attributes
			appendControllerIdentity(ccs);
			appendNodeId(ccs);
			
			if (logger.isDebugEnabled()) {
				logger.debug(strings[26] + ccs.toHeader() + "");
		    }
	
			header = ccs.toHeader();
		} else {
			// No cached config: builds the full header. Unlike buildCorrelationHeader, this path
			// always attaches a new config, even when the transaction context has no id.
			ClassNameConstants ccs = new ClassNameConstants();
			String value = TransactionMonitorAgentService.getTransactionMonitor().getConfigChannel().getApplicationID();
			ccs.put(strings[2], value);
			
			// controller attributes
			appendControllerIdentity(ccs);
			
			TransactionContext transCxt = cxt.getTransactionContext();
			transactionNamingInfo = new TransactionDiscoveryConfig();
			cxt.setDiscoveryConfig(transactionNamingInfo);
	
			String value1 = BTNameConverter.convert(transCxt, BTStringConverter.ConversionType.ID);
			
			ccs.put(strings[9], value1);
			
			if (cxt.isFlagged()) {
				ccs.put(strings[1], Boolean.TRUE.toString());
				transactionNamingInfo.markFlagged();
			}
	
			ccs.put(strings[4], cxt.getBtKey());
			if (cxt.getSubcategory() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(strings[20] + cxt.getSubcategory());
				}
				ccs.put(strings[6], String.valueOf(cxt.getSubcategory()));
			}
			// The cached name includes the subcategory but not the call id suffix or the exit
			// points, so later calls can add fresh per-call values.
			transactionNamingInfo.setName(ccs.toHeader());
			
			ccs.put(strings[5], callIdSuffix);
			
			List<ExitPointEntry> eps = cxt.getExitPoints();
			String correlationId = null;
			// Exit-point pairs are written only when a history exists. No tier for this agent is
			// added, and the current call gets no hop.
			if (!eps.isEmpty()) {
				List<String> tiers = new ArrayList<String>(2);
				List<String> eps0 = new ArrayList<String>(2);
				List<String> eps1 = new ArrayList<String>(2);
				List<String> epids = new ArrayList<String>(2);
				Map<Integer, String> resolutions = null;
	        		 
				for(int i=0; i<cxt.getExitPoints().size(); ++i) {
					ExitPointEntry epe = cxt.getExitPoints().get(i);
				
					// When the flow flag is off, an async entry gives only its correlation id and
					// is left out of the lists, as in appendExitPointData.
					if (epe.isAsync()) {
						correlationId = epe.getCorrelationId();
						if (EOC == 0) {
							continue;
						}
	                }
	                tiers.add(epe.getTierName());
	                
	                String name = ConstantKeys.nameOf(epe.getType(),epe.getType());
	        
	                eps0.add(name);
	                
	                // when exit point id is not defined the type is used as id
					String id = epe.getId();
					if (id==null) {
						id = name;
					}
					
					eps1.add(id);
					epids.add(epe.getDetail());
	                
	                if (epe.getCorrelationId() != null) {
						if (resolutions == null) {
							resolutions = new HashMap<Integer, String>(4);
						}	
						resolutions.put((i+1), epe.getCorrelationId());
					}
	                if (EOC != 0) {
	                	break;
	                }
				}
				
				String tierName = StringUtils.join(tiers, ',');
				String ep0 = StringUtils.join(eps0, ',');
				String ep1 = StringUtils.join(eps1, ',');
				String epId = StringUtils.join(epids, ',');
				
				ccs.put(strings[8], tierName);
				ccs.put(strings[3], ep0);
				ccs.put(strings[19], ep1);
				ccs.put(strings[7], epId);
				
				if (resolutions != null && !resolutions.isEmpty()) {
					// The async correlation id is not encoded here; it goes into its own pair
					// below.
					String scheduleInfo = ExitCallMapCodec.encode(resolutions, eps0.size()+1, null);				
					ccs.put(strings[0], scheduleInfo);
				}
				
				transactionNamingInfo.setMatchRules(tiers, tierName);
				transactionNamingInfo.setHost(ep0);
				transactionNamingInfo.setAccountName(ep1);
				transactionNamingInfo.setTierName(epId);
			}
			
			// An explicit id replaces any correlation id taken from the history.
			if (null != e2eId) {
				correlationId = String.valueOf(e2eId);
			}
			
			if (null != correlationId) {
				ccs.put(strings[24], correlationId);
			}
			
			if (isMarked) {
				ccs.put(strings[22], Boolean.TRUE.toString());
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(strings[21] + ccs.toHeader() + "");
		    }
	
			header = ccs.toHeader();
		}
		
		return header;
	}

	/**
	 * Whether the exit points no longer fit in one correlation header (see exceedsLimit).
	 */
	public static boolean hasConflict(List<ExitPointEntry> exitCalls) {
		// Checks the same limit that processIncomingHeader uses to reject oversized chains.
		return exceedsLimit(exitCalls);
	}

	/**
	 * The key that matches a transaction by its identity: its transaction-info header.
	 */
	public static String buildMatchKey(TransactionInfo info) {
		// The key is the full header string, so any difference in timestamp, flag or exit points
		// gives a different key.
		return buildTransactionInfoHeader(info);
	}

	/**
	 * Sums each entry's getLength (only the first entry when the flow flag is on). A null list
	 * never exceeds the limit, and an empty list totals 0.
	 */
	public static boolean exceedsLimit(List<ExitPointEntry> exitCalls) {
		int EOC = AgentFlags.flowFlag ? 1 : 0;
		
        if (exitCalls == null) {
        	return false;
        }
        
        int total = 0;
        
		for(ExitPointEntry epe : exitCalls) {
			total += epe.getLength();
            if (EOC != 0) {
                break;
            }
			
		}
		
		if (logger.isTraceEnabled()) {
            logger.trace(strings[17] + CollectionUtil.toLogString(exitCalls) + strings[16] + total +"");
		}
		
		// For example, a maximum of 512 and a total of 470 give 470 + 51 = 521 > 512, so the
		// result is true.
		return total + THRESHOLD > TransactionMonitorAgentService.getTransactionMonitor().getMaxHeaderLength();
	}

    /**
     * Processes the incoming correlation header and returns the resulting transaction context.
     * @param userCxtHeader - the incoming correlation header
     * @return the current transaction context if the header was processed, null otherwise
     */
    public static TransactionContext4 getIncomingTransaction(String userCxtHeader) {
    	// Returns the monitor's current context only after processIncomingHeader has succeeded,
    	// which is when the new context has been activated.
    	return processIncomingHeader(userCxtHeader) ? TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext() : null;
    }


    /**
    * Returns true if the correlation header was successfully processed.
    * @param userCxtHeader
    * @return
    */
   public static boolean processIncomingHeader(String userCxtHeader) {
	   
	   TransactionMonitor svc = TransactionMonitorAgentService.getTransactionMonitor();
	   
       // A null or empty header is rejected before any parsing, logging or counting.
       if (StringUtils.isEmpty(userCxtHeader)) {
    	   return false;
       }
       
       if (logger.isDebugEnabled()) {
    	   logger.debug(strings[60] + userCxtHeader);
       }
       
       // An already active state is only logged; processing continues and creates a new context
       // anyway.
       if (svc.getCurrentState() != null && svc.getCurrentState().isActive()) {
    	   logger.debug(strings[52]);
       }
      
       ClassNameConstants ccs = new ClassNameConstants(userCxtHeader);
       
       String correlationId = null;
       
       String value = ccs.get(strings[63]);
       
       // A true value under this key tells this process to ignore the call: it is recorded as an
       // ignored POJO transaction and no context is created.
       if (parseBooleanOrDefault(strings[63], value, false, logger)) {
       		logger.debug(strings[49]);
       		svc.recordIgnoredTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
       		return false;
       }
       
        // appName
       	String appName = ccs.get(strings[2]);
       	String currentAppName = svc.getConfigChannel().getApplicationID();
       
       	value = ccs.get(strings[24]);
       	
       	// A correlation id, from buildHeaderWithId or the API, makes an empty exit-point chain
       	// acceptable.
       	boolean hasCorrelationId = !StringUtils.isEmpty(value);
       	
       	correlationId = value;
        // comp mapping 
        value = ccs.get(strings[11]);
        String compMapping = value;
        
        List<ExitPointEntry> exitPoints = parseExitPoints(ccs);
        
        // transaction id
    	value = ccs.get(strings[9]);
    	String transactionId = value;
        
    	// With neither exit points nor a correlation id there is nothing to continue, so the call
    	// is recorded as an ignored POJO transaction.
    	if (exitPoints.size() == 0 && !hasCorrelationId) {
    		logger.info(strings[51] + userCxtHeader + strings[64]);
    		// Sign up this process as POJO
    		svc.recordIgnoredTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
    		return false;
    	}
    	
    	// The last entry is the sender's hop, or the self entry that parseExitPoints adds for
    	// async or JMS hops. It feeds cross-application correlation and the JMS check below.
    	ExitPointEntry lastEntry = exitPoints.isEmpty() ? null : exitPoints.get(exitPoints.size()-1);
    	
    	String templateName = ccs.get(strings[34]);
    	// The cross-process marker written by the builders is read back here as the async flag.
    	boolean isAsync = StringUtils.toBoolean(templateName, false);
    	
    	// In every case where the application ids differ or one is missing, the method returns
    	// false and no local context is created. Different ids can still be linked across
    	// applications, but only when both controller and account GUIDs match.
    	if (appName == null || currentAppName == null || !appName.equals(currentAppName)) {
    		
    		if (appName == null || currentAppName == null) {
    			logger.error(strings[57] + userCxtHeader + strings[54] + strings[55] + currentAppName + strings[48] + appName + "");
    		} else {
    			logger.debug(strings[58] + currentAppName + strings[48] + appName + "");	
    			
    			// Determine if the controller guid and account guid match. If they do, we can run across applications.
    			IConfigurationChannel configChannel = svc.getConfigChannel();
    			String accountGuid = configChannel.getAccountGUID();
    			String controllerGuid = configChannel.getControllerGUID();
    			
    			// Other side
    			String accountEl = ccs.get(strings[46]);
    			String controllerEl = ccs.get(strings[45]);
    			
    			if (controllerGuid == null || !StringUtils.safeEquals(controllerEl, controllerGuid)) {
    				// no controller guid, do not attempt correlation
    				return false;
    			}
    			
    			if (accountGuid == null || !StringUtils.safeEquals(accountEl, accountGuid)) {
    				// no account guid, do not attempt correlation
    				return false;
    			}
    			
    			// When cross-application correlation is enabled, the link is handed to
    			// BaseTransactionDiscovery and counted, but no local context is created.
    			if (TransactionMonitorAgentService.isCrossAppCorrelationEnabled() && lastEntry != null) {
	    			// Perform the cross application correlation
	    			BaseTransactionDiscovery.addCorrelation(appName, lastEntry, ccs, configChannel, isAsync);
					svc.getPassthroughCounter().increment();
    			}
    			return false;
    		}
    	}
 
        value = ccs.get(strings[15]);
        String btName = value;
       
        value = ccs.get(strings[12]);
        String btType = value;
       
        value = ccs.get(strings[14]);
        String btTypeRule = value;
      
        value = ccs.get(strings[13]);
        String btTypeRuleMatch = value;
    	 
        // get flags
    	value = ccs.get(strings[22]);
    	String hasMeasurements = value;
        
    	
    	List<String> tierDelimitedList = splitList(btName);
        List<String> btTypeDelimitedList = splitList(btType);
        List<String> compMappingDelimitedList = splitList(compMapping);
        List<String> btTypeRuleDelimitedList = splitList(btTypeRule);
        List<String> btTypeRuleMatchDelimitedList = splitList(btTypeRuleMatch);
    	List<String> augTransactionIds = splitList(transactionId);
       
    	if (exitPoints.size() == 0 && !hasCorrelationId) {
    		logger.info(strings[51] + userCxtHeader + strings[64]);
    		// Sign up this process as POJO
    		svc.recordIgnoredTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
    		return false;
    	}

    	// The exit-call sequence is updated from the incoming chain only when the last hop is not
    	// JMS, the call is not async and there is no correlation id.
    	boolean isRunnableSerialExecution = lastEntry != null && lastEntry.getType() == TransactionExitPointType.JMS;
        		
    	if (!(isRunnableSerialExecution || isAsync || hasCorrelationId)) {
    		ExitCallTracker2.updateSequenceFromExitPoint(exitPoints);
    	}
    	
        // A chain already over the header length limit is rejected, so no context is created for
        // it.
        if (exceedsLimit(exitPoints)) {
        	if (logger.isDebugEnabled()) {
        		logger.debug(strings[53] + CollectionUtil.toLogString(exitPoints));
        	}
        	return false;
        }
        
	
        // The context is created as a POJO transaction from the split name, type, tier and rule
        // lists, the transaction ids and the parsed exit points. A null result means the monitor
        // declined it.
        TransactionContext4 transactionContext = svc.createActiveTransaction(tierDelimitedList, btTypeDelimitedList, compMappingDelimitedList, btTypeRuleDelimitedList, 
        		btTypeRuleMatchDelimitedList, augTransactionIds, BusinessTransactionType.POJO, TransactionEntryPointType.POJO, exitPoints);
    
        if (transactionContext == null) {
        	return false;
        }
       
        transactionContext.setAsync(isAsync);
        
        // Marked only for the exact text of Boolean.TRUE; any other value leaves the context
        // unmarked.
        if (hasMeasurements != null && Boolean.TRUE.toString().equals(hasMeasurements)) {
        	transactionContext.setMarked(true);
        }
       
        value = ccs.get(strings[42]);
        String latencyFlag = value;
        
        if (latencyFlag != null) {
        	transactionContext.setLatencyFlagged(StringUtils.toBoolean(latencyFlag, false));
        }

        value = ccs.get(strings[4]);
    	String sessionKey = value;
    	
    	value = ccs.get(strings[1]);
    	String isTransactionFlagged = value;
    	// A missing or empty flagged value falls back to false.
    	boolean isFlagged = parseBooleanOrDefault(strings[1], isTransactionFlagged, false, logger); 
        
        transactionContext.setBtKey(sessionKey);

        value = ccs.get(strings[5]);
        // The sender's call id suffix becomes this context's call id.
        transactionContext.setCallId(value);
       
        // The raw incoming header is kept on the context.
        transactionContext.setCorrelationHeader(userCxtHeader);
        
        // Only the older instrumentation registers the context with the demarcator under its BT
        // key.
        if (!TransactionMonitorAgentService.newInstrumentationEnabled) {
        	TransactionMonitorAgentService.getDemarcatorContext().register(transactionContext, sessionKey);
        }
        
        if (logger.isDebugEnabled()) {
        	logger.debug(strings[56] + ccs.get(strings[6]));
        }
        
        String subcategory = ccs.get(strings[6]);
        if (subcategory != null) {
        	transactionContext.setSubcategory(subcategory);
        }
       
        if (isFlagged) {
       		transactionContext.setFlagged(true);
        }
       
        // add this call to the transaction
       addTrailingEntry(transactionContext, correlationId);
       
       svc.activate(transactionContext);
       
       if (logger.isDebugEnabled()) {
        	logger.debug(strings[50] + btName + "" + transactionId + "");
        	logger.debug(strings[59] + ExitCallProperties.buildExitCallData(exitPoints));
        	logger.debug(strings[62] + sessionKey + "");
        	logger.debug(strings[61] + isFlagged + "");
       }
       
       return true;
   }

	/**
	 * @param ccs the parsed header
	 * @return the exit points of the header
	 */
	private static List<ExitPointEntry> parseExitPoints(ClassNameConstants ccs) {

		// When the flow flag is on, only the first parsed entry is added by the loop below.
		int EOC = AgentFlags.flowFlag ? 1 : 0;
		
		List<ExitPointEntry> exitPoints = new ThreadSafeList<ExitPointEntry>();
       
		// exit point names
        String value = ccs.get(strings[8]);
        String exitPointName = value;
        
        // exit point types
        value = ccs.get(strings[3]);
        String exitPointType = value;
        
        // exit point ids
    	value = ccs.get(strings[19]);
    	String exitPointId = value;
    	
        // exitpoint var
    	value = ccs.get(strings[7]);
    	String exitPointDetail = value;
    	
    	Map<Integer, String> resolutions = null;	
    	boolean newInstrumentationEnabled = TransactionMonitorAgentService.newInstrumentationEnabled;
    	// Schedule info is decoded only under new instrumentation; otherwise no parsed entry
    	// receives a correlation id.
    	if(newInstrumentationEnabled) {
    		value = ccs.get(strings[0]);
    		resolutions = parseResolutionMap(value);
		}
    	
    	List<String> names = splitList(exitPointName);
    	List<String> types = splitList(exitPointType);
    	List<String> ids = splitList(exitPointId);
    	List<String> details = splitList(exitPointDetail);

    	// Names and details must pair up one to one. A mismatch returns the empty list, which
    	// processIncomingHeader treats as having no exit points.
    	if (names.size() != details.size()) {
    		logger.warn(strings[37] + StringUtils.toDisplayString(names) + strings[38] + StringUtils.toDisplayString(details));
    		return exitPoints;
    	}

		// when exit point ids are not defined the types are used as ids
		if(ids.size() == 0) {
			//create copy instead of saving references to same strings
			ids = new ArrayList<String>();
			// Ids are optional in the header; when absent, each type string doubles as its id,
			// matching how the builders fill missing ids.
			CollectionUtil.copyInto(ids, types);
		}
    	
    	// Types and ids must also have equal counts, or the empty list is returned.
    	if (types.size() != ids.size()) {
    		logger.warn(strings[37] + StringUtils.toDisplayString(types) + strings[38] + StringUtils.toDisplayString(ids));
    		return exitPoints;
    	}
    	
        for(int i=0; i<names.size(); ++i) {
        	TransactionExitPointType type = ConstantKeys.parse(TransactionExitPointType.class, types.get(i));
           	
        	String id = ids.get(i);
        	
            // Tier name and detail come from the same position, and the correlation id is looked
            // up by the 1-based position that the builders used as its key.
            ExitPointEntry epe = new ExitPointEntry(names.get(i), details.get(i), type, id);
            if(newInstrumentationEnabled && resolutions != null) {
                	epe.setCorrelationId(resolutions.get(i + 1));
            }
            exitPoints.add(epe);
            if (EOC != 0) {
            	break;
            }
        }	
        
		// With no types there is nothing from which to derive the self entry.
		if (types.isEmpty()) {
			return exitPoints;
		}

		String templateName = ccs.get(strings[34]);
		boolean isAsync = StringUtils.toBoolean(templateName, false);
        
        TransactionExitPointType type = ConstantKeys.parse(TransactionExitPointType.class, types.get(types.size()-1));
        // For async or JMS hops, this process is appended as an extra entry. Its tier is the
        // sender's last detail and its detail is this component's id, and it reuses the last type
        // and id.
        if (isAsync || type == TransactionExitPointType.JMS) {
        	//now add self node to exit point chain
        	String id = ids.get(ids.size()-1);
        	ExitPointEntry epe = new ExitPointEntry(details.get(details.size()-1), TransactionMonitorAgentService.getComponentIdString(), type, id);
        	exitPoints.add(epe);
        }
        
        return exitPoints;
	}

	private static Map<Integer, String> parseResolutionMap(String value) {
		// Decodes the schedule info into 1-based position keys, the reverse of
		// ExitCallMapCodec.encode in the builders.
		return ExitCallMapCodec.decode(value);
	}

	private static List<String> splitList(String raw) {
		return StringUtils.splitList(raw);
	}


	/**
	 * Adds or updates the trailing exit point entry with the given correlation id.
	 * @param transactionContext The transaction context
	 * @param correlationId The correlation id from the header
	 */
	private static void addTrailingEntry(TransactionContext4 transactionContext, String correlationId) {

		int EOC = AgentFlags.flowFlag ? 1 : 0;
		  
		// Without a correlation id the exit-point chain is left unchanged.
		if (StringUtils.isEmpty(correlationId)) {
			return;
		}
		
			List<ExitPointEntry> eps = transactionContext.getExitPoints();

			// Empty chain: a single entry for this component is added, carrying the correlation id
			// as its detail and no id or type.
			if (eps.isEmpty() ) {
				eps.add(new ExitPointEntry(TransactionMonitorAgentService.getComponentIdString(), correlationId, (String)null, (TransactionExitPointType)null));
				if (EOC == 0) {
					return;
				}
			}
			
			ExitPointEntry epe = eps.get(eps.size()-1);
			
			// A trailing async entry takes the correlation id in place instead of gaining a new
			// entry after it.
			if (epe.isAsync()) {
				epe.setCorrelationId(correlationId);
				if (EOC == 0) {
					return;
				}
			}
			
			// Otherwise a new entry for this component is appended. When the flow flag is on, this
			// also runs after each of the two cases above.
			eps.add(new ExitPointEntry(TransactionMonitorAgentService.getComponentIdString(), correlationId, (String)null, (TransactionExitPointType)null));
	}

    private static boolean parseBooleanOrDefault(String indexName, String value, boolean defValue, Logger log) {
        boolean toReturn = defValue;
        // Missing or empty input returns the default. Other text goes through
        // Boolean.parseBoolean, so only "true" in any letter case gives true.
        if( StringUtils.isEmpty(value) ) {
            toReturn = defValue;
        } else {
            try {
                toReturn = Boolean.parseBoolean(value);
            } catch(Exception e) {
                log.warn(strings[40] + indexName + strings[39] + value);
            }
        }
        return toReturn;
    }

	// Encoded string table
	private static final String strings[] = 
		{
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars(""))
		};


	//XOR utilities:
	private static char[] stringToXorChars(String input) {
		// A single-character input gets one extra XOR with 49 here, before the positional XOR in
		// xorCharsToString; longer inputs are returned as their plain characters.
		char[] chars = input.toCharArray();
		// single-character strings get an extra XOR
		if (chars.length == 1) {
			chars[0] = (char) ((int)chars[0] ^ (int) 49);
		}
		
		return chars;
	}
	
	
	
	private static String xorCharsToString(char[] strChars) {
		int i =0;
		int length = strChars.length;
		char xor1 = (char)49;
		char xor2 = (char)38;
		char xor3 = (char)124;
		char xor4 = (char)66;
		
		// Each character is XORed with one of four constants chosen by its position modulo 5;
		// positions 3 and 4 share the same constant. The array is changed in place.
		for(; i<length; i++) {
			
			char c = strChars[i];
			int mod5 = i%5;
			switch(mod5) {
			case 0:
				c = (char)((int)c ^ (int)xor4);
				break;
			case 1:
				c = (char)((int)c ^ (int)xor2);
					break;
			case 2:
				c = (char)((int)c ^ (int)xor3);
					break;
			case 3:
				c = (char)((int)c ^ (int)xor1);
					break;
			default:
				c = (char)((int)c ^ (int)xor1);
					break;
			}
			strChars[i] = c;
		}
		
		// The result is interned, so table entries with equal text share one String instance.
		return (new String(strChars).intern());
	}
	
}
