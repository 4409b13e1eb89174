/*
 * Copies the controller's match point config onto a protobuf builder that the caller supplies, in
 * three layers: entry point type, discovery flag, then naming scheme and properties. It returns at
 * the first layer that is absent, so the builder keeps whatever it already held for the later
 * fields.
 */
package com.appdynamics.agent;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Fills the transaction config that a language agent gets from the agent's match point config:
 * its entry point type, whether discovery is on, and the discovery's naming scheme.
 */
public final class ProtobufConverter
{
    private ProtobufConverter()
    {
    }

    public static void populateTransactionConfig(PHPAgentProtobufs.TransactionConfig.Builder builder, TransactionMatchPointConfig config)
    {
        // The enum is mapped by constant name, so valueOf throws IllegalArgumentException when the
        // protobuf enum has no constant of that name.
        builder.setEntryPointType(EPType.EntryPointType.valueOf(config.getEntryPointType().name()));
        MatchPointDiscoveryConfig discovery = config.getDiscoveryConfig();
        if (discovery == null)
        {
            return;
        }
        builder.setDiscoveryEnabled(discovery.isEnabled());
        DiscoveryNamingConfig naming = discovery.getNamingConfig();
        // A missing naming config or scheme type still leaves the discovery flag set on the
        // builder.
        if (naming == null || naming.getNamingSchemeType() == null)
        {
            return;
        }
        builder.setNamingScheme(naming.getNamingSchemeType());
        if (naming.getProperties() != null)
        {
            for (NameValuePair property : naming.getProperties())
            {
                // String.valueOf turns a null property value into the text "null" rather than
                // failing.
                builder.addNamingProperties(Common.NameValuePair.newBuilder()
                        .setName(property.getName()).setValue(String.valueOf(property.getValue())));
            }
        }
    }
}
