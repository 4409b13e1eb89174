/*
 * Holds one probe's controller record: fixed identity and cipher fields plus an attribute map,
 * wrapped unmodifiable at construction. The typed getters read that map under the key constants.
 * The wrapper is a view rather than a copy, and each getter reads the map anew, so the values
 * follow any later change to the map that was passed in.
 */
package com.fenvetra.ee.agent.resolver;

import java.util.Collections;
import java.util.Map;

/**
 * The controller settings found by a resolver probe: the record's identity and cipher fields, and
 * its attributes, which name the controller's host and port and the stores for TLS.
 */
public class ResolverConfig {
    public static final String CONTROLLER_HOST = "controller.host";
    public static final String CONTROLLER_PORT = "controller.port";
    public static final String ENABLED = "enabled";
    public static final String PASSPHRASE = "passphrase";
    public static final String CERTIFICATE_STORE = "certificate.store";
    public static final String TRUST_ENABLED = "truststore.enabled";
    public static final String TRUST_STORE = "truststore.path";
    public static final String TRUST_PASSWORD = "truststore.password";
    public static final String TRUST_TYPE = "truststore.type";

    private final String id;
    private final String name;
    private final String type;
    private final String version;
    private final String key;
    private final boolean encrypted;
    private final String algorithm;
    private final String mode;
    private final String owner;
    private final String group;
    private final String smi;
    private final String svi;
    private final Map<String, String> attributes;

    public ResolverConfig(String id, String name, String type, String version, String key, boolean encrypted,
                          String algorithm, String mode, String owner, String group, String smi, String svi,
                          Map<String, String> attributes) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.version = version;
        this.key = key;
        this.encrypted = encrypted;
        this.algorithm = algorithm;
        this.mode = mode;
        this.owner = owner;
        this.group = group;
        this.smi = smi;
        this.svi = svi;
        // Passing a null map throws NullPointerException here.
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getKey() {
        return key;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getMode() {
        return mode;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    public String getSmi() {
        return smi;
    }

    public String getSvi() {
        return svi;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getControllerHost() {
        return attributes.get(CONTROLLER_HOST);
    }

    public int getControllerPort() {
        // Throws NumberFormatException when the port attribute is missing or not a whole number,
        // such as "80a"; a missing value reaches parseInt as null.
        return Integer.parseInt(attributes.get(CONTROLLER_PORT));
    }

    public boolean isEnabled() {
        // Only the value "false", in any case, disables; a missing attribute or any other text,
        // such as "no", counts as enabled.
        return !"false".equalsIgnoreCase(attributes.get(ENABLED));
    }

    public String getPassphrase() {
        return attributes.get(PASSPHRASE);
    }

    public boolean useCertificateStore() {
        // True whenever the attribute is present at all.
        return attributes.get(CERTIFICATE_STORE) != null;
    }

    public String getCertificateStorePath() {
        return attributes.get(CERTIFICATE_STORE);
    }

    public boolean isTrustConfigEnabled() {
        // Defaults the other way from isEnabled: only "true", in any case, enables, and a missing
        // attribute gives false.
        return Boolean.parseBoolean(attributes.get(TRUST_ENABLED));
    }

    public boolean hasTrustConfig() {
        // Independent of isTrustConfigEnabled; either can be true without the other.
        return attributes.get(TRUST_STORE) != null;
    }

    public String getTrustStorePath() {
        return attributes.get(TRUST_STORE);
    }

    public String getTrustStorePassword() {
        return attributes.get(TRUST_PASSWORD);
    }

    public String getTrustStoreType() {
        return attributes.get(TRUST_TYPE);
    }

    @Override
    public String toString() {
        // Reads the port attribute raw rather than through getControllerPort, so a missing or
        // malformed port prints as null or as written instead of throwing; for example, an
        // encrypted record named x with host h and port 8090 prints "x h:8090 (encrypted)".
        return name + " " + getControllerHost() + ":" + attributes.get(CONTROLLER_PORT) + (encrypted ? " (encrypted)" : "");
    }
}
